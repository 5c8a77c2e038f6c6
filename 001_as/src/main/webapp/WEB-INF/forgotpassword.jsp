<%@ page contentType="text/html;charset=UTF-8" %><%@ include file="escape.jspf" %><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<link rel="icon" href="data:,">
<title>Forgot password</title>
<link rel="stylesheet" href="/css/explore_header.css">
</head>
<body>
<h1>Forgot password</h1>
<p id="message" class="message"><%= h(request.getAttribute("message")) %></p>
<form id="forgotpassword" method="post" action="/registration/forgotpassword">
<p><label>Email <input type="text" name="email" value="<%= h(request.getAttribute("email")) %>"></label></p>
<p><label>Last name <input type="text" name="last_name" value="<%= h(request.getAttribute("last_name")) %>"></label></p>
<p><input type="submit" value="Continue"></p>
</form>
</body>
</html>
