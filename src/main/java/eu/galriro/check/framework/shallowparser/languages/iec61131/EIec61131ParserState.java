package eu.galriro.check.framework.shallowparser.languages.iec61131;

/** The states of the {@link Iec61131ShallowParser}. */
public enum EIec61131ParserState {

	/** At top level and within the bodies of program organization units and statements. */
	IN_BODY,

	/** Within a VAR ... END_VAR section. */
	IN_VAR
}
