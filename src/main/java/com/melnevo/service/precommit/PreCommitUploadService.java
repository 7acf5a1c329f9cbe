package com.melnevo.service.precommit;

import com.melnevo.index.precommit.PreCommitUploadChangeRetriever;
import com.melnevo.index.precommit.PreCommitUploadCommit;
import com.melnevo.index.precommit.PreCommitUploadData;
import com.melnevo.index.precommit.PreCommitUploadStagingIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service receiving an {@link PreCommitUploadData} to then trigger an analysis
 * of this data at a user specific branch. Stages only the upload data and then
 * triggers the {@link PreCommitUploadChangeRetriever}.
 */
@ASolmeRioService(id = "pre-commit-upload", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service that takes an upload of changed files and analyzes them on a user specific branch.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "Name of the branch", description = "Uploads new change data.")
public class PreCommitUploadService extends SolmeRioServiceBase {

	/**
	 * Stores the uploaded change data and triggers its analysis. Returns the
	 * name of the branch the data is analyzed on.
	 */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException,
			StorageException {
		// This check comes first, so nothing is parsed or stored while the feature is disabled.
		if (!EFeatureToggle.ENABLE_PRECOMMIT_ANALYSIS.isEnabled()) {
			throw new BadRequestException(
					"Service not available! Precommit analysis not activated!");
		}
		query.checkMethod(EHttpMethod.PUT);
		PreCommitUploadData uploadData = parseUploadData(query);
		// The parent is resolved before the change detection, because unchanged files are found by
		// comparing against content at that resolved commit.
		ParentedCommitDescriptor realParent = getRealParentCommit(uploadData);
		PairList<String, String> newFiles = new PairList<>();
		PairList<String, String> changedFiles = new PairList<>();
		List<String> deletedFiles = new ArrayList<>();

		determineChangedFiles(uploadData, realParent, newFiles, changedFiles,
				deletedFiles);

		PreCommitUploadCommit uploadCommit = new PreCommitUploadCommit(
				getUser().getUsername(), realParent, newFiles, changedFiles,
				deletedFiles);

		// The staging index is written at the upload commit's own branch and timestamp, so the
		// retriever can find this exact upload.
		PreCommitUploadStagingIndex stagingIndex = openProjectIndex(
				PreCommitUploadStagingIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp(
						uploadCommit.getCommit().getBranchName(),
						uploadCommit.getTimestamp()));

		stagingIndex.setCommitInfo(uploadCommit);

		// The trigger is inserted only after the commit info has been stored, so the retriever
		// never runs before its data exists.
		schedulePreCommitUploadChangeRetriever();

		return createTextResult(uploadCommit.getCommit().getBranchName());
	}

	/**
	 * Filters out unchanged files from the uploaded files by comparing them to
	 * the data present in melnevo. Files marked for deletion are checked if
	 * they actually exist in melnevo.
	 */
	private void determineChangedFiles(PreCommitUploadData uploadData,
			ParentedCommitDescriptor realParent,
			PairList<String, String> newFiles,
			PairList<String, String> changedFiles, List<String> deletedFiles)
			throws StorageException {
		/** Open the token element index behind the actual parent commit. */
		BasicTokenElementIndex contentIndex = openProjectIndex(
				BasicTokenElementIndex.class,
				HistoryAccessOption.readTimestamp(realParent.getBranchName(),
						realParent.getTimestamp()));

		// Deleted paths and uploaded paths are looked up together in one index call. Putting them
		// in a set first means a path that appears in both lists is queried only once.
		List<String> allPaths = new ArrayList<>(CollectionUtils.unionSet(
				uploadData.getDeletedUniformPaths(),
				uploadData.getUniformPathToContentMap().keySet()));
		Map<String, BasicTokenElementInfo> existingFiles = PairList
				.zip(allPaths, contentIndex.getValues(allPaths)).toMap();

		for (String deletedPath : uploadData.getDeletedUniformPaths()) {
			// A deletion of a file that does not exist at the parent is dropped rather than
			// recorded.
			if (existingFiles.get(deletedPath) != null) {
				deletedFiles.add(deletedPath);
			}
		}

		for (Map.Entry<String, String> entry : uploadData
				.getUniformPathToContentMap().entrySet()) {
			String path = entry.getKey();
			/*
			 * We need to normalize the line separators since melnevo does it
			 * too when saving the content to the token element index.
			 */
			String content = StringUtils
					.normalizeLineSeparatorsPlatformIndependent(entry
							.getValue());
			BasicTokenElementInfo existingContent = existingFiles.get(path);
			// A path with no content at the parent counts as a new file, even if it is also listed
			// as deleted.
			if (existingContent == null) {
				newFiles.add(path, content);
				continue;
			}

			// Only files whose normalized content differs are kept. Identical uploads produce
			// neither a new-file entry nor a changed-file entry.
			if (!content.equals(existingContent.getText())) {
				changedFiles.add(path, content);
			}
		}
	}

