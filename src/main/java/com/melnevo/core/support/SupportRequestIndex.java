package com.melnevo.core.support;

import java.io.Serializable;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index of pending support requests (key user name, value the request data of that user). */
@AIndex(name = SupportRequestIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class SupportRequestIndex extends SerializationBasedValueIndexBase<SupportRequestIndex.RequestData>
		implements IGlobalIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "support-requests";

	/** Constructor. */
	public SupportRequestIndex(IStore store) {
		// Values are stored through Java serialization. Changing RequestData's fields or its
		// serialVersionUID incompatibly makes stored requests unreadable.
		super(store);
	}

	/** The data a user enters for a support request. */
	public static class RequestData implements Serializable {

		/** Serial version UID. */
		private static final long serialVersionUID = 1L;

		/** The description of the problem. */
		public String problemDescription;

		/** The user agent of the browser the request was made with. */
		public String userAgent;
	}
}
