/*
 * Returns metric values for a resource: one entry, or for recursive queries every entry found
 * under the path. Stored value arrays that are shorter than the current schema are padded with the
 * schema's default values, and single entries also get a line/branch coverage correction. Issue
 * metric paths are delegated to IssueMetricQueryUtils. A path with no entry at the requested time
 * but one at the default branch head yields an empty placeholder entry instead of an error.
 */
package org.solmerio.engine.service.resource;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.CommonUtils;
import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.issue.IssueMetricQueryUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for retrieving metric information.
 */
@ASolmeRioService(id = "metrics", scope = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the metric values for a resource or a resource sub-tree.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "MetricDirectoryEntry or List<MetricDirectoryEntry>", description = "Returns the metric values for the resource "
		+ "provided after the slash. For recursive queries, returns a list with all metric values of resources "
		+ "found in the sub-tree. The returned metrics are to be interpreted with respect to a schema, which "
		+ "can be queried using an explicit parameter.")
public class ElementMetricService extends ResourceServiceBase {

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws StorageException, BadRequestException {

		if (recursive) {
			MetricDirectoryIndex index = openMetricDirectoryIndex(uniformPath, historyAccessOption);

			// Only the entries are kept; their paths are dropped from the result.
			List<MetricDirectoryEntry> entries = index.getEntriesStartingWith(uniformPath).extractSecondList();

			// Padding changes the entry objects in place before they are returned.
			adjustSchemaInEntries(entries, uniformPath);

			return entries;
		}

		// This check happens only for non-recursive queries; recursive issue metric paths still go
		// through the metric directory index.
		if (IssueMetricIndex.isIssueMetricPath(uniformPath)) {
			return IssueMetricQueryUtils.getIssueMetricEntry(uniformPath, historyAccessOption.getTimestampOrNow(),
					getProjectStorageSystem(), getGlobalStorageSystem());
		}

		MetricDirectoryEntry entry = getDirectMetricDirectoryEntry(uniformPath, historyAccessOption);
		// The default branch head decides between an error and a placeholder: a path that exists
		// there but not at the requested time returns an empty entry. The project root never
		// reaches the exception, because getDirectMetricDirectoryEntry always builds a placeholder
		// for an empty path.
		if (entry == null) {
			MetricDirectoryEntry latestEntry = getDirectMetricDirectoryEntry(uniformPath, readDefaultBranchHead());
			if (latestEntry == null) {
				throw new BadRequestException("Path not found: " + uniformPath);
			}
			entry = createEmptyMetricDirectoryEntry(uniformPath);
		}
		return entry;
	}

	/**
	 * If the entries are on the wrong schema level (e.g. the schema has been
	 * extended), the schema is adjusted for all entries.
	 */
	private void adjustSchemaInEntries(List<MetricDirectoryEntry> entries, String uniformPath)
			throws StorageException {

		// Without this check an empty list would fail on get(0).
		if (entries.isEmpty()) {
			return;
		}

		MetricDirectorySchema schema = getMetricDirectorySchema(uniformPath);

		// Only the first entry's length is compared, and the same padding is appended to every
		// entry, so all entries are assumed to share that length.
		Object[] values = entries.get(0).getValues();

		// Arrays that already match or exceed the schema size are left untouched.
		if (values.length < schema.getEntries().size()) {

			// calculate the delta to the current schema
			Object[] newValues = calculateDeltaToSchema(schema, values);

			for (MetricDirectoryEntry entry : entries) {
				updateEntry(newValues, entry);
			}
		}
	}

	/**
	 * Calculate the difference between to the given schema as an object array
	 * that contains the default values of new schema entries.
	 */
	private static Object[] calculateDeltaToSchema(MetricDirectorySchema schema, Object[] values) {
		// The array holds one default per schema entry missing from the stored values, e.g. a
		// schema of 12 entries and 10 stored values give 2 defaults, taken from schema entries 10
		// and 11.
		Object[] newValues = new Object[schema.getEntries().size() - values.length];
		for (int i = 0; i < newValues.length; ++i) {
			newValues[i] = schema.getEntry(values.length + i).getValueType().getDefaultValue();
		}
		return newValues;
	}

	/** Update the given entry by appending additional values. */
	private static void updateEntry(Object[] newAdditionalValues, MetricDirectoryEntry entry) {
		// The entry's own values and each child's values get the same tail, so parent and children
		// stay aligned with the schema.
		entry.setValues(CollectionUtils.concatenateArrays(entry.getValues(), newAdditionalValues));

		for (Map.Entry<String, Object[]> childEntry : entry.getChildMetricsMap().entrySet()) {
			Object[] newValue = CollectionUtils.concatenateArrays(childEntry.getValue(), newAdditionalValues);

			entry.setChildMetrics(childEntry.getKey(), newValue);
		}
	}

