/*
 * Answers a request with server API information. process looks up the "admin.contact.url" option
 * in the global server option index, keeps a placeholder text when that option is missing or its
 * url is empty, and serializes a ServiceApiInfo holding the current and minimum supported API
 * version numbers together with that contact URL.
 */
package org.solmerio.engine.service.core;

import org.solmerio.engine.index.option.AdminContactUrlOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceType;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.client.EServiceApiVersion;
import org.solmerio.engine.service.shared.data.ServiceApiInfo;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Returns service api information, i.e. the version and compatibility
 * information.
 */
@ASolmeRioServiceType(ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Returns server information.")
@ASolmeRioServiceMethodDoc(returnValue = "ServiceApiInfo", method = EHttpMethod.GET, description = "Returns information about the service API.")
public class ServiceApiInfoService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException {
		// Placeholder sent when no usable contact URL is configured.
		String adminContextUrl = "<no admin contact provided>";

		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class, null);
		AdminContactUrlOption option = ServerOptionRegistry.getInstance()
				.getServerOption("admin.contact.url", AdminContactUrlOption.class, serverOptionIndex);

		// Both a missing option and an option with an empty url keep the placeholder, so the
		// contact field is never empty.
		if (option != null && !StringUtils.isEmpty(option.url)) {
			adminContextUrl = option.url;
		}

		// Version numbers come from the CURRENT_VERSION and MIN_SUPPORTED_VERSION constants,
		// giving the newest and oldest API versions in the reply.
		ServiceApiInfo result = new ServiceApiInfo(EServiceApiVersion.CURRENT_VERSION.getVersionNumber(),
				EServiceApiVersion.MIN_SUPPORTED_VERSION.getVersionNumber(), adminContextUrl);
		return serializeObjectToHttp(result, query);
	}
}
