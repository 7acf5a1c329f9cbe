package com.melnevo.index.audit.analysis.copyrightlicense;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Stores the {@link LicenseInfoElement} of each file by uniform path. */
@AIndex(name = CopyrightLicenseIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class CopyrightLicenseIndex extends SerializationBasedValueIndexBase<LicenseInfoElement>
		implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "copyright-licenses";

	/** Constructor. */
	public CopyrightLicenseIndex(IStore store) {
		// Values are stored via Java serialization, so changing the fields of LicenseInfoElement
		// affects whether existing entries can still be read.
		super(store);
	}
}
