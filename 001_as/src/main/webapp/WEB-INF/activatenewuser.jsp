<%@ page contentType="text/html;charset=UTF-8" %><%@ include file="escape.jspf" %><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<link rel="icon" href="data:,">
<title>Activate your account</title>
<link rel="stylesheet" href="/css/explore_header.css">
</head>
<body>
<h1>Activate your account</h1>
<p>To complete the activation, choose three security questions and give their answers. They are asked when you forget your password.</p>
<form id="activate" method="post" action="/registration/activate">
<input type="hidden" name="code" value="<%= h(request.getAttribute("code")) %>">
<input type="hidden" name="confirm" value="true">
<p><input type="submit" value="Continue"></p>
</form>
</body>
</html>
