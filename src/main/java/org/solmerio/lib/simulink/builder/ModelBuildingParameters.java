package org.solmerio.lib.simulink.builder;

/** Options for {@link SimulinkModelBuilder#buildModel(ModelBuildingParameters)}. */
public class ModelBuildingParameters {

	/** Whether the encoding of MDL files is guessed from their content. */
	boolean guessMdlEncoding;

	/** Whether lines missing a source or destination are kept. */
	boolean preserveUnconnectedLines;

	/**
	 * Sets whether the encoding of MDL files is guessed: the declared "SavedCharacterEncoding" if supported,
	 * else UTF-8 if the content is valid UTF-8, else windows-1252.
	 */
	public ModelBuildingParameters setGuessMdlEncoding(boolean guessMdlEncoding) {
		// Returns this so calls can be chained. Both options are false unless set.
		this.guessMdlEncoding = guessMdlEncoding;
		return this;
	}

	/** Sets whether lines missing a source or destination are kept (else they are dropped). */
	public ModelBuildingParameters setPreserveUnconnectedLines(boolean preserveUnconnectedLines) {
		this.preserveUnconnectedLines = preserveUnconnectedLines;
		return this;
	}
}
