package com.melnevo.index.findings;

import com.melnevo.index.dataflow.ScopeFindingsIndexWriter;
import com.melnevo.index.tools.TSLintExecutor;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.resource.text.ITextResource;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Runs TSLint on the changed TypeScript files and stores the reported problems as findings (category
 * {@value #CATEGORY}, group = rule name) in the findings partition {@value #PARTITION}.
 */
@ASolmeRioProcessor(description = "Runs TSLint on the changed files and stores its findings.")
public class TSLintFindingsSynchronizer extends TSLintExecutor {

	/** Finding category (as registered by the TSLint configuration). */
	private static final String CATEGORY = "TSLint";

	/** Findings partition. */
	private static final String PARTITION = "tslint";

	/** The analyzed file extensions (those of the executor). */
	private static final Set<String> EXTENSIONS = CollectionUtils.asHashSet("ts", "tsx");

	/** The findings index. */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The findings index.")
	public FindingsIndex findingsIndex;

	/** The findings schema index. */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The findings schema.")
	public FindingsSchemaIndex schemaIndex;

	/** The analyzed commit. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The analyzed commit.")
	public CommitDescriptor commit;

	/** {@inheritDoc} */
	@Override
	public ITextResource process() throws SolmeRioException {
		// The executor's reports are parsed here and then returned unchanged as the result of this
		// processor.
		ITextResource reports = super.process();
		// Only changed keys whose extension is "ts" or "tsx" are considered when the findings map
		// is built from the content delta.
		Map<String, ArrayList<IndexFinding>> findings = ESLintFindingsSynchronizer.createFindingsMap(contentDelta,
				EXTENSIONS);
		ESLintFindingsSynchronizer.readCheckstyleReports(reports, CATEGORY, findings, commit);
		// The deleted keys are handed to the writer together with the findings for this partition.
		ScopeFindingsIndexWriter.storeFindings(findingsIndex, schemaIndex, PARTITION, findings,
				contentDelta.getDeletedKeysAsStrings());
		return reports;
	}
}
