<%@ page contentType="text/html;charset=UTF-8" %><%@ include file="escape.jspf" %><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<link rel="icon" href="data:,">
<title>Registration</title>
<link rel="stylesheet" href="/css/explore_header.css">
</head>
<body>
<p><a href="<%= h(request.getAttribute("logoLink")) %>">Home site</a></p>
<h1>Registration</h1>
<p id="message" class="message"><%= msg(request.getAttribute("message")) %></p>
<form id="registration" method="post" action="/registration">
<p><label>Email <input type="text" name="email" value="<%= h(request.getAttribute("email")) %>"></label></p>
<p><label>First name <input type="text" name="first_name" value="<%= h(request.getAttribute("first_name")) %>"></label></p>
<p><label>Last name <input type="text" name="last_name" value="<%= h(request.getAttribute("last_name")) %>"></label></p>
<p><label>Company <input type="text" name="company" value="<%= h(request.getAttribute("company")) %>"></label></p>
<p><label>Password <input type="password" name="password" value="<%= h(request.getAttribute("password")) %>"></label>
 (at least 8 characters with a letter and a digit)</p>
<%
	// A buy-now registration carries its choice of subscription to the submit.
	for (String name : new String[] {"buy_now", "term", "subscription_type", "debug"}) {
		if (request.getParameter(name) != null) {
%><input type="hidden" name="<%= name %>" value="<%= h(request.getParameter(name)) %>">
<%
		}
	}
%>
<p><input type="submit" value="Register"></p>
</form>
<p><a href="/login/signinwithgoogle?source=registration">Register with Google</a> &middot; <a href="<%= h(request.getAttribute("loginLink")) %>/login">Log in</a></p>
</body>
</html>
