<%@ page contentType="text/html;charset=UTF-8" %><%@ include file="escape.jspf" %><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<link rel="icon" href="data:,">
<title>Connect your Google account</title>
<link rel="stylesheet" href="/css/explore_header.css">
</head>
<body>
<h1>Connect your Google account</h1>
<p>Signed in with Google as <%= h(request.getAttribute("first_name")) %> <%= h(request.getAttribute("last_name")) %> (<%= h(request.getAttribute("email")) %>).</p>
<% if (!"true".equals(request.getAttribute("hide_connect"))) { %>
<h2>Have an account?</h2>
<p>Log in once to connect it with this Google account.</p>
<form id="connect" method="post" action="/login/connect">
<p><label>User <input type="text" name="username"></label></p>
<p><label>Password <input type="password" name="password"></label></p>
<p><input type="submit" value="Log in to connect"></p>
</form>
<% } %>
<h2><%= h(request.getAttribute("new_account_heading")) %></h2>
<form id="register" method="post" action="/registration/external">
<p><label>First name <input type="text" name="first_name" value="<%= h(request.getAttribute("first_name")) %>"></label></p>
<p><label>Last name <input type="text" name="last_name" value="<%= h(request.getAttribute("last_name")) %>"></label></p>
<p><label>Email <input type="text" name="email" value="<%= h(request.getAttribute("email")) %>"></label></p>
<p><label>Company <input type="text" name="company"></label></p>
<p><input type="submit" value="Register"></p>
</form>
</body>
</html>
