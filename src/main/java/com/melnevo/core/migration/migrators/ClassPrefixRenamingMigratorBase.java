package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;

/** Base class of migrations that move classes by replacing prefixes of their qualified names. */
public abstract class ClassPrefixRenamingMigratorBase extends SerializedValueMigratorBase {

	/** The version of this migration. */
	private final EStorageSystemVersion version;

	/** Pairs of old and new prefixes of qualified class names. */
	private final String[][] renamings;

	/** Constructor. */
	protected ClassPrefixRenamingMigratorBase(EStorageSystemVersion version, boolean compressed,
			String[]... renamings) {
		super(compressed);
		this.version = version;
		this.renamings = renamings;
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return version;
	}

	/** Renames every class whose name starts with an old prefix. */
	@Override
	protected void migrate(SerializedEntityPool entityPool) {
		// Class entities are changed in place in the pool, so every serialized value referring to
		// them picks up the new name.
		for (SerializedClass serializedClass : entityPool.getEntities(SerializedClass.class)) {
			// Pairs apply in order to the already renamed name: ("a.", "b.") followed by ("b.",
			// "c.") turns "a.X" into "c.X".
			for (String[] renaming : renamings) {
				// Plain prefix match: "com.foo" also matches "com.foobar.X" unless the prefix ends
				// with a dot.
				if (serializedClass.getName().startsWith(renaming[0])) {
					serializedClass.setName(renaming[1] + serializedClass.getName().substring(renaming[0].length()));
				}
			}
		}
	}
}
