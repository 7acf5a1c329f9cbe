package org.solmerio.engine.index.dependencies;

import static org.junit.Assert.assertEquals;

import com.melnevo.index.analysis.MagikFindingAnalysis;
import com.melnevo.index.analysis.MagikModuleAnalysis;
import com.melnevo.index.findings.TokenElementAnalysisRun;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Runs the type and dependency synchronizers (and the Magik analyses) as the worker runs their triggers, on small
 * JavaScript, PHP, C# and Magik files parsed by the shallow parsers of these languages.
 */
public class LanguageDependencyAnalysisTest {

	/** Holds the worker's temporary directory. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The project and its trigger runs. */
	private TokenElementAnalysisRun run;

	/** The project partition. */
	private SchemaAwareStorageSystem project;

	/** The trigger names by block class. */
	private final List<String> triggers = new ArrayList<>();

	/** Creates a project with the type, dependency and Magik triggers. */
	@Before
	public void setUp() throws Exception {
		ProjectCreationProxy proxy = new ProjectCreationProxy("p");
		proxy.createProjectIndex(TypeIndex.class);
		proxy.createProjectIndex(MethodToTypeMappingIndex.class);
		// Two dependency lists of the same class, told apart by name: forward and inverse.
		proxy.createProjectIndex(DependencyListIndex.class, DependencyListIndex.DEPENDENCY_INDEX_NAME);
		proxy.createProjectIndex(DependencyListIndex.class, DependencyListIndex.INVERSE_DEPENDENCY_INDEX_NAME);
		proxy.createProjectIndex(TypeDependencyIndex.class);
		proxy.createProjectIndex(ProjectModuleIndex.class);
		proxy.createProjectIndex(FindingsIndex.class);
		proxy.createProjectIndex(FindingsSchemaIndex.class);
		// The list order is the run order in analyze: types, then dependencies, then the Magik
		// analyses.
		for (Class<?> block : List.of(TypeIndexSynchronizer.class, DependencySynchronizer.class,
				MagikFindingAnalysis.class, MagikModuleAnalysis.class)) {
			triggers.add(proxy.createTrigger(new TriggerBuilder(block, ETriggerConcurrency.PARALLEL)));
		}
		run = new TokenElementAnalysisRun(proxy, folder.getRoot());
		project = run.project;
	}

	/**
	 * goog.provide gives the Closure namespace as type, which the use of another file resolves to; a malformed
	 * goog.inherits and unclosed nested callbacks in a third file leave the others' dependencies intact.
	 */
	@Test(timeout = 60000)
	public void testJavaScriptClosureTypesAndDependencies() throws Exception {
		// The thirty unclosed "if (f(function() {" lines nest ever deeper; the 60-second timeout
		// fails the test if parsing them does not end.
		analyze(ELanguage.JAVASCRIPT, "a.js",
				"goog.provide('acme.A');\ngoog.require('acme.B');\n\nacme.A = function() {\n  this.b = new acme.B();\n};\n",
				"b.js", "goog.provide('acme.B');\n\nacme.B = function() {};\n", "bad.js",
				"goog.provide('acme.C');\ngoog.inherits(acme.C);\n" + "if (f(function() {\n".repeat(30));
		// bad.js keeps its provided type despite the malformed lines after it.
		assertEquals(List.of(List.of("acme.A"), List.of("acme.B"), List.of("acme.C")), getTypes("a.js", "b.js", "bad.js"));
		assertEquals(List.of("b.js"), getDependencies("a.js"));
		// The dependency links the provided namespaces, not the files.
		assertEquals("[acme.A -> [acme.B]]", getTypeDependencies("a.js"));
	}

	/**
	 * PHP types are qualified with their namespace; a class depends on the classes of its namespace and the imported
	 * ones it uses.
	 */
	@Test
	public void testPhpTypesAndDependencies() throws Exception {
		// User extends Base from its own namespace without a use; Admin reaches User only through
		// its use import.
		analyze(ELanguage.PHP, "Base.php", "<?php\nnamespace Acme\\Models;\n\nclass Base {\n}\n", "User.php",
				"<?php\nnamespace Acme\\Models;\n\nrequire_once 'Base.php';\n\nclass User extends Base {\n"
						+ "    public function copy() {\n        return new Base();\n    }\n}\n",
				"Admin.php", "<?php\nnamespace Acme\\Admin;\n\nuse Acme\\Models\\User;\n\nclass Admin extends User {\n}\n");
		// Admin.php is not queried for types here.
		assertEquals(List.of(List.of("Acme\\Models\\Base"), List.of("Acme\\Models\\User")),
				getTypes("Base.php", "User.php"));
		assertEquals(List.of("Base.php"), getDependencies("User.php"));
		// The first entry is keyed by type, the second by the file path itself.
		assertEquals("[Acme\\Models\\User -> [Acme\\Models\\Base], User.php -> [Base.php]]",
				getTypeDependencies("User.php"));
		// The imported name resolves to its full namespace, Acme\Models\User; the Java string
		// doubles each backslash.
		assertEquals("[Acme\\Admin\\Admin -> [Acme\\Models\\User]]", getTypeDependencies("Admin.php"));
	}

