package com.melnevo.service.system.health;

/** Result status of a system health check; the declaration order is the severity (the ordinal is the return code). */
public enum EHealthCheckStatus {

	/** Everything is fine. */
	OK,

	/** Attention needed soon. */
	WARNING,

	/** Attention needed now. */
	CRITICAL
}
