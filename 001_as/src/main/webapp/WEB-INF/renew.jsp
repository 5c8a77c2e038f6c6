<%@ page contentType="text/html;charset=UTF-8" %><%@ include file="escape.jspf" %><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<link rel="icon" href="data:,">
<title>Renew your subscription</title>
<link rel="stylesheet" href="/css/explore_header.css">
<script src="/js/explore_header.js"></script>
</head>
<body>
<h1>Renew your subscription</h1>
<% if ("true".equals(request.getAttribute("expired"))) { %><p class="message">Your subscription has expired. To go on using your views, please renew it.</p><% } %>
<p id="message" class="message"><%= h(request.getAttribute("message")) %></p>
<table class="data">
<tr><td>Subscription</td><td><%= h(request.getAttribute("subscription_type")) %></td></tr>
<tr><td>Users</td><td><%= h(request.getAttribute("current_user_count")) %></td></tr>
<% if ("true".equals(request.getAttribute("allow_limited_users"))) { %><tr><td>Limited users</td><td><%= h(request.getAttribute("current_limited_user_count")) %></td></tr><% } %>
<tr><td>Expiration</td><td><%= h(request.getAttribute("expiration")) %></td></tr>
<tr><td>Price per user</td><td>$ <%= h(request.getAttribute("user_price_per_year")) %> per year, $ <%= h(request.getAttribute("user_price_per_month")) %> per month</td></tr>
</table>
<form id="renew" method="post" action="/subscription/renew" onsubmit="return calculate(this);">
<p><label>Term <select name="term">
<option value="year"<%= "year".equals(request.getAttribute("term")) ? " selected" : "" %>>1 year</option>
<option value="month"<%= "month".equals(request.getAttribute("term")) ? " selected" : "" %>>1 month</option>
</select></label></p>
<p>Price: $ <span id="amount"><%= h(request.getAttribute("price")) %></span></p>
<p><input type="submit" value="Calculate the price"></p>
</form>
<p id="price_comment"><%= h(request.getAttribute("price_comment")) %></p>
<div id="buttons"></div>
<p>Questions? <a href="<%= h(request.getAttribute("contact_us_link")) %>">Contact us</a></p>
</body>
</html>
