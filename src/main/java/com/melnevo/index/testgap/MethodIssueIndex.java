package com.melnevo.index.testgap;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * A server-side Index that maps the method key to {@link MethodIssueMapping} objects.
 */
@AIndex(name = MethodIssueIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class MethodIssueIndex extends SerializationBasedValueIndexBase<MethodIssueMapping> implements IProjectIndex {

	/**
	 * Special issue id that is written into the {@link MethodIssueMapping} issue ids mapping to represent that we are not
	 * associated with an issue.
	 */
	public static final String NO_ISSUE = "[no-issue]";

	/** Index name. */
	public static final String INDEX_NAME = "tga-method-issue";

	/** Constructor. */
	public MethodIssueIndex(IStore store) {
		// Values are stored per method key, serialized by the base class.
		super(store);
	}

}
