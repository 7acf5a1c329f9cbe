/*
 * Extends the C++ shallow parser so that OpenCL's extra primitive types and its address-space and
 * access modifiers are accepted, and '^'-prefixed block literals inside expressions become METHOD
 * nodes. The static block merges the inherited C/C++ sets into the OpenCL sets once, at class
 * load. The getter overrides then return these merged sets. The block-literal rules are added
 * before the inherited sub-expression rules, and the recognizer returned here routes a leading '^'
 * into expression parsing.
 */
package eu.galriro.check.framework.shallowparser.languages.opencl;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;
import eu.galriro.check.framework.shallowparser.languages.cpp.CppShallowParser;

import java.util.EnumSet;

/** Shallow parser for OpenCL files. */
public class OpenCLShallowParser extends CppShallowParser {

	/** Primitive types, including the C/C++ ones. */
	public static final EnumSet<ETokenType> OPENCL_PRIMITIVE_TYPES = EnumSet.of(ETokenType.UCHAR, ETokenType.USHORT,
			ETokenType.UINT, ETokenType.ULONG, ETokenType.HALF, ETokenType.SIZE_T, ETokenType.PTRDIFF_T,
			ETokenType.INTPTR_T, ETokenType.UINTPTR_T);

	/** Types and identifiers. Extends the C/C++ dialect by the OpenCL-specific primitive types. */
	public static final EnumSet<ETokenType> OPENCL_TYPE_OR_IDENTIFIER = EnumSet.copyOf(BASE_TYPE_OR_IDENTIFIER);

	/** Modifiers that can appear in type and method declarations. */
	public static final EnumSet<ETokenType> OPENCL_METHOD_AND_TYPE_DECLARATION_MODIFIERS = EnumSet.of(
			ETokenType.GLOBAL, ETokenType.LOCAL, ETokenType.CONSTANT, ETokenType.PRIVATE, ETokenType.KERNEL,
			ETokenType.READONLY, ETokenType.WRITEONLY, ETokenType.READWRITE);

	static {
		// The next statement copies this set, so the C/C++ primitives have to be merged in first
		// for the type-or-identifier set to gain them through it.
		OPENCL_PRIMITIVE_TYPES.addAll(PRIMITIVE_TYPES);

		OPENCL_TYPE_OR_IDENTIFIER.addAll(OPENCL_PRIMITIVE_TYPES);

		OPENCL_METHOD_AND_TYPE_DECLARATION_MODIFIERS.addAll(METHOD_AND_TYPE_DECLARATION_MODIFIERS);
	}

	@Override
	protected EnumSet<ETokenType> getPrimitiveTypes() {
		return OPENCL_PRIMITIVE_TYPES;
	}

	@Override
	protected EnumSet<ETokenType> getTypeOrIdentifier() {
		return OPENCL_TYPE_OR_IDENTIFIER;
	}

	@Override
	public EnumSet<ETokenType> getMethodAndTypeDeclarationModifiers() {
		return OPENCL_METHOD_AND_TYPE_DECLARATION_MODIFIERS;
	}

	@Override
	protected RecognizerBase<EGenericParserStates> getSubExpressionRecognizer() {
		// A new recognizer is created on each call; it tries the '^' start first and falls back to
		// the C++ lambda logic when it returns -1.
		return new OpenCLLambdaAndBlockLiteralRecognizer();
	}

	@Override
	protected void createSubExpressionRules() {

		// Two variants share the '^' start: one where a type pattern follows the caret, and one
		// that goes straight to the parameter list.
		RecognizerBase<EGenericParserStates> blockStart = inState(EGenericParserStates.IN_EXPRESSION)
				.sequence(ETokenType.XOR);
		finishBlockRecognizer(typePattern(blockStart));
		finishBlockRecognizer(blockStart);

		super.createSubExpressionRules();
	}

	/** Closes the block literal recognition. */
	private static void finishBlockRecognizer(RecognizerBase<EGenericParserStates> currentState) {
		// Skips a parenthesized parameter list with nesting, then requires '{', opens a METHOD
		// node named "block literal" and parses the body in IN_METHOD up to the closing '}'.
		currentState.skipNested(ETokenType.LPAREN, ETokenType.RPAREN).sequence(ETokenType.LBRACE)
		.createNode(EShallowEntityType.METHOD, "block literal")
		.parseUntil(EGenericParserStates.IN_METHOD).sequence(ETokenType.RBRACE).endNode();
	}
}
