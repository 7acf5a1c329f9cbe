package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.ZipToGitImporter;
import com.melnevo.index.gitbridge.ZipToGitImporterUtils;

import eu.galriro.solmerio.engine.testgap.scope.structure.abap.EBwDtpFields;
import eu.galriro.solmerio.engine.testgap.scope.structure.abap.EBwQueryFields;
import eu.galriro.solmerio.engine.testgap.scope.structure.abap.EBwTransformationFields;
import eu.galriro.solmerio.engine.testgap.melnevo.abap.AbapTableDumpXmlHandler;
import eu.galriro.solmerio.engine.testgap.melnevo.abap.BwPathTransformation;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;
import org.solmerio.engine.abap.AbapCoreUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.ParsedAbapElementPath;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * Uses a {@link ZipToGitImporter} to handle the import of (full) ABAP 
 * exports.
 * 
 * The meta-data of an ABAP ZIP-File (as well as the export timestamp extracted
 * from the ZIP-File name) are used to derive the commits.
 */
public class AbapGitImporter implements AutoCloseable {

	private static final String BW_QUERIES_XML = "bw_queries.xml";
	private static final String BW_DTPS_XML = "bw_dtps.xml";
	private static final String BW_TRANSFORMATIONS_XML = "bw_transformations.xml";
	private static final String COMMIT_MESSAGE_DELETIONS_MOVES = "Deletions/moves";
	private static final String COMMIT_MESSAGE_INITIAL_IMPORT = "Start of incremental analysis of ABAP code";
	private static final String COMMIT_MESSAGE_SYNCHRONIZATION = "Sychronization after full ABAP export";

	static final Logger LOGGER = Logger.getLogger(AbapGitImporter.class);

	/** Generic user name for commits that are not attributed to an ABAP user. */
	private static final String GENERIC_USER_NAME = "ABAP Importer";

	/** The email domain. */
	private final String emailDomain;

	/** The underlying ZIP importer. */
	private final ZipToGitImporter zipImporter;

	/** The {@link ZipFile} from which the elements are imported. */
	private ZipFile zipFile;

	/** The point in time when the export was generated. */
	private Instant exportTime;

	/** The {@link AbapWorkTreeManager} that is used to manage the path-mapping of ABAP elements.  */
	private AbapWorkTreeManager workTreeManager;

	/** The export meta-data. */
	private ExportMetaData exportMetaData;

	/** Maximum gap between commit times of two elements to belong to the same {@link CommitCluster}. */
	private final int maxCommitGapSeconds;
	
	/** Indicates that full exports should be forced. */
	private final boolean forceFullExport;

	/** Constructor. */
	public AbapGitImporter(CanonicalFile gitRepositoryLocation, String emailDomain, int maxCommitGapSeconds, boolean forceFullExport)
			throws GitBridgeException {
	    
	    this.forceFullExport = forceFullExport;
	    zipImporter = new ZipToGitImporter(gitRepositoryLocation);
		this.emailDomain = emailDomain;
		this.maxCommitGapSeconds = maxCommitGapSeconds;
	}

	/**
	 * Adds a given {@link ZipFile}'s content as files to the Git index and
	 * commits to the repository.
	 * 
	 * @param zipFileToAdd a zip file representing a ABAP export.
	 * @return true if a commit was performed, false otherwise
	 * @throws GitBridgeException is thrown if the update could not be performed.
	 */
	public boolean updateRepository(CanonicalFile zipFileToAdd) throws GitBridgeException {
		// The zip is read with the ABAP-specific encoding so that entry names with non-ASCII
		// characters resolve to the expected paths.
		try (ZipFile zip = new ZipFile(zipFileToAdd, AbapCoreUtils.ABAP_ZIP_ENCODING)) {
			prepareToImport(zipFileToAdd, zip);

			boolean commitPerformed = false;

			// The first commit is imported as a whole, without commit clusters
			if (zipImporter.isInitialRepository()) {
				// An empty repository always gets one flat commit, even for an incremental export,
				// because there is no earlier state to cluster changes against.
				commitPerformed = performInitialImport(zip);
			} else if (forceFullExport || exportMetaData.isFullExport()) {
				commitPerformed = performSynchronisationCommit(zip);
			} else {
				commitPerformed = performIncrementalCommits(zip);
			}

			// Every branch must leave a clean work tree; leftovers here mean files were written
			// but not committed.
			zipImporter.checkCleanWorkTree(zipFileToAdd.getName());

			LOGGER.info(zipFileToAdd + " successfully commited to " + zipImporter.getWorkTree().getAbsolutePath());

			return commitPerformed;
		} catch (GitBridgeException e) {
			// Any failure rolls the repository back to the HEAD recorded in prepareToImport, so a
			// partial import never stays behind.
			zipImporter.resetGit();
			throw new GitBridgeException(
					"Error during update of repository when importing " + zipFileToAdd + ". Repository reseted.", e);
		} catch (IOException e) {
			// IO errors while opening the zip happen before any Git change, so no reset is
			// attempted.
			throw new GitBridgeException("Can't read zip file " + zipFileToAdd, e);
		} 
	}

