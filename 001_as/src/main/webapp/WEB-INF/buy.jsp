<%@ page contentType="text/html;charset=UTF-8" %><%@ include file="escape.jspf" %><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<link rel="icon" href="data:,">
<title>Buy a subscription</title>
<link rel="stylesheet" href="/css/explore_header.css">
<script src="/js/explore_header.js"></script>
</head>
<body>
<h1>Buy a subscription</h1>
<% if ("true".equals(request.getAttribute("expired"))) { %><p class="message">Your evaluation has expired. To go on using your views, please buy a subscription.</p><% } %>
<p id="message" class="message"><%= h(request.getAttribute("message")) %></p>
<table class="data">
<tr><th></th><th>per user per year</th><th>per user per month</th></tr>
<tr><td>Professional</td><td>$ <%= h(request.getAttribute("user_price_per_year")) %></td><td>$ <%= h(request.getAttribute("user_price_per_month")) %></td></tr>
<tr><td>Enterprise</td><td>$ <%= h(request.getAttribute("user_price_per_year_enterprise")) %></td><td>$ <%= h(request.getAttribute("user_price_per_month_enterprise")) %></td></tr>
</table>
<form id="buy" method="post" action="/subscription/buy" onsubmit="return calculate(this);">
<input type="hidden" name="user" value="<%= h(request.getAttribute("user")) %>">
<p><label>Users <input type="number" name="user_count" min="<%= h(request.getAttribute("min_user_count")) %>" max="<%= h(request.getAttribute("max_user_count")) %>" value="<%= h(request.getAttribute("min_user_count")) %>"></label>
 (<%= h(request.getAttribute("min_user_count")) %> to <%= h(request.getAttribute("max_user_count")) %>)</p>
<p><label>Term <select name="term">
<option value="year"<%= "year".equals(request.getAttribute("term")) ? " selected" : "" %>>1 year</option>
<option value="month"<%= "month".equals(request.getAttribute("term")) ? " selected" : "" %>>1 month</option>
</select></label></p>
<p><label>Subscription <select name="subscription_type">
<% if (!"true".equals(request.getAttribute("enterprise_required"))) { %><option value="professional"<%= "professional".equals(request.getAttribute("subscription_type")) ? " selected" : "" %>>Professional</option><% } %>
<option value="enterprise"<%= "enterprise".equals(request.getAttribute("subscription_type")) ? " selected" : "" %>>Enterprise</option>
<option value="enterprise_plus"<%= "enterprise_plus".equals(request.getAttribute("subscription_type")) ? " selected" : "" %>>Enterprise Plus</option>
</select></label></p>
<p>Price for <%= h(request.getAttribute("min_user_count")) %> users: $ <span id="amount"><%= h(request.getAttribute("initial_price")) %></span></p>
<p><input type="submit" value="Calculate the price"></p>
</form>
<p id="price_comment"></p>
<div id="buttons"></div>
<p>Questions? <a href="<%= h(request.getAttribute("contact_us_link")) %>">Contact us</a></p>
</body>
</html>
