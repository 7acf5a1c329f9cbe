package org.solmerio.engine.index.configuration.project;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.core.trigger.TriggerCompiler;
import org.solmerio.engine.index.findings.FindingTypeDescription;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex.FindingsSchema;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Collects everything the configurations and connectors define for a project
 * (indexes, triggers, metric and findings schemas) and finally writes it to
 * the project's partition.
 */
public class ProjectCreationProxy {

	/** Store name of the code metric schema. */
	private static final String CODE_METRIC_SCHEMA_STORE = "metric-schema";

	/** Store name of the process metric schema. */
	private static final String PROCESS_METRIC_SCHEMA_STORE = "process-metric-schema";

	/** The project ID. */
	private final String projectId;

	/** The full (display) name. */
	private String fullName;

	/** The alias (may be null). */
	private String alias;

	/** The index schema of the project. */
	private final IndexSchema schema = new IndexSchema();

	/** The trigger descriptions by trigger name, in creation order. */
	private final Map<String, String> triggers = new LinkedHashMap<>();

	/** The schema of the code metrics. */
	private final MetricSchemaProxy codeMetricSchema;

	/** The schema of the process metrics. */
	private final MetricSchemaProxy processMetricSchema;

	/** The findings schema. */
	private final FindingsSchema findingsSchema = new FindingsSchema();

	/** The descriptions of the finding types by type ID. */
	private final Map<String, FindingTypeDescription> findingTypeDescriptions = new LinkedHashMap<>();

	/** Constructor. */
	public ProjectCreationProxy(String projectId) {
		this.projectId = projectId;
		// Code and process metrics each get their own proxy for this project.
		this.codeMetricSchema = new MetricSchemaProxy(projectId);
		this.processMetricSchema = new MetricSchemaProxy(projectId);
		// every project has its meta data (the store of the schema) and the index of its processed commits
		schema.addEntry(IndexSchema.SCHEMA_STORE_NAME, new SchemaEntry(MetaIndex.class));
		schema.addEntry(CommitDescriptorIndex.NAME, new SchemaEntry(CommitDescriptorIndex.class));
	}

	/** Sets the full (display) name. */
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	/** Sets the alias. */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/** Adds an index under the name given by its {@link AIndex} annotation. */
	public void createProjectIndex(Class<? extends IndexBase> indexClass) throws ProjectConfigurationException {
		AIndex annotation = indexClass.getAnnotation(AIndex.class);
		// Indexes with dynamic names, or without an annotation, must use the overload that takes
		// an explicit name.
		if (annotation == null || IProjectIndexWithDynamicName.class.isAssignableFrom(indexClass)) {
			throw new ProjectConfigurationException("Index class " + indexClass.getName() + " needs an explicit name");
		}
		createProjectIndex(indexClass, annotation.name());
	}

	/**
	 * Adds an index under the given name. Adding the same index twice is
	 * allowed; using a name for different index classes is not.
	 */
	public void createProjectIndex(Class<? extends IndexBase> indexClass, String name)
			throws ProjectConfigurationException {
		SchemaEntry existing = schema.getEntry(name);
		if (existing != null) {
			// Compares class names, so several configurations can declare the same shared index
			// independently.
			if (!existing.getIndexClass().equals(indexClass.getName())) {
				throw new ProjectConfigurationException("Index name " + name + " used for " + existing.getIndexClass()
						+ " and " + indexClass.getName() + " in project " + projectId);
			}
			// The first entry is kept, and nothing is added twice.
			return;
		}
		schema.addEntry(name, new SchemaEntry(indexClass));
	}

	/** Adds a trigger named after its block. Returns the trigger name. */
	public String createTrigger(TriggerBuilder trigger) {
		return createTrigger(trigger, null);
	}

	/**
	 * Adds a trigger named after its block, prefixed with the given prefix (may
	 * be null). A number is appended to names already in use. Returns the
	 * trigger name.
	 */
	public String createTrigger(TriggerBuilder trigger, String namePrefix) {
		// Uses the part after the last dot, e.g. "a.b.Block" gives "Block", and "x-Block" with
		// prefix "x". A name without dots is used whole, since lastIndexOf returns -1.
		String baseName = trigger.getBlockName().substring(trigger.getBlockName().lastIndexOf('.') + 1);
		if (namePrefix != null) {
			baseName = namePrefix + "-" + baseName;
		}
		String name = baseName;
		// Suffixes start at 2, so the second "Block" becomes "Block-2" and the third "Block-3".
		for (int i = 2; triggers.containsKey(name); ++i) {
			name = baseName + "-" + i;
		}
		// The description is fixed now. Later changes to the builder do not reach this project.
		triggers.put(name, trigger.toTriggerDescription());
		return name;
	}

	/** Returns the schema of the code metrics. */
	public MetricSchemaProxy getCodeMetricSchema() {
		return codeMetricSchema;
	}

	/** Returns the schema of the process metrics. */
	public MetricSchemaProxy getProcessMetricSchema() {
		return processMetricSchema;
	}

