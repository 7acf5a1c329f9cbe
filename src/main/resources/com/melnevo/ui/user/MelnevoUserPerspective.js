goog.provide('ts.user.MelnevoUserPerspective');

goog.require('ts.commons.Page');

/**
 * The user perspective: the user's own data, options, avatar and notification rules.
 */
ts.user.MelnevoUserPerspective = {};

/**
 * Shows the perspective.
 *
 * @param {!Object} context The perspective context.
 */
ts.user.MelnevoUserPerspective.start = function(context) {
	var page = new ts.commons.Page(context, 'User');
	var username = context['currentUser']['username'];
	var avatar = page.append(ts.commons.Page.element('img'));
	avatar.src = 'avatars/' + encodeURIComponent(username) + '?size=medium';
	avatar.alt = username;
	page.section('User', 'users/' + encodeURIComponent(username));
	page.append(ts.commons.Page.element('h2', null, 'Options'));
	page.append(ts.commons.Page.render(context['userOptions']));
	page.section('Findings notification rules', 'findings-notification-rules');
	page.section('Metric notification rules', 'metric-notification-rules');
	page.section('Project notification rules', 'project-notification-rules');
};
