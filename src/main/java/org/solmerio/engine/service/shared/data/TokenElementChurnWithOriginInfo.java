package org.solmerio.engine.service.shared.data;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;

/** A moved or copied element with the path and commit it originates from. */
public class TokenElementChurnWithOriginInfo extends TokenElementChurnInfo {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The path the element was moved or copied from. */
	private final String originPath;

	/** The commit of the origin. */
	private final CommitDescriptor originCommit;

	/** Constructor. */
	public TokenElementChurnWithOriginInfo(String uniformPath, ERepositoryChangeType changeType, String originPath,
			CommitDescriptor originCommit) {
		// The origin fields take no part in compareTo, so two entries differing only in origin
		// compare as 0.
		super(uniformPath, changeType);
		this.originPath = originPath;
		this.originCommit = originCommit;
	}
}
