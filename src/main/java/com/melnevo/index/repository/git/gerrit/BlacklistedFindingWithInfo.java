package com.melnevo.index.repository.git.gerrit;

import java.util.Optional;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;

/**
 * A pairing of a to-be-blacklisted finding ID and possible {@link FindingBlacklistInfo}. Additional information is
 * optional for finding IDs that don't have individually stored blacklist information (i.e. only covered over by an
 * file-wildcard-entry in the blacklist)
 */
public class BlacklistedFindingWithInfo {

	/**
	 * Field names matter because the object is serialized to JSON by reflection.
	 */
	private final String blacklistedFindingId;
	/**
	 * Empty when the finding is covered only by a file-wildcard entry and has no stored info of
	 * its own.
	 */
	private final Optional<FindingBlacklistInfo> blacklistInfo;

	public BlacklistedFindingWithInfo(String blacklistedFindingId) {
		this.blacklistedFindingId = blacklistedFindingId;
		this.blacklistInfo = Optional.empty();
	}

	public BlacklistedFindingWithInfo(String blacklistedFindingId, FindingBlacklistInfo blacklistInfo) {
		this.blacklistedFindingId = blacklistedFindingId;
		this.blacklistInfo = Optional.of(blacklistInfo);
	}

	/**
	 * Reverse of serialize; fails with SolmeRioException on text that is not valid JSON for this
	 * class.
	 */
	public static BlacklistedFindingWithInfo fromString(String serialized) throws SolmeRioException {
		return JsonUtils.deserializeFromJSON(serialized, BlacklistedFindingWithInfo.class);
	}

	public String serialize() {
		return JsonUtils.serializeToJSON(this);
	}

	public String getFindingId() {
		return blacklistedFindingId;
	}

	public Optional<FindingBlacklistInfo> getBlacklistInfo() {
		return blacklistInfo;
	}
}
