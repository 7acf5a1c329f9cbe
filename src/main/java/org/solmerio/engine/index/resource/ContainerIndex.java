package org.solmerio.engine.index.resource;

import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Project index storing the directory structure: a {@link ContainerInfo} (children with their hashes) for each
 * container, keyed by the container's uniform path (the root is the empty path).
 */
@AIndex(name = "(dynamic)", options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class ContainerIndex extends SerializationBasedValueIndexBase<ContainerInfo> implements
		IProjectIndexWithDynamicName {

	/** Constructor. */
	public ContainerIndex(IStore store) {
		// Keys are uniform paths (the root is ""). Values are serialized ContainerInfo objects.
		super(store);
	}
}
