package org.solmerio.engine.index.run;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;

import java.io.File;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.run.performance.ProjectPerformanceIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.lib.commons.collections.PairList;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Starts the bundles as the program does, registers licence-gated connector descriptors the way {@link com.melnevo.index.BundleContext}
 * registers them once its licence check passes, creates projects on in-memory storage with {@link ProjectCreator} and
 * runs their block triggers as the worker does, storing their output commits as the scheduler does.
 */
public class LicensedProjectRun {

	/** The root storage. */
	public final PartitionedStorageSystem storage = new PartitionedStorageSystem(new InMemoryStorageSystem(null));

	/** The global partition. */
	public final SchemaAwareStorageSystem global;

	/** The loader of the blocks. */
	public final MelnevoSpecificationLoader loader;

	/** The names of the deltas recorded by earlier trigger runs, by store name; handed to later runs. */
	private final PairList<String, String> deltas = new PairList<>();

	/** Starts the bundles and registers the descriptors. */
	@SafeVarargs
	public LicensedProjectRun(Class<? extends ConnectorDescriptorBase>... descriptors) throws Exception {
		// Bundles start only once per JVM, so several runs in one test JVM share them.
		ProfileProjectRunner.startBundles();
		loader = ProfileProjectRunner.loader();
		for (Class<? extends ConnectorDescriptorBase> descriptor : descriptors) {
			// The descriptors go into the ConfigRegistry singleton, so they stay registered for
			// the rest of the JVM.
			ConfigRegistry.getInstance().addConnectorDescriptor(descriptor);
		}
		// The global schema has to be saved before the global partition is opened on it.
		GlobalSchemaRegistry.getInstance().getSchema().save(storage.getPartition(IndexUtils.GLOBAL_PARTITION));
		global = IndexUtils.getGlobalPartition(storage);
	}

	/** Stores the account credentials server option. */
	public void storeAccount(String id, String url) throws Exception {
		AccountCredentialsOption account = new AccountCredentialsOption();
		account.url = url;
		account.username = "user";
		account.password = "secret";
		ServerOptionRegistry.getInstance().putOption("server", "account.credentials", id, account,
				IndexUtils.openServerOptionIndex(global));
	}

	/**
	 * Creates a Java project (validating its connector if asked) with one connector of the given type and options
	 * (name, value pairs), read from a project file as the project file loader does.
	 */
	public void createProject(boolean validate, String id, String type, String... options) throws Exception {
		StringBuilder entries = new StringBuilder();
		// Options come as name, value pairs, so an odd count fails on options[i + 1]. Names and
		// values are placed into the XML without escaping.
		for (int i = 0; i < options.length; i += 2) {
			entries.append("<entry><string>" + options[i] + "</string><string>" + options[i + 1] + "</string></entry>");
		}
		// This is the versioned container the project file loader reads. For example, options
		// ("url", "x") become <entry><string>url</string><string>x</string></entry> inside the
		// connector's options map.
		String xml = "<com.melnevo.core.migration.MelnevoVersionContainer><version class=\"" + EProjectConfigurationVersion.class
				.getName() + "\">" + EProjectConfigurationVersion.CURRENT_VERSION + "</version><payload class=\""
				+ ProjectConfiguration.class.getName() + "\"><name>" + id + "</name><id>" + id + "</id><embeddedProfile>"
				+ "<name>" + id + "</name><options class=\"linked-hash-map\"/><languages class=\"enum-set\" "
				+ "enum-type=\"" + ELanguage.class.getName() + "\">JAVA</languages><tools class=\"enum-set\" enum-type=\""
				+ EAnalysisTool.class.getName() + "\">MELNEVO</tools><qualityIndicators/></embeddedProfile><connectors><"
				+ ConnectorConfiguration.class.getName() + "><type>" + type + "</type><options class=\"linked-hash-map\">"
				+ entries + "</options></" + ConnectorConfiguration.class.getName() + "></connectors></payload>"
				+ "</com.melnevo.core.migration.MelnevoVersionContainer>";
		new ProjectCreator(storage, loader).createProject(MelnevoVersionContainer.fromXml(xml, ProjectConfiguration.class,
				EProjectConfigurationVersion.CURRENT_VERSION, "project configuration"), validate);
	}

	/** Returns the project partition. */
	public SchemaAwareStorageSystem project(String id) throws Exception {
		return new SchemaAwareStorageSystem(storage.getPartition(id));
	}

	/**
	 * Runs the project's trigger of the given block at the commit as the worker does, with the deltas of the earlier
	 * runs as input, and returns the output commit; fails with the logged errors if the block logs any.
	 */
	public CommitDescriptor runTrigger(String projectId, String blockName, CommitDescriptor commit) throws Exception {
		SchemaAwareStorageSystem project = project(projectId);
		PairList<String, String> triggers = project.openProjectIndex(TriggerIndex.class, null).getAllEntries();
		for (int i = 0; i < triggers.size(); i++) {
			// The trailing newline keeps a block from matching another whose name only starts with
			// its name. Only the first matching trigger is run.
			if (triggers.getSecond(i).contains("block = " + blockName + "\n")) {
				JobDescriptor job = new JobDescriptor(projectId, ETriggerType.BLOCK, triggers.getFirst(i), commit,
						false);
				// Every delta recorded so far is handed in, in the order it was recorded, so later
				// blocks see the output of all earlier runs.
				for (int j = 0; j < deltas.size(); j++) {
					job.addInputDeltaName(deltas.getFirst(j), deltas.getSecond(j));
				}
				// Each run gets a fresh temporary directory, which is not removed afterwards.
				File temp = Files.createTempDirectory("worker").toFile();
				WorkerBlockExecutor executor = new WorkerBlockExecutor(job, triggers.getSecond(i), temp,
						global.openGlobalIndex(DeltaIndex.class, null), project);
				executor.execute(loader, project, global);
				// Only ERROR and FATAL events fail the run; warnings pass.
				List<?> errors = executor.getLoggingEventsForLevels(EnumSet.of(ELogLevel.ERROR, ELogLevel.FATAL));
				if (!errors.isEmpty()) {
					throw new AssertionError(errors.toString());
				}
				for (int j = 0; j < executor.recordingStores.size(); j++) {
					KeyDelta delta = executor.recordingStores.getSecond(j).obtainDelta();
					// Empty deltas are not stored, so stores a run left unchanged produce no input
					// for later runs.
					if (!delta.isEmpty()) {
						// The name comes from the number of deltas recorded so far (delta0,
						// delta1, ...). The list only grows, so no name repeats.
						String name = "delta" + deltas.size();
						global.openGlobalIndex(DeltaIndex.class, null).setValue(name, delta);
						deltas.add(executor.recordingStores.getFirst(j), name);
					}
				}
				// Only a parented commit is stored, since it carries the parents the scheduler
				// state needs.
				if (executor.getCommit() instanceof ParentedCommitDescriptor) {
					// the scheduler stores the output commit of a periodic trigger
					new ProjectSchedulerState(projectId, null, project.openProjectIndex(ProjectPerformanceIndex.class,
							null)).storeCommit((ParentedCommitDescriptor) executor.getCommit(), storage);
				}
				return executor.getCommit();
			}
		}
		throw new AssertionError("No trigger of block " + blockName + " in " + triggers.extractSecondList());
	}
}
