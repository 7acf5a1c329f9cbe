package org.solmerio.engine.persistence.index.keyed.query.engine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.keyed.query.tree.ICompilationContext;
import org.solmerio.engine.persistence.index.keyed.query.tree.ISubQueryComputer;

/**
 * Base class of compilation contexts, collecting the post-change evaluation offsets and the sub query computers.
 */
public abstract class CompilationContextBase<T> implements ICompilationContext<T> {

	/** The post-change evaluation offsets. */
	private final Set<Long> postChangeEvaluationOffsets = new HashSet<>();

	/** The sub query computers. */
	private final List<ISubQueryComputer<T>> subQueryComputers = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	public void addPostChangeEvaluationOffset(long offset) {
		// A set, so adding the same offset twice keeps one entry.
		postChangeEvaluationOffsets.add(offset);
	}

	/** {@inheritDoc} */
	@Override
	public void addSubQueryComputer(ISubQueryComputer<T> subQueryComputer) {
		// Duplicates and insertion order are kept.
		subQueryComputers.add(subQueryComputer);
	}

	/** Returns the post-change evaluation offsets. */
	public Set<Long> getPostChangeEvaluationOffsets() {
		// The live set is returned, so later additions show through and callers can change it.
		return postChangeEvaluationOffsets;
	}

	/** Returns the sub query computers. */
	public List<ISubQueryComputer<T>> getSubQueryComputers() {
		// Likewise the live list is returned.
		return subQueryComputers;
	}
}
