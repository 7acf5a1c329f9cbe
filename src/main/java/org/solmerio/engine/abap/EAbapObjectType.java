package org.solmerio.engine.abap;

/** The types of ABAP repository objects containing source code (as named in the object directory TADIR). */
public enum EAbapObjectType {

	/** Program (report, include, module pool). */
	PROG,

	/** Global class. */
	CLAS,

	/** Global interface. */
	INTF,

	/** Function group with its function modules. */
	FUGR,

	/** Type group. */
	TYPE,

	/** Enhancement implementation. */
	ENHO,

	/** XSLT or simple transformation. */
	XSLT,

	/** CDS data definition. */
	DDLS,

	/** Behavior definition. */
	BDEF,

	/** BW transformation (generated program). */
	TRFN
}
