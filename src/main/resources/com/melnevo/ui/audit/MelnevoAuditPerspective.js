goog.provide('ts.architecture.MelnevoAuditPerspective');

goog.require('ts.commons.Page');

/**
 * The audit perspective: a random sample of files to audit and the findings summary of a project.
 */
ts.architecture.MelnevoAuditPerspective = {};

/**
 * Shows the perspective.
 *
 * @param {!Object} context The perspective context.
 */
ts.architecture.MelnevoAuditPerspective.start = function(context) {
	var page = new ts.commons.Page(context, 'Audit', true);
	page.section('Random files', page.projectUrl('random-file-picker'));
	page.section('Findings summary', page.projectUrl('findings-summary'));
};
