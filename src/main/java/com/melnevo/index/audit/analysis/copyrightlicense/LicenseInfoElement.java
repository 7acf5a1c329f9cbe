package com.melnevo.index.audit.analysis.copyrightlicense;

import java.io.Serializable;
import java.util.Comparator;

/** The license found in the header comment of a file; ordered by criticality. */
public class LicenseInfoElement implements Serializable, Comparable<LicenseInfoElement> {

	private static final long serialVersionUID = 1L;

	/** The order: most critical license type first, then by path. */
	private static final Comparator<LicenseInfoElement> ORDER = Comparator
			.comparing((LicenseInfoElement element) -> element.licenseType).thenComparing(element -> element.uniformPath);

	/** The uniform path of the file. */
	private final String uniformPath;

	/** The license type. */
	private final ELicenseType licenseType;

	/** The header comment containing the license (empty if none). */
	private final String comment;

	/** Constructor. */
	public LicenseInfoElement(String uniformPath, ELicenseType licenseType, String comment) {
		this.uniformPath = uniformPath;
		this.licenseType = licenseType;
		this.comment = comment;
	}

	/** Returns the license type. */
	public ELicenseType getLicenseType() {
		return licenseType;
	}

	/** Returns the header comment containing the license. */
	public String getComment() {
		return comment;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(LicenseInfoElement other) {
		// The comment takes no part in the order, so two elements with equal type and path compare
		// as 0. A null type or path throws NullPointerException.
		return ORDER.compare(this, other);
	}
}
