package com.melnevo.core.authenticate.ldap;

import com.unboundid.ldap.sdk.LDAPException;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;

/**
 * Base class for the LDAP import services
 *
 */
public abstract class LDAPImportServiceBase extends LDAPServiceBase {

    /**
     * Hook for subclasses to execute the import. Will be given with the
     * parameters that are required for the import.
     */
    protected abstract HttpResult performImport(HttpQuery query, UserGroupIndex groupIndex, UserIndex userIndex,
                                                ServerOptionIndex optionIndex, String userOrGroupName,
                                                String serverName, LDAPServerDescription serverDescription)
            throws StorageException, InternalServiceException, LDAPException;

    /** Returns the word 'user' or 'group', used in the error message for missing parameters. */
    protected abstract String getUserOrGroup();

    /**
     * Resolves server name and user/group name, and starts
     * performing the actual import.
     */
    @Override
    protected final HttpResult process(HttpQuery query, ServerOptionIndex optionIndex, UserGroupIndex groupIndex,
                                 UserIndex userIndex)
            throws LDAPException, StorageException, InternalServiceException, ServiceNotFoundException {
        // The target is split into at most two parts, so the user or group name keeps any further
        // slashes, e.g. "srv/a/b" gives "srv" and "a/b".
        String[] parts = getServiceParameters(query, 2,
                "Must provide both server and " + getUserOrGroup() + "!");

        String serverName = parts[0];
        String userOrGroupName = parts[1];

        // Throws when the server is unknown or has no hostname, so performImport always receives a
        // usable description.
        LDAPServerDescription serverDescription = getServerDescription(optionIndex, serverName);

        return performImport(query, groupIndex, userIndex, optionIndex, userOrGroupName, serverName, serverDescription);
    }

}
