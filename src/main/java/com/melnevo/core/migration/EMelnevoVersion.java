/*
 * Lists release versions in declaration order, oldest first, so ordinal order matches release
 * order and the last constant serves as CURRENT_VERSION. Each constant keeps major, minor and
 * patch numbers, which toString formats for display and toMetric packs into one integer that sorts
 * the same way as the versions.
 */
package com.melnevo.core.migration;

/**
 * List of versions of Melnevo, ordered from oldest to newest.
 */
public enum EMelnevoVersion {

	VERSION_1_0_0(1, 0, 0),

	VERSION_1_1_0(1, 1, 0),

	VERSION_1_1_1(1, 1, 1),

	VERSION_1_2_0(1, 2, 0),

	VERSION_1_2_1(1, 2, 1),

	VERSION_1_3_0(1, 3, 0),

	VERSION_1_3_1(1, 3, 1),

	VERSION_1_3_2(1, 3, 2),

	VERSION_1_4_0(1, 4, 0),

	VERSION_1_5_0(1, 5, 0),

	VERSION_1_5_1(1, 5, 1),

	VERSION_1_6_0(1, 6, 0),

	VERSION_1_6_1(1, 6, 1),

	VERSION_1_6_2(1, 6, 2),

	VERSION_2_0_0(2, 0, 0),

	VERSION_2_0_1(2, 0, 1),

	VERSION_2_0_2(2, 0, 2),

	VERSION_2_0_3(2, 0, 3),

	VERSION_2_0_4(2, 0, 4),

	VERSION_2_0_5(2, 0, 5),

	VERSION_2_0_6(2, 0, 6),

	VERSION_3_0_0(3, 0, 0),

	VERSION_3_0_1(3, 0, 1),

	VERSION_3_0_2(3, 0, 2),

	VERSION_3_0_3(3, 0, 3),

	VERSION_3_1_0(3, 1, 0),

	VERSION_3_1_1(3, 1, 1),

	VERSION_3_1_2(3, 1, 2),

	VERSION_3_1_3(3, 1, 3),

	VERSION_3_1_4(3, 1, 4),

	VERSION_3_1_5(3, 1, 5),

	VERSION_3_2_0(3, 2, 0),

	VERSION_3_2_1(3, 2, 1),

	VERSION_3_2_2(3, 2, 2),

	VERSION_3_2_3(3, 2, 3),

	VERSION_3_2_4(3, 2, 4),

	VERSION_3_2_5(3, 2, 5),

	VERSION_3_2_6(3, 2, 6),

	VERSION_3_2_7(3, 2, 7),

	VERSION_3_3_0(3, 3, 0),

	VERSION_3_3_1(3, 3, 1),

	VERSION_3_3_2(3, 3, 2),

	VERSION_3_3_3(3, 3, 3),

	VERSION_3_3_4(3, 3, 4),

	VERSION_3_3_5(3, 3, 5),

	VERSION_3_4_0(3, 4, 0),

	VERSION_3_4_1(3, 4, 1),

	VERSION_3_4_2(3, 4, 2),

	VERSION_3_4_3(3, 4, 3),

	VERSION_3_4_4(3, 4, 4),

	VERSION_3_4_5(3, 4, 5),

	VERSION_3_4_6(3, 4, 6),

	VERSION_3_4_7(3, 4, 7),

	VERSION_3_4_8(3, 4, 8),

	VERSION_3_4_9(3, 4, 9),
	
	VERSION_3_4_10(3, 4, 10),

	VERSION_3_5_0(3, 5, 0),

	VERSION_3_5_1(3, 5, 1),

	VERSION_3_5_2(3, 5, 2),

	VERSION_3_5_3(3, 5, 3),

	VERSION_3_5_4(3, 5, 4),

	VERSION_3_5_5(3, 5, 5),

	VERSION_3_5_6(3, 5, 6),

	VERSION_3_6_0(3, 6, 0),

	/**
	 * Append new versions after the last constant, because CURRENT_VERSION takes the final entry
	 * and ordinals must stay in release order.
	 */
	VERSION_3_6_1(3, 6, 1),

	/** The latest version, used as {@link #CURRENT_VERSION}. */
	VERSION_3_6_2(3, 6, 2);

	/** Returns the current version. */
	public static final EMelnevoVersion CURRENT_VERSION = EMelnevoVersion.values()[EMelnevoVersion.values().length
			- 1];

	/**
	 * toMetric gives minor and patch two decimal digits each, so both must stay below 100 for the
	 * metric to keep its order.
	 */
	private final int major;

	private final int minor;

	private final int patch;

	/** Constructor. */
	private EMelnevoVersion(int major, int minor, int patch) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}

	/** Returns the version string. Used for display purposes. */
	@Override
	public String toString() {
		String result = major + "." + minor;
		// A zero patch is dropped, so VERSION_3_6_0 prints 3.6 and VERSION_3_6_2 prints 3.6.2.
		if (patch > 0) {
			result += "." + patch;
		}

		return result;
	}

	/** Returns the metric-based version. */
	public int toMetric() {
		// Example: 3.4.10 gives (3*100+4)*100+10 = 30410, above 3.4.9 at 30409 and below 3.5.0 at
		// 30500.
		return (major * 100 + minor) * 100 + patch;
	}

}
