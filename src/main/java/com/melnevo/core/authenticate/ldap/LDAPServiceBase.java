package com.melnevo.core.authenticate.ldap;

import com.unboundid.ldap.sdk.LDAPException;

import java.security.GeneralSecurityException;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for LDAP services. Provides common logic for dealing with
 * servers and service parameters.
 *
 */
public abstract class LDAPServiceBase extends SolmeRioServiceBase {

    /**
     * Hook for subclasses to process the query using the opened server option,
     * user group and user indexes.
     */
    protected abstract HttpResult process(HttpQuery query, ServerOptionIndex optionIndex, UserGroupIndex groupIndex,
                                          UserIndex userIndex)
            throws LDAPException, GeneralSecurityException, StorageException, InternalServiceException,
            ServiceNotFoundException;

    /**
     * Checks admin permissions, opens the required indexes and delegates to the
     * subclass hook.
     */
    public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
        // Only admins may use these services; the check happens before any index is opened.
        getPermissions().checkAdminUsers();

        ServerOptionIndex optionIndex = IndexUtils.openServerOptionIndex(getGlobalStorageSystem());
        UserGroupIndex groupIndex = getGlobalStorageSystem().openGlobalIndex(UserGroupIndex.class, null);
        UserIndex userIndex = getGlobalStorageSystem().openGlobalIndex(UserIndex.class, null);

        try {
            // LDAP and security exceptions from subclasses are turned into an internal service
            // error; other exceptions pass through unchanged.
            return process(query, optionIndex, groupIndex, userIndex);
        } catch (LDAPException | GeneralSecurityException e) {
            throw new InternalServiceException("LDAP connection failed!", e);
        }
    }

    /**
     * Retrieve {@link LDAPServerDescription} for the given server name
     *
     * @throws InternalServiceException if no server description was found
     */
    protected static LDAPServerDescription getServerDescription(ServerOptionIndex optionIndex,
                                                                String serverName)
            throws StorageException, InternalServiceException {
        LDAPServerDescription serverDescription = LDAPUtils.getServerDescription(serverName, optionIndex);
        // A description without a hostname is rejected the same way as a missing one.
        if (serverDescription == null || serverDescription.isEmpty()) {
            throw new InternalServiceException(
                    "No LDAP server description found for server with name: " + serverName);
        }
        return serverDescription;
    }

    /**
     * Gets a list of strings representing the parameters given in the service query.
     *
     * @param query          the service query
     * @param expectedLength the number of parameters expected in the service query
     * @param errorMessage   the error to display if an invalid parameter number is given
     * @return the split and stripped service query parameters
     * @throws ServiceNotFoundException if fewer service parameters than expected are given
     */
    protected String[] getServiceParameters(HttpQuery query, int expectedLength, String errorMessage) throws ServiceNotFoundException {
        // The leading slash is removed first, otherwise the first part would be empty. Given the
        // limit, the last part holds the rest of the target.
        String[] parts = StringUtils.stripPrefix(query.getTarget(), "/")
                .split("/", expectedLength);
        // Only too few parts is an error; extra slashes stay in the last part.
        if (parts.length < expectedLength) {
            throw new ServiceNotFoundException(errorMessage);
        }
        return parts;
    }
}
