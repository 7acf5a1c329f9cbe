package eu.galriro.check.framework.util.abap;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** Extracts language features (names, parameter declarations) from ABAP code. */
public class AbapLanguageFeatureParser {

	/** Keywords starting a parameter section of a method, form or function declaration. */
	private static final Set<String> PARAMETER_SECTIONS = CollectionUtils.asHashSet("IMPORTING", "EXPORTING",
			"CHANGING", "RETURNING", "USING", "TABLES");

	/** Keywords ending the parameters of a declaration. */
	private static final Set<String> PARAMETERS_END = CollectionUtils.asHashSet("RAISING", "EXCEPTIONS", ".");

	/** Keywords that may stand between TYPE/LIKE and the name of the type. */
	private static final Set<String> TYPE_PREFIX_WORDS = CollectionUtils.asHashSet("REF", "TO", "STANDARD", "SORTED",
			"HASHED", "ANY", "TABLE", "OF", "LINE", "RANGE");

	/** Keywords starting a method declaration. */
	private static final Set<String> METHOD_DECLARATION_KEYWORDS = CollectionUtils.asHashSet("METHODS",
			"CLASS-METHODS");

	/** Normalizes a variable name for comparisons: lower case and without the escape character '!'. */
	public static String normalizeVariable(String name) {
		// " !Iv_Value " becomes "iv_value". Only one leading '!' is removed.
		String normalized = name.trim().toLowerCase();
		if (normalized.startsWith("!")) {
			normalized = normalized.substring(1);
		}
		return normalized;
	}

	/**
	 * Returns the parameters declared by the tokens of a method, form or function declaration, e.g.
	 * {@code METHODS m IMPORTING a TYPE i VALUE(b) TYPE REF TO c RETURNING VALUE(r) TYPE string.} Each parameter
	 * carries its section keyword (e.g. IMPORTING) and VALUE, REFERENCE or OPTIONAL as modifiers.
	 */
	public List<TypedVariable> getTypeInfoForMethodParameters(ShallowEntity entity, List<IToken> tokens) {
		List<TypedVariable> parameters = new ArrayList<>();
		ETokenType section = null;
		String name = null;
		Set<ETokenType> modifiers = EnumSet.noneOf(ETokenType.class);
		StringBuilder typeName = new StringBuilder();
		// Until the first section keyword, section is null, so the method name and any words
		// before IMPORTING and the like are ignored.
		for (int i = 0; i < tokens.size(); i++) {
			String text = tokens.get(i).getText().toUpperCase();
			// A section keyword, RAISING, EXCEPTIONS or '.' completes the pending parameter. After
			// RAISING or EXCEPTIONS, section is null, so exception names are never taken as
			// parameters.
			if (PARAMETERS_END.contains(text) || PARAMETER_SECTIONS.contains(text)) {
				addParameter(parameters, name, typeName, modifiers, entity);
				name = null;
				// valueOf relies on ETokenType having a constant for every section keyword.
				// Otherwise it throws IllegalArgumentException.
				section = PARAMETER_SECTIONS.contains(text) ? ETokenType.valueOf(text) : null;
			} else if (section == null || text.equals(":") || text.equals(",")) {
				continue;
			} else if ((text.equals("TYPE") || text.equals("LIKE")) && name != null) {
				// Prefix keywords stay in the type text, each followed by a space, so "TYPE REF TO
				// c" gives "REF TO c" after trimming.
				while (i + 1 < tokens.size() && TYPE_PREFIX_WORDS.contains(tokens.get(i + 1).getText().toUpperCase())) {
					typeName.append(tokens.get(++i).getText()).append(' ');
				}
				// If the tokens end after TYPE or the prefixes, no type name is appended.
				if (i + 1 < tokens.size()) {
					typeName.append(tokens.get(++i).getText());
				}
			} else if (text.equals("OPTIONAL")) {
				modifiers.add(ETokenType.OPTIONAL);
			} else if (text.equals("DEFAULT")) {
				// Only the single token after DEFAULT is skipped, as in "DEFAULT 5".
				i++;
			} else if ((text.equals("VALUE") || text.equals("REFERENCE")) && i + 2 < tokens.size()
					&& tokens.get(i + 1).getType() == ETokenType.LPAREN) {
				// The previous parameter must be added first, because addParameter clears the
				// modifiers this parameter sets next.
				addParameter(parameters, name, typeName, modifiers, entity);
				modifiers.add(section);
				modifiers.add(ETokenType.valueOf(text));
				name = tokens.get(i + 2).getText();
				// Together with the loop's i++, this skips "VALUE ( b )", so the next iteration
				// starts after ')'.
				i += 3;
			} else {
				// Any other token starts a new parameter carrying the current section as a
				// modifier.
				addParameter(parameters, name, typeName, modifiers, entity);
				modifiers.add(section);
				name = tokens.get(i).getText();
			}
			// Only the escape '!' is removed. Unlike normalizeVariable, the case is kept.
			if (name != null && name.startsWith("!")) {
				name = name.substring(1);
			}
		}
		// This adds the last parameter when the tokens end without '.'.
		addParameter(parameters, name, typeName, modifiers, entity);
		return parameters;
	}

