<%@ page contentType="text/html;charset=UTF-8" %><%@ include file="escape.jspf" %><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<link rel="icon" href="data:,">
<title>Payment</title>
<link rel="stylesheet" href="/css/explore_header.css">
</head>
<body>
<h1>Payment</h1>
<p id="message" class="message"><%= h(request.getAttribute("message")) %></p>
<p><%= h(request.getAttribute("transaction_message")) %></p>
<table class="data">
<tr><td>Name</td><td><%= h(request.getAttribute("first_name")) %> <%= h(request.getAttribute("last_name")) %></td></tr>
<tr><td>Email</td><td><%= h(request.getAttribute("email")) %></td></tr>
<tr><td>Item</td><td><%= h(request.getAttribute("item_name")) %></td></tr>
<tr><td>Amount</td><td><%= h(request.getAttribute("amount")) %> <%= h(request.getAttribute("currency")) %></td></tr>
</table>
<p><a href="/">Continue</a></p>
</body>
</html>