	/**
	 * Adds the findings of the given category and group reported by an
	 * analysis to the findings schema. They are reported in the quality
	 * indicator and group the descriptor is mapped to (if any) with its
	 * enablement.
	 */
	public void addFindingsSchemaEntry(String categoryName, String groupName, FindingDescriptor descriptor) {
		String mappedCategory = categoryName;
		String mappedGroup = groupName;
		// Findings default to the analysis's own category and group. A mapping replaces both.
		if (descriptor.getMappedCategoryName() != null) {
			mappedCategory = descriptor.getMappedCategoryName();
			mappedGroup = descriptor.getMappedGroupName();
		}
		// The schema records both the reported and the mapped names.
		findingsSchema.addEntry(categoryName, groupName, mappedCategory, mappedGroup, descriptor.getEnablement());
		// Keyed by the mapped type ID. A later descriptor mapped to the same category and group
		// replaces the earlier description but keeps its position.
		findingTypeDescriptions.put(IndexFinding.makeFindingTypeId(mappedCategory, mappedGroup),
				new FindingTypeDescription(descriptor.getDescription(), descriptor.getPropertyDescriptions()));
	}

	/** Applies the modifier to this project. */
	public void applyModifier(ProjectConfigurationModifierBase modifier) {
		modifier.apply(this);
	}

	/** Checks that all triggers can be compiled against the indexes of the project. */
	public void checkConsistency(SpecificationLoader specificationLoader, SchemaAwareStorageSystem globalStorageSystem)
			throws TriggerCompilationException {
		// Compiled against both the project schema and the global schema only to detect errors.
		// The compilation result is discarded.
		new TriggerCompiler(schema, specificationLoader, globalStorageSystem.getSchema())
				.compile(new PairList<>(triggers));
	}

	/**
	 * Writes the project: its index schema, triggers, metric and findings
	 * schemas, and its entry in the global project index. For existing projects
	 * (refresh), the creation time is kept and the metric schemas take effect
	 * from now on; for new projects from the beginning of history.
	 */
	public void createProject(PartitionedStorageSystem rootStorageSystem, boolean assumeExisting)
			throws StorageException {
		IStorageSystem partition = rootStorageSystem.getPartition(projectId);
		// The schema is saved before the schema-aware storage system is created on the partition
		// and the indexes below are opened through it.
		schema.save(partition);
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(partition);

		TriggerIndex triggerIndex = projectStorageSystem.openProjectIndex(TriggerIndex.class, null);
		// Existing triggers are removed first, so triggers no longer configured do not survive a
		// refresh.
		triggerIndex.removeValues(triggerIndex.getAllKeys());
		triggerIndex.setValues(new PairList<>(triggers));

		// New projects use timestamp 0, so the metric schemas cover all history. A refresh uses
		// the current time, so older history keeps the previous schema.
		long schemaTimestamp = 0;
		if (assumeExisting) {
			schemaTimestamp = System.currentTimeMillis();
		}
		persistMetricSchema(codeMetricSchema, CODE_METRIC_SCHEMA_STORE, projectStorageSystem, schemaTimestamp);
		persistMetricSchema(processMetricSchema, PROCESS_METRIC_SCHEMA_STORE, projectStorageSystem, schemaTimestamp);

		FindingsSchemaIndex findingsSchemaIndex = projectStorageSystem.openProjectIndex(FindingsSchemaIndex.class, null);
		findingsSchemaIndex.setValues(new PairList<>(findingTypeDescriptions));
		findingsSchemaIndex.setFindingsSchema(findingsSchema);

		ProjectIndex projectIndex = IndexUtils.openProjectIndex(rootStorageSystem);
		ProjectInfo existingInfo = projectIndex.getValue(projectId);
		// The old creation time is kept only on a refresh of a project that has an entry. A new
		// creation overwrites an existing entry's creation time.
		long creationTimestamp = System.currentTimeMillis();
		if (assumeExisting && existingInfo != null) {
			creationTimestamp = existingInfo.getCreationTimestamp();
		}
		// Written on every call, so the full name and alias are updated on refresh.
		projectIndex.setValue(projectId, new ProjectInfo(projectId, fullName, alias, creationTimestamp));
	}

	/** Writes the metric schema to the given store, if the project has it. */
	private void persistMetricSchema(MetricSchemaProxy metricSchema, String storeName,
			SchemaAwareStorageSystem projectStorageSystem, long timestamp) throws StorageException {
		SchemaEntry entry = schema.getEntry(storeName);
		// Projects whose index schema lacks this store get no metric schema written, without
		// error.
		if (entry == null) {
			return;
		}
		HistoryAccessOption historyAccess = null;
		// Only historized stores get timestamped history access. All others are opened with null.
		if (entry.isHistorized()) {
			historyAccess = HistoryAccessOption.readHeadWriteTimestampUnbranched(timestamp);
		}
		metricSchema.persistTo(projectStorageSystem.openIndexInternal(MetricSchemaIndex.class, Optional.of(storeName),
				historyAccess));
	}
}
