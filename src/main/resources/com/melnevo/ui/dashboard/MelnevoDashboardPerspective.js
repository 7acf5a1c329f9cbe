goog.provide('ts.dashboard.MelnevoDashboardPerspective');

goog.require('ts.commons.Page');

/**
 * The dashboard perspective: the dashboards the user may see and, for each
 * widget showing a project path, the metrics of that path.
 */
ts.dashboard.MelnevoDashboardPerspective = {};

/**
 * Shows the dashboards.
 *
 * @param {!Object} context The perspective context.
 */
ts.dashboard.MelnevoDashboardPerspective.start = function(context) {
	var page = new ts.commons.Page(context, 'Dashboard');
	page.section('Dashboards', 'dashboards', function(names, content) {
		if (!names.length) {
			content.textContent = 'No dashboards yet.';
		}
		names.forEach(function(name) {
			var dashboard = content.appendChild(ts.commons.Page.element('div', 'dashboard'));
			dashboard.appendChild(ts.commons.Page.element('h3', null, name));
			ts.commons.Page.request('GET', 'dashboards/' + encodeURIComponent(name), undefined,
					function(status, descriptor) {
						ts.dashboard.MelnevoDashboardPerspective.showWidgets(descriptor, dashboard);
					});
		});
	});
	page.section('Dashboard templates', 'dashboard-templates');
};

/**
 * Shows the widgets of a dashboard with the data of their paths.
 *
 * @param {*} descriptor The dashboard descriptor the service answered.
 * @param {!Element} dashboard The element of the dashboard.
 */
ts.dashboard.MelnevoDashboardPerspective.showWidgets = function(descriptor, dashboard) {
	var json = descriptor && descriptor['descriptorJSON'];
	var widgets = (json ? JSON.parse(json)['widgets'] : null) || [];
	widgets.forEach(function(widget) {
		var box = dashboard.appendChild(ts.commons.Page.element('div', 'widget'));
		box.appendChild(ts.commons.Page.element('h4', null, widget['title'] || widget['widget-id']));
		var path = widget['Path'];
		if (!path || !path['project']) {
			box.appendChild(ts.commons.Page.render(widget));
			return;
		}
		var url = 'p/' + encodeURIComponent(path['project']) + '/metric-table/' + (path['path'] || '')
				+ '?configurationName=' + encodeURIComponent('Project Default');
		ts.commons.Page.request('GET', url, undefined, function(status, answer) {
			box.appendChild(status >= 400 ? ts.commons.Page.render('No data (' + status + ')')
					: ts.commons.Page.renderMetricTable(answer));
		});
	});
};
