package com.melnevo.index.findings;

import com.melnevo.index.dataflow.ScopeFindingsIndexWriter;
import com.melnevo.index.tools.PCLintExecutor;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.resource.text.TextElement;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Runs PC-Lint on the changed C/C++ files and stores the reported messages as findings (category
 * {@value #CATEGORY}, group = message number) in the findings partition {@value #PARTITION}. The block of the same
 * name supplies the file extractor.
 */
@ASolmeRioProcessor(description = "Runs PC-Lint on the changed files and stores its findings.")
public class PCLintFindingsSynchronizer extends PCLintExecutor {

	/** Finding category (as registered by the PC-Lint configuration). */
	private static final String CATEGORY = "pclint";

	/** Findings partition. */
	private static final String PARTITION = "pclint";

	/** The analyzed file extensions (sources and headers). */
	private static final Set<String> EXTENSIONS = CollectionUtils.asHashSet("c", "cc", "cpp", "cxx", "h", "hh",
			"hpp", "hxx");

	/** One message of the executor's output format; PC-Lint may write blanks after '&lt;'. */
	private static final Pattern MESSAGE_PATTERN = Pattern.compile("<\\s*message\\s*>(.*?)<\\s*/\\s*message\\s*>",
			Pattern.DOTALL);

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
	public TextElement process() throws SolmeRioException {
		// PC-Lint is run first through the superclass, and its report text is then parsed.
		TextElement report = super.process();
		Map<String, ArrayList<IndexFinding>> findings = ESLintFindingsSynchronizer.createFindingsMap(contentDelta,
				EXTENSIONS);
		// Lazy matching with DOTALL takes each message separately, even across lines.
		Matcher matcher = MESSAGE_PATTERN.matcher(report.getTextContent());
		while (matcher.find()) {
			String message = matcher.group(1);
			String code = getChild(message, "code");
			// Messages without a code are skipped.
			if (code != null) {
				ESLintFindingsSynchronizer.addFinding(findings, getChild(message, "file"),
						ESLintFindingsSynchronizer.parseLine(getChild(message, "line")), code, CATEGORY,
						getChild(message, "desc"), commit);
			}
		}
		// Findings are stored together with the deleted keys of the delta.
		ScopeFindingsIndexWriter.storeFindings(findingsIndex, schemaIndex, PARTITION, findings,
				contentDelta.getDeletedKeysAsStrings());
		return report;
	}

	/** Returns the unescaped text of the named child of the message, or null. */
	private static String getChild(String message, String name) {
		// The child name is inserted into the regex unquoted, so it must not contain regex
		// metacharacters.
		Matcher matcher = Pattern.compile("<\\s*" + name + "\\s*>(.*?)<\\s*/\\s*" + name + "\\s*>", Pattern.DOTALL)
				.matcher(message);
		if (!matcher.find()) {
			return null;
		}
		// "&amp;" is replaced last so that "&amp;lt;" becomes "&lt;" and is not further turned
		// into "<".
		return matcher.group(1).trim().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}
}
