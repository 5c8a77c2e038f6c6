// A table with one column per entry of columns (its label, and its field: the key of the value in
// each row). Values the server escaped are written as HTML, other values as text.
function renderTable(element, columns, rows, valuesAreHTML) {
	var table = document.createElement("table");
	table.className = "data";
	var heading = table.insertRow();
	columns.forEach(function (column) {
		var th = document.createElement("th");
		th.textContent = column.label;
		heading.appendChild(th);
	});
	rows.forEach(function (row) {
		var tr = table.insertRow();
		columns.forEach(function (column) {
			var td = tr.insertCell();
			var value = row[column.field] == null ? "" : row[column.field];
			if (valuesAreHTML) {
				td.innerHTML = value;
			} else {
				td.textContent = value;
			}
		});
	});
	element.appendChild(table);
}

// List rows: the list processor escapes its values.
function renderList(element, json) {
	renderTable(element, json.tableColumns, json.tableData, true);
}
