goog.provide('ts.issues.MelnevoIssuesPerspective');

goog.require('ts.commons.Page');

/**
 * The issues perspective: the issues of a project that match a query.
 */
ts.issues.MelnevoIssuesPerspective = {};

/**
 * Shows the perspective.
 *
 * @param {!Object} context The perspective context.
 */
ts.issues.MelnevoIssuesPerspective.start = function(context) {
	var page = new ts.commons.Page(context, 'Issues', true);
	var query = page.args['query'] || '';
	page.form(['query'], 'Query', function(values) {
		window.location.hash = '/' + encodeURIComponent(page.project) + '?query=' + encodeURIComponent(values['query']);
		window.location.reload();
	}, {'query': query});
	if (query) {
		page.section('Result', page.projectUrl('issue-query/', '?query=' + encodeURIComponent(query)));
	} else {
		page.section('Issues', page.projectUrl('issues'));
	}
};
