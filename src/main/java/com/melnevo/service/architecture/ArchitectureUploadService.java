package com.melnevo.service.architecture;

import com.melnevo.index.architecture.ArchitectureEditorUtils;
import com.melnevo.index.architecture.ArchitectureInfo;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex;
import com.melnevo.index.architecture.external.ArchitectureUploadInfo;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadChangeRetriever;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;
import com.melnevo.index.utils.ProjectUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ArchitectureDefinitionParser;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.run.RollbackTrigger;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.hist.HistorizationUtils;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.scope.memory.InMemoryContentAccessor;
import org.solmerio.engine.resource.text.TextElement;
import org.solmerio.engine.service.base.ExternalUploadServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service to upload .architecture files. They will be added to the existing ones (or gets replaced).
 */
@ASolmeRioService(
	id = "architecture-upload",
	scope = ESolmeRioServiceScope.PROJECT,
	type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(
	description = "Allows to upload .architecture files. They will be added to the existing ones (or get " +
			"replaced).")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(
			method = EHttpMethod.POST,
			description = "Upload (i.e. add/edit) of architectures. The architectures are given as multipart data " +
					"where the name of the parameter is the uniform path of the architecture and the value is the " +
					"content of the .architecture file. The file is expected to be in UTF-8 encoding.",
			returnValue = "success"),
		@ASolmeRioServiceMethodDoc(
			method = EHttpMethod.DELETE,
			description = "Deletes the architecture with the uniform path given after the slash.",
			returnValue = "success") })
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(
			name = "message",
			description = "The commit message describing the changes made by the upload."),
		@ASolmeRioServiceParameterDoc(
			name = "t",
			description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")})
public class ArchitectureUploadService extends ExternalUploadServiceBase {

	/** A synchronisation lock for each project. */
	private static final Map<String, Object> SYNCHRONIZATION_LOCKS = new HashMap<>();

	/** Name of the parameter containing the commit message. */
	protected static final String COMMIT_MESSAGE_PARAMETER = "message";

	/** JSON identifier for the uniform path. */
	private static final String JSON_UNIFORM_PATH = "uniformPath";

	/** JSON identifier for the architecture. */
	private static final String JSON_ARCHITECTURE = "architecture";

	/** Default message for a commit. */
	private static final String DEFAULT_COMMIT_MESSAGE = "Changed architecture";

	/** Returns the synchronisation lock. */
	private static synchronized Object getSynchronizationLock(String projectName) {
		// The map is a plain HashMap, so this method must stay synchronized; lock objects are
		// never removed, so each project keeps the same monitor for the lifetime of the class.
		return SYNCHRONIZATION_LOCKS.computeIfAbsent(projectName, name -> new Object());
	}

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.POST, EHttpMethod.DELETE);

		String commitMessage = getCommitMessage(query);
		CommitDescriptor artificialUploadCommit = getArtificialCommit(query);
		// A head commit is pinned to the current wall-clock time, so both the DELETE and POST
		// paths store the upload under a concrete timestamp.
		if (artificialUploadCommit.isHeadCommit()) {
			artificialUploadCommit = new CommitDescriptor(artificialUploadCommit.getBranchName(),
					System.currentTimeMillis());
		}

		// only one upload or deletion per project at a time
		synchronized (getSynchronizationLock(getServiceInfo().getProjectName())) {
			switch (query.getMethod()) {
				case POST:
					return processUploadRequest(query, commitMessage,
							artificialUploadCommit);
				case DELETE:
					// Only DELETE is moved past the latest commit on the branch. POST keeps the
					// requested time and instead rolls back and replays newer commits in
					// storeArchitectures.
					artificialUploadCommit = adjustUploadCommit(artificialUploadCommit);
					deleteArchitecture(query.getTarget(), commitMessage, artificialUploadCommit);
					break;
				default:
					// checkMethod already admits only POST and DELETE, so this branch is only
					// reached if the two lists drift apart.
					CCSMAssert.fail("Unexpected HTTP method: " + query.getMethod());
					break;
			}
		}
		return SUCCESS;
	}

	/** Adds architectures from the query ({@link HttpQuery}) to the architecture upload store. */
	private HttpResult processUploadRequest(HttpQuery query, String commitName,
											CommitDescriptor commitDescriptor) throws ServiceException, StorageException {
		if (query.getContentType() == EMimeType.JSON) {
			processJsonData(query.getContent(), commitName, commitDescriptor);
		} else if (query.getContentType() == EMimeType.MULTIPART_FORM_DATA) {
			// The alias is resolved before the upload. A failed alias lookup then aborts the
			// request before anything is stored.
			String alias = ProjectUtils.resolveProjectAlias(getServiceInfo().getProjectName(),
					getGlobalStorageSystem());
			processMultiPartData(query.getMultipartData(), commitName, commitDescriptor);
			// A multipart upload comes from a browser form, so the response is a redirect to the
			// project's activity page instead of a plain success result.
			return HttpResult.createRedirect("/activity.html#/" + alias, getServiceInfo());
		} else {
			// When assertions do not throw, an unexpected content type falls through and still
			// returns SUCCESS without storing anything.
			CCSMAssert.fail("Unexpected content type: " + query.getContentType());
		}
		return SUCCESS;
	}

	/**
	 * Checks whether there is already an upload for the given commit timestamp.
	 * <p>
	 * If there is already an upload for the given commit timestamp, returns a new commit by adjusting the timestamp for
	 * the provided commit so that it is after the latest commit on its branch, so that we can store the new data
	 * without affecting the historization of previous uploads.
	 */
	private CommitDescriptor adjustUploadCommit(CommitDescriptor commit) throws StorageException {
		IStore uploadStore = openStoreInProject("external-architecture-uploads",
				ExternalArchitectureUploadIndex.class);
		long latestTimestamp = BranchedStoreUtils.getLatestTimestampForBranch(uploadStore, commit.getBranchName());
		// Equality also counts as taken. For example, with a latest timestamp of 1000, a request
		// at 1000 or at 900 is stored at 1001.
		if (commit.getTimestamp() <= latestTimestamp) {
			commit = new CommitDescriptor(commit.getBranchName(), latestTimestamp + 1);
		}
		return commit;
	}

	/** Deletes the architecture for the uniform path and updates the architecture upload store. */
	private void deleteArchitecture(String uniformPath, String commitMessage,
									CommitDescriptor commitDescriptor) throws ServiceException {
		try {
			openExternalArchitectureUploadIndex(commitDescriptor).setCommitInfo(
					new ArchitectureUploadInfo(getServiceInfo().getUser().getUsername(), commitMessage,
							CollectionUtils.emptyList(), CollectionUtils.emptyList(),
							Collections.singletonList(uniformPath)));
			storeUploadInAnalysisStateIndex(Collections.singletonList(uniformPath),
					ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType.DELETE, commitDescriptor);
			// A deletion never triggers a rollback, because its commit was already moved after
			// every existing commit on the branch.
			scheduleArchitectureChangeRetriever(null, false);
		} catch (StorageException e) {
			throw new InternalServiceException(e);
		}
	}

	/** Stores the uploaded architecture paths in the analysis state index. */
	private void storeUploadInAnalysisStateIndex(Collection<String> uniformPaths,
												 ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType changeInfo,
												 CommitDescriptor commitDescriptor) throws StorageException {
		ArchitectureUploadAnalysisStateIndex analysisStateIndex = openProjectIndex(
				ArchitectureUploadAnalysisStateIndex.class, null);
		for (String path : uniformPaths) {
			analysisStateIndex.setValue(path,
					resolveArtificialToNormalBranchName(commitDescriptor),
					changeInfo);
		}
	}

	/** Adds the uploaded architectures to the architecture upload store. */
	private void processUpload(List<String> architectureData, List<String> paths, String commitName,
							   CommitDescriptor commitDescriptor) throws ServiceException {
		try {
			Map<String, String> pathToArchitecture = buildCurrentPathToArchitectureMapping(paths,
					commitDescriptor);
			List<String> newPaths = new ArrayList<>();
			List<String> newArchitectureData = new ArrayList<>();

			for (int i = 0; i < paths.size(); i++) {
				// Only entries whose content differs from the current state are stored. A path not
				// seen before maps to null, which never equals the data, so it is always kept. An
				// upload with no changes produces a commit with empty lists.
				if (!architectureData.get(i).equals(pathToArchitecture.get(paths.get(i)))) {
					newPaths.add(paths.get(i));
					newArchitectureData.add(architectureData.get(i));
				}
			}
			boolean rollbackNeeded = storeArchitectures(newArchitectureData, newPaths, commitName,
					commitDescriptor);
			scheduleArchitectureChangeRetriever(commitDescriptor, rollbackNeeded);
		} catch (StorageException e) {
			throw new InternalServiceException(e);
		}
	}

	/**
	 * Returns a mapping between the provided paths to the architectures stored within the upload up to the provided
	 * commit on the same branch.
	 */
	private Map<String, String> buildCurrentPathToArchitectureMapping(List<String> paths,
																	CommitDescriptor commitDescriptor)
			throws StorageException {
		Map<String, String> pathToArchitecture = new HashMap<>();
		// Uploads at or before the newest content commit are already reflected in the content
		// index, so only upload commits after it are replayed below.
		long newestTimestampInContentIndex = loadArchitecturesFromContentIndex(paths, commitDescriptor,
				pathToArchitecture);

		IStore rawArchitectureUploadIndex = openStoreInProject(
				"external-architecture-uploads",
				ExternalArchitectureUploadIndex.class);
		List<ParentedCommitDescriptor> architectureCommits = HistoryUtils.extractCommitDescriptorsFromRawBranchedStore(
				rawArchitectureUploadIndex);

		// Commits are applied in the order the store returns them; a later put or deletion for the
		// same path wins, so this relies on that order being chronological.
		for (ParentedCommitDescriptor commit : architectureCommits) {
			// The bounds are strict. The requested commit itself is excluded, as are uploads
			// already covered by the content index.
			if (commit.getBranchName().equals(commitDescriptor.getBranchName())
					&& commit.getTimestamp() > newestTimestampInContentIndex
					&& commit.getTimestamp() < commitDescriptor.getTimestamp()) {
				ArchitectureUploadInfo commitInfo = openProjectIndex(ExternalArchitectureUploadIndex.class,
						HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()))
						.getCommitInfo();
				for (int i = 0; i < commitInfo.getUniformPaths().size(); i++) {
					// Paths and architectures of an upload are parallel lists, so index i in one
					// belongs to index i in the other.
					pathToArchitecture.put(commitInfo.getUniformPaths().get(i), commitInfo.getArchitectures().get(i));
				}
				commitInfo.getDeletedArchitectures().forEach(pathToArchitecture::remove);
			}
		}
		return pathToArchitecture;
	}

	/**
	 * Loads the architectures from the content index and adds them to the path to architecture mapping.
	 * <p>
	 * Returns the timestamp of the newest provided commit in the content index.
	 */
	private long loadArchitecturesFromContentIndex(List<String> paths, CommitDescriptor commitDescriptor,
												   Map<String, String> pathToArchitecture) throws StorageException {
		String branchName = resolveArtificialToNormalBranchName(commitDescriptor.getBranchName(),
				getDefaultBranchName());
		IStore rawContentIndex = openStoreInProject("content",
				TokenElementIndex.class);
		BranchCommitInfo newestCommitInContentIndex = BranchedStoreUtils.getNewestCommitBeforeOrAt(branchName,
				commitDescriptor.getTimestamp(), rawContentIndex);
		if (newestCommitInContentIndex == null) {
			// Returning 0 lets every earlier upload commit on the branch pass the lower bound in
			// the caller.
			return 0;
		}

		TokenElementIndex contentIndex = new TokenElementIndex(
				new BranchCommitReadingStore(rawContentIndex, newestCommitInContentIndex.getCommitName()));
		pathToArchitecture.putAll(
				contentIndex.getValues(paths).stream().filter(Objects::nonNull).collect(Collectors
						.toMap(BasicTokenElementInfo::getUniformPath, BasicTokenElementInfo::getText)));
		// The second part of the parsed commit name is its timestamp.
		return BranchedStoreUtils
				.parseCommitName(newestCommitInContentIndex.getCommitName())
				.getSecond();
	}

	/** Adds the given architecture to the {@link ExternalArchitectureUploadIndex}. */
	private void processJsonData(String content, String commitName, CommitDescriptor commitDescriptor)
			throws ServiceException {
		try {
			List<String> architectureData = new ArrayList<>();
			List<String> paths = new ArrayList<>();
			JSONObject architectureAsJson = new JSONObject(content);
			ArchitectureInfo architectureInfo = JsonUtils.deserializeFromJSON(
					architectureAsJson.getString(JSON_ARCHITECTURE),
					ArchitectureInfo.class);
			ArchitectureDefinition architecture = ArchitectureEditorUtils.writeArchitectureDefinition(
					architectureInfo);
			architectureData.add(
					ArchitectureEditorUtils.ArchitectureDefinitionToXML(architecture,
							getLogger()));
			paths.add(architectureAsJson.getString(JSON_UNIFORM_PATH));
			processUpload(architectureData, paths, commitName, commitDescriptor);
		} catch (SolmeRioException | JSONException e) {
			throw new InternalServiceException(e);
		}
	}

	/** Adds the given architecture (multipart) to the {@link ExternalArchitectureUploadIndex}. */
	private void processMultiPartData(PairList<String, LazyMultiPartContent> multipartData, String commitName,
									  CommitDescriptor commitDescriptor) throws ServiceException {
		List<String> architectureData = new ArrayList<>();
		List<String> paths = new ArrayList<>();
		for (int i = 0; i < multipartData.size(); i++) {
			// The path is checked before trimming, so a name like "a.architecture " with a
			// trailing space is rejected.
			paths.add(sanitizeArchitecturePath(multipartData.getFirst(i)));
			architectureData.add(StringUtils.bytesToString(multipartData.getSecond(i).asByteArray()));
		}
		processUpload(architectureData, paths, commitName, commitDescriptor);
	}

	/**
	 * Throws an exception if the path is not valid. Returns the trimmed path without a leading slash.
	 */
	private static String sanitizeArchitecturePath(String uniformPath) throws ServiceException {
		if (StringUtils.isEmpty(uniformPath)) {
			throw new BadRequestException("No path for architecture given");
		}
		if (!uniformPath.endsWith(".architecture")) {
			throw new BadRequestException(
					"Architecture path must have extension .architecture");
		}
		// A single leading slash is removed, so "/x.architecture" and "x.architecture" address the
		// same path.
		return StringUtils.stripPrefix(uniformPath.trim(), "/");
	}

	/**
	 * Extracts the commit message from the query. Returns the default message if no commit message was transmitted.
	 */
	private static String getCommitMessage(HttpQuery query) {
		return query.getStringParameter(COMMIT_MESSAGE_PARAMETER, DEFAULT_COMMIT_MESSAGE);
	}

	/**
	 * Stores the provided architectures using the upload commit subroutine. Returns whether a rollback was necessary.
	 */
	private boolean storeArchitectures(List<String> architectureData, List<String> paths, String commitName,
									   CommitDescriptor commitDescriptor)
			throws StorageException, ServiceException {
		validateArchitectureContent(paths, architectureData, getLogger());
		IStore uploadStore = openStoreInProject("external-architecture-uploads",
				ExternalArchitectureUploadIndex.class);
		// Newer commits and their infos must be captured before the rollback deletes them, because
		// they are replayed after the new upload is written.
		List<byte[]> newerCommitKeys = collectCommitKeysNewerThanCommit(uploadStore, commitDescriptor);

		List<ArchitectureUploadInfo> newerInfos = extractArchitectureUploadInfos(uploadStore, newerCommitKeys);
		ArchitectureUploadAnalysisStateIndex architectureStateIndex = openProjectIndex(
				ArchitectureUploadAnalysisStateIndex.class, null);
		CommitDescriptor normalizedCommitDescriptor = resolveArtificialToNormalBranchName(commitDescriptor,
				getDefaultBranchName());
		if (!newerCommitKeys.isEmpty()) {
			// The rollback keeps everything up to and including the given timestamp on this
			// branch.
			BranchedStoreUtils.performRollback(uploadStore,
					Collections.singletonMap(commitDescriptor.getBranchName(), commitDescriptor.getTimestamp()));
		}
		// The state index is rolled back even when no newer upload exists.
		architectureStateIndex.rollbackTo(
				normalizedCommitDescriptor.getBranchName(), normalizedCommitDescriptor.getTimestamp());
		storeUpload(architectureData, paths, commitName, commitDescriptor);
		// Replaying the newer uploads after the new one makes the new upload appear inserted in
		// the middle of the history. The keys keep their original timestamps.
		restoreArchitectureUploadStoreData(newerCommitKeys, newerInfos);
		// The caller uses this result to schedule a RollbackTrigger, so analysis already done for
		// the replayed commits is redone.
		return !newerInfos.isEmpty();
	}

	/**
	 * Stores the uploaded architecture paths in the external architecture store and in the analysis state index.
	 */
	private void storeUpload(List<String> architectureData, List<String> paths, String commitName,
							 CommitDescriptor commitDescriptor) throws StorageException {
		openExternalArchitectureUploadIndex(commitDescriptor).setCommitInfo(
				new ArchitectureUploadInfo(getServiceInfo().getUser().getUsername(), commitName, paths,
						architectureData, CollectionUtils.emptyList()));
		storeUploadInAnalysisStateIndex(paths, ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType.ADD,
				commitDescriptor);
	}

	/**
	 * Extracts the {@link ArchitectureUploadInfo}s from the newer commits to be able to store the newer uploads again.
	 */
	private static List<ArchitectureUploadInfo> extractArchitectureUploadInfos(IStore uploadStore,
																			   List<byte[]> newerCommitKeys)
			throws StorageException {
		return CollectionUtils.mapWithException(newerCommitKeys, key -> {
			IStore branchedView = new BranchCommitReadingStore(uploadStore,
					BranchedStoreUtils.extractCommitNameFromCommitKey(key));
			return new ExternalArchitectureUploadIndex(branchedView).getCommitInfo();
		});
	}

	/** Collects the commit keys of the store that are newer than the provided commit. */
	private static List<byte[]> collectCommitKeysNewerThanCommit(IStore architectureStateStore,
																 CommitDescriptor commit) throws StorageException {
		return CollectionUtils.filter(
				BranchedStoreUtils.getCommitKeysForBranch(architectureStateStore, commit.getBranchName()),
				key -> BranchedStoreUtils.parseCommitKey(key).getSecond() > commit.getTimestamp());
	}

	/**
	 * Restores the {@link ExternalArchitectureUploadIndex}s newer uploads so it looks like no rollback occurred.
	 */
	private void restoreArchitectureUploadStoreData(List<byte[]> commitKeys, List<ArchitectureUploadInfo> infos)
			throws StorageException {
		for (int i = 0; i < commitKeys.size(); i++) {
			Pair<String, Long> parsedKey = BranchedStoreUtils.parseCommitKey(commitKeys.get(i));
			openExternalArchitectureUploadIndex(
					new CommitDescriptor(parsedKey.getFirst(), parsedKey.getSecond())).setCommitInfo(
					infos.get(i));
		}
	}

	/** Validates whether the provided content is valid and parseable as an architecture. */
	private static void validateArchitectureContent(List<String> paths, List<String> architectureData,
													ISolmeRioLogger logger) throws InternalServiceException {
		// The counter moves forward only after a successful parse. A failure throws, so the loop
		// cannot spin on one entry.
		for (int i = 0; i < paths.size();) {
			// The list is changed in place, so JSON input is stored in its XML form.
			architectureData.set(i, ensureArchitectureInXMLFormat(architectureData.get(i), logger));
			InMemoryContentAccessor accessor = new InMemoryContentAccessor(paths.get(i),
					StringUtils.stringToBytes(architectureData.get(i)));
			try {
				ArchitectureDefinitionParser architectureParser = new ArchitectureDefinitionParser(
						new TextElement(accessor, FileSystemUtils.UTF8_CHARSET));
				architectureParser.parse();

				// Every entry is parsed before the caller writes anything, so one invalid file
				// rejects the whole upload.
				i++;
			} catch (SolmeRioException e) {
				throw new InternalServiceException(e);
			}
		}
	}

	/** Ensures that the provided architecture data is returned in XML format. */
	private static String ensureArchitectureInXMLFormat(String architectureData, ISolmeRioLogger logger) {
		try {
			ArchitectureInfo architectureInfo = JsonUtils.deserializeFromJSON(architectureData,
					ArchitectureInfo.class);
			ArchitectureDefinition architecture = ArchitectureEditorUtils.writeArchitectureDefinition(
					architectureInfo);
			architectureData = ArchitectureEditorUtils.ArchitectureDefinitionToXML(architecture, logger);
		} catch (SolmeRioException e) {
			// Data that does not deserialize as JSON is assumed to be XML already and passes
			// through unchanged; the parser then decides whether it is valid.
			return architectureData;
		}
		return architectureData;
	}

	/**
	 * Returns the {@link ExternalArchitectureUploadIndex} for the given commit.
	 * <p>
	 * If another upload has already been stored for the provided timestamp, the timestamp will be adjusted until we
	 * find an available timestamp.
	 */
	private ExternalArchitectureUploadIndex openExternalArchitectureUploadIndex(CommitDescriptor commitDescriptor)
			throws StorageException {
		long timestamp = ensureUniqueTimestamp(commitDescriptor.getTimestamp());
		// Reads come from the head, but the write lands at the adjusted timestamp on the given
		// branch.
		return openProjectIndex(ExternalArchitectureUploadIndex.class, HistoryAccessOption
				.readHeadWriteTimestamp(commitDescriptor.getBranchName(), timestamp));
	}

	/**
	 * Checks whether a new upload for the given timestamp would overwrite an existing upload. If this is the case,
	 * adjusts the given time stamp to be the next timestamp that has no upload stored yet.
	 *
	 * @param uploadTimestamp
	 *            The timestamp of an architecture upload.
	 * @return Tries to figure out a unique timestamp similar to the provided one. Returns the provided time if no upload
	 *         is found at that timestamp.
	 */
	private long ensureUniqueTimestamp(long uploadTimestamp) throws StorageException {
		SchemaEntry schemaEntry = getProjectStorageSystem().getSchema()
				.getEntry("external-architecture-uploads");
		IStore uploadStore = openStoreInProject("external-architecture-uploads",
				ExternalArchitectureUploadIndex.class);
		long timestamp = uploadTimestamp;
		// Timestamps are bumped one millisecond at a time. For example, with uploads at 1000 and
		// 1001, a request at 1000 ends up at 1002. The check covers every branch in the store, not
		// only the commit's own branch.
		while (hasExistingUploadForTimestamp(timestamp, schemaEntry, uploadStore)) {
			timestamp++;
		}

		if (timestamp != uploadTimestamp) {
			getLogger().warn(
					"Found existing upload for timestamp '" + uploadTimestamp + "' (" + new Date(uploadTimestamp).toString()
							+ "). Adjusted to next unique timestamp: " + timestamp);
		}
		return timestamp;
	}

	/** Returns if the store has an upload at the provided timestamp. */
	private static boolean hasExistingUploadForTimestamp(long timestamp, SchemaEntry schemaEntry, IStore uploadStore)
			throws StorageException {
		// The history of the commit marker key is read over all branches of the upload store.
		PairList<Long, byte[]> queryHistory = HistorizationUtils
				.queryHistory(StringUtils.stringToBytes("#-#commit#-#"), timestamp,
						timestamp + 1, uploadStore, schemaEntry);
		return !queryHistory.isEmpty();
	}

	/**
	 * Schedules a {@link ExternalArchitectureUploadChangeRetriever} to analyse the recent changes to the architectures
	 * using the global partition worker index. Schedules a {@link RollbackTrigger} job if a rollback is needed because
	 * newer uploads existed for the given {@link CommitDescriptor}.
	 */
	private void scheduleArchitectureChangeRetriever(CommitDescriptor commitDescriptor, boolean rollbackNeeded)
			throws StorageException {
		WorkerIndex workerIndex = IndexUtils.getGlobalPartition(getServiceInfo().getRootStorageSystem())
				.openGlobalIndex(WorkerIndex.class, null);
		if (rollbackNeeded) {
			// The job is given the timestamp one below the upload, so the upload itself and
			// everything after it are analysed again.
			CommitDescriptor rollbackCommit = resolveArtificialToNormalBranchName(
					commitDescriptor.cloneWithDecrementedTimestamp(),
					getDefaultBranchName());
			JobDescriptor rollbackJob = new JobDescriptor(getServiceInfo().getProjectName(), RollbackTrigger.class,
					rollbackCommit);
			workerIndex.scheduleExternalJob(rollbackJob);
		}
		// Deletion passes a null commit with rollbackNeeded false, so the branch above never
		// dereferences it.
		workerIndex.insertExternallyStartedTrigger(getServiceInfo().getProjectName(),
				ExternalArchitectureUploadChangeRetriever.class.getSimpleName());
	}
}
