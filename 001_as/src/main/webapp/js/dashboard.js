// The dashboard page: fetches the dashboard with its processor's get_data action, then shows each
// of its views, tab by tab, with the view's own get_data reply. data-view-url holds the address of
// a view's data with {view} in place of the view id.
function loadDashboard(element) {
	element.textContent = "Loading...";
	postJSON(element.getAttribute("data-url"), "", function (json) {
		element.innerHTML = "";
		if (!json.success) {
			showMessage(element, json.message || "");
			return;
		}
		var title = document.getElementById("view_label");
		if (title && json.info) {
			title.textContent = json.info.title;
		}
		json.tabs.forEach(function (tab) {
			if (json.tabs.length > 1) {
				var heading = document.createElement("h2");
				heading.textContent = tab.label;
				element.appendChild(heading);
			}
			["top", "left", "center", "right", "bottom"].forEach(function (area) {
				(tab[area] || []).forEach(function (item) {
					if (item.type != "view") {
						return;
					}
					var section = document.createElement("div");
					section.className = "dashboard_item";
					if (item.title) {
						var itemTitle = document.createElement("h3");
						itemTitle.textContent = item.title;
						section.appendChild(itemTitle);
					}
					var data = document.createElement("div");
					data.setAttribute("data-url", element.getAttribute("data-view-url").replace("{view}", encodeURIComponent(item.view)));
					section.appendChild(data);
					element.appendChild(section);
					loadView(data);
				});
			});
		});
	});
}
