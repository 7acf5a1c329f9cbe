/*
 * Serves a CSV download of method execution counts for a project path prefix within a commit
 * range. The baseline and end commits come from the query through the shared commit-descriptor
 * lookup. The path prefix comes from the query target. The base class gathers the usage entries
 * for that range. Rows are sorted by path, then by method name, and written under a fixed
 * four-column header into a file named codeusage.
 */
package com.melnevo.service.usage;

import com.melnevo.index.testgap.MethodInfoBase;
import com.melnevo.index.testgap.abap.UsageInfo;
import com.melnevo.index.utils.CsvServiceUtils;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.factory.IFactory;
import org.supercsv.io.CsvListWriter;

/**
 * Lists the code usage of a project between two commits in CSV format.
 */
@ASolmeRioService(id = "usage-csv", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service that returns code usage information in a CSV file with the "
		+ "format 'Uniform Path;Method Name;Method Region;Execution Count'.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "String", description = "Returns a CSV file with code usage information.")
public class UsageCsvDownloadService extends UsageServiceBase {

	/** Service name. */
	public static final String SERVICE_NAME = "usage-csv";

	/**
	 * Header texts in column order; the writer below must write its row values in this same order.
	 */
	private static final String CSV_HEADER_UNIFORM_PATH = "Uniform Path";
	private static final String CSV_HEADER_METHOD_NAME = "Method Name";
	private static final String CSV_HEADER_METHOD_REGION = "Method Region";
	private static final String CSV_HEADER_EXECUTION_COUNT = "Execution Count";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The index is opened lazily through this factory, so each commit lookup opens it only if
		// it needs it.
		IFactory<CommitDescriptorIndex, StorageException> factory =
				() -> openProjectIndex(CommitDescriptorIndex.class, null);
		CommitDescriptor baselineCommit = TimeIntervalBasedServiceUtils.getBaselineCommit(query, factory);
		CommitDescriptor endCommit = TimeIntervalBasedServiceUtils.getEndCommit(query, factory);
		// Only entries under this path prefix are included.
		String pathPrefix = query.getTarget();

		List<UsageInfo> usageInfos = createRelevantUsageInfos(pathPrefix, baselineCommit, endCommit);

		String filename = "codeusage";
		// The writer lambda runs when the CSV result is produced; it captures the already computed
		// list.
		return CsvServiceUtils.createCsvHttpResult(filename, (csvOutput) -> createUsageCsvWriter(usageInfos, csvOutput));
	}

	private static void createUsageCsvWriter(List<UsageInfo> usageInfos, CsvListWriter csvListWriter) throws IOException {
		// The header is written first, so it stays the first line even when there are no usage
		// entries.
		csvListWriter
				.writeHeader(CSV_HEADER_UNIFORM_PATH, CSV_HEADER_METHOD_NAME, CSV_HEADER_METHOD_REGION, CSV_HEADER_EXECUTION_COUNT);

		// sort order: path, method name
		usageInfos.sort(Comparator.<UsageInfo, String> comparing(MethodInfoBase::getUniformPath)
				.thenComparing(Comparator.comparing((UsageInfo usageInfo) -> usageInfo.getMethodInfo().getMethodName())));

		// The sort is stable and changes the given list in place; entries with equal path and
		// method name keep their earlier relative order.
		for (UsageInfo entry : usageInfos) {
			// The region column holds the region's toString text, and the count is written as an
			// object value.
			csvListWriter
					.write(entry.getUniformPath(), entry.getMethodInfo().getMethodName(), entry.getAssociatedRegion().toString(),
							entry.getExecutionCount());
		}
	}
}