	/** Prepares for import. */
	private void prepareToImport(CanonicalFile zipFile, ZipFile zip) throws GitBridgeException {
		// A fresh work tree manager and metadata are built per zip, so nothing from a previous
		// import carries over.
		workTreeManager = new AbapWorkTreeManager(zipImporter);
		this.zipFile = zip;
		initExportMetaData();
		zipImporter.setPathTransformation(createBwPathTransformation());
		// The export time depends on the metadata, so initExportMetaData must run first.
		exportTime = readExportTime(zipFile);
		// The current HEAD becomes the reset point before any work tree change, so resetGit can
		// undo this whole import.
		zipImporter.useHeadAsResetRevision();
	}

	/** Reads the point in time when the exports was generated. */
	private Instant readExportTime(CanonicalFile zipFile) {
	    Instant exportDate = exportMetaData.getToTime();
		if (exportDate != null) {
			return exportDate;
		}

		return AbapGitImporterUtils.getZipFileDate(zipFile);
	}

	/** Performs commits derived from commit clusters. */
	private boolean performIncrementalCommits(ZipFile zip) throws GitBridgeException {
		SortedSet<CommitCluster> commitClusters = buildCommitClusters();

		Instant firstCommitTime = getFirstCommitTime(commitClusters);

		// first commit deletions and moves, before the commits from the clusters
		boolean commitPerformed = updateDeletionsAndMoves(firstCommitTime);

		// Extraction has to come after the moves; otherwise the new content would be written to
		// the old paths.
		workTreeManager.extractZipAndUpdateWorkTreeMap(zip);

		// Uses |= so that the result is true if either step committed.
		commitPerformed |= addAndCommitByCommitClusters(commitClusters);
		return commitPerformed;
	}

	/** Extract the {@code ZipFile}, adds the elements and performs a single commit. */
	private boolean performSynchronisationCommit(ZipFile zip) throws GitBridgeException {
		LOGGER.info("Synchronize repository with full export.");

		// A full export replaces everything: the work tree and the path map are wiped, so elements
		// missing from the export end up deleted.
		zipImporter.deleteWorkTreeContent();
		workTreeManager.reset();
		List<String> elementPaths = workTreeManager.extractZipAndUpdateWorkTreeMap(zip);
		zipImporter.add(elementPaths);
		// The update call is there so deletions from the wipe are also staged, not only the newly
		// added paths.
		zipImporter.update();

		return commit(GENERIC_USER_NAME, exportTime, COMMIT_MESSAGE_SYNCHRONIZATION);
	}

	/** Extract the initial elements, adds them and performs a single commit. */
	private boolean performInitialImport(ZipFile zip) throws GitBridgeException {
		// A delta export (one with a from time) as the first import gives an incomplete baseline;
		// it is still imported, with only a warning.
		if (!exportMetaData.isFullExport() && exportMetaData.getFromTime() != null) {
			LOGGER.warn("Initial commit to Git repository does not seem to be a full export.");
		}

		LOGGER.info("Created new git repository at " + zipImporter.getWorkTree().getAbsolutePath());
		List<String> elementPaths = workTreeManager.extractZipAndUpdateWorkTreeMap(zip);
		zipImporter.add(elementPaths);

		return commit(GENERIC_USER_NAME, exportTime, COMMIT_MESSAGE_INITIAL_IMPORT);
	}

