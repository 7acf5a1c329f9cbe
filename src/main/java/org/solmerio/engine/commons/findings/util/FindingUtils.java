package org.solmerio.engine.commons.findings.util;

import org.solmerio.engine.commons.findings.Finding;
import org.solmerio.engine.commons.findings.FindingGroup;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.node.ISolmeRioNode;
import org.solmerio.engine.commons.node.NodeUtils;

/** Utility methods for working with findings. */
public class FindingUtils {

	/**
	 * Creates a finding in the given group and attaches it to the findings list
	 * stored under the given key at the node.
	 */
	public static Finding createAndAttachFinding(FindingGroup group, String message, ISolmeRioNode node,
			ElementLocation location, String key) {
		// The same Finding object is both in the group and in the node's list, so changes through
		// either are seen by both.
		Finding finding = group.createFinding(message, location);
		// A value under the key that is not a FindingsList is replaced by a new list.
		NodeUtils.getOrCreateFindingsList(node, key).add(finding);
		return finding;
	}
}