	/** Adds the pending parameter (if any) and resets the type and modifiers for the next one. */
	private static void addParameter(List<TypedVariable> parameters, String name, StringBuilder typeName,
			Set<ETokenType> modifiers, ShallowEntity entity) {
		if (name != null) {
			// The trim removes the space left after a trailing prefix keyword. TypedVariable
			// copies the modifiers, so the clear below does not affect them.
			parameters.add(new TypedVariable(name, typeName.toString().trim(), modifiers, entity));
		}
		typeName.setLength(0);
		modifiers.clear();
	}

	/**
	 * Returns the tokens of the declaration ({@code METHODS ...}) belonging to a method implementation, searched in
	 * the definitions of the implementation's class (or, for {@code intf~m}, of the interface) among the given
	 * entities; null if not found.
	 */
	public List<IToken> getDeclarationTokensForMethod(List<ShallowEntity> entities, ShallowEntity method) {
		if (method.getName() == null) {
			return null;
		}
		// "IF_X~RUN" splits into "if_x" and "run", so run is looked up in if_x. Without '~', the
		// enclosing implementation's name is used.
		String[] nameParts = normalizeVariable(method.getName()).split("~");
		String methodName = nameParts[nameParts.length - 1];
		ShallowEntity implementation = method.getParent();
		String typeName = null;
		if (nameParts.length > 1) {
			typeName = nameParts[0];
		} else if (implementation != null && implementation.getName() != null) {
			typeName = normalizeVariable(implementation.getName());
		}
		// The implementation itself is excluded, because it carries the same class name as the
		// definition.
		for (ShallowEntity type : CollectionUtils.filter(allEntities(entities), entity -> entity
				.getType() == EShallowEntityType.TYPE && entity != implementation && entity.getName() != null)) {
			if (!normalizeVariable(type.getName()).equals(typeName)) {
				continue;
			}
			for (ShallowEntity declaration : allEntities(type.getChildren())) {
				List<IToken> tokens = declaration.ownStartTokens();
				// This matches both "METHODS m" and the chained "METHODS: m". The check size > 2
				// keeps index 2 in range. The first match in document order wins.
				if (tokens.size() > 2 && METHOD_DECLARATION_KEYWORDS.contains(tokens.get(0).getText().toUpperCase())
						&& normalizeVariable(tokens.get(tokens.get(1).getType() == ETokenType.COLON ? 2 : 1)
								.getText()).equals(methodName)) {
					return tokens;
				}
			}
		}
		return null;
	}

	/** Returns the entities and all their descendants in document order. */
	private static List<ShallowEntity> allEntities(List<ShallowEntity> entities) {
		// Entities are listed depth-first, each entity before its descendants.
		List<ShallowEntity> result = new ArrayList<>();
		for (ShallowEntity entity : entities) {
			result.add(entity);
			result.addAll(allEntities(entity.getChildren()));
		}
		return result;
	}
}
