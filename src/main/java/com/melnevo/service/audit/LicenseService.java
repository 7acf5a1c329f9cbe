package com.melnevo.service.audit;

import com.melnevo.index.audit.analysis.copyrightlicense.CopyrightLicenseIndex;
import com.melnevo.index.audit.analysis.copyrightlicense.LicenseInfoElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides a list of license infos sorted by criticality
 *
 */
@ASolmeRioService(id = "license", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceParameterDoc(name = LicenseService.CUSTOMER_LICENSE, methods = EHttpMethod.GET, description = LicenseService.CUSTOMER_LICENSE_DESCRIPTION, required = true)
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Service to retrieve all licenses sorted by criticality", returnValue = "List<LicenseInfoElement>")
public class LicenseService extends SolmeRioServiceBase {

	/** The list of customer licenses */
	public static final String CUSTOMER_LICENSE = "customer-license";

	/** Description of the customer license parameter */
	public static final String CUSTOMER_LICENSE_DESCRIPTION = "The list of customer licenses that should be compared against."
			+ " Comparison is case sensitive. Licenses are separated by commas.";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The history option is resolved from the query and passed down, so the index is read at
		// the point in history the request asks for.
		HistoryAccessOption historyOption = determineHistoryOption(query);

		List<String> customerLicensesList = query.getStringListParameter(CUSTOMER_LICENSE);
		// A set drops duplicate names, so a license repeated in the parameter is checked only
		// once.
		Set<String> customerLicenses = new HashSet<>(customerLicensesList);
		// Removing the empty name keeps a blank entry in the parameter from counting as a customer
		// license.
		customerLicenses.remove("");

		return serializeObjectToHttp(getLicenses(historyOption, customerLicenses), query);
	}

	/** Return all licenses sorted by criticality */
	private List<LicenseInfoElement> getLicenses(HistoryAccessOption historyOption, Set<String> customerLicenses)
			throws StorageException {
		CopyrightLicenseIndex index = openProjectIndex(CopyrightLicenseIndex.class, historyOption);
		// Only the values of the index entries are used; the keys are discarded.
		PairList<String, LicenseInfoElement> pairList = index.getAllEntries();

		List<LicenseInfoElement> result = new ArrayList<>();
		for (LicenseInfoElement licenseInfoElement : pairList.extractSecondList()) {
			// An entry is kept only when containsOneOf finds none of the customer names in its
			// comment; filtering happens before sorting, so excluded entries are never compared.
			if (!StringUtils.containsOneOf(licenseInfoElement.getComment(), customerLicenses)) {
				// exclude licenses of third-party identified by the customer
				result.add(licenseInfoElement);
			}
		}
		// Sorting uses the natural ordering of LicenseInfoElement, so the response order depends
		// on its compareTo.
		Collections.sort(result);
		return result;
	}
}
