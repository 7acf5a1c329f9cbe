/*
 * Picks up to ten random files of the project whose source-lines-of-code value lies in a requested
 * range and reports each file's SLOC and clone coverage. process reads the bounds and history
 * option, then selectFilesRandomlyInRange draws keys from the content index without replacement,
 * checks each against the metric directory through isWithinFileSizeRange, and formats accepted
 * ones with getValueAsString into RandomFileInfo objects. Both helpers look metric positions up by
 * name in the public metric schema.
 */
package com.melnevo.service.audit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Provides a list of 10 random files (with Clone Coverage) for an audit that are in a range size of 200-300
 * (customizable).
 *
 */
@ASolmeRioService(id = "random-file-picker", scope = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Selects files randomly for manual review in an audit.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "A list of file paths.", description = "Select files randomly for manual review in an audit.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = RandomFilePickerService.MIN_FILE_SIZE, methods = {
				EHttpMethod.GET }, description = "The minimum file size in SLOC to be a valid selection.", required = true),
		@ASolmeRioServiceParameterDoc(name = RandomFilePickerService.MAX_FILE_SIZE, methods = { EHttpMethod.GET }, description = "The maximum file size in SLOC to be a valid selection.", required = true), })
public class RandomFilePickerService extends SolmeRioServiceBase {

	/** Min File Size Parameter */
	public static final String MIN_FILE_SIZE = "min";

	/** Max File Size Parameter */
	public static final String MAX_FILE_SIZE = "max";

	/** Number of files to select. */
	private static final int NUMBER_OF_FILES = 10;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {

		// 200 and 300 are passed as the defaults for the two bounds; with min above max no file
		// can pass the range check and an empty list is returned.
		int minFileSize = query.getIntParameter(MIN_FILE_SIZE, 200);
		int maxFileSize = query.getIntParameter(MAX_FILE_SIZE, 300);

		HistoryAccessOption historyOption = determineHistoryOption(query);

		return serializeObjectToHttp(selectFilesRandomlyInRange(minFileSize, maxFileSize, historyOption), query);
	}

	/** Select {@value #NUMBER_OF_FILES} Files randomly From The Project. */
	private List<RandomFileInfo> selectFilesRandomlyInRange(int minFileSize, int maxFileSize,
			HistoryAccessOption historyOption) throws StorageException, InternalServiceException {

		List<RandomFileInfo> result = new ArrayList<>();

		TokenElementIndex contentIndex = openProjectIndex(TokenElementIndex.class, "content", historyOption);
		List<String> keys = contentIndex.getAllKeys();
		MetricDirectoryIndex metricDirectoryIndex = openProjectIndex(MetricDirectoryIndex.class, "metrics-dir",
				historyOption);
		// The schema index is read through an unbranched copy of the history option, while the
		// content and metric directory indexes use the option as given.
		MetricSchemaIndex metricSchemaIndex = openProjectIndex(MetricSchemaIndex.class, "metric-schema",
				historyOption.cloneToUnbranchedAccessOption());
		MetricDirectorySchema schema = metricSchemaIndex.getPublicSchema();

		// Each pass removes one key, so the loop ends after at most as many passes as there are
		// keys; fewer than ten files come back when not enough keys fall in the range.
		while (!keys.isEmpty() && result.size() < NUMBER_OF_FILES) {

			// The upper bound of nextInt is exclusive, so the index is always a valid position in
			// the shrinking list.
			int random = ThreadLocalRandom.current().nextInt(0, keys.size());
			String key = keys.get(random);

			if (isWithinFileSizeRange(key, minFileSize, maxFileSize, metricDirectoryIndex, schema)) {
				result.add(new RandomFileInfo(key,
						getValueAsString(key, metricDirectoryIndex, schema, "Source Lines of Code"),
						getValueAsString(key, metricDirectoryIndex, schema, "Clone Coverage")));
			}
			// The key is removed whether or not it matched, so no file is drawn twice and rejected
			// files are not retried.
			keys.remove(key);
		}
		return result;
	}

	/**
	 * Returns the value of the given metric for the file as string. Clone coverage is returned as an integer
	 * percentage.
	 */
	private static String getValueAsString(String file, MetricDirectoryIndex metricDirectoryIndex,
			MetricDirectorySchema schema, String key)
					throws StorageException, AssertionError, InternalServiceException {
		// The entry is read by the schema position of the given metric name, so the name must
		// match the schema's naming exactly.
		MetricDirectoryEntry entry = metricDirectoryIndex.getValue(file);
		Object metricValue = entry.getValue(schema.getValuePosition(key));
		CCSMAssert.isNotNull(metricValue, "Obtained metric value null.");
		// A null value fails the assertion above and a non-numeric value throws
		// InternalServiceException; either propagates out of process and ends the whole request
		// instead of skipping the file.
		if (!(metricValue instanceof Number)) {
			throw new InternalServiceException("Obtained metric Value not a Number.");
		}
		Number value = (Number) metricValue;
		// Clone coverage is multiplied by 100 and truncated toward zero, so 0.257 becomes 25.7 and
		// is returned as "25"; other metrics are truncated by intValue.
		if (key.equals("Clone Coverage")) {
			int result = (int) (value.doubleValue() * 100);
			return "" + result;
		} else {
			return "" + value.intValue();
		}
	}

	/** Returns whether the SLOC of the file lie within the given range (inclusive). */
	private static boolean isWithinFileSizeRange(String file, int minFileSize, int maxFileSize,
			MetricDirectoryIndex metricDirectoryIndex, MetricDirectorySchema schema)
					throws StorageException, AssertionError, InternalServiceException {

		MetricDirectoryEntry entry = metricDirectoryIndex.getValue(file);
		Object metricValue = entry.getValue(schema.getValuePosition("Source Lines of Code"));
		CCSMAssert.isNotNull(metricValue, "Obtained metric value null.");
		if (!(metricValue instanceof Number)) {
			throw new InternalServiceException("Obtained metric Value not a Number.");
		}
		Number fileSize = (Number) metricValue;

		// Both bounds are inclusive and the SLOC is truncated first, so with bounds 200 and 300 a
		// value of 300.9 counts as 300 and is accepted.
		return minFileSize <= fileSize.intValue() && fileSize.intValue() <= maxFileSize;
	}

	// Immutable result row holding the file key and two metric values already formatted as strings
	// by getValueAsString.
	private static class RandomFileInfo {

		/** File Name. */
		private final String fileName;
		/** Number of Lines of Code. */
		private final String slocValue;
		/** Clone Coverage of File. */
		private final String cloneCoverage;

		/** c'tor */
		public RandomFileInfo(String fileName, String slocValue, String cloneCoverage) {
			this.fileName = fileName;
			this.slocValue = slocValue;
			this.cloneCoverage = cloneCoverage;
		}
	}

}
