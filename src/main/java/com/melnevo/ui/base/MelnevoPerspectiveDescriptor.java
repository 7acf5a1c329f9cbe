package com.melnevo.ui.base;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;

/**
 * Descriptor of a Melnevo perspective. Contains the information necessary for displaying a perspective in the user
 * interface.
 *
 * @see MelnevoPerspectiveRegistry
 */
public final class MelnevoPerspectiveDescriptor {

	/** The enum literal of the perspective. */
	private final String enumLiteral;

	/** Name displayed in the user interface. */
	private String displayName;

	/** Parameter passed to the perspective HTTP service method to access the perspective. */
	private final String page;

	/** Whether the perspective is visible. */
	private final boolean visible;

	/** Whether the perspective is project specific. */
	private final boolean projectSpecific;

	/** A short summary of the perspective that will be shown for selection. */
	private String shortSummary;

	/** A longer description of the perspective that will be shown on selection. */
	private String description;

	/** Class of the HTTP service implementing the perspective. */
	private final Class<? extends MelnevoPerspectiveBase> perspectiveClass;

	/**
	 * Checks whether the user is allowed to see this perspective.
	 */
	private final IPerspectiveVisibilityCheck visibilityCheck;

	/**
	 * Constructor. See class for getters and setters to adapt fields etc.
	 */
	public MelnevoPerspectiveDescriptor(String enumLiteral, String name, String page, boolean visible,
			boolean projectSpecific, String shortSummary, String description,
			Class<? extends MelnevoPerspectiveBase> perspectiveClass,
			IPerspectiveVisibilityCheck visibilityCheck) {
		// Every value is stored as given; none is checked for null here.
		this.enumLiteral = enumLiteral;
		// The name parameter is stored as the display name, which is the only setter-backed value
		// set here.
		this.displayName = name;
		this.page = page;
		this.visible = visible;
		this.projectSpecific = projectSpecific;
		this.shortSummary = shortSummary;
		this.description = description;
		this.perspectiveClass = perspectiveClass;
		this.visibilityCheck = visibilityCheck;
	}

	/** Getter for {@link #enumLiteral}. */
	public String getEnumLiteral() {
		return enumLiteral;
	}

	/** Getter for {@link #displayName}. */
	public String getDisplayName() {
		return displayName;
	}

	/** Setter for {@link #displayName}. */
	public void setDisplayName(String displayName) {
		// Display name, short summary and description can change after construction; the other
		// fields cannot.
		this.displayName = displayName;
	}

	/** Getter for {@link #page}. */
	public String getPage() {
		// This value, not the display name, is what the perspective lists pass on to the client.
		return page;
	}

	/** Getter for {@link #visible}. */
	public boolean isVisible() {
		// This flag is separate from isUserVisible, which asks the visibility check instead.
		return visible;
	}

	/** Getter for {@link #projectSpecific}. */
	public boolean isProjectSpecific() {
		return projectSpecific;
	}

	/** Getter for {@link #shortSummary}. */
	public String getShortSummary() {
		return shortSummary;
	}

	/** Setter for {@link #shortSummary}. */
	public void setShortSummary(String shortSummary) {
		this.shortSummary = shortSummary;
	}

	/** Getter for {@link #description}. */
	public String getDescription() {
		return description;
	}

	/** Setter for {@link #description}. */
	public void setDescription(String description) {
		this.description = description;
	}

	/** Getter for {@link #perspectiveClass}. */
	public Class<? extends MelnevoPerspectiveBase> getPerspectiveClass() {
		return perspectiveClass;
	}

	/** Returns whether this perspective is visible for the given permissions. */
	public boolean isUserVisible(ServicePermissions permissions) throws StorageException {
		// A null visibility check would throw NullPointerException here, since the constructor
		// does not check it.
		return visibilityCheck.isUserVisible(permissions);
	}

	/** Interface to check whether a perspective should be visible to a user or not. */
	@FunctionalInterface
	public interface IPerspectiveVisibilityCheck {

		/**
		 * Checks whether a perspective is visible to the given permissions.
		 *
		 * @throws StorageException
		 *             these are not expected and will simply be propagated if thrown.
		 */
		boolean isUserVisible(ServicePermissions permissions) throws StorageException;
	}
}
