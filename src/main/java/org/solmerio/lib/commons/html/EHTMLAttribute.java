package org.solmerio.lib.commons.html;

import java.util.Locale;

/** HTML attributes written by the {@link HTMLWriter}. */
public enum EHTMLAttribute {

	/** Table border width. */
	BORDER,

	/** Meta data content. */
	CONTENT,

	/** Link target. */
	HREF,

	/** HTTP header equivalent of meta data. */
	HTTP_EQUIV,

	/** Relation of a linked resource. */
	REL,

	/** Source of a script. */
	SRC,

	/** MIME type. */
	TYPE;

	/** Returns the attribute name (in lower case, with "-" instead of "_"). */
	public String getName() {
		// For example, HTTP_EQUIV becomes "http-equiv". Locale.ROOT keeps the default locale from
		// changing the result.
		return name().toLowerCase(Locale.ROOT).replace('_', '-');
	}
}
