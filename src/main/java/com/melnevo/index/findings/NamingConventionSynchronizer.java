package com.melnevo.index.findings;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/**
 * Checks the names of modules, types, methods, parameters, attributes, global and local variables and constants
 * against the naming rules (regular expressions) of their language. Names are taken from the shallow entities
 * (Java, C++, C#) or from the tokens (JavaScript, Matlab); a finding is reported in the category "Naming" and the
 * group named like the language.
 */
@ASolmeRioProcessor(description = "Checks the names declared in the changed elements against the naming conventions of their language.")
public class NamingConventionSynchronizer extends TokenElementFindingsAnalysisBase {

	/** Index of the rule for modules. */
	private static final int MODULES = 0;

	/** Index of the rule for types. */
	private static final int TYPES = 1;

	/** Index of the rule for methods. */
	private static final int METHODS = 2;

	/** Index of the rule for method parameters. */
	private static final int PARAMETERS = 3;

	/** Index of the rule for attributes. */
	private static final int ATTRIBUTES = 4;

	/** Index of the rule for global variables. */
	private static final int GLOBAL_VARIABLES = 5;

	/** Index of the rule for local variables. */
	private static final int LOCAL_VARIABLES = 6;

	/** Index of the rule for constants. */
	private static final int CONSTANTS = 7;

	/** The names of the kinds of names by rule index, used in messages. */
	private static final String[] KIND_NAMES = { "Module", "Type", "Method", "Parameter", "Attribute",
			"Global variable", "Local variable", "Constant" };

	/** Token types that may start the type of a declaration. */
	private static final Set<ETokenType> TYPE_START = EnumSet.of(ETokenType.IDENTIFIER, ETokenType.BOOLEAN,
			ETokenType.VOID, ETokenType.BOOL, ETokenType.CHAR, ETokenType.SHORT, ETokenType.INT, ETokenType.LONG,
			ETokenType.FLOAT, ETokenType.DOUBLE, ETokenType.BYTE, ETokenType.SBYTE, ETokenType.DECIMAL,
			ETokenType.STRING);

	/** Token types that may follow the type name within a declaration's type. */
	private static final Set<ETokenType> TYPE_SUFFIX = EnumSet.of(ETokenType.LBRACK, ETokenType.RBRACK,
			ETokenType.MULT, ETokenType.AND, ETokenType.QUESTION);

	/** The naming rules (patterns by rule index) by language. */
	private final Map<ELanguage, Pattern[]> rules = new EnumMap<>(ELanguage.class);

	/** Constructor. */
	public NamingConventionSynchronizer() {
		super("naming-conventions", "Naming");
	}

	/** Sets the naming rules of Java. */
	@ASolmeRioParameter(name = "java", maxOccurrences = 1, description = "The naming rules of Java.")
	public void setJavaRules(@ASolmeRioAttribute(name = "modules", description = "Regex of module names.") String modules,
			@ASolmeRioAttribute(name = "types", description = "Regex of type names.") String types,
			@ASolmeRioAttribute(name = "methods", description = "Regex of method names.") String methods,
			@ASolmeRioAttribute(name = "parameters", description = "Regex of parameter names.") String parameters,
			@ASolmeRioAttribute(name = "attributes", description = "Regex of attribute names.") String attributes,
			@ASolmeRioAttribute(name = "global-variables", description = "Regex of global variable names.") String globals,
			@ASolmeRioAttribute(name = "local-variables", description = "Regex of local variable names.") String locals,
			@ASolmeRioAttribute(name = "constants", description = "Regex of constant names.") String constants) {
		setRules(ELanguage.JAVA, modules, types, methods, parameters, attributes, globals, locals, constants);
	}

	/** Sets the naming rules of C++. */
	@ASolmeRioParameter(name = "cpp", maxOccurrences = 1, description = "The naming rules of C++.")
	public void setCppRules(@ASolmeRioAttribute(name = "modules", description = "Regex of module names.") String modules,
			@ASolmeRioAttribute(name = "types", description = "Regex of type names.") String types,
			@ASolmeRioAttribute(name = "methods", description = "Regex of method names.") String methods,
			@ASolmeRioAttribute(name = "parameters", description = "Regex of parameter names.") String parameters,
			@ASolmeRioAttribute(name = "attributes", description = "Regex of attribute names.") String attributes,
			@ASolmeRioAttribute(name = "global-variables", description = "Regex of global variable names.") String globals,
			@ASolmeRioAttribute(name = "local-variables", description = "Regex of local variable names.") String locals,
			@ASolmeRioAttribute(name = "constants", description = "Regex of constant names.") String constants) {
		setRules(ELanguage.CPP, modules, types, methods, parameters, attributes, globals, locals, constants);
	}

