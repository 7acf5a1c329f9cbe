goog.provide('ts.code.MelnevoCodePerspective');

goog.require('ts.commons.Page');

/**
 * The code perspective: the file tree of a project and a file's content with its findings.
 */
ts.code.MelnevoCodePerspective = {};

/**
 * Shows the perspective.
 *
 * @param {!Object} context The perspective context.
 */
ts.code.MelnevoCodePerspective.start = function(context) {
	var page = new ts.commons.Page(context, 'Code', true);
	var path = page.path ? '/' + page.path : '';
	page.section('Files', page.projectUrl('dir', path), function(directory, content) {
		var children = Object.keys((directory && directory['children']) || {});
		if (children.length || !page.path) {
			page.tree(directory, content, 'code.html');
			return;
		}
		content.textContent = 'File ' + page.path;
		page.section('Content', page.projectUrl('content/', page.path), function(file, element) {
			element.appendChild(ts.commons.Page.element('pre', null,
					typeof file == 'string' ? file : (file && file['text']) || JSON.stringify(file)));
		});
		page.section('Findings', page.projectUrl('findings/', page.path));
	});
};
