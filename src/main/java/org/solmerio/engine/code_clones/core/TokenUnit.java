package org.solmerio.engine.code_clones.core;

import eu.galriro.check.framework.scanner.ETokenType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/** A unit made of a single (normalized) token. */
public class TokenUnit extends Unit {

	/** Version. */
	private static final long serialVersionUID = 1;

	/** Keywords naming built-in types, normalized like identifiers in C-like languages. */
	public static final Set<ETokenType> TYPE_KEYWORDS = Collections.unmodifiableSet(EnumSet.of(ETokenType.BOOL,
			ETokenType.BOOLEAN, ETokenType.BYTE, ETokenType.CHAR, ETokenType.DECIMAL, ETokenType.DOUBLE,
			ETokenType.FLOAT, ETokenType.INT, ETokenType.INTEGER, ETokenType.LONG, ETokenType.OBJECT,
			ETokenType.SBYTE, ETokenType.SHORT, ETokenType.STRING, ETokenType.UCHAR, ETokenType.UINT,
			ETokenType.ULONG, ETokenType.USHORT, ETokenType.VOID, ETokenType.SIZE_T, ETokenType.PTRDIFF_T,
			ETokenType.INTPTR_T, ETokenType.UINTPTR_T));

	/** The original text of the token. */
	private final String unnormalizedContent;

	/** The token type. */
	private final ETokenType type;

	/** Constructor. */
	public TokenUnit(String content, String unnormalizedContent, int filteredStartOffset, int filteredEndOffset,
			String elementUniformPath, ETokenType type, int indexInElement) {
		super(filteredStartOffset, filteredEndOffset, elementUniformPath, content, indexInElement);
		// The original text is kept only for display; equality uses the normalized content from
		// Unit, ignoring both this text and the token type.
		this.unnormalizedContent = unnormalizedContent;
		this.type = type;
	}

	/** Returns the original text of the token. */
	public String getUnnormalizedContent() {
		return unnormalizedContent;
	}

	/** Returns the token type. */
	public ETokenType getType() {
		return type;
	}
}
