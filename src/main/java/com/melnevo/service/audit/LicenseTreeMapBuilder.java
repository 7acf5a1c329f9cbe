package com.melnevo.service.audit;

import com.melnevo.index.audit.analysis.copyrightlicense.CopyrightLicenseIndex;
import com.melnevo.index.audit.analysis.copyrightlicense.ELicenseType;
import com.melnevo.index.audit.analysis.copyrightlicense.LicenseInfoElement;
import com.melnevo.service.metrics.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderBase;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Builds a treemap representing the result of the copyright license analysis for a given project / uniform path / time
 * window.
 *
 */
public class LicenseTreeMapBuilder extends MetricTreemapBuilderBase<TreeMapNode> {

	/** The list of customer licenses */
	private final Set<String> customerLicenses;

	/** The license info index */
	private final CopyrightLicenseIndex licenseIndex;

	/** c'tor */
	protected LicenseTreeMapBuilder(Pattern includePattern, Pattern excludePattern,
			MetricDirectoryIndex metricDirectoryIndex, int areaMetricIndex, int colorMetricIndex,
			Object colorMetricDefault, Color baseColor, Set<String> customerLicenses,
			CopyrightLicenseIndex licenseIndex) {
		super(includePattern, excludePattern, metricDirectoryIndex, areaMetricIndex, colorMetricIndex,
				colorMetricDefault, baseColor);
		this.customerLicenses = customerLicenses;
		this.licenseIndex = licenseIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected TreeMapNode createNode(MetricDirectoryEntry entry) throws StorageException {
		// A null result means the path has no entry in the license index; both naming and coloring
		// below treat that case as undefined.
		LicenseInfoElement licenseInfo = licenseIndex.getValue(entry.getUniformPath());
		return new TreeMapNode(entry.getUniformPath(), entry.getDoubleValue(areaMetricIndex),
				determineLicenseName(licenseInfo), determineColor(licenseInfo));
	}

	/**
	 * Determine the description of the license if the file is either third party or third party identified by the
	 * customer
	 */
	private String determineLicenseName(LicenseInfoElement licenseInfo) {
		// The checks run in a fixed order: a defined license type always wins over customer
		// license matches, which are only looked at for undefined types.
		if (licenseInfo == null) {
			// path does not exist in analysis
			return ELicenseType.UNDEFINED.toString();
		} else if (licenseInfo.getLicenseType() != ELicenseType.UNDEFINED) {
			// license type is defined
			return licenseInfo.getLicenseType().toString();
		}
		List<String> matchingLicenses = new ArrayList<>();
		// Every matching customer license is collected, not just the first, so a file that matches
		// several is labeled with all of them, e.g. "MIT,BSD". The order follows set iteration, so
		// it is not fixed.
		for (String customerLicense : customerLicenses) {
			if (licenseInfo.getComment().contains(customerLicense)) {
				matchingLicenses.add(customerLicense);
			}
		}
		if (!matchingLicenses.isEmpty()) {
			// third party identified by customer
			return StringUtils.concat(matchingLicenses, ",");
		}
		// An undefined type with no customer match gets the same label as a path missing from the
		// index.
		return ELicenseType.UNDEFINED.toString();
	}

	/**
	 * Determine the color for the license. In first instance uses the the license type. If none is attached it is
	 * checked if the customer associated one of its own license to the file. In this case it is colored so that one
	 * needs to be aware of it. Otherwise the file is undefined and right now there is no way to further switch on that.
	 */
	private Color determineColor(LicenseInfoElement licenseInfo) {
		// Must follow the same order as determineLicenseName so a node's label and color agree.
		if (licenseInfo == null) {
			// path does not exist in analysis
			return Color.WHITE;
		} else if (licenseInfo.getLicenseType() != ELicenseType.UNDEFINED) {
			// license type is defined
			return licenseInfo.getLicenseType().getColor();
		} else if (org.solmerio.lib.commons.string.StringUtils.containsOneOf(licenseInfo.getComment(), customerLicenses)) {
			// third party identified by customer
			return Color.LIGHT_GRAY;
		} else {
			// api has currently no difference between files with no license and / or not evaluated / belong to customer
			return ELicenseType.UNDEFINED.getColor();
		}
	}
}
