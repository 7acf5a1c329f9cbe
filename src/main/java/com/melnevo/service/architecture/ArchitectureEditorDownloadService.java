package com.melnevo.service.architecture;

import com.melnevo.index.architecture.ArchitectureEditorUtils;

import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;

/**
 * Allows downloading the architecture from the editor.
 */
@ASolmeRioService(id = "download-editor-arch", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Allows downloading the architecture from the editor.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "The file as a XML", description = "Downloads the architecture")
@ASolmeRioServiceParameterDoc(name = ArchitectureEditorDownloadService.ARCHITECTURE_DATA_PARAMETER, description = "The architecture data")
public class ArchitectureEditorDownloadService extends SolmeRioServiceBase {

	/**
	 * File format passed to the download header of the architecture file.
	 */
	public static final String ARCHITECTURE_FILE_FORMAT = "architecture";

	/**
	 * Content Parameter for passing the architecture.
	 */
	public static final String ARCHITECTURE_DATA_PARAMETER = "architecture";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public HttpResult process(HttpQuery query) throws InternalServiceException {
		try {
			// If the body has no '=', indexOf returns -1, so the whole body is kept. Any later '='
			// stays in the value, and nothing here URL-decodes it.
			String content = query.getContent();
			// Strip everything up to and including the first '=', keeping the
			// parameter value.
			content = content.substring(content.indexOf('=') + 1,
					content.length());

			// The remaining text is read as the editor's JSON. A parse or conversion failure
			// arrives as SolmeRioException and is handled below.
			ArchitectureDefinition architecture = ArchitectureEditorUtils
					.JSONtoArchitectureDefinition(content);
			// The response body is the definition re-serialized as XML, not the received JSON.
			HttpResult result = new HttpResult(EMimeType.XML,
					ArchitectureEditorUtils.ArchitectureDefinitionToXML(
							architecture, getLogger()));
			// The download name comes from the parsed definition, so the client gets a file named
			// after the architecture.
			result.addFileDownloadHeader(architecture.getName(),
					ARCHITECTURE_FILE_FORMAT);
			return result;
		} catch (SolmeRioException e) {
			// This maps SolmeRioException to the service error type, since process may only throw
			// InternalServiceException.
			throw new InternalServiceException(e);
		}
	}

}
