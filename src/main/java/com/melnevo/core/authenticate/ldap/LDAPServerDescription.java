package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.base.ServerDescriptionBase;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;

import java.util.Optional;

import org.solmerio.engine.index.option.APasswordOption;
import org.solmerio.engine.index.option.AScheduleOption;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * LDAP Server description.
 *
 */
public class LDAPServerDescription extends ServerDescriptionBase {

    /** Serial version uid */
    private static final long serialVersionUID = 1;

    /** Option name */
    public static final String OPTION_NAME = getOptionName(EAuthenticationTool.LDAP);

    /** Option description */
    public static final String OPTION_DESCRIPTION = "LDAP Server";

    /** The hostname of the LDAP server */
    @AOptionFieldDescription(description = "The hostname of the LDAP server")
    public String hostname = "";

    /** Default ports are 389 for LDAP and 636 for LDAPS */
    @AOptionFieldDescription(description = "The port to be used. Default ports are 389 for LDAP and 636 for LDAPS")
    public int port = 389;

    /** Connect with SSL. */
    @AOptionFieldDescription(description = "Whether to use SSL when connecting to the LDAP server")
    public boolean useSSL = false;

    /** BaseDN for searching users. */
    @AOptionFieldDescription(description = "The base DN used for searching users")
    public String baseDN = "";

    /** BaseDN for searching groups. */
    @AOptionFieldDescription(description = "The base DN used for searching groups")
    public String groupsBaseDN = "";

    /** Attribute for groups. */
    @AOptionFieldDescription(description = "The LDAP attribute used for groups")
    public String groupAttribute = "cn";

    /** The DN used for the initial bind (optional). */
    @AOptionFieldDescription(description = "The DN used for the initial bind (optional)")
    public String bindDN = "";

    /** The password used for the initial bind (optional). */
    @APasswordOption
    @AOptionFieldDescription(description = "The password used for the initial bind (optional)")
    public String bindPassword = "";

    /** The LDAP attribute for the login (e.g. UID) */
    @AOptionFieldDescription(description = "The LDAP attribute for the login")
    public String loginAttribute = "sAMAccountName";

    /** The LDAP attribute that is used to store group members. */
    @AOptionFieldDescription(description = "The LDAP attribute used to store group members")
    public String memberUid = "member";

    /** The LDAP attribute for the first name. */
    @AOptionFieldDescription(description = "The LDAP attribute for the first name")
    public String firstNameAttribute = "givenName";

    /** The LDAP attribute for the last name. */
    @AOptionFieldDescription(description = "The LDAP attribute for the last name")
    public String lastNameAttribute = "sn";

    /** The LDAP attribute for the email. */
    @AOptionFieldDescription(description = "The LDAP attribute for the email")
    public String emailAttribute = "mail";

    /**
     * Name of the schedule trigger configuration that synchronizes users or
     * groups
     */
    @AOptionFieldDescription(description = "Automatic server synchronization schedule")
    @AScheduleOption(triggerClass = LDAPSynchronizeTriggerAuto.class)
    public String updateSchedule = "";

    /** Name of the server from which users are retrieved (optional). */
    @AOptionFieldDescription(description = "Retrieve users from the following server")
    public String userServer;

    @Override
    public EAuthenticationTool getAuthenticationTool() {
        return EAuthenticationTool.LDAP;
    }

    @Override
    public Optional<String> getUserServerOption() {
        // Null when unset, which gives an empty Optional; the user server setting is optional.
        return Optional.ofNullable(userServer);
    }

    /** {@inheritDoc} */
    @Override
    public String validate() {
        // Field checks run before the network check so that a bad configuration is rejected
        // without contacting the server.
        String superError = super.validate();
        if (superError != null) {
            return superError;
        }

        if (StringUtils.isEmpty(loginAttribute)) {
            return "Login attribute missing!";
        }

        if (StringUtils.isEmpty(groupAttribute)) {
            return "Group attribute missing!";
        }

        // check that the server is reachable and both base DNs exist
        try {
            // Drops any cached pool for this configuration, so the check uses a freshly built
            // connection and fails if the current settings cannot connect.
            LDAPUtils.removeConnectionPool(this);
            LDAPConnectionPool pool = LDAPUtils.getConnectionPool(this);

            // getEntry returns null for a DN that does not exist; both user and group base DNs
            // must resolve.
            SearchResultEntry entry = pool.getEntry(baseDN);
            if (entry == null) {
                return "User Base DN " + baseDN + " was not found.";
            }
            entry = pool.getEntry(groupsBaseDN);
            if (entry == null) {
                return "Group Base DN " + groupsBaseDN + " was not found.";
            }
        } catch (LDAPException e) {
            return "Could not connect to the server: " + e.toString();
        } finally {
            // The pool is removed again so that a validation run leaves no connection behind,
            // whether it succeeded or failed.
            LDAPUtils.removeConnectionPool(this);
        }

        // Null means the configuration is valid.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEmpty() {
        // A description counts as empty when it has no hostname; callers treat that like a missing
        // server.
        return StringUtils.isEmpty(hostname);
    }

    /** Construct the server url */
    public String getUrl() {
        // The port is used exactly as configured; switching useSSL does not change it from 389 to
        // 636.
        if (useSSL) {
            return "ldaps://" + hostname + ":" + port;
        }
        return "ldap://" + hostname + ":" + port;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return getUrl();
    }

    /**
     * Human readable key that only includes the *relevant* values that are used for
     * this LDAP connection.
     */
    public String getConnectionPoolKey() {
        StringBuilder poolIdBuilder = new StringBuilder();
        // Values are concatenated without separators, so two configurations differing only in
        // where text is split between fields can produce the same key.
        poolIdBuilder.append(hostname)
                .append(port)
                .append(useSSL)
                .append(baseDN)
                .append(groupsBaseDN)
                .append(groupAttribute)
                .append(bindDN)
                // the bind password is not included
                .append(loginAttribute)
                .append(memberUid)
                .append(firstNameAttribute)
                .append(lastNameAttribute)
                .append(emailAttribute)
                .append(updateSchedule)
                .append(userServer);
        return poolIdBuilder.toString();
    }
}
