goog.provide('ts.compare.MelnevoComparePerspective');

goog.require('ts.commons.Page');

/**
 * The compare perspective: two code elements side by side (each given as project/path).
 */
ts.compare.MelnevoComparePerspective = {};

/**
 * Shows the perspective.
 *
 * @param {!Object} context The perspective context.
 */
ts.compare.MelnevoComparePerspective.start = function(context) {
	var page = new ts.commons.Page(context, 'Compare');
	page.form(['left', 'right'], 'Compare', function(values) {
		window.location.hash = '?left=' + encodeURIComponent(values['left']) + '&right=' + encodeURIComponent(values['right']);
		window.location.reload();
	}, page.args);
	if (page.args['left'] && page.args['right']) {
		page.section('Comparison', 'compare-elements?left=' + encodeURIComponent(page.args['left']) + '&right='
				+ encodeURIComponent(page.args['right']));
	}
};
