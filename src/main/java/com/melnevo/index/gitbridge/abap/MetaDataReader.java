package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.solmerio.engine.abap.EMetaDataFields;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.engine.abap.util.AbapUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Reads meta data for elements from the meta_data XML file, in particular
 * creates commit clusters for all modifications.
 */
public class MetaDataReader extends AbapExportXmlTableReaderBase<EMetaDataFields> {

	/** Default logger. */
	private static final Logger LOGGER = Logger.getLogger(AbapGitImporter.class);

	/**
	 * Maps commit infos to all modifications having this commit info.
	 * Note that this map is only fully created after this reader finishes.
	 */
	private final Map<CommitInfo, List<Modification>> modificationsByCommitInfoMap = new HashMap<CommitInfo, List<Modification>>();
	
	/** The default modification time for elements with unparseable date. */
	private final Instant defaultModificationTime;

	/** Earliest possible commit time. */
	private final Instant earliestCommitTime;

	/** The timezone of the SAP system. */
	private final ZoneOffset sapTimeZone;

	/**
	 * Modifications without a transport are separated into different commits if
	 * the time gap between two modifications is more than this value in seconds.
	 */
	private final int maxCommitGapSeconds;

	/**
	 * Default commit user. Used as fallback in case the user in the meta data is
	 * null.
	 */
	private final String defaultUserName;

	/**
	 * Constructor.
	 * 
	 * @param metaDataXmlString     the XML string containing the meta data XML
	 *                              table.
	 * @param defaultUserName       the name of the user used for elements without
	 *                              user.
	 * @param defaultModificationTime the default modification time to use.
	 * @param earliestCommitTime    this time is used as commit time for modifications
	 *                              with date before this time.
	 * @param sapTimeZone           the time zone of the SAP system.
	 * @param maxCommitGapSeconds   this is the max gap in seconds between two
	 *                              modification to cluster them in the same commit
	 * @throws GitBridgeException if reading from the XML string fails.
	 */
	public MetaDataReader(String metaDataXmlString, String defaultUserName, Instant defaultModificationTime,
			Instant earliestCommitTime, ZoneOffset sapTimeZone, int maxCommitGapSeconds) throws GitBridgeException {
		super(metaDataXmlString, EMetaDataFields.class);
		// Both times are required because every modification falls back to or is clamped by them.
		CCSMAssert.isNotNull(defaultModificationTime, "Default modification time must not be null!");
		CCSMAssert.isNotNull(earliestCommitTime, "Time of earliest possible commit must not be null!");
		
		this.defaultUserName = defaultUserName;
		this.sapTimeZone = sapTimeZone;
		this.defaultModificationTime = defaultModificationTime;
		this.earliestCommitTime = earliestCommitTime;
		this.maxCommitGapSeconds = maxCommitGapSeconds;
		
		// All records are read during construction, so the map is complete before
		// buildCommitClusters can be called.
		readRecords();
	}

	/** {@inheritDoc} */
	@Override
	protected EMetaDataFields getRecordElement() {
		return EMetaDataFields.item;
	}

	/** {@inheritDoc} */
	@Override
	protected void processRecord() {
		// Records without a path are skipped, so they add no modification and no commit.
		if(StringUtils.isEmpty(getChildText(EMetaDataFields.PATH))) {
			// Ignore status only changes.
			return;
		}
		
		Instant lastUpdateDate = readLastUpdateDate();
		CommitInfo commitInfo = readCommitInfo();

		UniqueAbapElementName element = readElementName(EMetaDataFields.OBJNAME, EMetaDataFields.OBJTYPE);
		addModification(commitInfo, lastUpdateDate, element);
	}

	/**
	 * Reads the last update date from the meta data record fields. Falls back to
	 * the default modification time if the date is missing or invalid and never
	 * returns a time before the earliest commit time.
	 */
	private Instant readLastUpdateDate() {

		Instant lastUpdateDate = null;
		try {
			String updateDateString = getChildText(EMetaDataFields.UDAT);
			String updateTimeString = getChildText(EMetaDataFields.UTIME);
			lastUpdateDate = AbapUtils.buildUpdateDate(updateDateString, updateTimeString, TimeZone.getTimeZone(sapTimeZone)).toInstant();
		} catch (ParseException e) {
			LOGGER.warn("Unable to parse update date from meta data", e);
		}

		// Dates before 1970 are treated like unparseable ones and replaced by the default time.
		if (lastUpdateDate == null || lastUpdateDate.toEpochMilli() < 0) {
			lastUpdateDate = defaultModificationTime;
		}

		// The clamp runs after the fallback, so even the default time is never earlier than
		// earliestCommitTime.
		if (lastUpdateDate.isBefore(earliestCommitTime)) {
			lastUpdateDate = earliestCommitTime;
		}

		return lastUpdateDate;
	}

