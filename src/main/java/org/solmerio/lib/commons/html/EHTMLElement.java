package org.solmerio.lib.commons.html;

import java.util.Locale;

/** HTML elements written by the {@link HTMLWriter}. */
public enum EHTMLElement {

	/** Link. */
	A,

	/** Document body. */
	BODY,

	/** Block. */
	DIV,

	/** Document head. */
	HEAD,

	/** Document root. */
	HTML,

	/** Link to an external resource. */
	LINK,

	/** Meta data. */
	META,

	/** Content shown without JavaScript. */
	NOSCRIPT,

	/** Script. */
	SCRIPT,

	/** Table. */
	TABLE,

	/** Table cell. */
	TD,

	/** Table header cell. */
	TH,

	/** Document title. */
	TITLE,

	/** Table row. */
	TR;

	/** Returns the tag name (in lower case). */
	public String getName() {
		// Locale.ROOT keeps, for example, "TITLE" from lower-casing to a dotless i under a Turkish
		// default locale.
		return name().toLowerCase(Locale.ROOT);
	}
}
