package com.melnevo.service.user.notifications;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ValueIndexListServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Base class for services to store and retrieve notification rules per user.
 * 
 */
public abstract class NotificationRuleServiceBase<NotificationRules>
		extends ValueIndexListServiceBase<NotificationRules> {

	/**
	 * Creates a service for an index storing a data structure of the given
	 * class.
	 */
	protected NotificationRuleServiceBase(Class<NotificationRules> notificationRulesClass) {
		super(notificationRulesClass);
	}

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The check runs before any method dispatch, so a failing check rejects GET, DELETE and
		// PUT alike.
		checkPreconditionsAndPermissions(query);

		// The element name selects which list in the index is read or written; by default it is
		// the current user's name, so each user sees only their own rules.
		String elementName = getElementName();
		switch (query.getMethod()) {
		case GET:
			return elementGetQuery(elementName, query);
		case DELETE:
			return elementDeleteQuery(elementName, query);
		// PUT stores the parsed request body and replaces the stored element, which is why parsing
		// overrides can filter input.
		case PUT:
			return elementUpdateQuery(elementName, query);
		// POST and every other method are rejected.
		default:
			throw new MethodNotSupportedException(query);
		}
	}

	/** Checks all preconditions and permissions before processing the query */
	protected void checkPreconditionsAndPermissions(HttpQuery query) throws ServiceException, StorageException {
		// Subclasses may add their own logic
	}

	/** Returns the name of the otherwise anonymous list */
	protected String getElementName() {
		// The default keys the stored list by the requesting user's name, so subclasses sharing
		// one list across users must override this.
		return getUser().getUsername();
	}

}
