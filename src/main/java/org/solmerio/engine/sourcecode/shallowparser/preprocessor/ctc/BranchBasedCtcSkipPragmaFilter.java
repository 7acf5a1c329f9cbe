package org.solmerio.engine.sourcecode.shallowparser.preprocessor.ctc;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.sourcecode.coverage.volume.CodeBranch;

/** Removes the code branches whose entities lie in ctc skip regions. */
public class BranchBasedCtcSkipPragmaFilter extends CtcSkipPragmaFilterBase {

	/** The remaining branches. */
	private final List<CodeBranch> branches;

	/** Constructor. */
	public BranchBasedCtcSkipPragmaFilter(List<CodeBranch> branches) {
		// The list is copied, so removing branches never changes the caller's list.
		this.branches = new ArrayList<>(branches);
	}

	/** Removes the branches of the entity. */
	@Override
	protected void visitShallowEntityInCtcSkip(ShallowEntity shallowEntity) {
		// Entities are compared by identity: only branches holding this very entity object are
		// removed.
		branches.removeIf(branch -> branch.getEntity() == shallowEntity);
	}

	/** Returns the branches outside of skip regions. */
	public List<CodeBranch> getBranches() {
		return branches;
	}
}