	/** Sets the naming rules of C#. */
	@ASolmeRioParameter(name = "cs", maxOccurrences = 1, description = "The naming rules of C#.")
	public void setCsRules(@ASolmeRioAttribute(name = "modules", description = "Regex of module names.") String modules,
			@ASolmeRioAttribute(name = "types", description = "Regex of type names.") String types,
			@ASolmeRioAttribute(name = "methods", description = "Regex of method names.") String methods,
			@ASolmeRioAttribute(name = "parameters", description = "Regex of parameter names.") String parameters,
			@ASolmeRioAttribute(name = "attributes", description = "Regex of attribute names.") String attributes,
			@ASolmeRioAttribute(name = "global-variables", description = "Regex of global variable names.") String globals,
			@ASolmeRioAttribute(name = "local-variables", description = "Regex of local variable names.") String locals,
			@ASolmeRioAttribute(name = "constants", description = "Regex of constant names.") String constants) {
		setRules(ELanguage.CS, modules, types, methods, parameters, attributes, globals, locals, constants);
	}

	/** Sets the naming rules of JavaScript. */
	@ASolmeRioParameter(name = "javascript", maxOccurrences = 1, description = "The naming rules of JavaScript.")
	public void setJavaScriptRules(@ASolmeRioAttribute(name = "modules", description = "Regex of module names.") String modules,
			@ASolmeRioAttribute(name = "types", description = "Regex of type names.") String types,
			@ASolmeRioAttribute(name = "methods", description = "Regex of method names.") String methods,
			@ASolmeRioAttribute(name = "parameters", description = "Regex of parameter names.") String parameters,
			@ASolmeRioAttribute(name = "attributes", description = "Regex of attribute names.") String attributes,
			@ASolmeRioAttribute(name = "global-variables", description = "Regex of global variable names.") String globals,
			@ASolmeRioAttribute(name = "local-variables", description = "Regex of local variable names.") String locals,
			@ASolmeRioAttribute(name = "constants", description = "Regex of constant names.") String constants) {
		setRules(ELanguage.JAVASCRIPT, modules, types, methods, parameters, attributes, globals, locals, constants);
	}

	/** Sets the naming rules of Matlab. */
	@ASolmeRioParameter(name = "matlab", maxOccurrences = 1, description = "The naming rules of Matlab.")
	public void setMatlabRules(@ASolmeRioAttribute(name = "modules", description = "Regex of module names.") String modules,
			@ASolmeRioAttribute(name = "types", description = "Regex of type names.") String types,
			@ASolmeRioAttribute(name = "methods", description = "Regex of method names.") String methods,
			@ASolmeRioAttribute(name = "parameters", description = "Regex of parameter names.") String parameters,
			@ASolmeRioAttribute(name = "attributes", description = "Regex of attribute names.") String attributes,
			@ASolmeRioAttribute(name = "global-variables", description = "Regex of global variable names.") String globals,
			@ASolmeRioAttribute(name = "local-variables", description = "Regex of local variable names.") String locals,
			@ASolmeRioAttribute(name = "constants", description = "Regex of constant names.") String constants) {
		setRules(ELanguage.MATLAB, modules, types, methods, parameters, attributes, globals, locals, constants);
	}

