/*
 * Fills an SVG badge template with the three counts of a finding delta: added findings, findings
 * in changed code and removed findings. addReplacements maps each count to its placeholder name.
 * getTemplateName names the template file that receives these values.
 */
package com.melnevo.service.findings.badge;

import com.melnevo.service.badge.BadgeCreatorBase;
import com.melnevo.service.findings.FindingDeltaService;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Creates findings badges.
 */
public class FindingBadgeCreator extends BadgeCreatorBase<FindingDeltaService.FindingDelta> {

	private static final String FINDING_BADGE_TEMPLATE_NAME = "finding-badge-template.svg";

	/**
	 * Adds a replacement to this object based on the placeholder and the number of findings of the delta
	 */
	private void putReplacement(ESvgTemplatePlaceholder placeholder, int numberOfFindings) {
		// Counts of zero or below add no replacement. For example, a delta with 3 added and 0
		// removed findings yields only an added_findings entry with the text for 3.
		if (numberOfFindings > 0) {
			putReplacement(placeholder.svgParameterName, StringUtils.format(numberOfFindings));
		}
	}

	/**
	 * All placeholder names in the template.
	 */
	private enum ESvgTemplatePlaceholder {
		ADDED_FINDINGS("added_findings"), UNMODIFIED_FINDINGS("unmodified_findings"), REMOVED_FINDINGS(
				"removed_findings");

		private final String svgParameterName;

		ESvgTemplatePlaceholder(String svgParameterName) {
			this.svgParameterName = svgParameterName;
		}

	}

	@Override
	protected void addReplacements(FindingDeltaService.FindingDelta findingDelta) {
		putReplacement(ESvgTemplatePlaceholder.ADDED_FINDINGS, findingDelta.getNumberOfAddedFindings());
		// The unmodified_findings placeholder takes the count of findings in changed code.
		putReplacement(ESvgTemplatePlaceholder.UNMODIFIED_FINDINGS, findingDelta.getNumberOfFindingsInChangedCode());
		putReplacement(ESvgTemplatePlaceholder.REMOVED_FINDINGS, findingDelta.getNumberOfRemovedFindings());
	}

	@Override
	protected String getTemplateName() {
		return FINDING_BADGE_TEMPLATE_NAME;
	}

}
