package org.solmerio.engine.index.resource.metrics.architecture;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.ContainerIndexSynchronizer;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Keeps the architecture part of the container index in sync with the architecture metrics index: each architecture
 * path (component path plus source file) is listed in its container with a hash redirecting to the source file. The
 * architecture root is not listed in the project root.
 */
@ASolmeRioProcessor(description = "Updates the architecture containers of the container index from the architecture metrics index.")
public class ArchitectureContainerIndexSynchronizer extends ContainerIndexSynchronizer {

	/** Prefix of hashes redirecting to the hash of another path. */
	private static final String REDIRECT_PREFIX = "redirect:";

	/** The delta of the architecture metrics index. */
	private KeyDelta architectureMetricsDelta;

	/** Sets the delta of the architecture metrics index. */
	@ASolmeRioParameter(name = "architecture-metrics", minOccurrences = 1, maxOccurrences = 1, description = "The architecture metrics index delta.")
	public void setArchitectureMetricsDelta(
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta architectureMetricsDelta) {
		this.architectureMetricsDelta = architectureMetricsDelta;
	}

	/** {@inheritDoc} */
	@Override
	protected void collectChanges() throws StorageException {
		// Paths added in this run are remembered. A path that appears in both the added and the
		// deleted keys stays listed and is not removed.
		Set<String> addedPaths = new HashSet<>();
		for (String key : architectureMetricsDelta.getAddedOrChangedKeysAsStrings()) {
			String path = MetricsIndex.removePartitionPrefix(key);
			// Keys of different partitions can reduce to the same path, so the set ensures each
			// path is added only once.
			if (ArchitectureMetricsUtils.isArchitectureArtifactPath(path) && addedPaths.add(path)) {
				// The hash redirects to the source file. For example,
				// "-architectures-/a/-src-/src/A.java" gets "redirect:src/A.java".
				addChild(path, REDIRECT_PREFIX + ArchitectureMetricsUtils.removeArchitecturePathPrefix(path), false);
			}
		}
		for (String key : architectureMetricsDelta.getDeletedKeysAsStrings()) {
			String path = MetricsIndex.removePartitionPrefix(key);
			if (ArchitectureMetricsUtils.isArchitectureArtifactPath(path) && !addedPaths.contains(path)) {
				removeChild(path);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isLinkedToParent(String containerPath) {
		// The architecture root container is kept out of the project root's child list.
		return super.isLinkedToParent(containerPath)
				&& !containerPath.equals(ArchitectureMetricsUtils.ROOT_PATH_TO_ARCHITECTURES);
	}
}
