package org.solmerio.engine.service.base;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ISolmeRioService;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.XmlSerializationUtils;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Base class for services. Provides access to the request context (user,
 * permissions, storage) and helpers for parsing commits and (de)serializing
 * objects. A new instance is created for every request.
 */
public abstract class SolmeRioServiceBase implements ISolmeRioService {

	/** Result for successful calls without other result. */
	public static final HttpResult SUCCESS = new HttpResult(EMimeType.PLAIN, "success");

	/** Result for failed calls without other result. */
	public static final HttpResult FAILURE = new HttpResult(EMimeType.PLAIN, "failure");

	/** Name of the parameter holding the commit (timestamp) to read. */
	private static final String TIMESTAMP_PARAMETER = "t";

	/**
	 * Pattern of commits in service calls: an optional branch name followed by
	 * a colon and a timestamp or HEAD.
	 */
	protected static final Pattern SERVICE_COMMIT_PATTERN = Pattern.compile("(?:(.+):)?(-?\\d+|HEAD)");

	/** The information about the request context. */
	protected ISolmeRioServiceInfo info;

	/** {@inheritDoc} */
	@Override
	public void init(ISolmeRioServiceInfo serviceInfo) {
		// All accessors below read through info, so none of them may be used before init.
		this.info = serviceInfo;
	}

	/** Returns the information about the request context. */
	public ISolmeRioServiceInfo getServiceInfo() {
		return info;
	}

	/** Returns the permissions of the current user. */
	protected ServicePermissions getPermissions() {
		return info.getPermissions();
	}

	/** Returns the logger of the request (the service handler's request info provides an {@link ISolmeRioLogger}). */
	protected ISolmeRioLogger getLogger() {
		// The cast relies on the request info returning an ISolmeRioLogger; any other logger type
		// fails with ClassCastException.
		return (ISolmeRioLogger) info.getLogger();
	}

	/** Returns the current user. */
	protected User getUser() {
		return info.getUser();
	}

	/** Returns the global storage system. */
	protected SchemaAwareStorageSystem getGlobalStorageSystem() {
		return info.getGlobalStorageSystem();
	}

	/** Returns the storage system of the current project (null for global services). */
	protected SchemaAwareStorageSystem getProjectStorageSystem() {
		return info.getProjectStorageSystem();
	}

	/** Returns the storage system of the given project. */
	protected SchemaAwareStorageSystem getProjectStorageSystem(String project) throws StorageException {
		return IndexUtils.openProjectStorageSystem(info.getRootStorageSystem(), project);
	}

	/** Opens a global index. */
	protected <T extends IndexBase> T openGlobalIndex(Class<T> indexClass, HistoryAccessOption historyAccess)
			throws StorageException {
		return getGlobalStorageSystem().openGlobalIndex(indexClass, historyAccess);
	}

	/** Opens an index of the current project. */
	protected <T extends IndexBase> T openProjectIndex(Class<T> indexClass, HistoryAccessOption historyAccess)
			throws StorageException {
		// Only for project services; for global services the project storage system is null.
		return getProjectStorageSystem().openProjectIndex(indexClass, historyAccess);
	}

	/** Opens an index of the current project from the store with the given name. */
	protected <T extends IndexBase> T openProjectIndex(Class<T> indexClass, String storeName,
			HistoryAccessOption historyAccess) throws StorageException {
		return getProjectStorageSystem().openIndexInternal(indexClass, Optional.of(storeName), historyAccess);
	}

