package org.solmerio.engine.commons.pattern;

import org.solmerio.engine.commons.CommonUtils;
import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Defines a {@link PatternList} from regular expressions (used by blocks to hand patterns given as block parameters
 * to processors taking a pattern list).
 */
@ASolmeRioProcessor(description = "Defines a list of regular expressions.")
public class PatternListDef extends SolmeRioProcessorBase {

	/** The patterns. */
	private final PatternList patterns = new PatternList();

	/** Adds a pattern. */
	@ASolmeRioParameter(name = "pattern", description = "Adds a regular expression.")
	public void addPattern(@ASolmeRioAttribute(name = "regex", description = "The regular expression.") String regex)
			throws SolmeRioException {
		// The parameter may be given several times, and the patterns keep the order in which they
		// were added. A pattern that cannot be compiled surfaces as the SolmeRioException of
		// compilePattern.
		patterns.add(CommonUtils.compilePattern(regex));
	}

	/** {@inheritDoc} */
	@Override
	public PatternList process() {
		// This is the live list, not a copy, so patterns added after this call also show up in the
		// returned list.
		return patterns;
	}
}
