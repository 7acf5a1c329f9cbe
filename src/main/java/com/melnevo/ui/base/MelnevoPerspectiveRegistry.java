package com.melnevo.ui.base;

import java.util.ArrayList;
import java.util.List;

/** Registry of the perspectives available in this instance (only licensed ones are registered), in order. */
public class MelnevoPerspectiveRegistry {

	/** The singleton instance. */
	private static final MelnevoPerspectiveRegistry INSTANCE = new MelnevoPerspectiveRegistry();

	/** The registered perspectives. */
	private final List<MelnevoPerspectiveDescriptor> perspectives = new ArrayList<>();

	/** Returns the singleton instance. */
	public static MelnevoPerspectiveRegistry getInstance() {
		return INSTANCE;
	}

	/** Registers a perspective. */
	public synchronized void addPerspective(MelnevoPerspectiveDescriptor perspective) {
		// Duplicates are not checked, so registering the same descriptor twice lists it twice.
		perspectives.add(perspective);
	}

	/** Returns a copy of the registered perspectives in registration order. */
	public synchronized List<MelnevoPerspectiveDescriptor> getPerspectives() {
		// A copy is returned so callers can iterate without holding the lock while others
		// register.
		return new ArrayList<>(perspectives);
	}
}
