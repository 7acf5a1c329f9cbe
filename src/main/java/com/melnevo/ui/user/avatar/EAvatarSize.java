package com.melnevo.ui.user.avatar;

/** The sizes in which avatar images are stored: the uploaded original and square JPEG thumbnails. */
public enum EAvatarSize {

	/** The uploaded image, unchanged. */
	ORIGINAL(-1),

	/** Small thumbnail (e.g. in lists). */
	SMALL(32),

	/** Medium thumbnail (e.g. in the header). */
	MEDIUM(64),

	/** Large thumbnail (user profile). */
	LARGE(256);

	/** The size of the largest thumbnail; smaller uploads are scaled up to it and crops are at least this size. */
	public static final int MAX_SIZE = 256;

	/** The edge length in pixels (-1 for the original). */
	private final int size;

	/** Constructor. */
	EAvatarSize(int size) {
		this.size = size;
	}

	/** Returns the edge length in pixels (-1 for the original). */
	public int getSize() {
		return size;
	}

	/** Returns whether this is a thumbnail size (generated from the crop of the original). */
	public boolean isThumbnail() {
		// ORIGINAL is the only size for which this is false; every thumbnail constant has a
		// positive edge length, with LARGE equal to MAX_SIZE.
		return this != ORIGINAL;
	}
}
