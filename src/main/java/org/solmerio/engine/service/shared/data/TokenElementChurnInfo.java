package org.solmerio.engine.service.shared.data;

import java.io.Serializable;

import org.solmerio.engine.index.shared.ERepositoryChangeType;

/** A changed element: its uniform path and the kind of change. Ordered by path. */
public class TokenElementChurnInfo implements Serializable, Comparable<TokenElementChurnInfo> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The uniform path. */
	private final String uniformPath;

	/** The kind of change. */
	private final ERepositoryChangeType changeType;

	/** Constructor. */
	public TokenElementChurnInfo(String uniformPath, ERepositoryChangeType changeType) {
		this.uniformPath = uniformPath;
		this.changeType = changeType;
	}

	/** Orders by path, then by change type. */
	@Override
	public int compareTo(TokenElementChurnInfo other) {
		// String.compareTo orders by UTF-16 code units, so "B" sorts before "a"; a null path on
		// either side throws.
		int result = uniformPath.compareTo(other.uniformPath);
		if (result != 0) {
			return result;
		}
		// Follows the declaration order of ERepositoryChangeType.
		return changeType.compareTo(other.changeType);
	}
}
