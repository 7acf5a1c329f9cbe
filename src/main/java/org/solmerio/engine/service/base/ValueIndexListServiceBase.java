package org.solmerio.engine.service.base;

import java.lang.reflect.Array;
import java.util.List;

import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class for services managing the elements of a value index (element
 * name = key of the index).
 *
 * @param <T>
 *            the type of the values
 */
public abstract class ValueIndexListServiceBase<T> extends ElementListServiceBase<T> {

	/** Constructor. */
	protected ValueIndexListServiceBase(Class<T> elementClass) {
		super(elementClass);
	}

	/** Returns the index holding the elements. */
	protected abstract ValueIndexBase<T> getIndex() throws StorageException;

	/** {@inheritDoc} */
	@Override
	protected T getElement(String elementName, HttpQuery query) throws ServiceException, StorageException {
		// The element name is used directly as the index key.
		return getIndex().getValue(elementName);
	}

	/** {@inheritDoc} */
	@Override
	protected String[] listElementNames() throws StorageException {
		// The names are the index keys, turned into a String array.
		return CollectionUtils.toArray(getIndex().getAllKeys(), String.class);
	}

	/** {@inheritDoc} */
	@Override
	@SuppressWarnings("unchecked")
	protected T[] listElements() throws StorageException {
		List<T> values = getIndex().getAllEntries().extractSecondList();
		// A generic T[] cannot be created with new, so the array is made reflectively from
		// elementClass. Because it is sized to the list, toArray fills and returns this very
		// array.
		return values.toArray((T[]) Array.newInstance(elementClass, values.size()));
	}

	/** {@inheritDoc} */
	@Override
	protected void deleteElement(String elementName, HttpQuery query) throws StorageException {
		getIndex().removeValue(elementName);
	}

	/** {@inheritDoc} */
	@Override
	protected void putElement(String elementName, T element) throws StorageException {
		getIndex().setValue(elementName, element);
	}
}