	/** Initialize export meta-data. */
	private void initExportMetaData() {
		exportMetaData = null;

		// Metadata is not read when a full export is forced, so the fallback below always applies
		// in that case.
		if (!forceFullExport) {
			try {
				exportMetaData = new ExportMetaData(zipFile);
			} catch (GitBridgeException e) {
				LOGGER.warn(e.getMessage(), e);
			}
		}
		
		// Metadata without an export config id is treated as unusable and replaced by defaults
		// built from the force flag.
		if (exportMetaData == null || StringUtils.isEmpty(exportMetaData.getExportConfigId())) {
			exportMetaData = new ExportMetaData(forceFullExport);
		}

	}

	/** Builds the {@link BwPathTransformation}. */
	private BwPathTransformation createBwPathTransformation() throws GitBridgeException {
		List<Map<EBwTransformationFields, String>> transformationRecords = parseTableDumpXml(BW_TRANSFORMATIONS_XML,
				EBwTransformationFields.class, EBwTransformationFields.RSTRAN.name());

		List<Map<EBwDtpFields, String>> dtpRecords = parseTableDumpXml(BW_DTPS_XML, EBwDtpFields.class,
				EBwDtpFields.RSBKDTP.name());

		List<Map<EBwQueryFields, String>> queryRecords = parseTableDumpXml(BW_QUERIES_XML, EBwQueryFields.class,
				EBwQueryFields.RSRREPDIR.name());

		return new BwPathTransformation(transformationRecords, dtpRecords, queryRecords);
	}

	/** Parse a table dump file. */
	private <E extends Enum<E>> List<Map<E, String>> parseTableDumpXml(String xmlFileName, Class<E> enumClass,
			String recordTag) throws GitBridgeException {

		// The BW table dumps are optional; a missing entry yields no records instead of an error.
		if (zipFile.getEntry(xmlFileName) == null) {
			return CollectionUtils.emptyList();
		}

		AbapTableDumpXmlHandler<E> handler = new AbapTableDumpXmlHandler<>(enumClass, recordTag);
		String content = AbapGitImporterUtils.readContent(zipFile, xmlFileName);

		try {
			XMLUtils.parseSAX(content, handler);
		} catch (SAXException | IOException e) {
			throw new GitBridgeException("Unable to parse " + xmlFileName, e);
		}

		return handler.getRecords();
	}

	/** Derives the first commit time either from the first commit cluster or if it is empty, from the ZIP-File. */
	private Instant getFirstCommitTime(SortedSet<CommitCluster> commitClusters) throws GitBridgeException {
		if (commitClusters.isEmpty()) {
			// Keeps commits in order: if the last commit is newer than this export, the deletion
			// commit is placed 1 ms after it. For example, a last commit at 10:00:00.000 with an
			// export at 09:00 gives 10:00:00.001.
			if (zipImporter.getLastCommitTime().isAfter(exportTime)) { // look if we import zip that is behind the last commit
				return zipImporter.getLastCommitTime().plusMillis(1);
			}
			return exportTime;
		}
		// The set is sorted, so first() is the earliest cluster.
		return commitClusters.first().getCommitTime();
	}

	/**
	 * Adds and commits the elements that are given by the {@link CommitCluster}s.
	 */
	private boolean addAndCommitByCommitClusters(SortedSet<CommitCluster> commitClusters) throws GitBridgeException {
		boolean commitPerformed = false;

		for (CommitCluster commit : commitClusters) {
			List<String> paths = workTreeManager.getWorkTreePaths(commit.getElements());
			zipImporter.add(paths);
			// A cluster whose paths had no changes makes no commit; the result is only true if at
			// least one cluster commits.
			commitPerformed |= commit(commit.getCommitInfo().getUserName(), commit.getCommitTime(),
					commit.getCommitInfo().getCommitMessage());
		}

		return commitPerformed;
	}

	/** Builds the commit clusters from the object_meta_data.xml file. */
	private SortedSet<CommitCluster> buildCommitClusters() throws GitBridgeException {
		String metaDataXml = AbapGitImporterUtils.readContent(zipFile, AbapGitImporterUtils.OBJECT_META_DATA_XML_FILE);
		// The last commit time is passed on, presumably so cluster times can be kept after it. The
		// reader's internals are not shown here, so this is not certain.
		MetaDataReader metaDataReader = new MetaDataReader(metaDataXml, GENERIC_USER_NAME, exportTime,
				zipImporter.getLastCommitTime(), exportMetaData.getTimeZone(), maxCommitGapSeconds);

		return metaDataReader.buildCommitClusters();
	}