	/**
	 * Reads the user name and the transport of the current record and builds the
	 * commit info from them.
	 * 
	 * @return the created commit info.
	 */
	private CommitInfo readCommitInfo() {
		String userName = getChildText(EMetaDataFields.UNAM);
		// Only null falls back to the default user; an empty name is kept.
		if (userName == null) {
			userName = defaultUserName;
		}

		String transportRequestId = getChildText(EMetaDataFields.TR_ID);
		// Without a transport, commits are grouped per user only; with one, user, transport ID and
		// text form the key.
		if (StringUtils.isEmpty(transportRequestId)) {
			return new CommitInfo(userName);
		}
		return new CommitInfo(userName, transportRequestId, getChildText(EMetaDataFields.TR_TEXT));
	}

	/**
	 * Adds the given modification to the map of commit info modifications using the
	 * given commit info.
	 */
	private void addModification(CommitInfo commitInfo, Instant updateTime, UniqueAbapElementName element) {
		List<Modification> modificationsForCommitInfo = modificationsByCommitInfoMap.get(commitInfo);
		if (modificationsForCommitInfo == null) {
			modificationsForCommitInfo = new ArrayList<Modification>();
			modificationsByCommitInfoMap.put(commitInfo, modificationsForCommitInfo);
		}
		modificationsForCommitInfo.add(new Modification(updateTime, element));
	}

	/**
	 * Returns the sorted set of CommitClusters created from the incoming modifications.
	 * @return the created {@link CommitCluster}s.
	 */
	public SortedSet<CommitCluster> buildCommitClusters() {
		// Clusters of all commit infos are merged into one set ordered by CommitCluster's own
		// ordering; clusters that compare as equal are kept only once.
		SortedSet<CommitCluster> result = new TreeSet<>();
		for (CommitInfo commitInfo : modificationsByCommitInfoMap.keySet()) {
			result.addAll(buildCommitCluster(commitInfo));
		}
		return result;
	}

	/**
	 * Returns the CommitClusters for the modifications of the given commit info.
	 * Modifications with a transport form a single cluster; otherwise a new
	 * cluster is started whenever the gap between two modifications is too large.
	 */
	private List<CommitCluster> buildCommitCluster(CommitInfo commitInfo) {
		List<CommitCluster> result = new ArrayList<CommitCluster>();

		// Sort modification by their update date
		// to allow separation of commits by time gap
		List<Modification> commitInfoModifications = modificationsByCommitInfoMap.get(commitInfo);
		// The list is sorted in place, so later calls see it already sorted.
		Collections.sort(commitInfoModifications, new Comparator<Modification>() {

			@Override
			public int compare(Modification o1, Modification o2) {
				return o1.getUpdateDate().compareTo(o2.getUpdateDate());
			}
		});

		CommitCluster cluster = null;
		Instant previousUpdateTime = null;
		for (Modification modification : commitInfoModifications) {
			Instant modificationUpdateTime = modification.getUpdateDate();
			// For the first modification the gap becomes zero, and the null cluster starts the
			// first commit.
			if (previousUpdateTime == null) {
				previousUpdateTime = modificationUpdateTime;
			}

			if (cluster == null || isSeperateCommit(commitInfo, previousUpdateTime, modificationUpdateTime)) {
				// Start a new commit for the first modification or if there is a
				// large gap between modifications without transport
				cluster = new CommitCluster(commitInfo);
				result.add(cluster);
			}

			cluster.addElement(modification.getElement(), modificationUpdateTime);
			// The gap is measured between neighbouring modifications, not from the start of the
			// cluster. With a gap of 180, times 0, 100, 250 and 500 seconds form clusters {0, 100,
			// 250} and {500}.
			previousUpdateTime = modificationUpdateTime;
		}
		return result;
	}

	/**
	 * Checks whether a new commit should be used for the new modification.
	 * 
	 * @param commitInfo
	 *            the commit info of the new modification.
	 * @param previousModification
	 *            the update date of the previously added modification.
	 * @param currentModification
	 *            the update date of the modification to add.
	 * @return true if a new separate commit shall start for the new modification.
	 */
	private boolean isSeperateCommit(CommitInfo commitInfo, Instant previousModification, Instant currentModification) {
		long gap = Duration.between(previousModification, currentModification).getSeconds();
		// Transport commits are never split; otherwise a split needs a gap strictly greater than
		// the limit, so exactly 180 seconds stays in the same commit.
		return !commitInfo.hasTransport() && gap > maxCommitGapSeconds;
	}
	
	/**
	 * Represents a modification to an element as recorded in the meta data table.
	 */
	private class Modification {
		/** The element. */
		private final UniqueAbapElementName element;
		
		/** The update date. */
		private final Instant updateDate;
		
		/**
		 * Constructor.
		 * @param updateDate the update date.
		 * @param element the element.
		 */
		public Modification(Instant updateDate, UniqueAbapElementName element) {
			this.updateDate = updateDate;
			this.element = element;
		}
		
		/**
		 * @return the element.
		 */
		public UniqueAbapElementName getElement() {
			return element;
		}
		
		/**
		 * @return the update date.
		 */
		public Instant getUpdateDate() {
			return updateDate;
		}		
	}
}
