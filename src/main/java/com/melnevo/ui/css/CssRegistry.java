package com.melnevo.ui.css;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;

/** Registry of the CSS modules, whose files are served concatenated in registration order. */
public class CssRegistry {

	/** The singleton instance. */
	private static final CssRegistry INSTANCE = new CssRegistry();

	/** The registered modules. */
	private final List<MelnevoCssModule> modules = new ArrayList<>();

	/** Returns the singleton instance. */
	public static CssRegistry getInstance() {
		return INSTANCE;
	}

	/** Registers a module (instantiated by its default constructor). */
	public synchronized void registerModule(Class<? extends MelnevoCssModule> moduleClass) {
		try {
			// Each registration creates a new instance, so registering the same class twice
			// contributes its files twice.
			modules.add(moduleClass.getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot instantiate CSS module " + moduleClass.getName(), e);
		}
	}

	/** Returns the CSS files of all modules in registration order. */
	public synchronized List<File> getCssFiles() throws SolmeRioException {
		List<File> files = new ArrayList<>();
		// Files stay grouped per module in registration order; one module throwing aborts the
		// whole list.
		for (MelnevoCssModule module : modules) {
			files.addAll(module.getCssFiles());
		}
		return files;
	}
}
