goog.provide('ts.admin.MelnevoAdminPerspective');

goog.require('ts.commons.Page');

/**
 * The admin perspective: users, groups, server options, directory import and backup.
 */
ts.admin.MelnevoAdminPerspective = {};

/**
 * Shows the perspective.
 *
 * @param {!Object} context The perspective context.
 */
ts.admin.MelnevoAdminPerspective.start = function(context) {
	var page = new ts.commons.Page(context, 'Admin');
	page.section('Users', 'users/');
	page.section('Groups', 'user-groups/');
	page.section('Server options', 'options');
	page.section('Authentication servers (directory import)', 'list-authentication-servers');
	page.append(ts.commons.Page.element('h2', null, 'Import a user from a directory'));
	var message = ts.commons.Page.element('div', 'message');
	page.form(['server-type', 'server-name', 'user'], 'Import user', function(values) {
		var parameters = Object.keys(values).map(function(name) {
			return name + '=' + encodeURIComponent(values[name]);
		});
		ts.commons.Page.request('GET', 'import-user?' + parameters.join('&'), undefined, function(status, answer) {
			message.textContent = status >= 400 ? 'Import failed (' + status + ')' : 'Imported ' + JSON.stringify(answer);
		});
	}, {'server-type': 'ldap'});
	page.append(message);
	page.append(ts.commons.Page.element('h2', null, 'Backup'));
	var backup = page.append(ts.commons.Page.element('a', null, 'Download backup'));
	backup.href = 'melnevo-backup.zip';
};