	/** A C# using alias whose target starts with the alias leaves an unknown dotted name unresolved. */
	@Test(timeout = 60000)
	public void testCsAliasTargetStartingWithAlias() throws Exception {
		// A.X would expand to A.B.X, which again starts with the alias A; the timeout fails the
		// test if resolution does not end.
		analyze(ELanguage.CS, "C.cs", "using A = A.B;\n\nnamespace N\n{\n    class C\n    {\n        A.X x;\n    }\n}\n");
		// The unknown name stays unresolved, so N.C depends on nothing.
		assertEquals("[N.C -> []]", getTypeDependencies("C.cs"));
	}

	/**
	 * Magik types, procedures and methods, and the module of module.def with its requirements, give the findings
	 * of the Magik analyses.
	 */
	@Test
	public void testMagikTypesMethodsAndModules() throws Exception {
		// thing.magik defines the exemplar thing and its method run, plus a run method of other,
		// which no file defines.
		String thing = "_package sw\n$\ndef_slotted_exemplar(:thing, {})\n$\n_method thing.run(a)\n\t_if a _then\n"
				+ "\t\t>> 1\n\t_endif\n_endmethod\n$\n_method other.run()\n_endmethod\n$\n";
		// extra.magik defines thing.run a second time and a global procedure p.
		String extra = "_method thing.run(a)\n\t>> 2\n_endmethod\n$\n_global p << _proc @p()\n_endproc\n$\n";
		analyze(ELanguage.MAGIK, "mod_a/thing.magik", thing, "mod_a/extra.magik", extra);
		// The module files are stored as LINE, not Magik. Only mod_a lists a requirement, mod_b,
		// and a line starting with # precedes the module name of mod_b.
		analyze(ELanguage.LINE, "mod_a/module.def", "mod_a 1\nrequires\n\tmod_b\nend\n", "mod_b/module.def",
				"# the base\nmod_b 2\n", "mod_a/load_list.txt", "thing\nextra\n");
		// The procedure's type carries the prefix "proc:"; each module file yields its module
		// name.
		assertEquals(List.of(List.of("thing"), List.of("proc:p"), List.of("mod_a"), List.of("mod_b")),
				getTypes("mod_a/thing.magik", "mod_a/extra.magik", "mod_a/module.def", "mod_b/module.def"));
		assertEquals("[mod_a -> [mod_b]]", getTypeDependencies("mod_a/module.def"));
		assertEquals(List.of(
				"Method thing.run defined here is also defined in other files",
				"File defines methods for type other, which was not defined in the code base. "
						+ "Possible modification of a system library."),
				getFindings("magik-findings", "mod_a/thing.magik"));
		assertEquals(List.of("Method thing.run defined here is also defined in other files",
				"File defines methods for type thing, which is actually defined in other file"),
				getFindings("magik-findings", "mod_a/extra.magik"));
		// mod_a gets the never-loaded finding; mod_b gets none.
		assertEquals(List.of("Module is never loaded."), getFindings("magik-module-findings", "mod_a/module.def"));
		assertEquals(List.of(), getFindings("magik-module-findings", "mod_b/module.def"));
	}

	/** Stores the files (pairs of path and content) of the language and runs all triggers on them. */
	private void analyze(ELanguage language, String... pathsAndContents) throws Exception {
		// LinkedHashMap keeps the argument order. An odd number of arguments fails at i + 1 with
		// ArrayIndexOutOfBoundsException.
		Map<String, String> files = new LinkedHashMap<>();
		for (int i = 0; i < pathsAndContents.length; i += 2) {
			files.put(pathsAndContents[i], pathsAndContents[i + 1]);
		}
		List<String> paths = run.store(language, files);
		KeyDelta contentDelta = KeyDelta.fromStrings(paths, List.of());
		// The delta for the type index uses the paths prefixed with "file:".
		KeyDelta typeDelta = KeyDelta.fromStrings(
				paths.stream().map(path -> "file:" + path).collect(Collectors.toList()), List.of());
		for (String trigger : triggers) {
			// Each trigger gets the type delta for the type index and the plain content delta for
			// every other store.
			run.run(trigger, indexName -> TypeIndex.INDEX_NAME.equals(indexName) ? typeDelta : contentDelta);
		}
	}

	/** Returns the types of the files. */
	private List<List<String>> getTypes(String... paths) throws Exception {
		// One type list per path, in the given order, which the assertions rely on.
		return project.openProjectIndex(TypeIndex.class, HistoryAccessOption.readHead("main"))
				.getTypesForFiles(List.of(paths));
	}

	/** Returns the files the file depends on. */
	private List<String> getDependencies(String path) throws Exception {
		// Reads the forward list, not the inverse one.
		return project.openProjectIndex(DependencyListIndex.class, DependencyListIndex.DEPENDENCY_INDEX_NAME,
				HistoryAccessOption.readHead("main")).getValue(path);
	}

	/** Returns the type dependencies of the file as text. */
	private String getTypeDependencies(String path) throws Exception {
		return project.openProjectIndex(TypeDependencyIndex.class, HistoryAccessOption.readHead("main"))
				.getValue(path).stream().map(dependencies -> dependencies.getType() + " -> "
						+ dependencies.getDependencies()).collect(Collectors.toList()).toString();
	}

	/** Returns the messages of the findings of the file in the partition. */
	private List<String> getFindings(String partition, String path) throws Exception {
		// One list per requested path; get(0) takes the only one.
		return project.openProjectIndex(FindingsIndex.class, HistoryAccessOption.readHead("main"))
				.getFindings(partition, List.of(path)).get(0).stream().map(IndexFinding::getMessage)
				.collect(Collectors.toList());
	}
}
