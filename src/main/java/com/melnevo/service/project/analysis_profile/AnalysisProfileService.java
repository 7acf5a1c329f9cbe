/*
 * Plugs analysis profiles into the generic configuration service. The constructor gives the base
 * class the element type, getIndex supplies the global analysis profile index, and validateElement
 * checks a profile against the specification loader. The documented PUT reports problems by
 * returning an error message instead of "success".
 */
package com.melnevo.service.project.analysis_profile;

import com.melnevo.index.configuration.ProjectValidationUtils;
import com.melnevo.service.project.ConfigurationServiceBase;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/** Service that allows to manipulate analysis profiles. */
@ASolmeRioService(id = "analysis-profiles", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Allows to manage analysis profiles.")
@ASolmeRioServiceMethodDoc(
		method = EHttpMethod.PUT,
		returnValue = "string",
		description = "In case of problems, the error message is returned (a string != success).")
public class AnalysisProfileService extends ConfigurationServiceBase<AnalysisProfile> {

	/**
	 * Creates a new service for analysis profiles.
	 */
	public AnalysisProfileService() {
		// The class token tells the base class which element type it handles.
		super(AnalysisProfile.class);
	}

	@Override
	protected ValueIndexBase<AnalysisProfile> getIndex() throws StorageException {
		// Opens the global-scope index, the same one the import/export and info services use.
		return openGlobalIndex(AnalysisProfileIndex.class, null);
	}

	@Override
	protected void validateElement(AnalysisProfile analysisProfile, SpecificationLoader specificationLoader)
			throws StorageException, InternalServiceException {
		// Validation runs first, so if it throws, the write below is not reached.
		ProjectValidationUtils.validateAnalysisProfile(specificationLoader, analysisProfile);
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);
		// A profile that passes validation is also stored here under its own name, so checking and
		// saving happen in this one step.
		analysisProfileIndex.setValue(analysisProfile.getName(), analysisProfile);
	}

}
