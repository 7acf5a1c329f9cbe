/*
 * Answers with an ADT resource URI for ABAP files and with null for every other language. For
 * ABAP, the project's SAP system option supplies the system id, and the content index at the
 * query's history point supplies the element. The element is converted to an ITokenElement so that
 * AdtUrlAnnotator can build the URL. An empty system id or empty text gives null, while a missing
 * index entry or a failure while building the URL is reported as an InternalServiceException.
 */
package com.melnevo.service.resource;

import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.index.sap.SAPSystemOption;

import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.engine.abap.AdtUrlAnnotator;
import org.solmerio.engine.abap.util.AdtResourceUrl;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.testutils.LoggerMock;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndexDeltaScope;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Returns a clickable external link for a file.
 */
@ASolmeRioService(id = "external-link", type = ESolmeRioServiceType.CORE, scope = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Allows obtaining an external link for a file, e.g. for opening it in an IDE")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "java.lang.String", description = "Returns the external link as a String")
public class TokenElementExternalLinkService extends ResourceServiceBase {

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
								  boolean recursive) throws ServiceException, StorageException {
		// Links are built per file, so recursive queries are rejected as an internal error.
		if (recursive) {
			throw new InternalServiceException("Recursive queries not supported");
		}

		// The language is derived from the path alone, before any index is opened.
		ELanguage language = ELanguage.fromPath(uniformPath);
		if (ELanguage.ABAP == language) {
			return getLinkForAbap(uniformPath, historyAccessOption);
		}

		return null;
	}

	private String getLinkForAbap(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException, InternalServiceException {
		// The system id is checked before the content lookup, so a project without a configured
		// SAP system id never reads the content index.
		SAPSystemOption option = getSAPSystemOption();
		String systemId = option.sapSystemId;
		if (StringUtils.isEmpty(systemId)) {
			return null;
		}

		TokenElementInfo tokenElementInfo = getTokenElementInfo(uniformPath, historyAccessOption);
		// A missing index entry is treated as an error here, unlike an empty id or empty text,
		// which only mean there is no link.
		if (tokenElementInfo == null) {
			throw new InternalServiceException("No content found for " + uniformPath);
		}

		String content = tokenElementInfo.getText();
		if (StringUtils.isEmpty(content)) {
			return null;
		}

		return getAdtResourceUrl(tokenElementInfo, systemId);
	}

	private static String getAdtResourceUrl(TokenElementInfo tokenElementInfo, String systemId)
			throws InternalServiceException {
		try {
			// The stored info is converted first because AdtUrlAnnotator is given an
			// ITokenElement; a SolmeRioException from either step is wrapped as an
			// InternalServiceException.
			ITokenElement tokenElement = TokenElementIndexDeltaScope.convertToElement(tokenElementInfo);
			AdtResourceUrl url = AdtUrlAnnotator.getAdtResourceUrl(tokenElement, systemId, new LoggerMock());
			// Only the string form of the URI is returned to the client.
			return url.getUri().toString();
		} catch (SolmeRioException e) {
			throw new InternalServiceException(e);
		}
	}

	private TokenElementInfo getTokenElementInfo(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		TokenElementIndex contentIndex = openContentIndex(uniformPath, historyAccessOption);
		return contentIndex.getValue(uniformPath);
	}

	private SAPSystemOption getSAPSystemOption() throws StorageException, AssertionError {
		// The option index is opened with a null history option rather than the query's, and the
		// option is looked up under "sap.system" for this service's project.
		ProjectOptionIndex projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);
		SAPSystemOption option = ProjectOptionRegistry.getInstance().getOption(getServiceInfo().getProjectName(),
				"sap.system", null, SAPSystemOption.class, projectOptionIndex);
		// A null option fails the assertion, so getLinkForAbap reads sapSystemId without its own
		// null check.
		CCSMAssert.isNotNull(option);
		return option;
	}
}
