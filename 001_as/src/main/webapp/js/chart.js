// Chart points as a table: the chart processor sends its values unescaped.
function renderChart(element, json) {
	renderPages(element, json, false);
}