	/**
	 * Validates the given parent that it is actually a commit known in the
	 * {@link CommitDescriptorIndex} and throws a
	 * {@link BadRequestException} if not. Then returns the most recent
	 * {@link CommitDescriptor} before the given parent commit which is
	 * actually known in the {@link CommitDescriptorIndex}.
	 */
	private ParentedCommitDescriptor getRealParentCommit(
			PreCommitUploadData uploadData) throws StorageException,
			BadRequestException {
		CommitDescriptorIndex commitDescriptorIndex = openProjectIndex(
				CommitDescriptorIndex.class, null);

		// When no parent is given, Long.MAX_VALUE makes the lookup resolve to the latest known
		// commit on the default branch.
		CommitDescriptor uploadedParent = uploadData.getParent().orElse(
				new CommitDescriptor(
						commitDescriptorIndex.getDefaultBranchName(), Long.MAX_VALUE));

		// The lower bound 0L allows the search to go back to the start of history.
		Optional<CommitDescriptor> actualParent = commitDescriptorIndex
				.getFirstActualCommitBefore(uploadedParent, 0L);

		return commitDescriptorIndex.getCommit(actualParent
				.orElseThrow(() -> new BadRequestException(
						"Could not find commit in Melnevo for given parent : "
								+ uploadedParent)));
	}

	/**
	 * Triggers the {@link PreCommitUploadChangeRetriever} that looks for
	 * uploaded commit data to analyze.
	 */
	private void schedulePreCommitUploadChangeRetriever()
			throws StorageException {
		WorkerIndex workerIndex = IndexUtils
				.getGlobalPartition(getServiceInfo().getRootStorageSystem())
				.openGlobalIndex(WorkerIndex.class, null);

		// The trigger is identified by project name and the retriever's simple class name, so
		// renaming that class changes the trigger key.
		workerIndex.insertExternallyStartedTrigger(getServiceInfo()
				.getProjectName(), PreCommitUploadChangeRetriever.class
				.getSimpleName());
	}

	/**
	 * Parses the query contents, requiring them to be of type
	 * {@link PreCommitUploadData}.
	 */
	private static PreCommitUploadData parseUploadData(HttpQuery query)
			throws BadRequestException {

		try {
			String content = query.getContent();
			// Empty content is rejected before deserialization so that the client gets a specific
			// message.
			if (StringUtils.isEmpty(content)) {
				throw new BadRequestException(
						"Request content is empty. Must provide data of type "
								+ PreCommitUploadData.class.getSimpleName());
			}

			PreCommitUploadData uploadData = JsonUtils.deserializeFromJSON(
					content, PreCommitUploadData.class);

			if (!uploadData.isValid()) {
				throw new BadRequestException(
						"Upload could not successfully be validated. Are all fields of "
								+ PreCommitUploadData.class.getSimpleName()
								+ " set?");
			}

			return uploadData;
		} catch (SolmeRioException ex) {
			throw new BadRequestException(
					"Could not parse request content. Must be of type "
							+ PreCommitUploadData.class.getSimpleName(), ex);
		}
	}

}
