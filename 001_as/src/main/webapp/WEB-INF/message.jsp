<%@ page contentType="text/html;charset=UTF-8" %><%@ include file="escape.jspf" %><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<link rel="icon" href="data:,">
<title><%= h(request.getAttribute("title")) %></title>
<link rel="stylesheet" href="/css/explore_header.css">
</head>
<body>
<h1><%= h(request.getAttribute("title")) %></h1>
<p id="message"><%= msg(request.getAttribute("message")) %></p>
<p><%= h(request.getAttribute("returnToPrompt")) %> <a id="return_to" href="<%= h(request.getAttribute("returnToLink")) %>"><%= h(request.getAttribute("returnTo")) %></a></p>
</body>
</html>
