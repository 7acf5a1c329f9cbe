package com.melnevo.service.audit;

import com.melnevo.index.audit.analysis.copyrightlicense.CopyrightLicenseIndex;
import com.melnevo.service.metrics.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.TreeMapServiceBase;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service to retrieve a treemap holding the results of a copyright license analysis in a project.
 *
 */
@ASolmeRioService(id = "copyright-license-treemap", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceParameterDoc(name = LicenseService.CUSTOMER_LICENSE, methods = EHttpMethod.GET, description = LicenseService.CUSTOMER_LICENSE_DESCRIPTION, required = true)
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Service to retrieve a treemap showing results from copyright license analysis.", returnValue = "TreeMapNode|String")
public class LicenseTreeMapService extends TreeMapServiceBase<TreeMapNode> {

	/** The list of customer licenses */
	private Set<String> customerLicenses;

	/** {@inheritDoc} */
	@Override
	protected void loadTreemapParameters(HttpQuery query) throws BadRequestException, StorageException,
			InternalServiceException {
		// The base class parameters are loaded first; this override only adds the customer license
		// set on top of them.
		super.loadTreemapParameters(query);

		List<String> customerLicensesList = query.getStringListParameter(LicenseService.CUSTOMER_LICENSE);
		// A missing parameter leaves an empty set, so the builder names undefined-license entries
		// by license type alone.
		customerLicenses = new HashSet<>();
		if (customerLicensesList != null) {
			customerLicenses = new HashSet<>(customerLicensesList);
		}
		// The builder tests customer names with String.contains, which is true for the empty
		// string, so leaving an empty name in would mark every undefined-license entry as
		// customer-identified.
		customerLicenses.remove("");
	}

	/** {@inheritDoc} */
	@Override
	protected TreeMapNode computeTreemapNode(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException, TreeMapBuilderException {
		// The license index is opened on each call with the same history option as the metric
		// directory index, so labels and area values are read at the same point in history.
		CopyrightLicenseIndex licenseIndex = openProjectIndex(CopyrightLicenseIndex.class, historyAccessOption);
		LicenseTreeMapBuilder licenseTreeMapBuilder = new LicenseTreeMapBuilder(includePattern, excludePattern,
				openMetricDirectoryIndex(uniformPath, historyAccessOption), areaMetricIndex, colorMetricIndex,
				colorMetricDefaultValue, baseColor, customerLicenses, licenseIndex);
		return licenseTreeMapBuilder.buildTreeMap(uniformPath);
	}
}
