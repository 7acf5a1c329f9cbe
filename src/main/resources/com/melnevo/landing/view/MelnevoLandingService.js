goog.provide('ts.landing.MelnevoLandingService');

goog.require('ts.commons.Page');

/**
 * The landing page: the registration form of new users.
 */
ts.landing.MelnevoLandingService = {};

/** Shows the registration form. */
ts.landing.MelnevoLandingService.start = function() {
	var element = ts.commons.Page.element;
	document.title = 'Register - Melnevo';
	document.body.appendChild(element('h1', null, 'Register for Melnevo'));
	var form = element('form');
	var inputs = {};
	[['username', 'Username', 'text'], ['emailAddress', 'E-mail address', 'email'],
			['news', 'Send me news', 'checkbox'], ['blog', 'Send me blog posts', 'checkbox']].forEach(function(field) {
		var label = form.appendChild(element('label', null, field[1] + ' '));
		var input = label.appendChild(element('input'));
		input.name = field[0];
		input.type = field[2];
		inputs[field[0]] = input;
		form.appendChild(element('br'));
	});
	var button = form.appendChild(element('button', null, 'Register'));
	button.type = 'submit';
	var message = element('div', 'message');
	form.onsubmit = function(event) {
		event.preventDefault();
		var registration = {'username': inputs['username'].value, 'emailAddress': inputs['emailAddress'].value};
		// the service subscribes to what is named, whatever its value
		['news', 'blog'].forEach(function(subscription) {
			if (inputs[subscription].checked) {
				registration[subscription] = 'true';
			}
		});
		ts.commons.Page.request('PUT', 'register', registration, function(status, answer) {
			message.textContent = status >= 400 ? 'Registration failed (' + status + ')'
					: 'Registered: ' + (typeof answer == 'string' ? answer : JSON.stringify(answer));
		});
	};
	document.body.appendChild(form);
	document.body.appendChild(message);
	var login = document.body.appendChild(element('a', null, 'Login'));
	login.href = 'login.html';
};
