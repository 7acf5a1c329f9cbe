goog.provide('ts.reviews.MelnevoReviewsPerspective');

goog.require('ts.commons.Page');

/**
 * The reviews perspective: the code reviews connected to a project.
 */
ts.reviews.MelnevoReviewsPerspective = {};

/**
 * Shows the perspective.
 *
 * @param {!Object} context The perspective context.
 */
ts.reviews.MelnevoReviewsPerspective.start = function(context) {
	var page = new ts.commons.Page(context, 'Reviews', true);
	page.section('Code reviews (Crucible connected)', page.projectUrl('crucible'));
};
