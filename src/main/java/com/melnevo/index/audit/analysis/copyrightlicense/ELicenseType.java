package com.melnevo.index.audit.analysis.copyrightlicense;

import java.awt.Color;

/** Types of licenses found in file headers, ordered from most to least critical. */
public enum ELicenseType {

	/** Strong copyleft, e.g. GPL or AGPL. */
	STRONG_COPYLEFT(Color.RED),

	/** Weak copyleft, e.g. LGPL, MPL or EPL. */
	WEAK_COPYLEFT(Color.ORANGE),

	/** Permissive, e.g. MIT, BSD or Apache. */
	PERMISSIVE(Color.GREEN),

	/** No (known) license. */
	UNDEFINED(Color.GRAY);

	/** The color used for the license type in treemaps. */
	private final Color color;

	/** Constructor. */
	ELicenseType(Color color) {
		// Declaration order matters: LicenseInfoElement sorts by the enum's natural order, so
		// STRONG_COPYLEFT sorts first and UNDEFINED last.
		this.color = color;
	}

	/** Returns the color used for the license type in treemaps. */
	public Color getColor() {
		return color;
	}
}
