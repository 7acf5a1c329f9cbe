package com.melnevo.index.findings;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
 * Runs a finding analysis trigger with a block executor on an in-memory store whose content index holds the given
 * files, as a worker runs it for a commit that added them.
 */
public class TokenElementAnalysisRun {

	/**
	 * Runs the trigger on the files (path to content, language by path) and returns the findings of the partition
	 * per path, as "message@path:lines" or, with offsets, "message@path:lines[offsets]".
	 */
	public static Map<String, List<String>> analyze(TriggerBuilder trigger, String partition, Map<String, String> files,
			File tempDir, boolean withOffsets) throws Exception {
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
		TokenElementIndex elements = project.openProjectIndex(TokenElementIndex.class, TokenElementIndex.INDEX_NAME,
				HistoryAccessOption.readHeadWriteTimestamp("main", 1000));
		List<String> paths = new ArrayList<>(files.keySet());
		for (String path : paths) {
			elements.setValue(path, new TokenElementInfo(path, ELanguage.fromPath(path), files.get(path), List.of()));
		}
		String description = project.openProjectIndex(TriggerIndex.class, null).getValue(triggerName);
		IndexAwareBlockExecutorBase executor = new IndexAwareBlockExecutorBase(triggerName, description,
				PropertyUtils.parseCqProperties(StringUtils.splitLinesAsList(description))) {
			/** {@inheritDoc} */
			@Override
			protected File getTempDir() {
				return tempDir;
			}

			/** The delta: the files were added. */
			@Override
			protected KeyDelta getDeltaForIndex(String indexName) {
				return KeyDelta.fromStrings(paths, List.of());
			}
		};
		executor.setCommit(new ParentedCommitDescriptor(commit, List.of()));
		executor.execute(new MelnevoSpecificationLoader(new BundlesConfiguration()), project,
				IndexUtils.getGlobalPartition(storage));

		List<? extends List<IndexFinding>> findings = project
				.openProjectIndex(FindingsIndex.class, HistoryAccessOption.readHead("main")).getFindings(partition, paths);
		return paths.stream().collect(Collectors.toMap(path -> path, path -> findings.get(paths.indexOf(path))
				.stream().map(finding -> finding.getMessage() + "@" + (withOffsets ? finding.getLocationString()
						: finding.getLocationString().replaceAll("\\[.*\\]", ""))).collect(Collectors.toList())));
	}
}
