package org.solmerio.engine.service.base;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceType;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Abstract base class for services that manage a list of elements, and provide
 * get, create (update), and delete operations on those elements. The URLs
 * support the following actions:
 * 
 * <dl>
 * <dt>GET /&lt;base-url&gt; => list</dt>
 * <dd>List all elements (only the name attribute). If a parameter "detail" is
 * provided, list all attributes.</dd>
 * <dt>GET /&lt;base-url&gt;/name => list</dt>
 * <dd>Get one element.</dd>
 * <dt>DELETE /&lt;base-url&gt;/name => status</dt>
 * <dd>Delete one element.</dd>
 * <dt>PUT /&lt;base-url&gt;/name => status</dt>
 * <dd>Put one element. If an element with that name already exists, it is
 * overwritten.</dd>
 * </dl>
 * 
 * @param <T>
 *            the type of the elements managed by this service
 */
@ASolmeRioServiceType(ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "This service allows to manage a set of elements, "
		+ "i.e. provides list, create, delete, and update operations.")
@ASolmeRioServiceMethodDocs({
		// The class-level annotations only document the routing that process implements; changing
		// the dispatch below without updating these descriptions leaves the generated service
		// documentation out of step.
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "String[], a list of elements or one element", description = "If this service is called "
				+ "without arguments, the names of all available elements are returned. In case the "
				+ "boolean parameter detail is set, all elements are returned."
				+ "If the service is followed by a slash and the element name, the named element is returned."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, returnValue = "The string 'success'.", description = "Deletes the element provided as parameter after a slash."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "The string 'success'.", description = "Updates the element provided as "
				+ "parameter after a slash. The new element must be provided in the body of the method "
				+ "call. If the element with the name did not yet exist, if will be created.") })
@ASolmeRioServiceParameterDoc(name = ElementListServiceBase.DETAIL_PARAMETER_NAME, methods = {
		EHttpMethod.GET }, description = "The service returns the full element object instead of just the name "
				+ "of the element if this is set to true.")
public abstract class ElementListServiceBase<T> extends SolmeRioServiceBase {

	/** The parameter name for retrieving the details for all elements. */
	protected static final String DETAIL_PARAMETER_NAME = "detail";

	/** The class object for the base element type. */
	protected final Class<T> elementClass;

	/** Constructor */
	protected ElementListServiceBase(Class<T> elementClass) {
		this.elementClass = elementClass;
	}

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Runs before any dispatch, so every method, including ones later rejected as unsupported,
		// passes through the subclass check first.
		checkPreconditionsAndPermissions(query);

		String target = query.getTarget();
		// An empty target means the base URL itself; only GET is meaningful there, and DELETE or
		// PUT on the base URL fall through to the exception.
		if (StringUtils.isEmpty(target)) {
			if (query.getMethod() == EHttpMethod.GET) {
				// A missing or false detail parameter yields the cheaper name-only listing; only
				// an explicit true returns full elements.
				if (query.getBooleanParameter(DETAIL_PARAMETER_NAME)) {
					return elementsGetAllQueryDetailed(query);
				}
				return elementsGetAllQuery(query);
			}

			// other methods are rejected below
		} else {
			// Only one leading slash is removed, so a target such as "/a/b" yields the element
			// name "a/b" and nested paths are passed through to the hooks unchanged.
			String elementName = StringUtils.stripPrefix(target, "/");

			switch (query.getMethod()) {
			case GET:
				return elementGetQuery(elementName, query);
			case DELETE:
				return elementDeleteQuery(elementName, query);
			case PUT:
				return elementUpdateQuery(elementName, query);
			default:
				// other methods are rejected below
			}
		}

		// Reached both for non-GET calls on the base URL and for any method other than GET, DELETE
		// or PUT on an element URL.
		throw new MethodNotSupportedException(query);
	}

	/**
	 * Hook to be implemented by subclasses. This method may check permissions
	 * etc. if needed.
	 */
	protected abstract void checkPreconditionsAndPermissions(HttpQuery query)
			throws ServiceException, StorageException;

	/** Retrieves one element. */
	protected HttpResult elementGetQuery(String elementName, HttpQuery query)
			throws ServiceException, StorageException {
		// The element returned by the hook is serialized as is; how a missing element is reported
		// is left to the getElement implementation.
		return serializeElement(getElement(elementName, query), query);
	}

	/** Serializes the element. */
	protected HttpResult serializeElement(T element, HttpQuery query) {
		return serializeObjectToHttp(element, query);
	}

	/** Hook to retrieve an element. */
	protected abstract T getElement(String elementName, HttpQuery query)
			throws ServiceException, StorageException;

	/** Get all elements (only summary information). */
	protected HttpResult elementsGetAllQuery(HttpQuery query) throws ServiceException,
			StorageException {
		return serializeObjectToHttp(listElementNames(), query);
	}

	/** Get all elements (full information). */
	protected HttpResult elementsGetAllQueryDetailed(HttpQuery query)
			throws ServiceException, StorageException {
		return serializeObjectToHttp(listElements(), query);
	}

	/** List element summaries. */
	protected abstract String[] listElementNames() throws ServiceException, StorageException;

	/** List full element information. */
	protected abstract T[] listElements() throws ServiceException, StorageException;

	/** Deletes one element. */
	protected HttpResult elementDeleteQuery(String elementName, HttpQuery query)
			throws ServiceException, StorageException {
		deleteElement(elementName, query);
		// Success is returned only if the hook did not throw, so subclasses signal a missing or
		// undeletable element by throwing.
		return SUCCESS;
	}

	/** Hook to delete an element. */
	protected abstract void deleteElement(String elementName, HttpQuery query)
			throws ServiceException, StorageException;

	/** Updates one element. */
	protected HttpResult elementUpdateQuery(String elementName, HttpQuery query)
			throws ServiceException, StorageException {
		// Parsing happens before the hook is called, so a malformed body fails the request without
		// putElement being invoked.
		putElement(elementName, parseElement(query));
		return SUCCESS;
	}

	/** Hook to write-update an element. */
	protected abstract void putElement(String elementName, T element)
			throws ServiceException, StorageException;

	/** Parse an element from the request. */
	protected T parseElement(HttpQuery query) throws ServiceException {
		// Relies on the class object passed to the constructor, since the generic type is not
		// available at runtime.
		return parseObjectFromHttp(query, elementClass);
	}
}
