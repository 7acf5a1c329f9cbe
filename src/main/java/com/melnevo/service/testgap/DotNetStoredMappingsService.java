/*
 * Serves the .NET method mappings stored for one program version as a downloadable CSV file. The
 * version is looked up in the version index to get a timestamp. The mapping index is then read as
 * it stood at that timestamp on the default branch, and each of its entries becomes one CSV row.
 * Each entry key joins an assembly name and a method id with "#!#", which are split into two
 * columns. The row ends with the source path and the start and end of the method's region.
 */
package com.melnevo.service.testgap;

import com.melnevo.index.testgap.dotnet.DotNetMethodMappingIndex;
import com.melnevo.index.testgap.dotnet.DotNetVersionIndex;

import eu.galriro.solmerio.engine.testgap.melnevo.SourceLocation;

import java.io.IOException;
import java.io.StringWriter;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

/**
 * Service that returns stored dot net assembly debug infos as a CSV file.
 */
@ASolmeRioService(id = DotNetStoredMappingsService.NAME, scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service that returns stored dot net method mappings (assembly method id "
		+ "to path and method region) as a CSV file.")
@ASolmeRioServiceParameterDoc(name = "version", methods = EHttpMethod.GET, required = true, description = "Program version from which to retrieve the uploaded mappings.")
public class DotNetStoredMappingsService extends SolmeRioServiceBase {

	/** Name of this service. */
	public static final String NAME = "dot-net-stored-mappings.csv";

	@Override
	public HttpResult process(HttpQuery query) throws StorageException, BadRequestException, InternalServiceException {
		// Checked first, so a request without a version fails before any index is opened.
		query.requireParameter("version");

		DotNetVersionIndex versionIndex = openProjectIndex(DotNetVersionIndex.class, null);
		String version = query.getStringParameter("version");
		// The version index maps the version string to a timestamp; null means it has no entry for
		// that version.
		Long timestamp = versionIndex.getValue(version);

		if (timestamp == null) {
			throw new BadRequestException("The given program version '" + version + "' is not known to Melnevo!");
		}

		// Reading at the version's timestamp returns the mappings as they were at that point on
		// the default branch, not the latest ones.
		DotNetMethodMappingIndex mappingIndex = openProjectIndex(DotNetMethodMappingIndex.class,
				HistoryAccessOption.readTimestamp(getDefaultBranchName(), timestamp));
		HttpResult result = new HttpResult(EMimeType.CSV, createCsv(mappingIndex));
		// The download is offered under the name "dotnet-debug-info-mappings" with the extension
		// "csv".
		result.addFileDownloadHeader("dotnet-debug-info-mappings", "csv");
		return result;
	}

	/** Creates CSV from the given assembly mappings per assembly and method basis */
	@SuppressWarnings("resource")
	public String createCsv(DotNetMethodMappingIndex mappingIndex) throws StorageException, InternalServiceException {
		// All entries are loaded at once and written in the order the index returns them.
		PairList<String, SourceLocation> mappings = mappingIndex.getAllEntries();

		try (StringWriter stringWriter = new StringWriter()) {
			// The CSV writer must be closed (and thereby flushed) before the string is read
			try (var csvListWriter = new CsvListWriter(stringWriter, CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE)) {

				// The Excel north European preference separates fields with semicolons; the header
				// order must match the order of the five values written per row.
				csvListWriter.writeHeader("Assembly", "AssemblyMethodId", "MelnevoUniformPath",
						"MethodRegionStartInFile", "MethodRegionEndInFile");
				for (Pair<String, SourceLocation> currentMapping : mappings) {
					// For example, the key "App.dll#!#42" gives assembly "App.dll" and method id
					// "42". A key without the separator leaves only one element, so reading index
					// 1 throws an array index exception.
					String[] assemblyAndMethodToken = currentMapping.getFirst().split("#!#");
					SourceLocation methodSourceLocation = currentMapping.getSecond();
					csvListWriter.write(assemblyAndMethodToken[0], assemblyAndMethodToken[1],
							methodSourceLocation.getUniformPath(), methodSourceLocation.getRegion().getStart(),
							methodSourceLocation.getRegion().getEnd());
				}
			}

			return stringWriter.toString();

		} catch (IOException exception) {
			// Any I/O failure while writing or closing the writers is reported as an internal
			// service error.
			throw new InternalServiceException("Unable to create CSV", exception);
		}
	}
}
