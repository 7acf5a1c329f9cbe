package org.solmerio.engine.service.shared.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The import infos of one external analysis upload. */
public class ExternalAnalysisImportInfos implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The infos. */
	private final ArrayList<ExternalAnalysisImportInfo> infos;

	/** Constructor. */
	public ExternalAnalysisImportInfos(List<ExternalAnalysisImportInfo> infos) {
		// Copied into an ArrayList so the field is serializable whatever List type the caller
		// passes; a null list throws NullPointerException.
		this.infos = new ArrayList<>(infos);
	}

	/** Returns the infos. */
	public List<ExternalAnalysisImportInfo> getInfos() {
		return infos;
	}
}
