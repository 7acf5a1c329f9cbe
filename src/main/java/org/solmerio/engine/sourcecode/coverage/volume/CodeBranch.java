package org.solmerio.engine.sourcecode.coverage.volume;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * A branch of the code, i.e. a range of lines that is executed as a whole if
 * the branch is taken. A branch belongs to an entity (method, case label,
 * conditional statement) and for conditionals carries the decision ("true",
 * "false", "others") leading into it.
 */
public class CodeBranch {

	/** The entity the branch belongs to. */
	private final ShallowEntity entity;

	/** The decision leading into the branch (null for method entries and case labels). */
	private final String decision;

	/** The first (1-based) line of the branch. */
	private int startLine;

	/** The last (1-based) line of the branch. */
	private int endLine;

	/** Whether the branch exists in the code (e.g. a missing 'else' is an implicit branch). */
	private boolean isPresent = true;

	/** The branch for the opposite decision (may be null). */
	private CodeBranch counterBranch;

	/** Constructor for a branch without decision, spanning the entity. */
	public CodeBranch(ShallowEntity entity) {
		// The cast picks the String constructor, giving a branch without decision.
		this(entity, (String) null);
	}

	/** Constructor for a branch of a boolean decision, spanning the entity. */
	public CodeBranch(ShallowEntity entity, boolean decision) {
		// The decision is stored as "true" or "false".
		this(entity, Boolean.toString(decision));
	}

	/** Constructor for a branch of the given decision, spanning the entity. */
	public CodeBranch(ShallowEntity entity, String decision) {
		this.entity = entity;
		this.decision = decision;
		// The lines are copied once; the setters later change only the branch, never the entity.
		this.startLine = entity.getStartLine();
		this.endLine = entity.getEndLine();
	}

	/** Returns the entity. */
	public ShallowEntity getEntity() {
		return entity;
	}

	/** Returns the decision (may be null). */
	public String getDecision() {
		return decision;
	}

	/** Returns the start line. */
	public int getStartLine() {
		return startLine;
	}

	/** Sets the start line. */
	public void setStartLine(int startLine) {
		this.startLine = startLine;
	}

	/** Returns the end line. */
	public int getEndLine() {
		return endLine;
	}

	/** Sets the end line. */
	public void setEndLine(int endLine) {
		this.endLine = endLine;
	}

	/** Marks the branch as implicit, i.e. not present as code. */
	public void markBranchAsNotPresent() {
		// There is no way back: a branch marked not present stays so.
		isPresent = false;
	}

	/** Returns whether the branch is present as code. */
	public boolean isPresent() {
		return isPresent;
	}

	/** Returns the branch for the opposite decision (may be null). */
	public CodeBranch getCounterBranch() {
		return counterBranch;
	}

	/** Sets the branch for the opposite decision. */
	public void setCounterBranch(CodeBranch counterBranch) {
		// Links only this side; the counter branch does not point back unless set separately.
		this.counterBranch = counterBranch;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return entity.getSubtype() + " [" + startLine + "-" + endLine + "] decision=" + decision
				+ (isPresent ? "" : " (implicit)");
	}
}
