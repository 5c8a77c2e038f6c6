// Helpers shared by the pages: HTML escaping, a form-encoded request with a JSON reply, and the
// price calculation of the subscription pages.

function escapeHTML(value) {
	return String(value == null ? "" : value).replace(/&/g, "&amp;").replace(/</g, "&lt;")
		.replace(/>/g, "&gt;").replace(/"/g, "&quot;").replace(/'/g, "&#39;");
}

// Posts the parameters (already encoded) to url and calls done with the JSON reply. A reply that
// is not JSON, such as a 403 or a 404 page, is passed on as a failure with a message.
function postJSON(url, parameters, done) {
	var request = new XMLHttpRequest();
	request.open("POST", url);
	request.setRequestHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
	request.onload = function () {
		var json;
		try {
			json = JSON.parse(request.responseText);
		} catch (e) {
			json = {success: false, message: "The request failed (HTTP status " + request.status + ")"};
		}
		done(json);
	};
	request.onerror = function () {
		done({success: false, message: "The request failed"});
	};
	request.send(parameters);
}

function formParameters(form) {
	var parameters = [];
	for (var i = 0; i < form.elements.length; i++) {
		var element = form.elements[i];
		if (element.name && (element.type != "checkbox" || element.checked)) {
			parameters.push(encodeURIComponent(element.name) + "=" + encodeURIComponent(element.value));
		}
	}
	return parameters.join("&");
}

// Subscription pages: the form's processor calculates the price from the form's fields and
// answers with the amount, a price comment and the payment buttons (HTML forms).
function calculate(form) {
	postJSON(form.action, "s_ajax=yes&s_action=calculate&" + formParameters(form), function (json) {
		document.getElementById("message").textContent = json.success ? "" : (json.message || "");
		if (!json.success) {
			return;
		}
		if (json.amount_formatted != null) {
			document.getElementById("amount").textContent = json.amount_formatted;
		}
		var comment = document.getElementById("price_comment");
		if (comment && json.price_comment != null) {
			comment.textContent = json.price_comment;
		}
		var buttons = json.buttons || {};
		document.getElementById("buttons").innerHTML = (buttons.paypal || "") + (buttons.amazon || "");
	});
	return false;
}

// Quote page without a quote in its address: lists the quotes that can be paid, with their price.
function loadQuotes(select) {
	postJSON("/subscription/quote", "s_ajax=yes&s_action=get_quotes", function (json) {
		if (!json.success) {
			document.getElementById("message").textContent = json.message || "";
			return;
		}
		json.quotes.forEach(function (quote) {
			var option = document.createElement("option");
			option.value = quote.value;
			option.textContent = quote.label;
			option.setAttribute("data-price", quote.price);
			select.appendChild(option);
		});
		select.onchange = function () {
			var option = select.options[select.selectedIndex];
			document.getElementById("amount").textContent = option ? option.getAttribute("data-price") : "";
		};
		select.onchange();
	});
}
