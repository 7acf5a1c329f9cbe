goog.provide('ts.search.Perspective');

goog.require('ts.commons.Page');

/**
 * The search perspective: code search with autocompletion of the query.
 */
ts.search.Perspective = {};

/**
 * Shows the perspective.
 *
 * @param {!Object} context The perspective context.
 */
ts.search.Perspective.start = function(context) {
	var page = new ts.commons.Page(context, 'Search');
	var query = page.args['query'] || '';
	var form = page.form(['query'], 'Search', function(values) {
		window.location.hash = '?query=' + encodeURIComponent(values['query']);
		window.location.reload();
	}, {'query': query});
	var suggestions = form.appendChild(ts.commons.Page.element('datalist'));
	suggestions.id = 'search-suggestions';
	var input = form.querySelector('input');
	input.setAttribute('list', suggestions.id);
	input.oninput = function() {
		ts.commons.Page.request('GET', 'search-autocomplete?token=' + encodeURIComponent(input.value), undefined,
				function(status, answer) {
					suggestions.textContent = '';
					(Array.isArray(answer) ? answer : []).forEach(function(suggestion) {
						suggestions.appendChild(ts.commons.Page.element('option')).value = String(suggestion);
					});
				});
	};
	if (query) {
		page.section('Results', 'code-search?query=' + encodeURIComponent(query));
	}
};
