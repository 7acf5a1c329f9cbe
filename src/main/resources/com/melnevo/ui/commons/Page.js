goog.provide('ts.commons.Page');

/**
 * The plain page of a perspective: the navigation to the pages the user may
 * see, the project choice of project perspectives, and the perspective's
 * content, shown as the services answer it. The location hash follows the
 * server's deep links: "#view/project/path?name=value&...".
 *
 * @param {!Object} context The perspective context the server embeds.
 * @param {string} title The title of the perspective.
 * @param {boolean=} opt_projectSpecific Whether the perspective shows a project.
 * @constructor
 */
ts.commons.Page = function(context, title, opt_projectSpecific) {
	var hash = window.location.hash.replace(/^#/, '');
	var queryStart = hash.indexOf('?');
	/** @type {!Object<string, string>} The arguments of the deep link. */
	this.args = {};
	if (queryStart >= 0) {
		hash.substring(queryStart + 1).split('&').forEach(function(pair) {
			var parts = pair.split('=');
			this.args[decodeURIComponent(parts[0])] = decodeURIComponent(parts.slice(1).join('='));
		}, this);
		hash = hash.substring(0, queryStart);
	}
	var parts = hash.split('/').map(decodeURIComponent);
	/** @type {!Array<string>} The projects the user may see. */
	this.projects = (context['projectInfos'] || []).map(function(info) {
		return info['id'];
	});
	/** @type {?string} The shown project. */
	this.project = parts[1] || this.projects[0] || null;
	/** @type {string} The shown path within the project. */
	this.path = parts.slice(2).join('/');

	document.title = title + ' - Melnevo';
	var navigation = ts.commons.Page.element('div', 'navigation');
	(context['allowedPerspectivePageNames'] || []).forEach(function(page) {
		var link = ts.commons.Page.element('a', null, page.replace(/\.html$/, ''));
		link.href = page + (opt_projectSpecific && this.project ? '#/' + encodeURIComponent(this.project) : '');
		navigation.appendChild(link);
		navigation.appendChild(document.createTextNode(' | '));
	}, this);
	var user = context['currentUser'];
	var userLink = ts.commons.Page.element('a', null, 'signed in as ' + (user ? user['username'] : ''));
	userLink.href = 'user.html';
	navigation.appendChild(userLink);
	navigation.appendChild(document.createTextNode(' | '));
	var logout = ts.commons.Page.element('a', null, 'logout');
	logout.href = 'logout';
	navigation.appendChild(logout);
	document.body.appendChild(navigation);
	document.body.appendChild(ts.commons.Page.element('h1', null, title));

	if (opt_projectSpecific) {
		var choice = ts.commons.Page.element('select');
		this.projects.forEach(function(project) {
			var option = ts.commons.Page.element('option', null, project);
			option.selected = project == this.project;
			choice.appendChild(option);
		}, this);
		choice.onchange = function() {
			window.location.hash = parts[0] + '/' + encodeURIComponent(choice.value);
			window.location.reload();
		};
		this.append(ts.commons.Page.element('label', null, 'Project: ')).appendChild(choice);
		if (this.path) {
			this.append(ts.commons.Page.element('div', null, 'Path: ' + this.path));
		}
	}
};

/**
 * Creates an element.
 *
 * @param {string} tag The tag name.
 * @param {?string=} opt_className The CSS class.
 * @param {string=} opt_text The text content.
 * @return {!Element}
 */
ts.commons.Page.element = function(tag, opt_className, opt_text) {
	var element = document.createElement(tag);
	if (opt_className) {
		element.className = opt_className;
	}
	if (opt_text !== undefined) {
		element.textContent = opt_text;
	}
	return element;
};

/**
 * Appends an element to the page.
 *
 * @param {!Element} element The element.
 * @return {!Element} The element.
 */
ts.commons.Page.prototype.append = function(element) {
	document.body.appendChild(element);
	return element;
};

/**
 * Sends a request with the given JSON body (if any) and hands the status and
 * the answer (parsed if it is JSON) to the callback.
 *
 * @param {string} method The HTTP method.
 * @param {string} url The service URL, relative to the server root.
 * @param {*} body The body, sent as JSON unless undefined.
 * @param {function(number, *)} callback Called with the status and the answer.
 */
ts.commons.Page.request = function(method, url, body, callback) {
	var request = new XMLHttpRequest();
	request.open(method, url);
	request.setRequestHeader('Accept', 'application/json');
	request.onload = function() {
		var answer = request.responseText;
		try {
			answer = JSON.parse(answer);
		} catch (e) {
			// plain text answer
		}
		callback(request.status, answer);
	};
	if (body === undefined) {
		request.send();
	} else {
		request.setRequestHeader('Content-Type', 'application/json');
		request.send(JSON.stringify(body));
	}
};

/**
 * Returns the URL of a service of the shown project.
 *
 * @param {string} service The service, e.g. "findings/" or "metric-table".
 * @param {string=} opt_path The path appended to the service.
 * @return {string}
 */
ts.commons.Page.prototype.projectUrl = function(service, opt_path) {
	return 'p/' + encodeURIComponent(this.project || '') + '/' + service + (opt_path || '');
};

/**
 * Adds a section that shows what a service answers to a GET.
 *
 * @param {string} title The title of the section.
 * @param {string} url The service URL.
 * @param {function(*, !Element)=} opt_render Renders the answer into the
 *     section (default: {@link ts.commons.Page.render}).
 */
ts.commons.Page.prototype.section = function(title, url, opt_render) {
	this.append(ts.commons.Page.element('h2', null, title));
	var content = this.append(ts.commons.Page.element('div', 'section', 'Loading...'));
	ts.commons.Page.request('GET', url, undefined, function(status, answer) {
		content.textContent = '';
		if (status >= 400) {
			content.textContent = 'Service ' + url + ' answered ' + status;
		} else if (opt_render) {
			opt_render(answer, content);
		} else {
			content.appendChild(ts.commons.Page.render(answer));
		}
	});
};

/**
 * Adds a form of text fields; on submit the callback gets the values by field name.
 *
 * @param {!Array<string>} fields The names of the fields.
 * @param {string} buttonText The text of the submit button.
 * @param {function(!Object<string, string>)} onSubmit Called on submit.
 * @param {!Object<string, string>=} opt_values The initial values.
 * @return {!Element} The form.
 */
ts.commons.Page.prototype.form = function(fields, buttonText, onSubmit, opt_values) {
	var form = this.append(ts.commons.Page.element('form'));
	var inputs = {};
	fields.forEach(function(field) {
		form.appendChild(ts.commons.Page.element('label', null, field + ' '));
		var input = ts.commons.Page.element('input');
		input.name = field;
		input.value = (opt_values && opt_values[field]) || '';
		form.appendChild(input);
		form.appendChild(document.createTextNode(' '));
		inputs[field] = input;
	});
	var button = ts.commons.Page.element('button', null, buttonText);
	button.type = 'submit';
	form.appendChild(button);
	form.onsubmit = function(event) {
		event.preventDefault();
		var values = {};
		fields.forEach(function(field) {
			values[field] = inputs[field].value;
		});
		onSubmit(values);
	};
	return form;
};

/**
 * Renders a service answer as plain HTML: a list of objects as a table, an
 * object as a table of its fields, anything else as text.
 *
 * @param {*} value The answer.
 * @return {!Element}
 */
ts.commons.Page.render = function(value) {
	if (Array.isArray(value) && value.length == 0) {
		return ts.commons.Page.element('div', null, '(none)');
	}
	if (value === null || typeof value != 'object') {
		return ts.commons.Page.element('pre', null, String(value));
	}
	if (Array.isArray(value) && value.every(function(entry) {
		return entry === null || typeof entry != 'object';
	})) {
		var list = ts.commons.Page.element('ul');
		value.forEach(function(entry) {
			list.appendChild(ts.commons.Page.element('li', null, String(entry)));
		});
		return list;
	}
	var table = ts.commons.Page.element('table', 'ui celled table');
	if (Array.isArray(value) && value.every(function(entry) {
		return entry && typeof entry == 'object' && !Array.isArray(entry);
	})) {
		var columns = [];
		value.forEach(function(entry) {
			Object.keys(entry).forEach(function(key) {
				if (columns.indexOf(key) < 0) {
					columns.push(key);
				}
			});
		});
		ts.commons.Page.addRow(table, columns, 'th');
		value.forEach(function(entry) {
			ts.commons.Page.addRow(table, columns.map(function(column) {
				return entry[column];
			}), 'td');
		});
		return table;
	}
	Object.keys(value).forEach(function(key) {
		ts.commons.Page.addRow(table, [key, value[key]], 'td');
	});
	return table;
};

/**
 * Adds a row of cells to a table; objects are shown as JSON.
 *
 * @param {!Element} table The table.
 * @param {!Array<*>} cells The cell values.
 * @param {string} tag The cell tag ("th" or "td").
 */
ts.commons.Page.addRow = function(table, cells, tag) {
	var row = table.appendChild(ts.commons.Page.element('tr'));
	cells.forEach(function(cell) {
		var text = cell !== null && typeof cell == 'object' ? JSON.stringify(cell) : String(cell == null ? '' : cell);
		row.appendChild(ts.commons.Page.element(tag, null, text.length > 300 ? text.substring(0, 300) + '...' : text));
	});
};

/**
 * Shows the children of a directory as links into the given page.
 *
 * @param {*} directory The directory the "dir" service answered.
 * @param {!Element} content The element to show them in.
 * @param {string} target The page the links open.
 */
ts.commons.Page.prototype.tree = function(directory, content, target) {
	var children = Object.keys((directory && directory['children']) || {});
	if (!children.length) {
		content.textContent = 'No files.';
	}
	var list = content.appendChild(ts.commons.Page.element('ul'));
	children.forEach(function(child) {
		var path = this.path ? this.path + '/' + child : child;
		var link = list.appendChild(ts.commons.Page.element('li')).appendChild(ts.commons.Page.element('a', null, child));
		link.href = target + '#/' + encodeURIComponent(this.project) + '/' + path;
		link.onclick = function() {
			window.location.href = link.href;
			window.location.reload();
			return false;
		};
	}, this);
};

/**
 * Renders the answer of the "metric-table" service: the metrics of each path
 * with their values and ratings.
 *
 * @param {*} answer The answer.
 * @return {!Element}
 */
ts.commons.Page.renderMetricTable = function(answer) {
	var rows = [];
	(Array.isArray(answer) ? answer : []).forEach(function(entry) {
		(entry['metrics'] || []).forEach(function(metric) {
			rows.push({'path': entry['path'], 'metric': metric['displayName'], 'value': metric['formattedTextValue'],
				'rating': metric['rating']});
		});
	});
	return ts.commons.Page.render(rows);
};