	/** Compiles and stores the rules of the language (in rule index order). */
	private void setRules(ELanguage language, String... regexes) {
		// The regexes must come in the order of the index constants MODULES to CONSTANTS, which is
		// also the order of KIND_NAMES.
		Pattern[] patterns = new Pattern[regexes.length];
		for (int i = 0; i < regexes.length; i++) {
			// An invalid regex throws PatternSyntaxException when the rules are set, not during
			// analysis.
			patterns[i] = Pattern.compile(regexes[i]);
		}
		rules.put(language, patterns);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isAnalyzed(ELanguage language) {
		// Only languages with configured rules are analyzed.
		return rules.containsKey(language);
	}

	/** {@inheritDoc} */
	@Override
	protected void analyze(ITokenElement element, TokenElementInfo info, List<IndexFinding> findings)
			throws SolmeRioException {
		List<ShallowEntity> entities = info.getShallowEntities();
		// Elements without shallow entities, such as JavaScript and Matlab, are checked token by
		// token.
		if (entities == null) {
			checkTokens(element, info.getTokens(), findings);
			return;
		}
		for (ShallowEntity entity : ShallowEntityTraversalUtils.listAllEntities(entities)) {
			checkEntity(element, entity, findings);
		}
	}

	/** Checks the names declared by the entity. */
	private void checkEntity(ITokenElement element, ShallowEntity entity, List<IndexFinding> findings)
			throws SolmeRioException {
		ShallowEntity parent = entity.getParent();
		switch (entity.getType()) {
		case MODULE:
			checkEntityName(element, entity, MODULES, findings);
			break;
		case META:
			if ("package".equals(entity.getSubtype())) {
				checkEntityName(element, entity, MODULES, findings);
			}
			break;
		case TYPE:
			if (!"anonymous class".equals(entity.getSubtype())) {
				checkEntityName(element, entity, TYPES, findings);
			}
			break;
		case METHOD:
			// Several methods are skipped entirely. These are names that are not a plain word
			// (optionally with a leading '@'), lambdas, initializers, and methods named like their
			// parent type.
			if (entity.getName() == null || !entity.getName().matches("@?\\w+")
					|| entity.getSubtype().equals("lambda") || entity.getSubtype().equals("initializer")
					|| parent != null && entity.getName().equals(parent.getName())) {
				break;
			}
			checkEntityName(element, entity, METHODS, findings);
			// Methods whose subtype ends in "declaration" have only their name checked, not their
			// parameters.
			if (!entity.getSubtype().endsWith("declaration")) {
				// The Java feature parser splits and names the parameters for every language that
				// has entities.
				for (List<IToken> parameter : LanguageFeatureParser.JAVA.getSplitParameterTokens(entity)) {
					checkNames(element, LanguageFeatureParser.JAVA.getVariableNamesFromTokens(parameter), PARAMETERS,
							findings);
				}
			}
			break;
		case ATTRIBUTE:
			// Constant takes precedence over global variable. Only an attribute without a parent
			// counts as a global variable.
			int kind = ATTRIBUTES;
			if (isConstant(entity, element.getLanguage())) {
				kind = CONSTANTS;
			} else if (parent == null) {
				kind = GLOBAL_VARIABLES;
			}
			checkEntityName(element, entity, kind, findings);
			break;
		case STATEMENT:
			List<IToken> tokens = entity.ownStartTokens();
			// Because && binds tighter than ||, a "local variable" always qualifies, while a
			// "simple statement" qualifies only if it parses as a declaration.
			if (entity.getSubtype().equals("local variable") || entity.getSubtype().equals("simple statement")
					&& isDeclaration(tokens)) {
				checkNames(element, LanguageFeatureParser.JAVA.getVariableNamesFromTokens(tokens), LOCAL_VARIABLES,
						findings);
			}
			break;
		default:
			break;
		}
	}

	/** Returns whether the attribute is a constant (by its modifiers or as a literal of an enum). */
	private static boolean isConstant(ShallowEntity attribute, ELanguage language) {
		ShallowEntity parent = attribute.getParent();
		// Enum literals, and every attribute of a Java interface, count as constants regardless of
		// their modifiers.
		if ("enum literal".equals(attribute.getSubtype())
				|| parent != null && "interface".equals(parent.getSubtype()) && language == ELanguage.JAVA) {
			return true;
		}
		Set<ETokenType> modifiers = EnumSet.noneOf(ETokenType.class);
		attribute.ownStartTokens().forEach(token -> modifiers.add(token.getType()));
		// "const" alone is enough; "static" also needs "final" or "readonly". So "static final" is
		// a constant, while "final" alone or "static" alone is an attribute.
		return modifiers.contains(ETokenType.CONST) || modifiers.contains(ETokenType.STATIC)
				&& (modifiers.contains(ETokenType.FINAL) || modifiers.contains(ETokenType.READONLY));
	}

	/**
	 * Returns whether the statement tokens declare variables: optional modifiers, a (qualified, generic or array)
	 * type and a name followed by an initializer, comma or the statement end.
	 */
	private static boolean isDeclaration(List<IToken> tokens) {
		int i = 0;
		while (i < tokens.size() && (tokens.get(i).getType() == ETokenType.FINAL
				|| tokens.get(i).getType() == ETokenType.CONST)) {
			i++;
		}
		// The token after the modifiers must be able to start a type. The i++ then moves past it.
		if (i >= tokens.size() || !TYPE_START.contains(tokens.get(i++).getType())) {
			return false;
		}
		// This tracks the depth of generic angle brackets, so identifiers that are type arguments
		// are not taken as the name.
		int depth = 0;
		for (; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LT) {
				depth++;
			} else if (type == ETokenType.GT && depth > 0) {
				depth--;
			} else if (depth == 0 && type == ETokenType.IDENTIFIER && tokens.get(i - 1).getType() != ETokenType.DOT) {
				return i + 1 == tokens.size() || EnumSet.of(ETokenType.EQ, ETokenType.SEMICOLON, ETokenType.COMMA)
						.contains(tokens.get(i + 1).getType());
			} else if (depth == 0 && type != ETokenType.DOT && !TYPE_SUFFIX.contains(type)) {
				return false;
			}
		}
		// The tokens ran out without a name.
		return false;
	}

