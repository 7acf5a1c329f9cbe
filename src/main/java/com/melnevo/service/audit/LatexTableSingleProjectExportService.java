/*
 * Builds LaTeX output for the current project by reading the requested language and table types
 * from the query, creating one project data accessor, and appending one table per requested type.
 * The accessor is created once and shared by every table, so all tables read the same project
 * data. Tables are emitted in the order the query lists them, each followed by a blank line, and
 * the joined text is serialized as the HTTP result.
 */
package com.melnevo.service.audit;

import com.melnevo.service.audit.latex.ProjectDataAccessor;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service to create Latex tables containing the results and/or metrics computed for the project.
 *
 */
@ASolmeRioService(id = "latex-table-single-export", scope = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Service for exporting Latex tables containing metrics for the project.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "String",
		description = "Returns the Latex table for the specified projects.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "tableTypes", methods = {
				EHttpMethod.GET }, description = "The table types containing specific metrics. For possible values see java enumeration EAuditExportTable. Table types are separated by comma in a list.", required = true),
		@ASolmeRioServiceParameterDoc(name = "language", methods = {
				EHttpMethod.GET }, description = "The language in which a table is created.", required = true) })
public class LatexTableSingleProjectExportService extends LatexTableExportServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		EAuditExportLanguage language = getLanguage(query);
		List<EAuditExportTable> metrics = getAuditExportTableTypes(query);

		// An empty table-type list produces an empty string here rather than an error.
		StringBuilder stringBuilder = new StringBuilder();
		// The project name comes from the service info and the display label is localized through
		// the chosen language, so the language must be resolved before this call.
		ProjectDataAccessor accessor = getProjectDataAccessor(getServiceInfo().getProjectName(),
				language.getMessage(EAuditMessageKey.APPLICATION_PROJECT));

		for (EAuditExportTable metric : metrics) {
			stringBuilder.append(getLatexTable(metric, language, accessor)).append("\n\n");
		}

		return serializeObjectToHttp(stringBuilder.toString(), query);
	}

}
