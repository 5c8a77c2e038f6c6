<%@ page contentType="text/html;charset=UTF-8" %><%@ include file="escape.jspf" %><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<link rel="icon" href="data:,">
<title>Pay a quote</title>
<link rel="stylesheet" href="/css/explore_header.css">
<script src="/js/explore_header.js"></script>
</head>
<body>
<h1>Pay a quote</h1>
<p id="message" class="message"><%= h(request.getAttribute("message")) %></p>
<form id="quote" method="post" action="/subscription/quote" onsubmit="return calculate(this);">
<% if (!"".equals(request.getAttribute("quote_id"))) { %>
<input type="hidden" name="ds_id" value="<%= h(request.getAttribute("quote_id")) %>">
<p><%= h(request.getAttribute("quote_description")) %></p>
<p>Price: $ <span id="amount"><%= h(request.getAttribute("amount_formatted")) %></span></p>
<% } else { %>
<p><label>Quote <select name="ds_id" id="quotes"></select></label></p>
<p>Price: $ <span id="amount"></span></p>
<script>loadQuotes(document.getElementById("quotes"));</script>
<% } %>
<p><input type="submit" value="Pay"></p>
</form>
<div id="buttons"></div>
</body>
</html>
