// A scorecard group holds the data of each of its scorecards.
function renderScorecardGroup(element, json) {
	json.viewData.forEach(function (scorecard) {
		renderScorecard(element, scorecard);
	});
}
