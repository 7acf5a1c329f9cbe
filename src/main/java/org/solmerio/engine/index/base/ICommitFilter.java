package org.solmerio.engine.index.base;

import java.util.List;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Filter interface to post process results. Useful if result of
 * {@link CommitAssociationIndexUtils#obtainEntriesOlder} and
 * {@link CommitAssociationIndexUtils#obtainEntriesNewer} should fulfill some
 * additional criterion beyond just being before or after the given commit in
 * the given index.
 */
public interface ICommitFilter<T extends CommitAssociatedObjectBase> {

	/**
	 * Filter the given list of {@link CommitAssociatedObjectBase} and return a
	 * filtered list.
	 */
	List<? extends T> filter(List<? extends T> list) throws StorageException;
}
