/*
 * Refreshes a stored user from a GitHub organization by fetching it again through GitHubUtils, and
 * reports the resulting username to the synchronization base class.
 */
package com.melnevo.core.authenticate.github;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.UserSynchronizeStrategyBase;

import java.util.Optional;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Synchronizes users in GitHub.
 */
public class GitHubUserSynchronizeStrategy extends UserSynchronizeStrategyBase<GitHubOrganizationDescription> {

    /**
     * Constructor.
     */
    public GitHubUserSynchronizeStrategy(NamedServer<GitHubOrganizationDescription> organization, ILogger logger) {
        super(organization, logger);
    }

    @Override
    protected Optional<String> synchronizeUser(ServerOptionIndex optionIndex, UserIndex userIndex, User user)
            throws AuthenticationToolServiceException, StorageException {
        // An empty result means the login is no longer an organization member; the stored user is
        // then left unchanged here, and the base class decides what follows.
        return GitHubUtils.updateOrImportUser(user.getUsername(), getServer(), userIndex).map(User::getUsername);
    }

    @Override
    protected String getAuthenticatorIdentifier() {
        // Matches the bare authenticator string GitHubUtils gives users created through OAuth
        // login; users imported from an organization carry that string extended with the
        // organization name by AuthenticationToolUtils.buildAuthenticator.
        return "GitHubOAuth";
    }
}
