package com.melnevo.index.code_change;

import com.melnevo.index.testgap.MethodInfoIndex;

import java.lang.reflect.Array;
import java.util.Collections;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableCollection;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Base for processors that read code change data to update the code change
 * index. Subclasses must implement {@link #process(UnmodifiableCollection)}
 */
public abstract class CodeChangeIndexSynchronizerBase extends SolmeRioProcessorBase {

	/** Commit of the code version currently processed. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** Content index. Delta between new and old version. */
	private KeyDelta contentDelta;

	/** Content index from old versions. */
	private TokenElementIndex[] oldContentIndexes;

	/** Content index from new version. */
	private TokenElementIndex newContentIndex;

	/** Index to read/write data about code changes. */
	private CodeChangeIndex[] oldCodeChangeIndexes;
	/**
	 * Written by subclasses through getCodeChangeIndex; the old indexes stay read-only parents.
	 */
	private CodeChangeIndex newCodeChangeIndex;

	/** Index to read test relevant code data from/to. */
	private MethodInfoIndex[] oldMethodInfoIndexes;
	/**
	 * Read and written for the current commit; the parent method info indexes are only read.
	 */
	private MethodInfoIndex newMethodInfoIndex;

	/** Connects to the change index. */
	@ASolmeRioParameter(name = "code-change", minOccurrences = 1, maxOccurrences = 1, description = "Connection to the change index.")
	public void setCodeChangeIndex(
			@ASolmeRioAttribute(name = "rw-index", description = "The change index.") CodeChangeIndex newCodeChangeIndex,
			@ASolmeRioAttribute(name = "r-all-parent-indexes", description = "The previous change indexes.") CodeChangeIndex[] oldCodeChangeIndexes) {
		this.newCodeChangeIndex = newCodeChangeIndex;
		// An empty parent array is replaced by one in-memory dummy so that index 0 always exists
		// for createArtificalParentCommit.
		this.oldCodeChangeIndexes = ensureNotEmpty(oldCodeChangeIndexes,
				() -> new CodeChangeIndex(new InMemoryStore()));
	}

	/** Connects to the content index. */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1, description = "The index for storing code changes into (both current and previous).")
	public void setContentStoreAndDelta(
			@ASolmeRioAttribute(name = "r-index", description = "The content index.") TokenElementIndex newContentIndex,
			@ASolmeRioAttribute(name = "r-all-parent-indexes", description = "The content index.") TokenElementIndex[] oldContentIndexes,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		this.newContentIndex = newContentIndex;
		// Same rule as for the change indexes: element 0 must exist even when the commit has no
		// parents.
		this.oldContentIndexes = ensureNotEmpty(oldContentIndexes,
				() -> new TokenElementIndex(new InMemoryStore()));
		this.contentDelta = delta;
	}

	/** Connects to the tga method info index. */
	@ASolmeRioParameter(name = "tga-method-info", minOccurrences = 1, maxOccurrences = 1, description = "Connection to the method info index.")
	public void setMethodInfoIndex(
			@ASolmeRioAttribute(name = "rw-index", description = "The method info index.") MethodInfoIndex newMethodInfoIndex,
			@ASolmeRioAttribute(name = "r-all-parent-indexes", description = "The previous method info index.") MethodInfoIndex[] oldMethodInfoIndexes) {
		// Parent arrays are indexed in parallel with the parent commits in buildParentCommitInfos,
		// so all three must keep the same order.
		this.newMethodInfoIndex = newMethodInfoIndex;
		this.oldMethodInfoIndexes = ensureNotEmpty(oldMethodInfoIndexes,
				() -> new MethodInfoIndex(new InMemoryStore()));
	}

	/**
	 * Returns the given indexes, or, if there are none, an array holding a single
	 * new index from the given factory as dummy parent index.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends IndexBase> T[] ensureNotEmpty(T[] oldCodeChangeIndexes, Supplier<T> newCodeChangeFactory) {
		// A null array is not handled here and would throw on length.
		if (oldCodeChangeIndexes.length != 0) {
			return oldCodeChangeIndexes;
		} else {
			T newIndex = newCodeChangeFactory.get();
			// The array is created with the runtime class of the new index, since a generic T[]
			// cannot be created directly; the unchecked cast relies on that class being T.
			T[] dummy = (T[]) Array.newInstance(newIndex.getClass(), 1);
			dummy[0] = newIndex;
			return dummy;
		}
	}

	/**
	 * Final so every subclass receives the parent containers built the same way; the processor
	 * result is always null.
	 */
	@Override
	public final Object process() throws SolmeRioException {
		process(buildParentCommitInfos());
		return null;
	}

	/**
	 * Subclasses decide what to do with the gathered information about the
	 * parents.
	 */
	protected abstract void process(UnmodifiableCollection<IndexContainer> oldIndexes) throws SolmeRioException;

	/** Returns the index containers for all parents of the current code version */
	private UnmodifiableCollection<IndexContainer> buildParentCommitInfos() {
		// A commit without parent information is treated like a root commit and paired with the
		// dummy indexes.
		if (!(commit instanceof ParentedCommitDescriptor)) {
			return createArtificalParentCommit();
		}
		UnmodifiableList<CommitDescriptor> parentCommits = ((ParentedCommitDescriptor) commit).getParentCommits();
		if (parentCommits.isEmpty()) {
			return createArtificalParentCommit();
		}
		// Position i of each parent index array is assumed to belong to parent commit i; fewer
		// indexes than parents throws ArrayIndexOutOfBoundsException.
		return CollectionUtils.asUnmodifiable(IntStream.range(0, parentCommits.size())
				.mapToObj(i -> new IndexContainer(
						parentCommits.get(i),
						oldContentIndexes[i],
						oldCodeChangeIndexes[i],
						oldMethodInfoIndexes[i]))
				.collect(Collectors.toList()));
	}

	/** Create a singleton set with a previous commit info with dummy indexes */
	private UnmodifiableCollection<IndexContainer> createArtificalParentCommit() {
		// Uses the current commit itself as the parent commit, paired with element 0 of each index
		// array, which is a dummy only when no parent indexes were given.
		return CollectionUtils.asUnmodifiable(Collections.singleton(new IndexContainer(
				commit,
				oldContentIndexes[0],
				oldCodeChangeIndexes[0],
				oldMethodInfoIndexes[0])));
	}

	/** Returns the delta between the content index of the new and old code */
	protected KeyDelta getContentDelta() {
		return contentDelta;
	}

	/** Returns the change index that stores information about detected code changes. */
	protected CodeChangeIndex getCodeChangeIndex() {
		return newCodeChangeIndex;
	}

	/** Returns the method info index */
	protected MethodInfoIndex getMethodInfoIndex() {
		return newMethodInfoIndex;
	}

	/** Returns the content info index to get the content of the entire files */
	protected TokenElementIndex getContentInfoIndex() {
		return newContentIndex;
	}

}
