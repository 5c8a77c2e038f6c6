<%@ page contentType="text/html;charset=UTF-8" %><%@ include file="escape.jspf" %><%
	// The published dashboard comes from the pub processor; each of its views is asked for as a view
	// of this dashboard, so a view that needs no login of its own shows without one.
	String dashboardId = (String) request.getAttribute("dashboardId");
	String jsid = (String) request.getAttribute("jsid");
	String sessionId = jsid.isEmpty() ? "" : ";jsessionid=" + jsid;
	String urlParameters = (String) request.getAttribute("urlParameters");
	String dataUrl = "/pub/dashboard/" + dashboardId + sessionId + "?s_ajax=yes&s_action=get_data"
		+ (urlParameters == null || urlParameters.isEmpty() ? "" : "&" + urlParameters);
	String viewUrl = "/pub/view/{view}" + sessionId + "?s_ajax=yes&s_action=get_data&s_dashboard_id=" + dashboardId
		+ ("true".equals(request.getAttribute("inIframe")) ? "&s_iframe=yes" : "");
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<link rel="icon" href="data:,">
<title>Dashboard</title>
<link rel="stylesheet" href="/css/explore_header.css">
<link rel="stylesheet" href="/css/explore_view.css">
<link rel="stylesheet" href="/css/explore_dashboard.css">
<script src="/js/explore_header.js"></script>
<script src="/js/explore_view.js"></script>
<script src="/js/explore_dashboard.js"></script>
</head>
<body>
<h1 id="view_label"></h1>
<div id="view" data-url="<%= h(dataUrl) %>" data-view-url="<%= h(viewUrl) %>"></div>
<script>loadDashboard(document.getElementById("view"));</script>
</body>
</html>