	/** Checks the names declared by the tokens of an element without shallow entities (JavaScript, Matlab). */
	private void checkTokens(ITokenElement element, List<IToken> tokens, List<IndexFinding> findings)
			throws SolmeRioException {
		// Brace depth decides between global (depth 0) and local variables. Clamping at 0 keeps a
		// stray closing brace from making the depth negative.
		int depth = 0;
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			// Lowercasing makes the keyword comparison case-insensitive.
			String text = token.getText().toLowerCase();
			if (token.getType() == ETokenType.LBRACE) {
				depth++;
			} else if (token.getType() == ETokenType.RBRACE) {
				depth = Math.max(0, depth - 1);
			} else if (text.equals("classdef")) {
				checkNames(element, identifierAt(tokens, i + 1), TYPES, findings);
			} else if (text.equals("var") || text.equals("let") || text.equals("const")) {
				// Only the first name after var, let or const is checked.
				checkNames(element, identifierAt(tokens, i + 1), depth == 0 ? GLOBAL_VARIABLES : LOCAL_VARIABLES,
						findings);
			} else if (text.equals("function")) {
				// The scan runs to the opening parenthesis or the end of the line, and the token
				// just before it is the name. In "function y = f(x)" the name is f. In "function
				// foo(a, b)" the name is foo and the parameters are a and b.
				int open = i + 1;
				while (open < tokens.size() && tokens.get(open).getType() != ETokenType.LPAREN
						&& tokens.get(open).getType() != ETokenType.EOL) {
					open++;
				}
				checkNames(element, identifierAt(tokens, open - 1), METHODS, findings);
				// Parameters are read only when the scan stopped at a parenthesis. Commas are not
				// identifiers and yield no name.
				for (int j = open + 1; j < tokens.size() && tokens.get(open).getType() == ETokenType.LPAREN
						&& tokens.get(j).getType() != ETokenType.RPAREN; j++) {
					checkNames(element, identifierAt(tokens, j), PARAMETERS, findings);
				}
			}
		}
	}

	/** Returns the identifier token at the index as a list (empty if there is none). */
	private static List<IToken> identifierAt(List<IToken> tokens, int index) {
		// Index 0 and indices out of range return an empty list, for example when the keyword is
		// the last token.
		if (index > 0 && index < tokens.size() && tokens.get(index).getType() == ETokenType.IDENTIFIER) {
			return List.of(tokens.get(index));
		}
		return List.of();
	}

	/** Checks the name of the entity; the finding marks the name's token (if found) or the entity's first line. */
	private void checkEntityName(ITokenElement element, ShallowEntity entity, int kind, List<IndexFinding> findings)
			throws SolmeRioException {
		String name = entity.getName();
		// Entities without a name are not checked.
		if (name == null || matches(element.getLanguage(), kind, name)) {
			return;
		}
		// The first start token with the name's text marks the exact position. Without one, the
		// finding covers the entity's start line.
		for (IToken token : entity.ownStartTokens()) {
			if (token.getText().equals(name)) {
				checkNames(element, List.of(token), kind, findings);
				return;
			}
		}
		// The finding's group is the language name.
		addLineFinding(findings, element, element.getLanguage().name(), message(element.getLanguage(), kind, name),
				entity.getStartLine(), entity.getStartLine());
	}

	/** Checks the names given by the tokens. */
	private void checkNames(ITokenElement element, List<IToken> names, int kind, List<IndexFinding> findings)
			throws SolmeRioException {
		for (IToken name : names) {
			if (!matches(element.getLanguage(), kind, name.getText())) {
				addFinding(findings, element, element.getLanguage().name(),
						message(element.getLanguage(), kind, name.getText()), name.getOffset(), name.getEndOffset());
			}
		}
	}

	/** Returns whether the name matches the rule of the kind of the language. */
	private boolean matches(ELanguage language, int kind, String name) {
		// Rules exist only for languages for which isAnalyzed returns true. The whole name must
		// match: "[a-z]+" rejects "fooBar".
		return rules.get(language)[kind].matcher(name).matches();
	}

	/** Returns the message of a finding. */
	private String message(ELanguage language, int kind, String name) {
		return KIND_NAMES[kind] + " name '" + name + "' does not match the naming convention '"
				+ rules.get(language)[kind].pattern() + "'";
	}
}
