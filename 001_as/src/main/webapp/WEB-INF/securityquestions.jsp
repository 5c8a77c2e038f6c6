<%@ page contentType="text/html;charset=UTF-8" %><%@ include file="escape.jspf" %><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<link rel="icon" href="data:,">
<title>Security questions</title>
<link rel="stylesheet" href="/css/explore_header.css">
</head>
<body>
<h1>Security questions</h1>
<form id="securityquestions" method="post" action="/registration/securityquestions">
<input type="hidden" name="code" value="<%= h(request.getAttribute("code")) %>">
<%
	String[] questions = (String[]) request.getAttribute("questions");
	for (int i = 1; i <= 3; i++) {
%>
<p><label>Question <%= i %> <select name="question<%= i %>">
<%		for (int q = 0; q < questions.length; q++) { %><option value="<%= h(questions[q]) %>"<%= q == i - 1 ? " selected" : "" %>><%= h(questions[q]) %></option>
<%		} %></select></label>
<label>Answer <input type="text" name="answer<%= i %>"></label></p>
<%	} %>
<p><input type="submit" value="Save"></p>
</form>
</body>
</html>
