goog.provide('ts.system.MelnevoSystemPerspective');

goog.require('ts.commons.Page');

/**
 * The system perspective: the system information, the workers' execution status, the logs and the health metrics.
 */
ts.system.MelnevoSystemPerspective = {};

/**
 * Shows the perspective.
 *
 * @param {!Object} context The perspective context.
 */
ts.system.MelnevoSystemPerspective.start = function(context) {
	var page = new ts.commons.Page(context, 'System');
	page.section('System information', 'system-info');
	page.section('Workers', 'execution-status/workers');
	page.section('Health', 'health-metrics');
	page.section('Worker log', 'worker-log');
	page.section('Service log', 'service-log');
};
