goog.provide('ts.login.MelnevoLoginService');

goog.require('ts.commons.Page');

/**
 * The login page: a form that logs the user in and goes on to the page named
 * by the "target" parameter (or the start page).
 */
ts.login.MelnevoLoginService = {};

/**
 * Shows the login form.
 *
 * @param {string} adminContactUrl The administrator's contact, shown if set.
 */
ts.login.MelnevoLoginService.start = function(adminContactUrl) {
	var element = ts.commons.Page.element;
	document.title = 'Login - Melnevo';
	document.body.appendChild(element('h1', null, 'Melnevo Login'));
	var message = element('div', 'message');
	var form = element('form');
	form.appendChild(element('label', null, 'Username '));
	var username = form.appendChild(element('input'));
	username.name = 'username';
	form.appendChild(element('label', null, ' Password '));
	var password = form.appendChild(element('input'));
	password.name = 'password';
	password.type = 'password';
	var button = form.appendChild(element('button', null, 'Login'));
	button.type = 'submit';
	form.onsubmit = function(event) {
		event.preventDefault();
		ts.commons.Page.request('POST', 'login/' + encodeURIComponent(username.value), {
			'username': username.value,
			'password': password.value
		}, function(status, answer) {
			if (status >= 400) {
				message.textContent = 'Login failed: ' + (status == 401 || status == 403 ? 'invalid credentials' : status);
				return;
			}
			var target = new URLSearchParams(window.location.search).get('target');
			window.location.href = target || 'index.html';
		});
	};
	document.body.appendChild(form);
	document.body.appendChild(message);
	if (adminContactUrl) {
		var contact = element('a', null, 'Contact your administrator');
		contact.href = adminContactUrl;
		document.body.appendChild(contact);
	}
	ts.login.MelnevoLoginService.decorations = document.body.appendChild(element('div', 'decorations'));
};

/**
 * Adds a decoration below the login form.
 *
 * @param {{leadText: string, linkText: string, linkUrl: string}} decoration
 */
ts.login.MelnevoLoginService.decorate = function(decoration) {
	var line = ts.commons.Page.element('div', null, decoration['leadText'] + ' ');
	var link = line.appendChild(ts.commons.Page.element('a', null, decoration['linkText']));
	link.href = decoration['linkUrl'];
	ts.login.MelnevoLoginService.decorations.appendChild(line);
};

/**
 * Offers the login through GitHub.
 *
 * @param {{clientId: string}} application The configured GitHub application.
 */
ts.login.MelnevoLoginService.enableGitHubAuthentication = function(application) {
	var target = new URLSearchParams(window.location.search).get('target') || '';
	var link = ts.commons.Page.element('a', null, 'Sign in with GitHub');
	link.href = 'https://github.com/login/oauth/authorize?client_id=' + encodeURIComponent(application['clientId'])
			+ '&state=' + encodeURIComponent(target);
	ts.login.MelnevoLoginService.decorations.appendChild(link);
};
