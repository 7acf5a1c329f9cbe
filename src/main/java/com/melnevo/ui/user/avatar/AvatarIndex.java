package com.melnevo.ui.user.avatar;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Global index of the user avatars: the avatar data and the image of each size, keyed by user name. */
@AIndex(name = AvatarIndex.INDEX_NAME, options = { EStorageOption.BACKUP })
public class AvatarIndex extends IndexBase implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "avatars";

	/** Key prefix of the avatar data. */
	private static final String DATA_PREFIX = "data/";

	/** Key prefix of the images. */
	private static final String IMAGE_PREFIX = "image/";

	/** Constructor. */
	public AvatarIndex(IStore store) {
		super(store);
	}

	/** Returns the avatar data of the user or null. */
	public AvatarData getAvatarData(String username) throws StorageException {
		// Data and images use separate key prefixes, so they never overwrite each other.
		return StorageUtils.deserialize(store.getWithString(DATA_PREFIX + username));
	}

	/** Stores the avatar data (under its user name). */
	public void putAvatarData(AvatarData avatarData) throws StorageException {
		// The key comes from the data's own user name, so storing replaces any earlier data of
		// that user.
		store.putWithString(DATA_PREFIX + avatarData.getUsername(), StorageUtils.serialize(avatarData));
	}

	/** Stores the image of the user in the given size. */
	public void putThumbnail(String username, EAvatarSize size, byte[] image) throws StorageException {
		store.putWithString(createImageKey(username, size), image);
	}

	/** Returns the image of the user in the given size or null. */
	public byte[] getImage(String username, EAvatarSize size) throws StorageException {
		return store.getWithString(createImageKey(username, size));
	}

	/** Creates the key of an image. */
	private static String createImageKey(String username, EAvatarSize size) {
		// Uses the constant name, so renaming an EAvatarSize constant orphans stored images; e.g.
		// ORIGINAL for user jdoe gives image/ORIGINAL/jdoe.
		return IMAGE_PREFIX + size.name() + "/" + username;
	}
}
