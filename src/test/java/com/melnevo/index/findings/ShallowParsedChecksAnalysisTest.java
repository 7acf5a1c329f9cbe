package com.melnevo.index.findings;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/**
 * Runs the check analysis trigger on files of the languages whose checks select entities of the shallow parsers
 * (ABAP, SQLScript, IEC 61131-3, Xtend, whose template strings hold any text).
 */
public class ShallowParsedChecksAnalysisTest {

	/** Holds the worker's temporary directory. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Each file yields the finding of its language's entity check, at the statement's line; a subquery within a block
	 * is reported once.
	 */
	@Test
	public void testEntityChecksFindStatements() throws Exception {
		// Map.of gives no fixed path order; findings are looked up by path, so order does not
		// matter.
		Map<String, List<String>> findings = runChecks(Map.of(
				"z.abap", "REPORT z.\nSTART-OF-SELECTION.\n  OPEN DATASET f FOR OUTPUT FILTER 'rm'.\n",
				"p.hdbprocedure", "PROCEDURE p () AS\nBEGIN\n  DECLARE CURSOR c1 FOR SELECT a FROM t;\n  IF 1 = 1 THEN\n"
						+ "    lt = SELECT a FROM (SELECT b FROM t WHERE c = 1);\n  END IF;\nEND;\n",
				"m.st", "PROGRAM m\nVAR x : INT; end_var\nif x > 1 THEN x := 0; END_IF;\nEND_PROGRAM\n",
				"A.xtend", "class A {\n  def t() '''\n    } «x»\n  '''\n  def m(int x) {\n    switch x {\n"
						+ "      case 1: 'a'\n    }\n  }\n}\n"));
		assertEquals(List.of("Usage of OPEN DATASET with FILTER addition 'rm'@z.abap:3-3"),
				select(findings.get("z.abap"), "DATASET"));
		assertEquals(List.of("Usage of cursor 'c1'@p.hdbprocedure:3-3"),
				select(findings.get("p.hdbprocedure"), "cursor"));
		assertEquals(List.of("Non-trivial subquery@p.hdbprocedure:5-5"),
				select(findings.get("p.hdbprocedure"), "subquery"));
		assertEquals(List.of("Keyword should be written in uppercase (end_var -> END_VAR).@m.st:2-2",
				"Keyword should be written in uppercase (if -> IF).@m.st:3-3"),
				select(findings.get("m.st"), "uppercase"));
		assertEquals(List.of("Switch/case statements must have default value!@A.xtend:6-8"),
				select(findings.get("A.xtend"), "Switch"));
	}

	/** Returns "message@path:lines" of the findings whose message contains the text. */
	private static List<String> select(List<String> findings, String text) {
		// Plain substring match on the whole "message@location" text.
		return findings.stream().filter(finding -> finding.contains(text)).collect(Collectors.toList());
	}

	/** Runs the check analysis on the files (path to content) and returns the findings per path. */
	private Map<String, List<String>> runChecks(Map<String, String> files) throws Exception {
		// Offsets are dropped, so locations read "path:lines".
		return TokenElementAnalysisRun.analyze(new TriggerBuilder(CheckAnalysis.class, ETriggerConcurrency.PARALLEL),
				"checks", files, folder.getRoot(), false);
	}
}
