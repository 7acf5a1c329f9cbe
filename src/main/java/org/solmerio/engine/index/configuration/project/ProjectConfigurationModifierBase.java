package org.solmerio.engine.index.configuration.project;

/**
 * Modifies the configuration of a project after all analysis configurations
 * have configured it (e.g. to adjust indexes or triggers created by others).
 */
public abstract class ProjectConfigurationModifierBase {

	/** Applies the modification to the project being created. */
	public abstract void apply(ProjectCreationProxy proxy);
}
