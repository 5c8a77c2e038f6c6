<%@ page contentType="text/html;charset=UTF-8" %><%@ include file="escape.jspf" %><%
	// The published view's data comes from the pub processor, with the page's own parameters (such
	// as s_iframe, s_dashboard_id or s_data_source). A new session's id goes in the address.
	String jsid = (String) request.getAttribute("jsid");
	String urlParameters = (String) request.getAttribute("urlParameters");
	String dataUrl = "/pub/view/" + request.getAttribute("viewId") + (jsid.isEmpty() ? "" : ";jsessionid=" + jsid)
		+ "?s_ajax=yes&s_action=get_data" + (urlParameters == null || urlParameters.isEmpty() ? "" : "&" + urlParameters);
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<link rel="icon" href="data:,">
<title><%= h(request.getAttribute("viewLabel")) %></title>
<link rel="stylesheet" href="/css/explore_header.css">
<link rel="stylesheet" href="/css/explore_view.css">
<script src="/js/explore_header.js"></script>
<script src="/js/explore_view.js"></script>
</head>
<body>
<h1 id="view_label"><%= h(request.getAttribute("viewLabel")) %></h1>
<div id="view" data-url="<%= h(dataUrl) %>"></div>
<script>loadView(document.getElementById("view"));</script>
</body>
</html>
