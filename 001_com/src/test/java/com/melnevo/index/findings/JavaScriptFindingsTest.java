package com.melnevo.index.findings;

import static org.junit.Assert.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.core.bundle.BundlesConfiguration;
import org.solmerio.engine.core.driver.util.PropertyUtils;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.run.MelnevoSpecificationLoader;
import org.solmerio.engine.index.run.IndexAwareBlockExecutorBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.lib.commons.string.StringUtils;

/** Runs finding analyses with a block executor on JavaScript files parsed by the JavaScript shallow parser. */
public class JavaScriptFindingsTest {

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
		for (String kind : List.of("modules", "types", "attributes", "constants")) {
			trigger.addBlockParameter("javascript." + kind, ".*");
		}
		for (String kind : List.of("parameters", "global-variables", "local-variables")) {
			trigger.addBlockParameter("javascript." + kind, "[a-z][a-zA-Z0-9]*");
		}
		trigger.addBlockParameter("javascript.methods", "[a-z][\\.a-zA-Z0-9]*");
		assertEquals(List.of("Method name 'Bad_Name' does not match the naming convention '[a-z][\\.a-zA-Z0-9]*'@a.js:3-3",
				"Parameter name 'p_q' does not match the naming convention '[a-z][a-zA-Z0-9]*'@a.js:3-3",
				"Local variable name 'Local_v' does not match the naming convention '[a-z][a-zA-Z0-9]*'@a.js:4-4"),
				analyze(trigger, "naming-conventions",
						"goog.provide('acme.A');\nacme.A = function() {};\nfunction Bad_Name(p_q) {\n  var Local_v = 1;\n}\n"));
	}

	/** An empty block is reported, an empty object literal ending a statement without semicolon is not. */
	@Test
	public void testEmptyBlock() throws Exception {
		assertEquals(List.of("Empty block@a.js:3-3"),
				analyze(new TriggerBuilder(GeneralChecksAnalysis.class, ETriggerConcurrency.PARALLEL), "general-checks",
						"function f(o) {\n  var p = {}\n  if (o) {}\n}\n"));
	}

	/** Runs the trigger on the file a.js with the code and returns its findings in the partition (message@lines). */
	private List<String> analyze(TriggerBuilder trigger, String partition, String code) throws Exception {
		PartitionedStorageSystem storage = new PartitionedStorageSystem(new InMemoryStorageSystem(null));
		GlobalSchemaRegistry.getInstance().getSchema().save(storage.getPartition(IndexUtils.GLOBAL_PARTITION));
		ProjectCreationProxy proxy = new ProjectCreationProxy("p");
		proxy.createProjectIndex(CommitDescriptorIndex.class);
		proxy.createProjectIndex(TokenElementIndex.class, TokenElementIndex.INDEX_NAME);
		proxy.createProjectIndex(FindingsIndex.class);
		proxy.createProjectIndex(FindingsSchemaIndex.class);
		String triggerName = proxy.createTrigger(trigger);
		proxy.createProject(storage, false);

		SchemaAwareStorageSystem project = new SchemaAwareStorageSystem(storage.getPartition("p"));
		CommitDescriptor commit = new CommitDescriptor("main", 1000);
		project.openProjectIndex(CommitDescriptorIndex.class, null)
				.insertCommit(new ParentedCommitDescriptor(commit, List.of()));
		project.openProjectIndex(TokenElementIndex.class, TokenElementIndex.INDEX_NAME,
				HistoryAccessOption.readHeadWriteTimestamp("main", 1000))
				.setValue("a.js", new TokenElementInfo("a.js", ELanguage.JAVASCRIPT, code, List.of()));
		String description = project.openProjectIndex(TriggerIndex.class, null).getValue(triggerName);
		IndexAwareBlockExecutorBase executor = new IndexAwareBlockExecutorBase(triggerName, description,
				PropertyUtils.parseCqProperties(StringUtils.splitLinesAsList(description))) {
			/** {@inheritDoc} */
			@Override
			protected File getTempDir() {
				return folder.getRoot();
			}

			/** The delta: the file was added. */
			@Override
			protected KeyDelta getDeltaForIndex(String indexName) {
				return KeyDelta.fromStrings(List.of("a.js"), List.of());
			}
		};
		executor.setCommit(new ParentedCommitDescriptor(commit, List.of()));
		executor.execute(new MelnevoSpecificationLoader(new BundlesConfiguration()), project,
				IndexUtils.getGlobalPartition(storage));
		return project.openProjectIndex(FindingsIndex.class, HistoryAccessOption.readHead("main"))
				.getFindings(partition, List.of("a.js")).get(0).stream().map(finding -> finding.getMessage() + "@"
						+ finding.getLocationString().replaceAll("\\[.*", "")).collect(Collectors.toList());
	}
}
