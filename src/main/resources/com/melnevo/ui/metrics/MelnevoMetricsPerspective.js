goog.provide('ts.metrics.MelnevoMetricsPerspective');

goog.require('ts.commons.Page');

/**
 * The metrics perspective: the metric table and assessment of a project path, and its files.
 */
ts.metrics.MelnevoMetricsPerspective = {};

/**
 * Shows the perspective.
 *
 * @param {!Object} context The perspective context.
 */
ts.metrics.MelnevoMetricsPerspective.start = function(context) {
	var page = new ts.commons.Page(context, 'Metrics', true);
	var configuration = '?configurationName=' + encodeURIComponent(page.args['configuration'] || 'Project Default');
	var path = page.path ? '/' + page.path : '';
	page.section('Metric table', page.projectUrl('metric-table', path + configuration), function(answer, content) {
		content.appendChild(ts.commons.Page.renderMetricTable(answer));
	});
	page.section('Metric assessment', page.projectUrl('metric-assessment', path + configuration));
	page.section('Files', page.projectUrl('dir', path), function(directory, content) {
		page.tree(directory, content, 'metrics.html');
	});
};

