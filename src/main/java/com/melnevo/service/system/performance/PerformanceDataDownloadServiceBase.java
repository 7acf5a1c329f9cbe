/*
 * Provides the shared request flow for the CSV performance downloads: process rejects non-GET
 * requests, requires admin permission, asks the subclass for its CSV text and returns it with a
 * CSV mime type and a file-download header. Subclasses build their text from the pairs returned by
 * openPerformanceIndexes. That method opens the maintenance index first, then the index of each
 * project that is neither being deleted nor reanalyzed. The static variant accepts any partitioned
 * root storage system, so it can be used outside a service request.
 */
package com.melnevo.service.system.performance;

import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class for services for performance data downloadable as CSV.
 */
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns the report as download.", returnValue = "A textual CSV report.")
public abstract class PerformanceDataDownloadServiceBase extends SolmeRioServiceBase {

	/** The CSV separator. */
	protected static final String SEPARATOR = ";";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The method and permission checks run before createCsvContent, so a rejected request
		// never opens an index.
		query.checkMethod(EHttpMethod.GET);
		getPermissions().checkAdmin();

		// The whole report is built in memory as one string before the result is created.
		HttpResult result = new HttpResult(EMimeType.CSV, createCsvContent());
		result.addFileDownloadHeader();
		return result;
	}

	/** Creates the CSV content. */
	protected abstract String createCsvContent() throws StorageException;

	/** Opens the performance indexes. */
	protected PairList<String, PerformanceIndexBase> openPerformanceIndexes() throws StorageException {
		return openPerformanceIndexes(getServiceInfo().getRootStorageSystem());
	}

	/** Opens the performance indexes. */
	public static PairList<String, PerformanceIndexBase> openPerformanceIndexes(
			PartitionedStorageSystem rootStorageSystem) throws StorageException {
		PairList<String, PerformanceIndexBase> result = new PairList<>();
		// The maintenance index is added under the fixed key ##maintenance## before any project,
		// so it is always the first pair.
		result.add("##maintenance##", IndexUtils.openPerformanceIndex("##maintenance##", rootStorageSystem));

		for (ProjectInfo project : IndexUtils.openProjectIndex(rootStorageSystem).getAllEntries()
				.extractSecondList()) {
			// Projects that are being deleted or reanalyzed are skipped, so they appear in no
			// report.
			if (!project.isDeletingOrReanalyzing()) {
				result.add(project.getId(), IndexUtils.openPerformanceIndex(project.getId(), rootStorageSystem));
			}
		}
		return result;
	}

}
