<%@ page contentType="text/html;charset=UTF-8" %><%@ include file="escape.jspf" %><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<link rel="icon" href="data:,">
<title>Log in</title>
<link rel="stylesheet" href="/css/explore_header.css">
</head>
<body>
<p><a href="<%= h(request.getAttribute("logoLink")) %>">Home site</a></p>
<h1>Log in</h1>
<p id="message" class="message"><%= h(request.getAttribute("message")) %></p>
<form id="login" method="post" action="<%= h(request.getAttribute("loginLink")) %>/login">
<p><label>User <input type="text" name="username" autofocus></label></p>
<p><label>Password <input type="password" name="password"></label></p>
<p><label><input type="checkbox" name="remember_me" value="yes"> Remember me</label></p>
<p><input type="submit" value="Log in"></p>
</form>
<% if (!"true".equals(request.getAttribute("hide_external_auth"))) { %>
<p><a href="/login/signinwithgoogle?source=login">Sign in with Google</a></p>
<% } %>
<p><a href="/registration/forgotpassword">Forgot your password?</a> &middot; <a href="/registration">Register</a></p>
</body>
</html>
