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
<p>Answer at least two of your security questions.</p>
<form id="forgotpassword2" method="post" action="/registration/forgotpassword2">
<input type="hidden" name="userDsId" value="<%= h(request.getAttribute("userDsId")) %>">
<%
	String[] questions = (String[]) request.getAttribute("questions");
	String[] answers = (String[]) request.getAttribute("answers");
	for (int i = 0; i < 3; i++) {
%>
<p><label><%= h(questions[i]) %> <input type="text" name="answer<%= i + 1 %>" value="<%= h(answers[i]) %>"></label></p>
<%	} %>
<p><input type="submit" value="Continue"></p>
</form>
</body>
</html>
