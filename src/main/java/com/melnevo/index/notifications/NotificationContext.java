package com.melnevo.index.notifications;

import com.melnevo.core.mail.MailUtils;
import com.melnevo.core.mail.SmtpServerOptions;
import com.melnevo.index.utils.ProjectUtils;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The main context that is used in the notifications.
 */
public class NotificationContext implements IStorageInfo {

	/** The data from the project partition. */
	private SchemaAwareStorageSystem projectStorageSystem;

	/** The data from the global partition. */
	private SchemaAwareStorageSystem globalStorageSystem;

	/** A lookup object that translates the aliases for usernames. */
	private UserAliasLookup userAliasLookup;

	/** A util to send mails. */
	private MailUtils mailUtils;

	/** The UserGroupIndex of the project. */
	private UserGroupIndex userGroupIndex;

	/** The repository log index. */
	private RepositoryLogIndex repositoryLogIndex;

	/** The commit at which the scheduler ran. */
	private CommitDescriptor commit;

	/** The name of the project relevant for the notifications. */
	private String projectName;

	/** The alias of the project. */
	private String projectAlias;

	/** the repository log entry from the specific commit. */
	private final RepositoryLogEntry logEntry;

	/** The logger. */
	private final ILogger logger;

	/** The resolved alias username of the commit which triggered the notification rules. */
	private String commitUserName;

	/**
	 * Constructor.
	 */
	public NotificationContext(JobDescriptor jobDescriptor, PartitionedStorageSystem rootStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem, ILogger logger, MailUtils mailUtils)
					throws StorageException, IllegalStateException {
		// The job descriptor supplies both the project partition and the scheduling commit, so
		// nothing below can run without it.
		CCSMAssert.isNotNull(jobDescriptor, "Should not be scheduled without a job descriptor.");
		this.logger = logger;
		this.globalStorageSystem = globalStorageSystem;
		this.mailUtils = mailUtils;
		// Must run after globalStorageSystem is assigned, because openIndexes opens the user group
		// index from it, and before the log entry lookup, which needs repositoryLogIndex.
		this.openIndexes(jobDescriptor, rootStorageSystem);
		this.commit = jobDescriptor.getSchedulingCommit();

		CCSMAssert.isNotNull(commit, "Should not be scheduled without valid commit!");

		// Only possible after openIndexes, since the log index lives in the project partition.
		this.logEntry = repositoryLogIndex.getEntry(commit);

		// A commit without a log entry leaves no author to resolve, so construction fails here
		// instead of producing a context with a null commit user.
		if (logEntry == null) {
			throw new StorageException("Could not retrieve log entry at commit " + commit + ".");
		}

		// Needs the global partition and must precede resolving the commit author below.
		this.userAliasLookup = UserAliasLookup.createInstance(globalStorageSystem);
		this.commitUserName = userAliasLookup.resolveAlias(logEntry.getAuthor());
		this.projectName = jobDescriptor.getProjectName();
		this.projectAlias = ProjectUtils.resolveProjectAlias(projectName, globalStorageSystem);
	}

	/**
	 * Creates a {@link NotificationContext} instance from the {@link JobDescriptor} provided by a {@link IIncrement}.
	 * 
	 * @param jobDescriptor
	 *            the {@link JobDescriptor} provided by a {@link IIncrement}.
	 * @param rootStorageSystem
	 *            the storageSystem from the {@link IIncrement}.
	 * @param logger
	 *            the logger from the {@link IIncrement}.
	 * @return The {@link NotificationContext} instance or null if there is no mailOptions for the global index.
	 */
	public static NotificationContext createNotificationContext(JobDescriptor jobDescriptor,
			PartitionedStorageSystem rootStorageSystem, ILogger logger) throws StorageException {
		// Mail settings are read from the global partition, not the project one.
		SchemaAwareStorageSystem globalStorageSystem = IndexUtils.getGlobalPartition(rootStorageSystem);
		SmtpServerOptions mailOptions = MailUtils.getMailOptions(globalStorageSystem);

		// A null result means notifications are turned off, and callers treat a null context as
		// "do nothing".
		if (mailOptions == null) {
			return null;
		}

		// Options without a host count the same as no options, so no context or mail utility is
		// built that could never send.
		if (StringUtils.isEmpty(mailOptions.host)) {
			return null;
		}

		return new NotificationContext(jobDescriptor, rootStorageSystem, globalStorageSystem, logger,
				new MailUtils(mailOptions));
	}

	/**
	 * Opens the needed indexes.
	 */
	private void openIndexes(JobDescriptor jobDescriptor, PartitionedStorageSystem rootStorageSystem)
			throws StorageException {
		// The project partition is selected by the job's project name and wrapped so schema-aware
		// project indexes can be opened on it.
		projectStorageSystem = new SchemaAwareStorageSystem(
				rootStorageSystem.getPartition(jobDescriptor.getProjectName()));

		userGroupIndex = globalStorageSystem.openGlobalIndex(UserGroupIndex.class, null);
		repositoryLogIndex = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);
	}

	/** {@inheritDoc} */
	@Override
	public SchemaAwareStorageSystem getProjectStorageSystem() {
		return projectStorageSystem;
	}

	/** {@inheritDoc} */
	@Override
	public SchemaAwareStorageSystem getGlobalStorageSystem() {
		return globalStorageSystem;
	}

	/**
	 * @return a {@link UserAliasLookup} instance.
	 */
	public UserAliasLookup getUserAliasLookup() {
		return userAliasLookup;
	}

	/**
	 * @return a {@link MailUtils} instance.
	 */
	public MailUtils getMailUtils() {
		return mailUtils;
	}

	/**
	 * @return the {@link UserGroupIndex}.
	 */
	public UserGroupIndex getUserGroupIndex() {
		return userGroupIndex;
	}

	/**
	 * @return the logEntry that contains information about the scheduling commit.
	 */
	public RepositoryLogEntry getRepositoryLogEntry() {
		return logEntry;
	}

	/**
	 * @return the commit that scheduled the notification.
	 */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/**
	 * @return the project name
	 */
	@Override
	public String getProjectName() {
		return projectName;
	}

	/**
	 * @return the alias of the project name
	 * @see ProjectIndex#getAlias(String)
	 */
	public String getProjectAlias() {
		return projectAlias;
	}

	/**
	 * @return the logger
	 */
	public ILogger getLogger() {
		return logger;
	}

	/**
	 * @return the resolved commiting user
	 */
	public String getCommitUserName() {
		return commitUserName;
	}

	/**
	 * @return the {@link RepositoryLogIndex}.
	 */
	public RepositoryLogIndex getRepositoryLogIndex() {
		return repositoryLogIndex;
	}

}
