package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Descriptor for a {@link PairList} option of strings. The value consists of
 * entries "key -> value" separated by commas or line breaks.
 */
public class StringValuePairListOptionDescriptor extends ConfigOptionDescriptorBase {

	/** Separates key and value of an entry. */
	private static final String PAIR_SEPARATOR = "->";

	/** Constructor. */
	public StringValuePairListOptionDescriptor(AConfigExposed annotation, Field field) {
		super(annotation, field);
	}

	/** Returns the default as string representation. */
	@Override
	public Object obtainDefaultValue() {
		// The default is brought into the same textual form as user values. A null default stays
		// null.
		return toStringRepresentation((PairList<?, ?>) super.obtainDefaultValue());
	}

	/** {@inheritDoc} */
	@Override
	protected Object parseValue(String optionValue) throws ProjectConfigurationException {
		return parsePairs(optionValue, getName());
	}

	/** Parses the entries into a pair list of strings. */
	/* package */ static PairList<String, String> parsePairs(String optionValue, String optionName)
			throws ProjectConfigurationException {
		PairList<String, String> result = new PairList<>();
		// Splits into lines first, then at commas within each line, so both separators may be
		// mixed.
		for (String line : StringUtils.splitWithEscapeCharacter(optionValue, "\\n")) {
			for (String entry : StringUtils.splitWithEscapeCharacter(line, ",")) {
				// Blank entries, such as after a trailing comma or on an empty line, are skipped.
				if (StringUtils.isEmpty(entry.trim())) {
					continue;
				}
				// Only the first "->" separates, so "a -> b -> c" gives key "a" and value "b ->
				// c".
				int index = entry.indexOf(PAIR_SEPARATOR);
				if (index < 0) {
					throw new ProjectConfigurationException("Missing '" + PAIR_SEPARATOR + "' in entry '" + entry
							+ "' of option " + optionName);
				}
				// Key and value are trimmed. Repeated keys are kept as separate pairs in input
				// order.
				result.add(entry.substring(0, index).trim(), entry.substring(index + PAIR_SEPARATOR.length()).trim());
			}
		}
		return result;
	}

	/** Creates the string representation of a pair list (null for null). */
	/* package */ static String toStringRepresentation(PairList<?, ?> pairs) {
		if (pairs == null) {
			return null;
		}
		List<String> entries = new ArrayList<>();
		for (int i = 0; i < pairs.size(); ++i) {
			// Blanks around the separator are dropped again by the trimming in parsePairs.
			entries.add(pairs.getFirst(i) + " " + PAIR_SEPARATOR + " " + pairs.getSecond(i));
		}
		return StringUtils.concatWithEscapeCharacter(entries, ",");
	}
}
