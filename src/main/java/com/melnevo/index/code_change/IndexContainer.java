/*
 * Bundles one parent commit with the content, code change and method info indexes read for it; the
 * synchronizer base builds one per parent, taking each index from the parent arrays at the same
 * position as the commit, and hands the collection to subclasses.
 */
package com.melnevo.index.code_change;

import com.melnevo.index.testgap.MethodInfoIndex;

import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;

public class IndexContainer {

    private final TokenElementIndex contentIndex;

    private final CodeChangeIndex codeChangeIndex;

    private final MethodInfoIndex methodInfoIndex;

    private final CommitDescriptor commit;

    public IndexContainer(CommitDescriptor commit, TokenElementIndex contentIndex, CodeChangeIndex codeChangeIndex,
            MethodInfoIndex methodInfoIndex) {
        this.commit = commit;
        this.contentIndex = contentIndex;
        this.codeChangeIndex = codeChangeIndex;
        this.methodInfoIndex = methodInfoIndex;
    }

    public TokenElementIndex getContentIndex() {
        return contentIndex;
    }

    public CodeChangeIndex getCodeChangeIndex() {
        return codeChangeIndex;
    }

    public MethodInfoIndex getMethodInfoIndex() {
        return methodInfoIndex;
    }

    public CommitDescriptor getCommit() {
        return commit;
    }

    /**
     * Builds the copy through the constructor rather than super.clone, so Cloneable is not needed;
     * the copy shares the same commit and index objects.
     */
    @Override
    protected IndexContainer clone() {
        return new IndexContainer(commit, contentIndex, codeChangeIndex, methodInfoIndex);
    }
}
