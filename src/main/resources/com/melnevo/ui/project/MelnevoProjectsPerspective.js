goog.provide('ts.project.MelnevoProjectsPerspective');

goog.require('ts.commons.Page');

/**
 * The projects perspective: the projects with their configuration, creation and deletion, the analysis profiles and the threshold configurations.
 */
ts.project.MelnevoProjectsPerspective = {};

/**
 * Shows the perspective.
 *
 * @param {!Object} context The perspective context.
 */
ts.project.MelnevoProjectsPerspective.start = function(context) {
	var page = new ts.commons.Page(context, 'Projects');
	var message = ts.commons.Page.element('div', 'message');
	page.section('Projects', 'projects', function(projects, content) {
		var table = content.appendChild(ts.commons.Page.element('table', 'ui celled table'));
		projects.forEach(function(project) {
			var row = table.appendChild(ts.commons.Page.element('tr'));
			row.appendChild(ts.commons.Page.element('td', null, project));
			var edit = row.appendChild(ts.commons.Page.element('td')).appendChild(ts.commons.Page.element('button', null, 'Configuration'));
			edit.onclick = function() {
				ts.commons.Page.request('GET', 'create-project/' + encodeURIComponent(project), undefined, function(status, answer) {
					configuration.value = JSON.stringify(answer, null, 2);
				});
			};
			var remove = row.appendChild(ts.commons.Page.element('td')).appendChild(ts.commons.Page.element('button', null, 'Delete'));
			remove.onclick = function() {
				if (window.confirm('Delete project ' + project + '?')) {
					ts.commons.Page.request('DELETE', 'projects/' + encodeURIComponent(project), undefined, function(status) {
						message.textContent = 'Delete ' + project + ': ' + (status >= 400 ? 'failed (' + status + ')' : 'done');
					});
				}
			};
		});
	});
	page.append(ts.commons.Page.element('h2', null, 'Create or update a project (configuration as JSON)'));
	var configuration = page.append(ts.commons.Page.element('textarea'));
	configuration.rows = 12;
	configuration.cols = 100;
	[['Create', ''], ['Update', '?only-config-update=true']].forEach(function(action) {
		page.append(ts.commons.Page.element('button', null, action[0])).onclick = function() {
			ts.commons.Page.request('PUT', 'create-project' + action[1], JSON.parse(configuration.value), function(status, answer) {
				message.textContent = action[0] + ': ' + (typeof answer == 'string' ? answer : JSON.stringify(answer));
			});
		};
	});
	page.append(message);
	page.section('Analysis profiles', 'analysis-profiles');
	page.section('Threshold configurations', 'metric-threshold-configurations');
};
