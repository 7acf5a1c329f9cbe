goog.provide('ts.architecture.MelnevoArchitecturePerspective');

goog.require('ts.commons.Page');

/**
 * The architecture perspective: the architecture assessment of a project.
 */
ts.architecture.MelnevoArchitecturePerspective = {};

/**
 * Shows the perspective.
 *
 * @param {!Object} context The perspective context.
 */
ts.architecture.MelnevoArchitecturePerspective.start = function(context) {
	var page = new ts.commons.Page(context, 'Architecture', true);
	page.section('Architecture assessment', page.projectUrl('arch-assessment', page.path ? '/' + page.path : ''));
};
