package eu.galriro.check.framework.shallowparser.languages.abap;

import eu.galriro.check.framework.scanner.ETokenType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/** Constants of the ABAP shallow parsing. */
public class AbapShallowParser {

	/**
	 * Token types that, following the INCLUDE keyword, show that the statement includes a structure (e.g.
	 * "INCLUDE STRUCTURE s") and not a program.
	 */
	public static final Set<ETokenType> INCLUDE_FILTER_TOKEN_TYPES = Collections
			.unmodifiableSet(EnumSet.of(ETokenType.STRUCTURE));
}
