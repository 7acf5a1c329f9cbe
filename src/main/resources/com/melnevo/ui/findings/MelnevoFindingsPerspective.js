goog.provide('ts.findings.MelnevoFindingsPerspective');

goog.require('ts.commons.Page');

/**
 * The findings perspective: the findings summary and the findings list of a project path.
 */
ts.findings.MelnevoFindingsPerspective = {};

/**
 * Shows the perspective.
 *
 * @param {!Object} context The perspective context.
 */
ts.findings.MelnevoFindingsPerspective.start = function(context) {
	var page = new ts.commons.Page(context, 'Findings', true);
	page.section('Summary', page.projectUrl('findings-summary'));
	page.section('Findings', page.projectUrl('findings/', page.path));
};
