/*
 * Returns the current license, where it came from and any load errors, reloading it first when the
 * request asks for that. Each request reads the shared LicenseManager singleton, optionally
 * reloads it, and then copies its three values into a LicenseInfo that is serialized as the
 * response.
 */
package org.solmerio.engine.service.license;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.license.License;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service that gives information about the license. It takes an optional
 * boolean parameter 'reload' that triggers a reload for the license.
 */
@ASolmeRioService(id = "license-info", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Returns license information. If the reload parameter is set this reloads the license and logs any errors into the service log.")
@ASolmeRioServiceParameterDoc(name = LicenseInfoService.RELOAD_PARAMETER, description = "Reload license information")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns information about the license.", returnValue = "LicenseInfo")
public class LicenseInfoService extends SolmeRioServiceBase {

    /** Encapsulates all information about a license. */
    public static class LicenseInfo {

        /** The current license. */
        public License license;

        /** The location/source of the license. */
        public String licenseLocation;

        /** Potential errors during the license retrieval. */
        public ArrayList<String> errors;

        /** ctor. */
        public LicenseInfo(License license, String licenseLocation, List<String> errors) {
            this.license = license;
            this.licenseLocation = licenseLocation;
            // The errors are copied into a new list, so later changes to the manager's list do not
            // alter this snapshot. A null list would throw a NullPointerException here.
            this.errors = new ArrayList<>(errors);
        }
    }

    /** The name of the parameter for the reload toggle. */
    protected static final String RELOAD_PARAMETER = "reload";

    /** {@inheritDoc} */
    @Override
    public HttpResult process(HttpQuery query) throws ServiceException {
        // This runs before the reload, so a request rejected here never triggers one.
        query.checkMethod(EHttpMethod.GET);

        LicenseManager licenseManager = LicenseManager.getInstance();

        // The reload happens only when the parameter reads true. Any other value just reports the
        // state already loaded.
        if (query.getBooleanParameter(RELOAD_PARAMETER)) {
            // The reload runs before the reads below, so the response shows the reloaded license
            // together with the errors that loading it produced.
            licenseManager.reloadLicense();
        }

        // All three values are read after the optional reload, so they describe the same load.
        LicenseInfo licenseInfo = new LicenseInfo(licenseManager.getLicense(),
                licenseManager.getLicenseLocation(), licenseManager.getErrors());

        // The public fields of LicenseInfo make up the serialized response.
        return serializeObjectToHttp(licenseInfo, query);
    }

}
