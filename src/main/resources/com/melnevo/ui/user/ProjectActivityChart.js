goog.provide('ts.user.ProjectActivityChart');

goog.require('ts.commons.Page');

/**
 * The project activity page: the number of distinct users of the projects per
 * day of the last 30 days.
 */
ts.user.ProjectActivityChart = {};

/**
 * Shows the activity.
 *
 * @param {!Object} context The perspective context.
 */
ts.user.ProjectActivityChart.start = function(context) {
	var page = new ts.commons.Page(context, 'Project activity');
	var end = Date.now();
	var baseline = end - 30 * 24 * 3600 * 1000;
	var projects = page.projects.join(',');
	if (!projects) {
		page.append(ts.commons.Page.element('div', null, 'No projects.'));
		return;
	}
	page.section('Distinct users per day', 'unique-project-users?projects=' + encodeURIComponent(projects) + '&baseline='
			+ baseline + '&end=' + end, function(days, content) {
		content.appendChild(ts.commons.Page.render((days || []).map(function(day) {
			return {'day': new Date(day[0]).toISOString().substring(0, 10), 'users': day[1]};
		})));
	});
};
