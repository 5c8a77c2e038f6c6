<%@ page contentType="text/html;charset=UTF-8" %><%@ include file="escape.jspf" %><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<link rel="icon" href="data:,">
<title>New password</title>
<link rel="stylesheet" href="/css/explore_header.css">
</head>
<body>
<h1>New password</h1>
<form id="passwordreset" method="post" action="/registration/passwordreset">
<input type="hidden" name="code" value="<%= h(request.getAttribute("code")) %>">
<p><label>New password <input type="password" name="password"></label> (at least 8 characters with a letter and a digit)</p>
<p><input type="submit" value="Save"></p>
</form>
</body>
</html>
