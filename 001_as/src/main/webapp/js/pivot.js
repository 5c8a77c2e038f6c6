// One table per page of a paged pivot or chart (page_list), or one table for the whole reply.
function renderPages(element, json, valuesAreHTML) {
	var pages = json.page_list || [json];
	pages.forEach(function (page) {
		if (json.page_list) {
			var heading = document.createElement("h3");
			heading.textContent = page.label;
			element.appendChild(heading);
		}
		renderTable(element, page.tableColumns || [], page.tableData || [], valuesAreHTML);
	});
}

// Pivot cells: the pivot processor escapes its values.
function renderPivot(element, json) {
	renderPages(element, json, true);
}
