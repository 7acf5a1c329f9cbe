package com.melnevo.index.code_change;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * The content of a {@link MethodMatchRegion}: its tokens and its shallow
 * entity. The entity is not persisted; it is reloaded via the path to the entity.
 */
public class MethodMatchRegionContent extends MatchRegionContent {

	private static final long serialVersionUID = 1L;

	/** The entity of the method (null after deserialization). */
	private transient ShallowEntity entity;

	/** The path to the entity in the file's entity tree. */
	private final int[] pathToEntity;

	/** Constructor. */
	public MethodMatchRegionContent(ShallowEntity entity, int[] pathToEntity, ELanguage language) {
		// The tokens are taken from the entity here, so they stay available after deserialization
		// when the entity is null.
		super(entity.includedTokens(), language);
		this.entity = entity;
		// The array is kept as given, not copied; changing it afterwards changes the stored path.
		this.pathToEntity = pathToEntity;
	}

	/** Returns the entity (may be null if not loaded). */
	public ShallowEntity getEntity() {
		return entity;
	}

	/** Sets the (reloaded) entity. */
	public void setEntity(ShallowEntity entity) {
		// getEntity returns null on a deserialized instance until this is called.
		this.entity = entity;
	}

	/** Returns the path to the entity. */
	public int[] getPathToEntity() {
		return pathToEntity;
	}
}