	/** Opens the raw (not historized) store of the current project that holds the given index. */
	protected IStore openStoreInProject(String storeName, Class<? extends IndexBase> indexClass)
			throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = getProjectStorageSystem();
		return projectStorageSystem.openStoreChecked(storeName, indexClass, projectStorageSystem, false, null);
	}

	/** Opens the raw (not historized) global store that holds the given index. */
	protected IStore openStoreGlobal(String storeName, Class<? extends IndexBase> indexClass) throws StorageException {
		SchemaAwareStorageSystem globalStorageSystem = getGlobalStorageSystem();
		return globalStorageSystem.openStoreChecked(storeName, indexClass, globalStorageSystem, false, null);
	}

	/** Returns whether the schema of the current project has a store with the given name. */
	protected boolean projectIndexExists(String storeName) {
		return getProjectStorageSystem().getSchema().getEntry(storeName) != null;
	}

	/** Opens the commit descriptor index of the current project. */
	protected CommitDescriptorIndex openCommitDescriptorIndex() throws StorageException {
		return openProjectIndex(CommitDescriptorIndex.class, null);
	}

	/** Returns the name of the default branch of the current project. */
	protected String getDefaultBranchName() throws StorageException {
		return getDefaultBranchName(getProjectStorageSystem());
	}

	/** Returns the name of the default branch of the project with the given storage system. */
	public static String getDefaultBranchName(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		return projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null).getDefaultBranchName();
	}

	/** Returns the history access for the head of the default branch of the current project. */
	protected HistoryAccessOption readDefaultBranchHead() throws StorageException {
		return HistoryAccessOption.readHead(getDefaultBranchName());
	}

	/** Returns the projects visible to the current user (see {@link ServicePermissions}). */
	protected List<String> getVisibleProjects(boolean includeAliases) throws StorageException {
		return getPermissions().getVisibleProjects(getGlobalStorageSystem(), includeAliases);
	}

	/** Returns the projects visible to the current user (see {@link ServicePermissions}). */
	protected List<String> getVisibleProjects(boolean includeAliases, boolean includeDeleting)
			throws StorageException {
		return getPermissions().getVisibleProjects(getGlobalStorageSystem(), includeAliases, includeDeleting);
	}

	/**
	 * Parses a commit of the current project given as [branch:](timestamp|HEAD).
	 * Without branch the default branch is used; null means the head of the
	 * default branch.
	 */
	protected CommitDescriptor parseCommit(String commit) throws BadRequestException, StorageException {
		// The commit index is passed as a factory so it is opened only when the default branch is
		// actually needed.
		return parseCommit(commit, this::openCommitDescriptorIndex);
	}

	/**
	 * Parses a commit given as [branch:](timestamp|HEAD). The commit index is
	 * only created if the default branch is needed.
	 */
	public static CommitDescriptor parseCommit(String commit,
			IFactory<CommitDescriptorIndex, StorageException> commitIndexFactory)
			throws BadRequestException, StorageException {
		if (commit == null) {
			// No commit means the head of the default branch; Long.MAX_VALUE stands for HEAD
			// throughout, see parseTimestamp.
			return new CommitDescriptor(commitIndexFactory.create().getDefaultBranchName(), Long.MAX_VALUE);
		}
		// The branch group is greedy, so branch names may contain colons: "rel:1.0:123" gives
		// branch "rel:1.0" and timestamp 123, and "HEAD" alone uses the default branch. The input
		// is trimmed before matching, but error messages quote it untrimmed.
		Matcher matcher = SERVICE_COMMIT_PATTERN.matcher(commit.trim());
		if (!matcher.matches()) {
			throw new BadRequestException("Invalid commit: " + commit);
		}
		String branch = matcher.group(1);
		if (branch == null) {
			// Fully qualified commits never reach this line, so they need no access to the commit
			// index.
			branch = commitIndexFactory.create().getDefaultBranchName();
		}
		return new CommitDescriptor(branch, parseTimestamp(matcher.group(2), commit));
	}

	/**
	 * Parses a commit of the current project. Without commit, the default
	 * timestamp is used; without branch, the given default branch.
	 */
	protected CommitDescriptor parseCommit(String commit, String defaultBranch, long defaultTimestamp)
			throws BadRequestException {
		if (commit == null) {
			// Unlike the factory variant, this never touches storage and only throws for malformed
			// input.
			return new CommitDescriptor(defaultBranch, defaultTimestamp);
		}
		Matcher matcher = SERVICE_COMMIT_PATTERN.matcher(commit.trim());
		if (!matcher.matches()) {
			throw new BadRequestException("Invalid commit: " + commit);
		}
		String branch = matcher.group(1);
		if (branch == null) {
			branch = defaultBranch;
		}
		return new CommitDescriptor(branch, parseTimestamp(matcher.group(2), commit));
	}

	/** Parses the given commits, see {@link #parseCommit(String)}. */
	protected List<CommitDescriptor> parseCommits(List<String> commits) throws BadRequestException, StorageException {
		// Stops at the first invalid commit; no partial list is returned.
		List<CommitDescriptor> result = new ArrayList<>();
		for (String commit : commits) {
			result.add(parseCommit(commit));
		}
		return result;
	}

	/** Parses a timestamp or HEAD (the latest state). */
	private static long parseTimestamp(String timestamp, String commit) throws BadRequestException {
		if ("HEAD".equals(timestamp)) {
			// Long.MAX_VALUE marks the latest state; determineHistoryOption turns it back into a
			// head read.
			return Long.MAX_VALUE;
		}
		try {
			// The pattern also admits negative values; digit strings beyond the long range throw
			// here, e.g. "99999999999999999999".
			return Long.parseLong(timestamp);
		} catch (NumberFormatException e) {
			throw new BadRequestException("Invalid timestamp in commit: " + commit, e);
		}
	}

	/** Determines the history access for the commit given in the "t" parameter (default: head). */
	protected HistoryAccessOption determineHistoryOption(HttpQuery query) throws BadRequestException, StorageException {
		CommitDescriptor commit = parseCommit(query.getStringParameter(TIMESTAMP_PARAMETER));
		// An explicit timestamp of Long.MAX_VALUE is therefore read exactly like HEAD.
		if (commit.getTimestamp() == Long.MAX_VALUE) {
			return HistoryAccessOption.readHead(commit.getBranchName());
		}
		return HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp());
	}

	/**
	 * Returns the first parent of the given commit. For unknown commits and
	 * commits without parent, the commit just before it on the same branch is
	 * returned.
	 */
	protected CommitDescriptor resolveParent(CommitDescriptor commit) throws StorageException {
		ParentedCommitDescriptor parented = openCommitDescriptorIndex().getCommit(commit);
		// Unknown or root commits fall back to the same branch with a decremented timestamp, which
		// need not be an actual commit.
		if (parented == null || parented.getFirstParentCommit() == null) {
			return commit.cloneWithDecrementedTimestamp();
		}
		return parented.getFirstParentCommit();
	}

	/** Creates a plain text result. */
	protected HttpResult createTextResult(String text) {
		return new HttpResult(EMimeType.PLAIN, text);
	}

	/**
	 * Redirects to the given location for interactive (browser) requests,
	 * i.e. requests accepting HTML. Other requests get {@link #SUCCESS}.
	 */
	protected HttpResult redirectIfInteractive(HttpQuery query, String location) {
		if (query.getAcceptedTypes().contains(EMimeType.HTML)) {
			return HttpResult.createRedirect(location, info);
		}
		// This is the shared SUCCESS instance, so it is no place for per-request headers.
		return SUCCESS;
	}

	/** Serializes the object as JSON (if the query accepts it) or as XML; a result is answered as it is. */
	protected HttpResult serializeObjectToHttp(Object object, HttpQuery query) {
		// Lets services pass a prepared result through unchanged.
		if (object instanceof HttpResult) {
			return (HttpResult) object;
		}
		// JSON only when the query asks for it; XML is the default.
		if (query.isJSONQuery()) {
			return new HttpResult(EMimeType.JSON, JsonUtils.serializeToJSON(object));
		}
		return new HttpResult(EMimeType.XML, XmlSerializationUtils.serializeToXML(object));
	}

	/**
	 * Reads an object of the given type from the request content, which is
	 * JSON or XML depending on the content type. Strings are taken from the
	 * content as they are unless it is JSON.
	 */
	protected <T> T parseObjectFromHttp(HttpQuery query, Class<T> type) throws BadRequestException {
		String content = query.getContent();
		if (content == null) {
			throw new BadRequestException("Missing request content for " + type.getSimpleName());
		}
		if (query.getContentType() == EMimeType.JSON) {
			try {
				return JsonUtils.deserializeFromJSON(content, type);
			} catch (SolmeRioException e) {
				throw new BadRequestException(e.getMessage(), e);
			}
		}
		if (type == String.class) {
			// Plain-text string content is trimmed; JSON strings must be quoted JSON and are not
			// trimmed.
			return type.cast(content.trim());
		}
		try {
			// Any non-JSON content type, including none, is read as XML.
			return XmlSerializationUtils.deserializeFromXML(content, type);
		} catch (IOException e) {
			throw new BadRequestException(e.getMessage(), e);
		}
	}
}
