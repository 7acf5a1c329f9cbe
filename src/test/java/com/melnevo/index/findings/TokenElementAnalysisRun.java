package com.melnevo.index.findings;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.core.bundle.BundlesConfiguration;
import org.solmerio.engine.core.driver.util.PropertyUtils;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.run.IndexAwareBlockExecutorBase;
import org.solmerio.engine.index.run.MelnevoSpecificationLoader;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Creates project "p" on an in-memory store as a {@link ProjectCreationProxy} describes it, with a commit and a content
 * index holding the given files, and runs its triggers with a block executor, as a worker runs them for a commit that
 * added the files.
 */
public class TokenElementAnalysisRun {

	/** The whole store. */
	public final PartitionedStorageSystem storage = new PartitionedStorageSystem(new InMemoryStorageSystem(null));

	/** The project partition. */
	public final SchemaAwareStorageSystem project;

	/** The commit analyzed. */
	private final CommitDescriptor commit = new CommitDescriptor("main", 1000);

	/** The worker's temporary directory. */
	private final File tempDir;

	/** Creates the project of the proxy, adding the commit and content indexes, and stores the commit. */
	public TokenElementAnalysisRun(ProjectCreationProxy proxy, File tempDir) throws Exception {
		this.tempDir = tempDir;
		// The global schema is saved to the global partition, which the executor is given later in
		// run.
		GlobalSchemaRegistry.getInstance().getSchema().save(storage.getPartition(IndexUtils.GLOBAL_PARTITION));
		// Added to the proxy before createProject so the project is created with the commit and
		// content indexes.
		proxy.createProjectIndex(CommitDescriptorIndex.class);
		proxy.createProjectIndex(TokenElementIndex.class, TokenElementIndex.INDEX_NAME);
		proxy.createProject(storage, false);
		project = new SchemaAwareStorageSystem(storage.getPartition("p"));
		// The commit has no parents, as for a first commit of the branch.
		project.openProjectIndex(CommitDescriptorIndex.class, null)
				.insertCommit(new ParentedCommitDescriptor(commit, List.of()));
	}

	/**
	 * Stores the files (path to content) in the content index at the commit, in the language (if null, the language
	 * by path); returns their paths.
	 */
	public List<String> store(ELanguage language, Map<String, String> files) throws Exception {
		// Writing at timestamp 1000, the commit's timestamp, makes the elements visible at the
		// head the executor reads.
		TokenElementIndex elements = project.openProjectIndex(TokenElementIndex.class, TokenElementIndex.INDEX_NAME,
				HistoryAccessOption.readHeadWriteTimestamp("main", 1000));
		// The list fixes the order of paths; analyze relies on it to match the per-path finding
		// lists.
		List<String> paths = new ArrayList<>(files.keySet());
		for (String path : paths) {
			// A null language means each file's language is taken from its path.
			elements.setValue(path, new TokenElementInfo(path, language == null ? ELanguage.fromPath(path) : language,
					files.get(path), List.of()));
		}
		return paths;
	}

	/** Runs the trigger at the commit with a block executor, with the delta the function gives for each index. */
	public void run(String trigger, Function<String, KeyDelta> deltas) throws Exception {
		// The trigger's description is read back from the trigger index and parsed line by line
		// into properties.
		String description = project.openProjectIndex(TriggerIndex.class, null).getValue(trigger);
		// The subclass supplies the temporary directory and takes every index delta from the
		// function.
		IndexAwareBlockExecutorBase executor = new IndexAwareBlockExecutorBase(trigger, description,
				PropertyUtils.parseCqProperties(StringUtils.splitLinesAsList(description))) {
			/** {@inheritDoc} */
			@Override
			protected File getTempDir() {
				return tempDir;
			}

			/** {@inheritDoc} */
			@Override
			protected KeyDelta getDeltaForIndex(String indexName) {
				return deltas.apply(indexName);
			}
		};
		// Same parentless commit as stored in the constructor.
		executor.setCommit(new ParentedCommitDescriptor(commit, List.of()));
		executor.execute(new MelnevoSpecificationLoader(new BundlesConfiguration()), project,
				IndexUtils.getGlobalPartition(storage));
	}

	/**
	 * Runs the trigger on the files (path to content, language by path) and returns the findings of the partition
	 * per path, as "message@path:lines" or, with offsets, "message@path:lines[offsets]".
	 */
	public static Map<String, List<String>> analyze(TriggerBuilder trigger, String partition, Map<String, String> files,
			File tempDir, boolean withOffsets) throws Exception {
		ProjectCreationProxy proxy = new ProjectCreationProxy("p");
		proxy.createProjectIndex(FindingsIndex.class);
		proxy.createProjectIndex(FindingsSchemaIndex.class);
		String triggerName = proxy.createTrigger(trigger);
		TokenElementAnalysisRun run = new TokenElementAnalysisRun(proxy, tempDir);
		List<String> paths = run.store(null, files);
		// the delta: the files were added
		run.run(triggerName, indexName -> KeyDelta.fromStrings(paths, List.of()));

		// The lists come back in the order of paths.
		List<? extends List<IndexFinding>> findings = run.project
				.openProjectIndex(FindingsIndex.class, HistoryAccessOption.readHead("main")).getFindings(partition, paths);
		// Keys are unique because paths come from a map's key set. Without offsets,
		// "…@A.java:5-5[62-94]" becomes "…@A.java:5-5".
		return paths.stream().collect(Collectors.toMap(path -> path, path -> findings.get(paths.indexOf(path))
				.stream().map(finding -> finding.getMessage() + "@" + (withOffsets ? finding.getLocationString()
						: finding.getLocationString().replaceAll("\\[.*\\]", ""))).collect(Collectors.toList())));
	}
}
