/*
 * Exposes the project's finding blacklist, keyed by finding ID, as an element list backed by
 * FindingBlacklistIndex. checkPreconditionsAndPermissions opens the index into a field. The
 * lookup, listing, put and delete operations all read that field, so they rely on it having run
 * first in the same request. Puts and deletes change the index first and then tell the blacklist
 * observer registry, passing the project name, the finding ID and the storage systems.
 */
package com.melnevo.service.findings;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistObserverRegistry;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ElementListServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;

/**
 * Allows to manage (i.e. CRUD) blacklisted findings by ID.
 */
@ASolmeRioService(id = "finding-blacklist", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Allows to manage (i.e. CRUD) blacklisted findings by ID.")
public class FindingBlacklistService extends ElementListServiceBase<FindingBlacklistInfo> {

	/** The blacklist index used for this service. */
	private FindingBlacklistIndex blacklistIndex;

	/**
	 * Constructor.
	 */
	public FindingBlacklistService() {
		// Gives the base class the element type, FindingBlacklistInfo, that this service stores
		// and returns.
		super(FindingBlacklistInfo.class);
	}

	/** Opens the blacklist index used by the other operations. */
	protected void checkPreconditionsAndPermissions(HttpQuery query) throws StorageException {
		// Reopens the index on every call with no history option and stores it in the shared
		// field; the other operations would fail on a null field if they ran before this.
		blacklistIndex = openProjectIndex(FindingBlacklistIndex.class, null);
	}

	/**
	 * @see org.solmerio.engine.service.base.ElementListServiceBase#getElement(java.lang.String,
	 *      org.solmerio.engine.service.core.HttpQuery)
	 */
	@Override
	protected FindingBlacklistInfo getElement(String elementName, HttpQuery query) throws StorageException {
		// The element name is the finding ID used as the index key.
		return blacklistIndex.getValue(elementName);
	}

	/**
	 * @see org.solmerio.engine.service.base.ElementListServiceBase#listElementNames()
	 */
	protected String[] listElementNames() throws StorageException {
		// Takes the finding IDs from the first half of each stored pair.
		return blacklistIndex.getAllEntries().extractFirstList().toArray(new String[0]);
	}

	/**
	 * Provides all blacklist entries.
	 */
	@Override
	protected FindingBlacklistInfo[] listElements() throws StorageException {
		// Takes the infos from the second half of the same pairs that supply the names.
		return blacklistIndex.getAllEntries().extractSecondList().toArray(new FindingBlacklistInfo[0]);
	}

	/**
	 * @see org.solmerio.engine.service.base.ElementListServiceBase#deleteElement(java.lang.String,
	 *      org.solmerio.engine.service.core.HttpQuery)
	 */
	protected void deleteElement(String elementName, HttpQuery query) throws StorageException {
		// The entry is removed before observers are told, so they run after the index has already
		// changed.
		blacklistIndex.removeValue(elementName);

		// Sends only the ID, because the entry's info is no longer read here.
		FindingBlacklistObserverRegistry.INSTANCE.notifyAllObserversFindingRemovedFromBlacklist(info.getProjectName(),
				elementName, getLogger(), getProjectStorageSystem(), getGlobalStorageSystem());
	}

	/**
	 * @see org.solmerio.engine.service.base.ElementListServiceBase#putElement(java.lang.String,
	 *      java.lang.Object)
	 */
	@Override
	protected void putElement(String elementName, FindingBlacklistInfo element) throws StorageException {
		// Overwrites any entry already stored for this ID, so putting an existing ID updates it.
		blacklistIndex.setValue(elementName, element);
		// Observers receive the stored info as well as the ID, after the index write.
		FindingBlacklistObserverRegistry.INSTANCE.notifyAllObserversFindingAddedToBlacklist(info.getProjectName(),
				elementName, element, getLogger(), getProjectStorageSystem(), getGlobalStorageSystem());
	}

}