	/**
	 * Removes all deleted objects from the work tree, moves changed package
	 * paths and moves elements to their new paths. If anything changed, a
	 * commit is performed just before the given time.
	 * 
	 * @param commitBefore the time before which the commit is placed
	 * @return boolean true if a commit was performed.
	 */
	private boolean updateDeletionsAndMoves(Instant commitBefore) throws GitBridgeException {
		boolean filesRemoved = removeDeletedObjects();
		boolean packagesMoved = movePackagePaths();
		boolean elementsMoved = moveElements();

		if (filesRemoved || elementsMoved || packagesMoved) {
			// Placed 1 ms before the given time so that it sorts strictly before the first cluster
			// commit.
			return commit(GENERIC_USER_NAME, commitBefore.minusMillis(1), COMMIT_MESSAGE_DELETIONS_MOVES);
		}

		return false;
	}

	/**
	 * Performs a commit.
	 * 
	 * @param userName    The user name
	 * @param commitTime  The commit time
	 * @param comment     The comment
	 * @return {@code true} if a commit was successful, {@code false} if there was
	 *         nothing to commit.
	 * @throws GitBridgeException was not successful.
	 */
	private boolean commit(String userName, Instant commitTime, String comment) throws GitBridgeException {
		// Only the file name is put into the message, not the full local path.
		String zipFileName = StringUtils.getLastPart(zipFile.getName(), File.separatorChar);
		String message = comment 
		        + StringUtils.LINE_SEPARATOR 
		        + "(import from " 
				+ exportMetaData.getSapSystemId()
		        + " by " + zipFileName + ").";
		return zipImporter.commit(userName, ZipToGitImporterUtils.buildEmail(userName, emailDomain, "_"), commitTime,
				message, false);
	}

	/**
	 * Removes the element and all of its elements from the worktree (in case of
	 * function groups, classes and interfaces)
	 */
	private boolean removeObjectFromWorkTree(UniqueAbapElementName element) throws GitBridgeException {
		List<UniqueAbapElementName> elementsToDelete = new ArrayList<>();

		Set<UniqueAbapElementName> functionGroupIncludesForElement = getIncludesForFunctionGroup(element);

		// For a function group, its includes found in the work tree are deleted instead of the
		// group entry itself.
		if (!functionGroupIncludesForElement.isEmpty()) {
			elementsToDelete.addAll(functionGroupIncludesForElement);
		} else {
			elementsToDelete.add(element);
		}

		// Classes and interfaces also lose their child includes, which are stored as separate
		// elements.
		if (element.getObjectType() == EAbapObjectType.CLAS || element.getObjectType() == EAbapObjectType.INTF) {
			elementsToDelete.addAll(getClassChildElements(element));
		}

		return workTreeManager.removeElementsFromWorkTree(elementsToDelete) > 0;
	}

	/** Gets all includes for a function group element. */
	private Set<UniqueAbapElementName> getIncludesForFunctionGroup(UniqueAbapElementName functionGroup)
			throws GitBridgeException {
		if (functionGroup.getObjectType() != EAbapObjectType.FUGR) {
			return Collections.emptySet();
		}

		String functionGroupName = functionGroup.getObjectName();
		return workTreeManager.getElementsFromWorkTree((element, path) -> {
			if (element.getObjectType() != EAbapObjectType.FUGR) {
				return false;
			}

			ParsedAbapElementPath parsedPath = AbapGitImporterUtils.buildParsedAbapElementPath(path);

			return parsedPath.getFunctionGroup().equals(functionGroupName);
		});
	}

	/** Removes all deleted objects from the work tree. */
	private boolean removeDeletedObjects() throws GitBridgeException {
		String deletedXml = AbapGitImporterUtils.readContent(zipFile, AbapGitImporterUtils.DELETED_ELEMENTS_XML_FILE);

		DeletedElementsReader reader = new DeletedElementsReader(deletedXml);
		List<UniqueAbapElementName> deletedObjects = reader.getDeletedObjects();
		boolean wereFilesDeleted = false;

		for (UniqueAbapElementName elementToDelete : deletedObjects) {
			wereFilesDeleted |= removeObjectFromWorkTree(elementToDelete);
		}

		return wereFilesDeleted;
	}

