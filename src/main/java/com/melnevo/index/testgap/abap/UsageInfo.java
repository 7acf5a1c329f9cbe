package com.melnevo.index.testgap.abap;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoBase;

import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** Extends {@link MethodInfoBase} with the number of executions of the method in production (usage analysis). */
public class UsageInfo extends MethodInfoBase {

	/** The number of executions. */
	private final long executionCount;

	/** Constructor. */
	public UsageInfo(String uniformPath, OffsetBasedRegion region, AssociatedMethodInfo methodInfo,
			long executionCount) {
		super(uniformPath, region, methodInfo);
		// The count is stored as given; there is no range check, so zero or negative values are
		// kept.
		this.executionCount = executionCount;
	}

	/** Returns the number of executions. */
	public long getExecutionCount() {
		return executionCount;
	}
}