	/**
	 * Get the directly associated {@link MetricDirectoryEntry} for the given
	 * <code>uniformPath</code>.
	 */
	public MetricDirectoryEntry getDirectMetricDirectoryEntry(String uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {

		MetricDirectoryIndex index = openMetricDirectoryIndex(uniformPath, historyAccessOption);

		MetricDirectoryEntry entry = index.getValue(uniformPath);
		// Only the project root gets a placeholder when nothing is stored; any other missing path
		// returns null to the caller.
		if (entry == null && StringUtils.isEmpty(uniformPath)) {
			// special case for the project root, which may have no entry in
			// the metric directory index
			entry = createEmptyMetricDirectoryEntry(uniformPath);
		} else if (entry != null) {
			// The current schema is needed to find out if the schema
			// changed.
			MetricDirectorySchema schema = getMetricDirectorySchema(uniformPath, getProjectStorageSystem(),
					historyAccessOption.cloneToUnbranchedAccessOption());

			// A stored entry is padded and coverage-corrected in place, and the same object is
			// returned.
			entry = adjustSchemaEntries(schema, entry);
		}
		return entry;
	}

	/**
	 * Creates and returns a new {@link MetricDirectoryEntry} for the given
	 * <code>uniformPath</code>
	 */
	private static MetricDirectoryEntry createEmptyMetricDirectoryEntry(String uniformPath) {
		// The placeholder and its single child named "empty" share one empty schema, so they carry
		// no metric values.
		MetricDirectorySchema emptySchema = new MetricDirectorySchema();
		MetricDirectoryEntry entry = new MetricDirectoryEntry(uniformPath, emptySchema);
		entry.insertOrUpdateChild(new MetricDirectoryEntry("empty", emptySchema));
		return entry;
	}

	/** Adjust the entries of a schema including respective coverage schema issues */
	private static MetricDirectoryEntry adjustSchemaEntries(MetricDirectorySchema schema,
			MetricDirectoryEntry entry) {
		Object[] values = entry.getValues();

		// Same padding as in the recursive case, but measured against this entry's own length.
		if (values.length < schema.getEntries().size()) {
			Object[] newValues = calculateDeltaToSchema(schema, values);
			updateEntry(newValues, entry);
		}

		// Adjust line and branch coverage values
		adjustCoverage(schema, entry);

		return entry;
	}

	/** Adjust branch and line coverage! */
	@Deprecated
	private static void adjustCoverage(MetricDirectorySchema schema, MetricDirectoryEntry entry) {
		// -1 marks a coverage column as not found in the schema.
		int lineCoverageSchemaIndex = -1;
		int branchCoverageSchemaIndex = -1;

		// Columns are found by name; if a name occurred twice, the last index would win.
		for (int i = 0; i < schema.getEntries().size(); ++i) {
			String schemaEntryName = schema.getEntry(i).getName();
			if ("Line Coverage".equals(schemaEntryName)) {
				lineCoverageSchemaIndex = i;
			}
			else if ("Branch Coverage".equals(schemaEntryName)) {
				branchCoverageSchemaIndex = i;
			}
		}

		// Both columns must exist; otherwise no value is changed.
		if (lineCoverageSchemaIndex == -1 || branchCoverageSchemaIndex == -1) {
			return;
		}

		// The arrays are changed in place, first the entry's own values and then each child's
		// array.
		adjustCoverageForEntry(lineCoverageSchemaIndex, branchCoverageSchemaIndex, entry.getValues());
		for (Object[] childValues : entry.getChildMetricsMap().values()) {
			adjustCoverageForEntry(lineCoverageSchemaIndex, branchCoverageSchemaIndex, childValues);
		}
	}

	/** Adjust line and branch coverage values */
	@Deprecated
	private static void adjustCoverageForEntry(int lineCoverageSchemaIndex, int branchCoverageSchemaIndex,
			Object[] values) {
		// A non-null value that is not a Double here would raise a ClassCastException.
		Double lineCoverageValue = (Double) values[lineCoverageSchemaIndex];
		Double branchCoverageValue = (Double) values[branchCoverageSchemaIndex];

		if (lineCoverageValue == null || branchCoverageValue == null) {
			return;
		}

		if (CommonUtils.isOneOf(1.0, lineCoverageValue, branchCoverageValue)
				&& CommonUtils.isOneOf(0.0, lineCoverageValue, branchCoverageValue)) {

			values[lineCoverageSchemaIndex] = 1.0;
			values[branchCoverageSchemaIndex] = 1.0;
		}
	}
}
