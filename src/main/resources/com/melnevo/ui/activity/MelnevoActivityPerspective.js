goog.provide('ts.activity.MelnevoActivityPerspective');

goog.require('ts.commons.Page');

/**
 * The activity perspective: the repository log and the finding churn of a project.
 */
ts.activity.MelnevoActivityPerspective = {};

/**
 * Shows the perspective.
 *
 * @param {!Object} context The perspective context.
 */
ts.activity.MelnevoActivityPerspective.start = function(context) {
	var page = new ts.commons.Page(context, 'Activity', true);
	page.section('Repository log', page.projectUrl('repository-log-range/', page.path));
	page.section('Finding churn', page.projectUrl('finding-churn-list/', 'HEAD'));
};
