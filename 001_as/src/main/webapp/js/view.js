// The view page: fetches the view's data with its processor's get_data action and shows it as a
// table, in the way that fits the reply (scorecard group, scorecard, chart, pivot or list).

function loadView(element) {
	element.textContent = "Loading...";
	postJSON(element.getAttribute("data-url"), "", function (json) {
		renderViewData(element, json);
	});
}

function renderViewData(element, json) {
	element.innerHTML = "";
	if (json.processed_subtitle) {
		var subtitle = document.createElement("p");
		subtitle.className = "subtitle";
		subtitle.textContent = json.processed_subtitle;
		element.appendChild(subtitle);
	}
	if (json.message) {
		showMessage(element, json.message);
	}
	if (json.success === false) {
		return;
	}
	if (json.scorecardGroup) {
		renderScorecardGroup(element, json);
	} else if (json.items) {
		renderScorecard(element, json);
	} else if (json.chart) {
		renderChart(element, json);
	} else if (json.pivotOptions) {
		renderPivot(element, json);
	} else if (json.tableColumns) {
		renderList(element, json);
	}
}

function showMessage(element, message) {
	var p = document.createElement("p");
	p.className = "message";
	p.textContent = message;
	element.appendChild(p);
}

// The banner values come escaped for a double-quoted script string: the logo is HTML, the text is
// text and its style is CSS.
function showBanner(element, logoHtml, text, style) {
	element.innerHTML = logoHtml;
	var span = document.createElement("span");
	span.textContent = text;
	span.style.cssText = style;
	element.appendChild(span);
}
