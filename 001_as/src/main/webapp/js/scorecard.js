// Scorecard items as a table: each item's label and its calculated value, both text.
function renderScorecard(element, json) {
	var rows = json.items.map(function (item) {
		return {
			label: item.label || item.secondary_indicator_label || "",
			value: item.calculation || ""
		};
	});
	renderTable(element, [{label: "Item", field: "label"}, {label: "Value", field: "value"}], rows, false);
}
