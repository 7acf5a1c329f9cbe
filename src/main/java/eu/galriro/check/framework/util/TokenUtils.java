package eu.galriro.check.framework.util;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import eu.galriro.check.framework.scanner.ETokenType;

/** Utility constants for working with tokens. */
public class TokenUtils {

	/**
	 * Token types whose text is compared case-sensitively even in case-insensitive languages: the content of string
	 * and character literals matters.
	 */
	public static final Set<ETokenType> ALWAYS_CASE_SENSITIVE_TOKEN_TYPES = Collections
			.unmodifiableSet(EnumSet.of(ETokenType.STRING_LITERAL, ETokenType.CHARACTER_LITERAL));
}
