package org.solmerio.engine.controlflowgraph.heuristics.clike;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.DataflowConfiguration;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.controlflowgraph.heuristics.DataflowHeuristicBase;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class of the heuristics for C-like languages (Java, C#): methods are found in (nested) types, attributes form
 * the file scope variables.
 */
public abstract class CLikeDefUseHeuristicBase extends DataflowHeuristicBase {

	/** Matches increments and decrements of a variable ({@code i++}, {@code --i}); group 0 is the variable. */
	public static final TokenPattern SELF_MODIFICATION_PATTERN = new TokenPattern().alternative(
			new TokenPattern().sequence(ETokenType.IDENTIFIER).group(0).alternative(ETokenType.PLUSPLUS,
					ETokenType.MINUSMINUS),
			new TokenPattern().alternative(ETokenType.PLUSPLUS, ETokenType.MINUSMINUS).sequence(ETokenType.IDENTIFIER)
					.group(0));

	/** Constructor. */
	protected CLikeDefUseHeuristicBase(ELanguage language, DataflowConfiguration dataflowConfiguration) {
		super(language, dataflowConfiguration);
	}

	/** {@inheritDoc} */
	@Override
	public Set<VariableWrite> extractFileScopeVariables(List<ShallowEntity> entities) {
		Set<VariableWrite> variables = new HashSet<>();
		for (ShallowEntity entity : entities) {
			// Unnamed attributes are skipped. Nested types are searched, but methods are not, so
			// local variables never become file scope variables.
			if (entity.getType() == EShallowEntityType.ATTRIBUTE && entity.getName() != null) {
				variables.add(new VariableWrite(entity.getName()));
			} else if (entity.getType() == EShallowEntityType.TYPE) {
				variables.addAll(extractFileScopeVariables(entity.getChildren()));
			}
		}
		return variables;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Methods are named "Type.method" (".method" outside of types); the annotations directly before a method belong
	 * to its entities. Attribute initializers form no executable: the fields they write are read by the methods, so no
	 * analysis of the initializers alone can tell whether a value is used.
	 */
	@Override
	public PairList<String, List<ShallowEntity>> extractExecutables(String uniformPath, List<ShallowEntity> entities) {
		PairList<String, List<ShallowEntity>> executables = new PairList<>();
		// The top level has an empty container, so top-level types get bare names and a method
		// outside any type is named ".method".
		extractExecutables("", entities, executables);
		return executables;
	}

	/** Adds the executables of the entities (children of the named container) to the list. */
	private static void extractExecutables(String container, List<ShallowEntity> entities,
			PairList<String, List<ShallowEntity>> executables) {
		PairList<String, List<ShallowEntity>> methods = new PairList<>();
		for (int i = 0; i < entities.size(); i++) {
			ShallowEntity entity = entities.get(i);
			// Methods without children, such as abstract or interface declarations, have no body
			// and yield no executable.
			if (entity.getType() == EShallowEntityType.METHOD && entity.hasChildren()) {
				int start = i;
				// Annotations directly before the method are included, back to the first non-META
				// sibling. For [@A, @B, m] the executable is all three.
				while (start > 0 && entities.get(start - 1).getType() == EShallowEntityType.META) {
					start--;
				}
				methods.add(container + "." + entity.getName(), new ArrayList<>(entities.subList(start, i + 1)));
			} else if (entity.getType() == EShallowEntityType.TYPE) {
				// A type without a name is named by its subtype.
				String name = entity.getName() == null ? entity.getSubtype() : entity.getName();
				// Nested types extend the prefix, e.g. Outer.Inner.run.
				methods.addAll(extractExecutablesOfType(container.isEmpty() ? name : container + "." + name, entity));
			}
		}
		// Methods keep document order, with those of nested types at the type's position.
		executables.addAll(methods);
	}

	/** Returns the executables of a type. */
	private static PairList<String, List<ShallowEntity>> extractExecutablesOfType(String name, ShallowEntity type) {
		PairList<String, List<ShallowEntity>> executables = new PairList<>();
		extractExecutables(name, type.getChildren(), executables);
		return executables;
	}
}
