package com.melnevo.index.simulink.tracing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Stores the system abbreviations of generated code (e.g. {@code <S1>} standing
 * for {@code model/Subsystem}) per model, as declared in the system hierarchy
 * comments of the generated files.
 */
@AIndex(name = TracelinkAbbreviationIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class TracelinkAbbreviationIndex extends SerializationBasedValueIndexBase<ArrayList<String>>
		implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "tracelink-abbreviations";

	/** Key prefix of abbreviation entries (model and abbreviation to full path). */
	private static final String ABBREVIATION_PREFIX = "abbreviation:";

	/** Key prefix of file entries (file to the abbreviation keys it declares). */
	private static final String FILE_PREFIX = "file:";

	/** Constructor. */
	public TracelinkAbbreviationIndex(IStore store) {
		super(store);
	}

	/**
	 * Replaces the leading {@code <abbreviation>} of the link by the full path the
	 * abbreviation stands for in the model; empty if the abbreviation is unknown.
	 */
	public Optional<String> replaceAbbreviation(String link, String modelName, String abbreviation)
			throws StorageException {
		// Each value is a one-element list holding the full path, since the index stores lists of
		// strings.
		ArrayList<String> fullPath = getValue(abbreviationKey(modelName, abbreviation));
		if (fullPath == null) {
			return Optional.empty();
		}
		// For example, with link "<S1>/Gain" and abbreviation "S1", the 2 extra characters are the
		// brackets. This gives substring(4) = "/Gain", so "model/Subsystem" yields
		// "model/Subsystem/Gain".
		return Optional.of(fullPath.get(0) + link.substring(abbreviation.length() + 2));
	}

	/** Replaces the abbreviations (abbreviation to full path) declared in the file for the model. */
	public void setAbbreviations(String uniformPath, String modelName, Map<String, String> abbreviations)
			throws StorageException {
		// Earlier entries of the file are dropped first, so abbreviations removed from the file
		// disappear.
		removeFiles(List.of(uniformPath));
		ArrayList<String> keys = new ArrayList<>();
		for (Map.Entry<String, String> entry : abbreviations.entrySet()) {
			// Keys depend only on model and abbreviation, not on the file. Another file declaring
			// the same pair for the same model writes the same key.
			String key = abbreviationKey(modelName, entry.getKey());
			keys.add(key);
			setValue(key, new ArrayList<>(List.of(entry.getValue())));
		}
		// The file entry records its keys so that removeFiles can delete them later.
		setValue(FILE_PREFIX + uniformPath, keys);
	}

	/** Removes the abbreviations declared in the files. */
	public void removeFiles(List<String> uniformPaths) throws StorageException {
		for (String uniformPath : uniformPaths) {
			ArrayList<String> keys = getValue(FILE_PREFIX + uniformPath);
			if (keys != null) {
				removeValues(keys);
				removeValue(FILE_PREFIX + uniformPath);
			}
		}
	}

	/** Returns the key of the abbreviation in the model. */
	private static String abbreviationKey(String modelName, String abbreviation) {
		// For example, model "m" and abbreviation "S1" give "abbreviation:m:S1".
		return ABBREVIATION_PREFIX + modelName + ":" + abbreviation;
	}
}
