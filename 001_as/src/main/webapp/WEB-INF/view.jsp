<%@ page contentType="text/html;charset=UTF-8" import="javax.servlet.RequestDispatcher" %><%@ include file="escape.jspf" %><%
	// The data comes from the processor that served this page (its address, with the page's own
	// parameters) or, for a dashboard, from the dashboard processor. Home shows the user's views.
	String viewId = (String) request.getAttribute("viewId");
	String dashboardId = (String) request.getAttribute("dashboardId");
	String urlParameters = (String) request.getAttribute("urlParameters");
	String query = "?s_ajax=yes&s_action=get_data" + (urlParameters == null || urlParameters.isEmpty() ? "" : "&" + urlParameters);
	String dataUrl;
	if (!dashboardId.isEmpty()) {
		dataUrl = "/dashboard/" + dashboardId + query;
	} else if (!viewId.isEmpty()) {
		dataUrl = request.getAttribute(RequestDispatcher.FORWARD_SERVLET_PATH) + query;
	} else {
		dataUrl = "/list/as_my_views" + query;
	}
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<link rel="icon" href="data:,">
<title><%= h(request.getAttribute("viewLabel")) %></title>
<link rel="stylesheet" href="/css/explore_header.css">
<link rel="stylesheet" href="/css/explore_ui.css">
<link rel="stylesheet" href="/css/explore_view.css">
<link rel="stylesheet" href="/css/explore_dashboard.css">
<script src="/js/explore_header.js"></script>
<script src="/js/explore_ui.js"></script>
<script src="/js/explore_view.js"></script>
<script src="/js/explore_dashboard.js"></script>
</head>
<body>
<p class="topbar">
<% if (!"true".equals(request.getAttribute("hideLogo"))) { %><a href="<%= h(request.getAttribute("www")) %>">Home site</a><% } %>
<a href="<%= h(request.getAttribute("servletAddress")) %>/">Home</a>
<a class="<%= h(request.getAttribute("impersonatingClass")) %>" href="<%= h(request.getAttribute("stopImpersonatingLink")) %>">Stop impersonating</a>
<a href="<%= h(request.getAttribute("servletAddress")) %>/logout">Log out</a>
</p>
<div id="banner"></div>
<h1 id="view_label"><%= h(request.getAttribute("viewLabel")) %></h1>
<div id="view" data-url="<%= h(dataUrl) %>" data-view-url="/view/{view}?s_ajax=yes&amp;s_action=get_data"></div>
<script>
showBanner(document.getElementById("banner"), "<%= js(request.getAttribute("bannerLogoImageHtml")) %>", "<%= js(request.getAttribute("bannerText")) %>", "<%= js(request.getAttribute("bannerTextStyle")) %>");
<%= dashboardId.isEmpty() ? "loadView" : "loadDashboard" %>(document.getElementById("view"));
</script>
</body>
</html>
