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

/** Runs the check analysis trigger with a block executor on an in-memory store. */
public class CheckAnalysisTest {

	/** Holds the worker's temporary directory. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A Java file catching Exception yields the finding of the check in the findings index, at the catch line. */
	@Test
	public void testCheckFindingStored() throws Exception {
		String code = "// Copyright (c) Acme\nclass A {\n  void m() {\n    try { f(); }\n"
				+ "    catch (Exception e) { g(); }\n  }\n}\n";
		List<String> findings = TokenElementAnalysisRun.analyze(
				new TriggerBuilder(CheckAnalysis.class, ETriggerConcurrency.PARALLEL), "checks", Map.of("A.java", code),
				folder.getRoot(), true).get("A.java");
		// Other checks may report on this file too; only the high-level catch finding is compared.
		assertEquals(List.of("Catch of high-level exception Exception@A.java:5-5[62-94]"),
				findings.stream().filter(finding -> finding.contains("high-level")).collect(Collectors.toList()));
	}
}
