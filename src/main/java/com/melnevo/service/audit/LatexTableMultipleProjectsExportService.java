/*
 * Exports LaTeX tables that compare three projects: one with application code, one with test code
 * and one with both combined. process validates the three project parameters, then reads the
 * language and the table types. For each table type it builds a data accessor per project, labels
 * each with a localised alias, and has the inherited getLatexTable render them. The tables are
 * joined into one string in the requested order and serialized into the HTTP result.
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
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service for exporting Latex tables containing metrics for a given project
 * as well as the corresponding test and application subprojects. The tables
 * of all requested types are compiled into one result.
 */
@ASolmeRioService(id = "latex-table-multiple-export", scope = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Service for exporting a exporting Latex tables containing metrics for a given " +
		"project as well as the corresponding test and application subprojects.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "String", description = "Returns the Latex table for the specified projects.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "tableTypes", methods = EHttpMethod.GET, description = "The " +
				"table types " + "containing specific metrics. For possible values see Java enumeration EAuditExportTable. " +
				"Table types are separated by comma in a list.", required = true),
		@ASolmeRioServiceParameterDoc(name = "language", methods = EHttpMethod.GET, description = "The language in which a table is created." +
				" For possible values see Java enumeration EAuditExportLanguage.", required = true),
		@ASolmeRioServiceParameterDoc(name = LatexTableMultipleProjectsExportService.APPLICATION_PROJECT_PARAMETER, methods = EHttpMethod.GET, description = "" +
				"The project with corresponding application code.", required = true),
		@ASolmeRioServiceParameterDoc(name = LatexTableMultipleProjectsExportService.TEST_PROJECT_PARAMETER, methods = EHttpMethod.GET, description = "The project with corresponding test code.", required = true),
		@ASolmeRioServiceParameterDoc(name = LatexTableMultipleProjectsExportService.ALL_PROJECT_PARAMETER, methods = EHttpMethod.GET, description = "" +
				"The project with test and application code combined.", required = true)})
public class LatexTableMultipleProjectsExportService extends LatexTableExportServiceBase {

	/** Parameter name for the project with application code. */
	protected static final String APPLICATION_PROJECT_PARAMETER = "application";
	/** Parameter name for the project with test code. */
	protected static final String TEST_PROJECT_PARAMETER = "test";
	/** Parameter name for the project with application and test code combined. */
	protected static final String ALL_PROJECT_PARAMETER = "all";

	/** {@inheritDoc} **/
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Fails with a bad request before any storage access if a project parameter is missing.
		requireParameters(query);
		EAuditExportLanguage language = getLanguage(query);

		String applicationProject = query.getStringParameter(APPLICATION_PROJECT_PARAMETER);
		String testProject = query.getStringParameter(TEST_PROJECT_PARAMETER);
		String allProject = query.getStringParameter(ALL_PROJECT_PARAMETER);
		// Tables appear in the order of this list.
		List<EAuditExportTable> metrics = getAuditExportTableTypes(query);
		StringBuilder stringBuilder = new StringBuilder();

		for (EAuditExportTable metricName : metrics) {
			stringBuilder.append(getLatexTableForMulitpleProject(metricName, language, allProject, applicationProject,
					testProject));
			// Each table, including the last, is followed by a blank-line separator, so two types
			// give table, separator, table, separator.
			stringBuilder.append("\n \n");
		}

		// The whole text is serialized as a single string result for the query.
		return serializeObjectToHttp(stringBuilder.toString(), query);
	}

	/** Validates that the necessary query parameters are present. */
	private static void requireParameters(HttpQuery query) throws BadRequestException {
		// Only the three project names are checked here; language and table types are not checked
		// by this method.
		query.requireParameter(APPLICATION_PROJECT_PARAMETER);
		query.requireParameter(TEST_PROJECT_PARAMETER);
		query.requireParameter(ALL_PROJECT_PARAMETER);
	}

	/**
	 * Returns the Latex table of the given type for the combined, application
	 * and test projects.
	 */
	private String getLatexTableForMulitpleProject(EAuditExportTable metricName, EAuditExportLanguage language,
			String allProject, String applicationProject, String testProject)
					throws StorageException, InternalServiceException {
		// Accessors for all three projects are created anew for each table type, and each alias is
		// the message for the chosen language that labels that project in the table.
		ProjectDataAccessor applicationProjectAccessor = getProjectDataAccessor(applicationProject,
				language.getMessage(EAuditMessageKey.APPLICATION_PROJECT));
		ProjectDataAccessor testProjectAccessor = getProjectDataAccessor(testProject,
				language.getMessage(EAuditMessageKey.TEST_PROJECT));
		ProjectDataAccessor allProjectAccessor = getProjectDataAccessor(allProject,
				language.getMessage(EAuditMessageKey.ALL_PROJECT));
		// Passes the combined project first, then the application project, then the test project.
		return getLatexTable(metricName, language, allProjectAccessor, applicationProjectAccessor, testProjectAccessor);
	}

}
