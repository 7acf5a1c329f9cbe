goog.provide('ts.delta.MelnevoDeltaPerspective');

goog.require('ts.commons.Page');

/**
 * The delta perspective: the finding and metric delta of a project between two times (t1, t2 in ms).
 */
ts.delta.MelnevoDeltaPerspective = {};

/**
 * Shows the perspective.
 *
 * @param {!Object} context The perspective context.
 */
ts.delta.MelnevoDeltaPerspective.start = function(context) {
	var page = new ts.commons.Page(context, 'Delta', true);
	var values = {'t1': page.args['t1'] || '0', 't2': page.args['t2'] || String(Date.now())};
	page.form(['t1', 't2'], 'Show delta', function(values) {
		window.location.hash = '/' + encodeURIComponent(page.project) + '?t1=' + values['t1'] + '&t2=' + values['t2'];
		window.location.reload();
	}, values);
	var times = '?t1=' + encodeURIComponent(values['t1']) + '&t2=' + encodeURIComponent(values['t2']);
	page.section('Finding delta', page.projectUrl('finding-delta/', page.path + times));
	page.section('Metric delta', page.projectUrl('metric-delta', (page.path ? '/' + page.path : '') + times));
};
