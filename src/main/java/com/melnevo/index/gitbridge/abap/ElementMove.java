package com.melnevo.index.gitbridge.abap;

import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.lib.commons.string.StringUtils;

/** The move of an ABAP element to another package path. */
public class ElementMove {

	/** The moved element. */
	private final UniqueAbapElementName element;

	/** The new package path of the element (relative to the work tree). */
	private final String destinationPackagePath;

	/** Constructor. */
	public ElementMove(UniqueAbapElementName element, String destinationPackagePath) {
		this.element = element;
		// The trailing slash is stripped so the join in buildDestinationPath gives no double
		// slash. For example, "ZNEW/ZSUB/" becomes "ZNEW/ZSUB".
		this.destinationPackagePath = StringUtils.stripSuffix(destinationPackagePath, "/");
	}

	/** Returns the moved element. */
	public UniqueAbapElementName getElement() {
		return element;
	}

	/**
	 * Builds the work tree path of a file of the element after the move: the package part of the source path (all
	 * folders before the object type folder) is replaced by the destination package path. For example
	 * {@code ZOLD/CLAS/ZCL_A/ZCL_A.abap} moved to {@code ZNEW/ZSUB} gives {@code ZNEW/ZSUB/CLAS/ZCL_A/ZCL_A.abap}.
	 */
	public String buildDestinationPath(String sourcePath) {
		String[] segments = sourcePath.split("/");
		String typeFolder = element.getObjectType().name();
		// The search starts at the second to last segment, so the file name itself is never taken
		// as the type folder.
		int typeIndex = segments.length - 2;
		while (typeIndex > 0 && !segments[typeIndex].equals(typeFolder)) {
			typeIndex--;
		}
		StringBuilder result = new StringBuilder(destinationPackagePath);
		// If no type folder is found, typeIndex ends at 0 and the whole source path goes under the
		// destination. A single-segment path gives -1, which is clamped to 0.
		for (int i = Math.max(typeIndex, 0); i < segments.length; i++) {
			// With an empty destination no leading slash is written, so the result stays relative
			// to the work tree root.
			if (result.length() > 0) {
				result.append('/');
			}
			result.append(segments[i]);
		}
		return result.toString();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return element + " -> " + destinationPackagePath;
	}
}
