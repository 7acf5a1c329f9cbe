package com.melnevo.service.findings.refactoring;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A consecutive range of statements of a method that could be extracted into a new method. Its input parameters
 * are the local variables read before written in the range; its return values are the local variables written in
 * the range and read afterwards. Fields are neither. The score rewards candidates that split the method evenly and
 * need few parameters.
 */
public class ExtractMethodCandidate implements Comparable<ExtractMethodCandidate> {

	/** Minimal number of lines of a candidate. */
	private static final int MIN_LINES = 3;

	/** Subtypes of entities that may contain break or continue. */
	private static final Set<String> LOOP_OR_SWITCH_SUBTYPES = new HashSet<>(
			Arrays.asList("for", "foreach", "while", "do", "switch"));

	/** The method. */
	private final Method method;

	/** The entities of the candidate. */
	private final List<ShallowEntity> entities;

	/** The input parameters. */
	private final Set<String> inputParameters;

	/** The return values. */
	private final Set<String> returnParameters;

	/** Constructor; computes the dataflow of the candidate. */
	public ExtractMethodCandidate(Method method, List<ShallowEntity> entities) {
		this.method = method;
		this.entities = entities;
		// The dataflow runs in the constructor, so entities must yield at least one statement, or
		// the analyzer's non-empty assertions fail here.
		inputParameters = new HashSet<>(DataflowAnalyzer.getUsedButNotDefinedVariableIdentifiers(entities, method));
		inputParameters.removeAll(method.getGlobalVariables());
		returnParameters = new HashSet<>(DataflowAnalyzer.getWritesInFragment(method, entities));
		// A return value must be written in the range and also read before written somewhere after
		// it.
		returnParameters.retainAll(DataflowAnalyzer.getReadsBeforeWritesAfterBlock(method, entities));
		returnParameters.removeAll(method.getGlobalVariables());
	}

	/** Returns the first line. */
	public int getStartLine() {
		return entities.get(0).getStartLine();
	}

	/** Returns the last line. */
	public int getEndLine() {
		return entities.get(entities.size() - 1).getEndLine();
	}

	/** Returns the number of lines. */
	public int getLength() {
		return getEndLine() - getStartLine() + 1;
	}

	/** Returns the input parameters. */
	public Set<String> getInputParameters() {
		return inputParameters;
	}

	/** Returns the return values. */
	public Set<String> getReturnParameters() {
		return returnParameters;
	}

	/** Returns whether the candidate has at least 3 lines and is shorter than the method body. */
	public boolean isLongEnough() {
		// Example: for a 20-line method, candidates of 3 to 18 lines qualify.
		return getLength() >= MIN_LINES && getLength() <= method.getLength() - 2;
	}

	/**
	 * Returns whether the range can be extracted: it returns at most one value, contains no return statement and no
	 * break or continue leaving the range.
	 */
	public boolean isExtractable() {
		if (returnParameters.size() > 1) {
			return false;
		}
		boolean containsLoopOrSwitch = false;
		// Any loop or switch anywhere in the range, nested ones included, allows every break and
		// continue in it.
		for (ShallowEntity entity : ShallowEntityTraversalUtils.getAllEntities(entities)) {
			containsLoopOrSwitch |= LOOP_OR_SWITCH_SUBTYPES.contains(entity.getSubtype());
		}
		for (ShallowEntity entity : entities) {
			for (IToken token : entity.includedTokens()) {
				ETokenType type = token.getType();
				if (type == ETokenType.RETURN
						|| (!containsLoopOrSwitch && (type == ETokenType.BREAK || type == ETokenType.CONTINUE))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns the score: up to 5 points for splitting the method evenly (share of the smaller part), minus half a
	 * point per input parameter and a point per return value. May be negative.
	 */
	public double getScore() {
		double smallerPart = Math.min(getLength(), method.getLength() - getLength());
		// Example: a 40-line method, a 10-line candidate, 2 inputs and 1 return value give 1 + 10
		// * 10 / 40 - 1 - 1 = 1.5. The smaller part is at most half the method, so the maximum is
		// 6.
		return 1 + 10 * smallerPart / method.getLength() - 0.5 * inputParameters.size() - returnParameters.size();
	}

	/** {@inheritDoc}. Orders by score. */
	@Override
	public int compareTo(ExtractMethodCandidate other) {
		// Ascending, so natural ordering puts the lowest score first. The score is recomputed on
		// each call.
		return Double.compare(getScore(), other.getScore());
	}
}
