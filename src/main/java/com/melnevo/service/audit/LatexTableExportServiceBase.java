package com.melnevo.service.audit;

import com.melnevo.service.audit.latex.ProjectDataAccessor;
import com.melnevo.service.audit.latex.StructureMetricAssessmentTableCreator;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Base class of the services exporting audit data of projects as LaTeX tables. */
public abstract class LatexTableExportServiceBase extends SolmeRioServiceBase {

	/** Parameter holding the comma separated table types. */
	private static final String TABLE_TYPES_PARAMETER = "tableTypes";

	/** Parameter holding the language. */
	private static final String LANGUAGE_PARAMETER = "language";

	/** Returns the language requested by the query. */
	protected static EAuditExportLanguage getLanguage(HttpQuery query) throws BadRequestException {
		query.requireParameter(LANGUAGE_PARAMETER);
		String name = query.getStringParameter(LANGUAGE_PARAMETER);
		// Matching ignores case, so "german" and "German" both select GERMAN. Any other name ends
		// the request with a bad request.
		EAuditExportLanguage language = EnumUtils.valueOfIgnoreCase(EAuditExportLanguage.class, name);
		if (language == null) {
			throw new BadRequestException("Unknown language: " + name);
		}
		return language;
	}

	/** Returns the table types requested by the query, in the given order. */
	protected static List<EAuditExportTable> getAuditExportTableTypes(HttpQuery query) throws BadRequestException {
		query.requireParameter(TABLE_TYPES_PARAMETER);
		List<EAuditExportTable> tables = new ArrayList<>();
		// Order follows the parameter, and duplicates are kept. Blank entries are skipped, so
		// "file_size,, METHOD_LENGTH, " gives [FILE_SIZE, METHOD_LENGTH], and a value of only
		// commas or blanks gives an empty list.
		for (String name : query.getStringParameter(TABLE_TYPES_PARAMETER).split(",")) {
			if (StringUtils.isEmpty(name.trim())) {
				continue;
			}
			EAuditExportTable table = EnumUtils.valueOfIgnoreCase(EAuditExportTable.class, name.trim());
			if (table == null) {
				throw new BadRequestException("Unknown table type: " + name);
			}
			tables.add(table);
		}
		return tables;
	}

	/** Creates an accessor for the head of the default branch of the project, shown under the given alias. */
	protected ProjectDataAccessor getProjectDataAccessor(String project, String alias) throws StorageException {
		SchemaAwareStorageSystem storageSystem = getProjectStorageSystem(project);
		// Always reads the head of the default branch, so no other branch or point in time can be
		// chosen through this accessor.
		HistoryAccessOption head = HistoryAccessOption.readHead(getDefaultBranchName(storageSystem));
		return new ProjectDataAccessor(storageSystem, head, project, alias);
	}

	/**
	 * Returns the LaTeX table of the given type with one column group per accessor. The first accessor is the main
	 * project, which defines the thresholds.
	 */
	protected String getLatexTable(EAuditExportTable table, EAuditExportLanguage language,
			ProjectDataAccessor... accessors) throws StorageException, InternalServiceException {
		// accessors needs at least one element, or indexing throws ArrayIndexOutOfBoundsException.
		// accessors[0] is the main project for thresholds and is also the first column group.
		return new StructureMetricAssessmentTableCreator(getLogger(), table.getAssessmentMetric(),
				table.getFindingGroup(), language, accessors[0], accessors).createLatexTable();
	}
}
