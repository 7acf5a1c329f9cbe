goog.provide('ts.tasks.MelnevoTasksPerspective');

goog.require('ts.commons.Page');

/**
 * The tasks perspective: the tasks of a project.
 */
ts.tasks.MelnevoTasksPerspective = {};

/**
 * Shows the perspective.
 *
 * @param {!Object} context The perspective context.
 */
ts.tasks.MelnevoTasksPerspective.start = function(context) {
	var page = new ts.commons.Page(context, 'Tasks', true);
	page.section('Tasks', page.projectUrl('tasks'));
};
