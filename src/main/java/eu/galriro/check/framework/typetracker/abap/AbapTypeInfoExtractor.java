package eu.galriro.check.framework.typetracker.abap;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeInfoExtractor;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.util.abap.AbapLanguageFeatureParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Extracts ABAP variables: the parameters of methods, forms and functions and the variables of declaration
 * statements such as {@code DATA x TYPE i.}
 */
public class AbapTypeInfoExtractor implements ITypeInfoExtractor {

	/** Subtypes of the statements declaring variables. */
	public static final Set<String> VARIABLE_DECLARATION_SUBTYPES = Collections.unmodifiableSet(CollectionUtils
			.asHashSet("data", "class-data", "statics", "constants", "field-symbols", "parameters", "select-options",
					"ranges"));

	/** Keywords that may stand between TYPE or LIKE and the actual type name. */
	private static final Set<String> TYPE_PREFIX_KEYWORDS = Collections.unmodifiableSet(CollectionUtils
			.asHashSet("REF", "TO", "STANDARD", "SORTED", "HASHED", "ANY", "INDEX", "TABLE", "OF", "RANGE", "LINE"));

	/** All entities of the file, used to find the declarations of method implementations. */
	private final List<ShallowEntity> entities;

	/** Parser for the declarations. */
	private final AbapLanguageFeatureParser parser = new AbapLanguageFeatureParser();

	/** Constructor. The entities of the file may be null if declarations are not needed. */
	public AbapTypeInfoExtractor(List<ShallowEntity> entities) {
		// A null list becomes empty, so method lookups simply find no declaration.
		this.entities = entities == null ? new ArrayList<>() : entities;
	}

	/** {@inheritDoc} */
	@Override
	public List<TypedVariable> extract(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		if (entity.getType() == EShallowEntityType.METHOD) {
			// The declaration in the class definition carries the parameter types. If none is
			// found, the method's own start tokens are used.
			List<IToken> declaration = parser.getDeclarationTokensForMethod(entities, entity);
			if (declaration != null) {
				tokens = declaration;
			}
			return parser.getTypeInfoForMethodParameters(entity, tokens);
		}
		List<TypedVariable> variables = new ArrayList<>();
		// A declaration needs at least the keyword and a name.
		if (!VARIABLE_DECLARATION_SUBTYPES.contains(entity.getSubtype()) || tokens.size() < 2) {
			return variables;
		}
		// DATA x TYPE t. or chained DATA: x TYPE t, y TYPE u.
		boolean expectName = true;
		// Index 0 is the declaring keyword (DATA and the like) and is skipped.
		for (int i = 1; i < tokens.size(); i++) {
			String text = tokens.get(i).getText();
			// A colon or comma starts the next declarator of a chain. Tokens between a name and
			// the next comma are not taken as names.
			if (text.equals(":") || text.equals(",")) {
				expectName = true;
			} else if (expectName && !text.equals(".")) {
				String typeName = "";
				// The check i + 2 < size guarantees a token after TYPE or LIKE. In "DATA t TYPE
				// STANDARD TABLE OF i." the prefix keywords are skipped and the type is i.
				if (i + 2 < tokens.size() && (tokens.get(i + 1).getText().equalsIgnoreCase("TYPE")
						|| tokens.get(i + 1).getText().equalsIgnoreCase("LIKE"))) {
					int j = i + 2;
					// A prefix keyword directly before '.' or ',' is taken as the type name
					// itself. The check j + 1 < size keeps j in range.
					while (j + 1 < tokens.size() && TYPE_PREFIX_KEYWORDS.contains(tokens.get(j).getText().toUpperCase())
							&& !tokens.get(j + 1).getText().equals(".") && !tokens.get(j + 1).getText().equals(",")) {
						j++;
					}
					typeName = tokens.get(j).getText();
				}
				// Names are normalized so that AbapCheckUtils.isVariable, which normalizes the
				// same way, finds them regardless of case or '!'.
				variables.add(new TypedVariable(AbapLanguageFeatureParser.normalizeVariable(text),
						typeName, EnumSet.noneOf(ETokenType.class), entity));
				expectName = false;
			}
		}
		return variables;
	}
}