	/**
	 * Move all file paths of moved elements to their new locations given by the
	 * moved.xml file.
	 * 
	 * @return boolean true if the moved.xml file contains moves. */
	private boolean moveElements() throws GitBridgeException {
		
		String movedElementsXml;
		try {
		    movedElementsXml = AbapGitImporterUtils.readContent(zipFile, AbapGitImporterUtils.MOVED_ELEMENTS_XML_FILE);
		} catch(GitBridgeException e) {
		    // A missing moved.xml is logged and treated as having no moves, so the deletions still
		    // go ahead.
		    LOGGER.error("Cannot perform moves since " + AbapGitImporterUtils.MOVED_ELEMENTS_XML_FILE + " is missing in " + zipFile, e);
		    return false;
		}

		MovedElementsReader reader = new MovedElementsReader(movedElementsXml);
		for (ElementMove move : reader.getMoves()) {
			UniqueAbapElementName element = move.getElement();

			Set<UniqueAbapElementName> functionGroupIncludesForElement = getIncludesForFunctionGroup(element);

			if (!functionGroupIncludesForElement.isEmpty()) {
				for (UniqueAbapElementName includeElement : functionGroupIncludesForElement) {
					workTreeManager.moveElement(move, includeElement);
				}

				// The includes of a function group are moved in place of the group itself, just as
				// in removal.
				continue;
			}

			workTreeManager.moveElement(move, element);

			moveClassAdditions(move, element);
		}

		return reader.hasMoves();
	}

	/** Moves the work tree paths of class additions to their new locations given by a move. */
	private void moveClassAdditions(ElementMove move, UniqueAbapElementName element) throws GitBridgeException {
		if (element.getObjectType() == EAbapObjectType.CLAS || element.getObjectType() == EAbapObjectType.INTF) {
			for (UniqueAbapElementName classAddition : getClassChildElements(element)) {
				workTreeManager.moveElement(move, classAddition);
			}
		}
	}

	/**
	 * Moves all packages and sub-packages from the old path to the new path
	 * as given by the changed_packages.xml file.
	 */
	private boolean movePackagePaths() throws GitBridgeException {
		String changedPackagesPathsXml;
		try {
		    changedPackagesPathsXml = AbapGitImporterUtils.readContent(zipFile,
		            AbapGitImporterUtils.CHANGED_PACKAGE_PATHS_XML_FILE);
		} catch(GitBridgeException e) {
		    // A missing changed_packages.xml is logged and treated as having no package changes.
		    LOGGER.error("Cannot perform packages moves since " + AbapGitImporterUtils.CHANGED_PACKAGE_PATHS_XML_FILE + " is missing in " + zipFile, e);
		    return false;
		}

		ChangedPackagePathsReader reader = new ChangedPackagePathsReader(changedPackagesPathsXml);

		for (Pair<String, String> fromTo : reader.getFromToPathsList()) {
			String sourcePath = fromTo.getFirst();
			String destinationPath = fromTo.getSecond();

			// Entries with an empty destination are skipped, yet they still count in hasChanges
			// and so can trigger a commit.
			if (StringUtils.isEmpty(destinationPath)) {
				continue;
			}

			workTreeManager.movePath(sourcePath, destinationPath);
		}

		return reader.hasChanges();
	}

	/**
	 * Gets all work tree entries for the child elements of a class.
	 * 
	 * Additional includes of the class are also part of this.
	 */
	private Set<UniqueAbapElementName> getClassChildElements(UniqueAbapElementName classElement)
			throws GitBridgeException {

		return workTreeManager.getElementsFromWorkTree((element, path) -> {
			if ((element.getObjectType() != EAbapObjectType.CLAS && element.getObjectType() != EAbapObjectType.INTF)
					|| element.equals(classElement)) {
				return false;
			}

			ParsedAbapElementPath parsedPath = AbapGitImporterUtils.buildParsedAbapElementPath(path);

			return parsedPath.getClassName().equals(classElement.getObjectName());
		});
	}

	/** Closes the {@link #zipFile} and the underlying {@link ZipToGitImporter}. */
	@Override
	public void close() {
		// The zip field may be null if no update ran; in that case it is left to
		// FileSystemUtils.close to handle it.
		FileSystemUtils.close(zipFile);
		zipImporter.close();
	}
}
