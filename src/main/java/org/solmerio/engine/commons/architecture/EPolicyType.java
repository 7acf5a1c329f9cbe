package org.solmerio.engine.commons.architecture;

/** Types of dependency policies between architecture components. */
public enum EPolicyType {

	/** Dependencies are allowed. */
	ALLOW,

	/** Dependencies are forbidden. */
	DENY,

	/** Dependencies are forbidden, but existing ones are tolerated. */
	TOLERATE;
}
