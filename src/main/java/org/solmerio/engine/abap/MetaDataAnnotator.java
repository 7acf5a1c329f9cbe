package org.solmerio.engine.abap;

/** Names the values with which ABAP elements are annotated from the exported meta data. */
public class MetaDataAnnotator {

	/** Key of the object name value. */
	public static final String OBJNAME_KEY = EMetaDataFields.OBJNAME.name();

	/** Key of the object type value (an {@link EAbapObjectType}). */
	public static final String OBJTYPE_KEY = EMetaDataFields.OBJTYPE.name();
}
