package com.melnevo.index.findings;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/** Runs the naming and general finding analyses with a block executor on files parsed by the shallow parsers. */
public class TokenElementFindingsTest {

	/** Holds the worker's temporary directory. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Functions, parameters and local variables are checked by the entities of the JavaScript parser; the assignment
	 * of a qualified Closure name is no declaration.
	 */
	@Test
	public void testNamingConventions() throws Exception {
		TriggerBuilder trigger = new TriggerBuilder(NamingConventionSynchronizer.class, ETriggerConcurrency.PARALLEL);
		// ".*" accepts any name, so these kinds can give no finding.
		for (String kind : List.of("modules", "types", "attributes", "constants")) {
			trigger.addBlockParameter("javascript." + kind, ".*");
		}
		for (String kind : List.of("parameters", "global-variables", "local-variables")) {
			// Parameters and variables must be lower camel case without underscores.
			trigger.addBlockParameter("javascript." + kind, "[a-z][a-zA-Z0-9]*");
		}
		// Dots are allowed in method names, unlike the other patterns.
		trigger.addBlockParameter("javascript.methods", "[a-z][\\.a-zA-Z0-9]*");
		assertEquals(List.of("Method name 'Bad_Name' does not match the naming convention '[a-z][\\.a-zA-Z0-9]*'@a.js:3-3",
				"Parameter name 'p_q' does not match the naming convention '[a-z][a-zA-Z0-9]*'@a.js:3-3",
				"Local variable name 'Local_v' does not match the naming convention '[a-z][a-zA-Z0-9]*'@a.js:4-4"),
				analyze(trigger, "naming-conventions", "a.js",
						"goog.provide('acme.A');\nacme.A = function() {};\nfunction Bad_Name(p_q) {\n  var Local_v = 1;\n}\n"));
	}

	/** Java enum literals are checked as constants, the enum's fields as attributes, and no literal as a method. */
	@Test
	public void testJavaEnumNaming() throws Exception {
		TriggerBuilder trigger = new TriggerBuilder(NamingConventionSynchronizer.class, ETriggerConcurrency.PARALLEL);
		// Only attributes and constants are constrained; every other kind accepts any name.
		for (String kind : List.of("modules", "types", "methods", "parameters", "global-variables", "local-variables")) {
			trigger.addBlockParameter("java." + kind, ".*");
		}
		trigger.addBlockParameter("java.attributes", "[a-z][a-zA-Z0-9]*");
		trigger.addBlockParameter("java.constants", "[A-Z][A-Z0-9_]*");
		// RED matches the constant pattern and the field code matches the attribute pattern; only
		// Green is reported.
		assertEquals(List.of("Constant name 'Green' does not match the naming convention '[A-Z][A-Z0-9_]*'@E.java:2-2"),
				analyze(trigger, "naming-conventions", "E.java",
						"enum E {\n  RED(\"r\"), Green(\"g\");\n  private final String code;\n  E(String c) { code = c; }\n}\n"));
	}

	/** An empty block is reported, an empty object literal ending a statement without semicolon is not. */
	@Test
	public void testEmptyBlock() throws Exception {
		assertEquals(List.of("Empty block@a.js:3-3"),
				analyze(new TriggerBuilder(GeneralChecksAnalysis.class, ETriggerConcurrency.PARALLEL), "general-checks", "a.js",
						"function f(o) {\n  var p = {}\n  if (o) {}\n}\n"));
	}

	/** Runs the trigger on the file with the code and returns its findings in the partition (message@lines). */
	private List<String> analyze(TriggerBuilder trigger, String partition, String path, String code) throws Exception {
		// The file's findings in the partition, without offsets.
		return TokenElementAnalysisRun.analyze(trigger, partition, Map.of(path, code), folder.getRoot(), false).get(path);
	}
}
