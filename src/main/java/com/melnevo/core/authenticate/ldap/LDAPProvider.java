/*
 * Builds each LDAP-specific strategy and delegate for a named server. Every create method resolves
 * the server through the inherited getServer(optionIndex, serverName) and hands the resulting
 * NamedServer and the logger to the matching LDAP class. getServerDescriptionClass and
 * getAuthenticationTool tell the base class which option type and tool this provider serves.
 * getServerList reads the configured names through LDAPUtils. The class declares no fields, which
 * is why both synchronize triggers can create a fresh instance on every call.
 */
package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.base.AuthenticationToolProviderBase;
import com.melnevo.core.authenticate.base.AutoCompletionStrategyBase;
import com.melnevo.core.authenticate.base.GroupImportStrategyBase;
import com.melnevo.core.authenticate.base.GroupSynchronizeStrategyBase;
import com.melnevo.core.authenticate.base.UserImportDelegateBase;
import com.melnevo.core.authenticate.base.UserImportStrategyBase;
import com.melnevo.core.authenticate.base.UserSynchronizeStrategyBase;

import java.util.List;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Implementation of IAuthenticationToolProvider for LDAP
 *
 */
public class LDAPProvider extends AuthenticationToolProviderBase<LDAPServerDescription> {

    /** {@inheritDoc} */
    @Override
    public UserImportStrategyBase<?> createUserImportStrategy(ServerOptionIndex optionIndex,
                                                              String serverName, ILogger logger) throws StorageException, BadRequestException {
        // getServer runs once per created object, so each strategy is bound to the server resolved
        // at this point, and a lookup failure surfaces here as StorageException or
        // BadRequestException before any strategy exists.
        return new LDAPUserImportStrategy(getServer(optionIndex, serverName), logger);
    }

    /** {@inheritDoc} */
    @Override
    public GroupImportStrategyBase<?> createGroupImportStrategy(ServerOptionIndex optionIndex, String serverName,
                                                                ILogger logger) throws StorageException, BadRequestException {
        return new LDAPGroupImportStrategy(getServer(optionIndex, serverName), logger);
    }

    /** {@inheritDoc} */
    @Override
    public UserSynchronizeStrategyBase<?> createUserSynchronizeStrategy(ServerOptionIndex optionIndex,
                                                                        String serverName, ILogger logger) throws StorageException, BadRequestException {
        // The synchronize strategy built here calls LDAPUtils.getUserDN and updateOrImportUser
        // with this same resolved server.
        return new LDAPUserSynchronizeStrategy(getServer(optionIndex, serverName), logger);
    }

    /** {@inheritDoc} */
    @Override
    public GroupSynchronizeStrategyBase<?> createGroupSynchronizeStrategy(ServerOptionIndex optionIndex, String serverName,
                                                                          ILogger logger) throws StorageException, BadRequestException {
        return new LDAPGroupSynchronizeStrategy(getServer(optionIndex, serverName), logger);
    }

    /** {@inheritDoc} */
    @Override
    public UserImportDelegateBase<?> createUserImportDelegate(ServerOptionIndex optionIndex,
                                                              String serverName, ILogger logger) throws StorageException, BadRequestException {
        // Delegate and user import strategy both end in LDAPUtils.updateOrImportUser with the
        // server resolved here, so they differ only in the base class they plug into.
        return new LDAPUserImportDelegate(getServer(optionIndex, serverName), logger);
    }

    /** {@inheritDoc} */
    @Override
    public AutoCompletionStrategyBase<?> createUserAutoCompletionStrategy(
            ServerOptionIndex optionIndex, String serverName, ILogger logger) throws StorageException, BadRequestException {
        // User and group auto-completion get separate strategy classes, but both are resolved
        // against the same server for a given name.
        return new LDAPUserAutoCompletionStrategy(getServer(optionIndex, serverName), logger);
    }

    /** {@inheritDoc} */
    @Override
    public AutoCompletionStrategyBase<?> createGroupAutoCompletionStrategy(
            ServerOptionIndex optionIndex, String serverName, ILogger logger) throws StorageException, BadRequestException {
        return new LDAPGroupAutoCompletionStrategy(getServer(optionIndex, serverName), logger);
    }

    /** {@inheritDoc} */
    @Override
    protected Class<LDAPServerDescription> getServerDescriptionClass() {
        // Must agree with the type parameter LDAPServerDescription declared on this provider.
        return LDAPServerDescription.class;
    }

    /** {@inheritDoc} */
    @Override
    protected EAuthenticationTool getAuthenticationTool() {
        // The same constant is returned by LDAPServerDescription and both synchronize triggers, so
        // all of them refer to one tool.
        return EAuthenticationTool.LDAP;
    }

    /** {@inheritDoc} */
    @Override
    public List<String> getServerList(ServerOptionIndex optionIndex) throws StorageException {
        // Same call as LDAPAuthenticator.getServerNames, so the provider and the authenticator
        // offer the same server names.
        return LDAPUtils.getServerNames(optionIndex);
    }
}
