package com.melnevo.index.findings;

import com.melnevo.index.dataflow.ScopeFindingsIndexWriter;
import com.melnevo.index.tools.ESLintExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.resource.text.ITextElement;
import org.solmerio.engine.resource.text.ITextResource;
import org.solmerio.engine.resource.util.ResourceTraversalUtils;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Runs ESLint on the changed JavaScript files and stores the reported problems as findings (category
 * {@value #CATEGORY}, group = rule id) in the findings partition {@value #PARTITION}. Also holds the report reading
 * shared by the other linter synchronizers of this package.
 */
@ASolmeRioProcessor(description = "Runs ESLint on the changed files and stores its findings.")
public class ESLintFindingsSynchronizer extends ESLintExecutor {

	/** Finding category (as registered by the ESLint configuration). */
	private static final String CATEGORY = "ESLint";

	/** Findings partition. */
	private static final String PARTITION = "eslint";

	/** The analyzed file extensions (those of the executor). */
	private static final Set<String> EXTENSIONS = CollectionUtils.asHashSet("js", "jsx");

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
		ITextResource reports = super.process();
		// Only added or changed js and jsx paths get a list. addFinding drops findings for any
		// other file.
		Map<String, ArrayList<IndexFinding>> findings = createFindingsMap(contentDelta, EXTENSIONS);
		readCheckstyleReports(reports, CATEGORY, findings, commit);
		ScopeFindingsIndexWriter.storeFindings(findingsIndex, schemaIndex, PARTITION, findings,
				contentDelta.getDeletedKeysAsStrings());
		return reports;
	}

	/** Returns a map from each added or changed path with one of the extensions to an empty findings list. */
	static Map<String, ArrayList<IndexFinding>> createFindingsMap(KeyDelta delta, Set<String> extensions) {
		Map<String, ArrayList<IndexFinding>> findings = new LinkedHashMap<>();
		for (String path : delta.getAddedOrChangedKeysAsStrings()) {
			if (extensions.contains(UniformPathUtils.getExtension(path))) {
				findings.put(path, new ArrayList<>());
			}
		}
		return findings;
	}

	/**
	 * Reads the problems of the Checkstyle-format reports (elements file[name] / error[line, message, source]) into
	 * the findings map; the rule id is the last part of the source ("eslint.rules.no-undef" gives "no-undef").
	 */
	static void readCheckstyleReports(ITextResource reports, String category, Map<String, ArrayList<IndexFinding>> findings,
			CommitDescriptor commit) throws SolmeRioException {
		for (ITextElement report : ResourceTraversalUtils.listElements(reports, ITextElement.class)) {
			String xml = report.getTextContent();
			// Empty or whitespace-only reports are skipped rather than passed to the XML parser.
			if (StringUtils.isEmpty(xml.trim())) {
				continue;
			}
			try {
				XMLUtils.parseSAX(xml, new DefaultHandler() {
					/** The path of the current file element. */
					private String file;

					/** Remembers the file and adds a finding for each error. */
					@Override
					public void startElement(String uri, String localName, String name, Attributes attributes) {
						if ("file".equals(name)) {
							file = attributes.getValue("name");
						} else if ("error".equals(name) && file != null) {
							String source = Objects.toString(attributes.getValue("source"), "");
							// Everything up to and including the first "eslint.rules." or
							// "tslint." is cut off, e.g. "tslint.semicolon" gives "semicolon". A
							// source without either prefix stays whole, and a missing source gives
							// an empty rule.
							String rule = source.replaceFirst("^.*?(eslint\\.rules\\.|tslint\\.)", "");
							addFinding(findings, file, parseLine(attributes.getValue("line")), rule, category,
									attributes.getValue("message"), commit);
						}
					}
				});
			} catch (SAXException | IOException e) {
				// One malformed report aborts the whole run. Findings already added to the map
				// from earlier reports are not removed.
				throw new SolmeRioException("Invalid " + category + " report " + report.getUniformPath() + ": "
						+ e.getMessage(), e);
			}
		}
	}

	/** Returns the line number or -1 if it is missing or no number. */
	static int parseLine(String line) {
		// Only unsigned digits are accepted, so "-3" or "" give -1. A digit string beyond the int
		// range still throws NumberFormatException.
		if (line == null || !line.trim().matches("\\d+")) {
			return -1;
		}
		return Integer.parseInt(line.trim());
	}

	/**
	 * Adds a finding at the line (the first line if unknown) to the analyzed path that the reported file path ends
	 * with (reports name temporary or absolute files); findings of other files are dropped.
	 */
	static void addFinding(Map<String, ArrayList<IndexFinding>> findings, String reportedPath, int line, String rule,
			String category, String message, CommitDescriptor commit) {
		// Backslashes become slashes, so Windows-style reported paths can match the analyzed
		// paths.
		String reported = Objects.toString(reportedPath, "").replace('\\', '/');
		String match = null;
		for (String path : findings.keySet()) {
			// A suffix must start after a slash, so "/tmp/x/src/a.js" matches "src/a.js" but not
			// "c/a.js". When several paths match, the longest one wins, e.g. "src/a.js" over
			// "a.js".
			if ((reported.equals(path) || reported.endsWith("/" + path))
					&& (match == null || path.length() > match.length())) {
				match = path;
			}
		}
		if (match == null) {
			return;
		}
		int findingLine = Math.max(1, line);
		IndexFinding finding = new IndexFinding(rule, category, Objects.toString(message, "").trim(),
				new TextRegionLocation(match, match, -1, -1, findingLine, findingLine));
		finding.setAnalysisTimestamp(commit.getTimestamp());
		findings.get(match).add(finding);
	}
}
