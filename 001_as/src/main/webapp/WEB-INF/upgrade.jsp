<%@ page contentType="text/html;charset=UTF-8" %><%@ include file="escape.jspf" %><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<link rel="icon" href="data:,">
<title>Upgrade your subscription</title>
<link rel="stylesheet" href="/css/explore_header.css">
<script src="/js/explore_header.js"></script>
</head>
<body>
<h1>Upgrade your subscription</h1>
<p id="message" class="message"><%= h(request.getAttribute("message")) %></p>
<table class="data">
<tr><td>Users</td><td><%= h(request.getAttribute("current_user_count")) %> (<%= h(request.getAttribute("user_quota_used")) %> in use)</td></tr>
<% if ("true".equals(request.getAttribute("allow_limited_users"))) { %><tr><td>Limited users</td><td><%= h(request.getAttribute("current_limited_user_count")) %> (<%= h(request.getAttribute("limited_user_quota_used")) %> in use)</td></tr><% } %>
<tr><td>Expiration</td><td><%= h(request.getAttribute("expiration")) %></td></tr>
</table>
<form id="upgrade" method="post" action="/subscription/upgrade" onsubmit="return calculate(this);">
<p><label>Users to add <input type="number" name="added_users" min="<%= h(request.getAttribute("min_added_users")) %>" max="<%= h(request.getAttribute("max_user_count")) %>" value="<%= h(request.getAttribute("min_added_users")) %>"></label></p>
<% if ("true".equals(request.getAttribute("allow_limited_users"))) { %>
<p><label>Limited users to add <input type="number" name="limited_added_users" min="<%= h(request.getAttribute("min_limited_added_users")) %>" value="<%= h(request.getAttribute("min_limited_added_users")) %>"></label></p>
<% } %>
<p>Price: $ <span id="amount"><%= h(request.getAttribute("amount_formatted")) %></span></p>
<p><input type="submit" value="Calculate the price"></p>
</form>
<p id="price_comment"><%= h(request.getAttribute("price_comment")) %></p>
<div id="buttons"></div>
<p>Questions? <a href="<%= h(request.getAttribute("contact_us_link")) %>">Contact us</a></p>
</body>
</html>
