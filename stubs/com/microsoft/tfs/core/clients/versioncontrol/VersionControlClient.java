// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.clients.versioncontrol;

import com.microsoft.tfs.core.TFSConnection;
import com.microsoft.tfs.core.TFSTeamProjectCollection;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.BranchObject;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.BranchProperties;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Change;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Changeset;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.DeletedState;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Item;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemIdentifier;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemSet;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemType;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.RecursionType;
import com.microsoft.tfs.core.clients.versioncontrol.specs.DownloadSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.ItemSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.ChangesetVersionSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.DateVersionSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.VersionSpec;
import com.microsoft.tfs.core.exceptions.TECoreException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the TFS SDK's VersionControlClient: history, items, branches and file content,
 * read from the changeset folders of the local folder served (layout: {@link TFSConnection}).
 * The files at a version are those added or edited by the changesets up to it and not deleted
 * since; folders are the parents of those files.
 */
public class VersionControlClient {

	/** The connection. */
	private final TFSTeamProjectCollection connection;

	/** Changesets read so far, by number (changesets never change once written). */
	private final Map<Integer, Changeset> changesets = new HashMap<>();

	/** The version of {@link #tree}. */
	private int treeVersion = 0;

	/** The files at {@link #treeVersion}, by lower-case server path. */
	private final Map<String, Item> tree = new TreeMap<>();

	/** Creates the client of the connection. */
	public VersionControlClient(TFSTeamProjectCollection connection) {
		this.connection = connection;
	}

	/** Returns the connection. */
	public TFSTeamProjectCollection getConnection() {
		return connection;
	}

	/** Returns the number of the latest changeset, 0 if there is none. */
	public synchronized int getLatestChangesetID() {
		NavigableSet<Integer> ids = changesetIds();
		return ids.isEmpty() ? 0 : ids.last();
	}

	/** Returns a changeset; the flags and filters are accepted for the caller and change nothing. */
	public synchronized Changeset getChangeset(int changesetId, boolean includeChanges, boolean includeDownloadInfo,
			String[] changePropertyFilters, String[] itemPropertyFilters) {
		if (!changesetIds().contains(changesetId)) {
			throw new TECoreException("Changeset " + changesetId + " does not exist");
		}
		return changeset(changesetId);
	}

	/** Returns the changes of a changeset sorted by path: after lastItem (if given), at most pageSize. */
	public synchronized Change[] getChangesForChangeset(int changesetId, boolean includeDownloadInfo, int pageSize,
			ItemSpec lastItem, String[] itemPropertyFilters, boolean includeMergeSourceInfo) {
		List<Change> result = new ArrayList<>();
		for (Change change : getChangeset(changesetId, true, includeDownloadInfo, null, itemPropertyFilters).getChanges()) {
			if (result.size() < pageSize && (lastItem == null
					|| change.getItem().getServerItem().compareToIgnoreCase(lastItem.getItem()) > 0)) {
				result.add(includeMergeSourceInfo ? change : new Change(change.getItem(), null, change.isDelete()));
			}
		}
		return result.toArray(new Change[0]);
	}

	/**
	 * Returns the changesets from..to (both inclusive; null means first or the given version) by
	 * the user (null: any) that change the path as told by the recursion, sorted by number and
	 * at most maxCount. The deletion id and the flags are accepted for the caller and change
	 * nothing.
	 */
	public synchronized Changeset[] queryHistory(String path, VersionSpec version, int deletionId, RecursionType recursion,
			String user, VersionSpec versionFrom, VersionSpec versionTo, int maxCount, boolean includeChanges,
			boolean slotMode, boolean generateDownloadUrls, boolean sortAscending) {
		int from = versionFrom == null ? 1 : resolve(versionFrom, true);
		int to = resolve(versionTo == null ? version : versionTo, false);
		List<Changeset> result = new ArrayList<>();
		for (int id : to < from ? Collections.<Integer> emptySet() : changesetIds().subSet(from, true, to, true)) {
			Changeset changeset = changeset(id);
			if (user != null && !user.equalsIgnoreCase(changeset.getOwner())) {
				continue;
			}
			for (Change change : changeset.getChanges()) {
				if (matches(change.getItem().getServerItem(), path, recursion)) {
					result.add(changeset);
					break;
				}
			}
		}
		if (!sortAscending) {
			Collections.reverse(result);
		}
		return result.subList(0, Math.min(maxCount, result.size())).toArray(new Changeset[0]);
	}

	/** Returns the file or folder at the path and version; throws if there is none. */
	public Item getItem(String path, VersionSpec version, DeletedState deletedState, boolean includeDownloadInfo) {
		return getItem(path, version, deletedState);
	}

	/** Returns the file or folder at the path and version; throws if there is none. */
	public synchronized Item getItem(String path, VersionSpec version, DeletedState deletedState) {
		// deletedState is ignored and deleted items are never returned, unlike the SDK, which
		// returns them for DELETED or ANY.
		List<Item> items = items(path, resolve(version, false), RecursionType.NONE, null);
		if (items.isEmpty()) {
			throw new TECoreException("No item " + path + " at the given version");
		}
		return items.get(0);
	}

	/** Returns the latest files and folders at and below the path as told by the recursion. */
	public synchronized ItemSet getItems(String path, RecursionType recursion) {
		return new ItemSet(items(path, getLatestChangesetID(), recursion, null).toArray(new Item[0]));
	}

	/** Returns the items of the type at and below the path at the version; download URLs are always included. */
	public synchronized ItemSet getItems(String path, VersionSpec version, RecursionType recursion,
			DeletedState deletedState, ItemType itemType, boolean includeDownloadInfo) {
		return new ItemSet(items(path, resolve(version, false), recursion, itemType).toArray(new Item[0]));
	}

	/** Returns one item set for each spec, with the items of the type at the version. */
	public synchronized ItemSet[] getItems(ItemSpec[] itemSpecs, VersionSpec version, DeletedState deletedState,
			ItemType itemType) {
		ItemSet[] result = new ItemSet[itemSpecs.length];
		for (int i = 0; i < itemSpecs.length; i++) {
			result[i] = getItems(itemSpecs[i].getItem(), version, itemSpecs[i].getRecursionType(), deletedState, itemType,
					true);
		}
		return result;
	}

	/**
	 * Returns the branches of branches.properties rooted at the item (NONE, ONE_LEVEL) or at or
	 * below it (FULL); with a version, only those whose root exists at that version.
	 */
	public synchronized BranchObject[] queryBranchObjects(ItemIdentifier item, RecursionType recursion) {
		File branchesFile = new File(connection.getLocalRoot(), "branches.properties");
		List<BranchObject> result = new ArrayList<>();
		if (!branchesFile.isFile()) {
			return new BranchObject[0];
		}
		Properties branches = TFSConnection.readProperties(branchesFile);
		for (String root : new TreeSet<>(branches.stringPropertyNames())) {
			if (!matches(root, item.getItem(), recursion == RecursionType.FULL ? RecursionType.FULL : RecursionType.NONE)) {
				continue;
			}
			if (item.getVersion() != null && items(root, resolve(item.getVersion(), false), RecursionType.NONE, null).isEmpty()) {
				continue;
			}
			String parent = branches.getProperty(root).trim();
			result.add(new BranchObject(new BranchProperties(new ItemIdentifier(root),
					parent.isEmpty() ? null : new ItemIdentifier(parent))));
		}
		return result.toArray(new BranchObject[0]);
	}

	/** Writes a file's content to the stream, unpacking it if it is gzip-compressed and autoGunzip is set. */
	public void downloadFileToStream(DownloadSpec downloadSpec, OutputStream outputStream, boolean autoGunzip)
			throws IOException {
		byte[] content = Files.readAllBytes(Paths.get(URI.create(downloadSpec.getDownloadURL())));
		if (autoGunzip && content.length > 1 && content[0] == (byte) 0x1f && content[1] == (byte) 0x8b) {
			try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(content))) {
				in.transferTo(outputStream);
			}
		} else {
			outputStream.write(content);
		}
	}

	/** Returns the numbers of all changesets. */
	private NavigableSet<Integer> changesetIds() {
		NavigableSet<Integer> ids = new TreeSet<>();
		String[] names = new File(connection.getLocalRoot(), "changesets").list();
		for (String name : names == null ? new String[0] : names) {
			if (name.matches("[0-9]+")) {
				ids.add(Integer.valueOf(name));
			}
		}
		return ids;
	}

	/** Returns a changeset, reading it on first use. */
	private Changeset changeset(int id) {
		return changesets.computeIfAbsent(id,
				key -> new Changeset(new File(new File(connection.getLocalRoot(), "changesets"), String.valueOf(key)), key));
	}

	/** Returns the changeset number a spec stands for, as the lower or the upper end of a range. */
	private int resolve(VersionSpec spec, boolean lowerEnd) {
		if (spec instanceof ChangesetVersionSpec) {
			return ((ChangesetVersionSpec) spec).getChangeset();
		}
		if (!(spec instanceof DateVersionSpec)) {
			return getLatestChangesetID();
		}
		long time = ((DateVersionSpec) spec).getDate().getTimeInMillis();
		NavigableSet<Integer> ids = changesetIds();
		int result = lowerEnd ? ids.isEmpty() ? 1 : ids.last() + 1 : 0;
		for (int id : ids) {
			long changesetTime = changeset(id).getDate().getTimeInMillis();
			if (lowerEnd && changesetTime >= time) {
				return id;
			}
			if (!lowerEnd && changesetTime <= time) {
				result = id;
			}
		}
		return result;
	}

	/** Returns the files (and, unless itemType is FILE, folders) at the version at the path, sorted by path. */
	private List<Item> items(String path, int version, RecursionType recursion, ItemType itemType) {
		if (version < treeVersion) {
			tree.clear();
			treeVersion = 0;
		}
		for (int id : changesetIds().subSet(treeVersion, false, Math.max(treeVersion, version), true)) {
			for (Change change : changeset(id).getChanges()) {
				if (change.isDelete()) {
					tree.remove(change.getItem().getServerItem().toLowerCase());
				} else {
					tree.put(change.getItem().getServerItem().toLowerCase(), change.getItem());
				}
			}
		}
		treeVersion = Math.max(treeVersion, version);

		Map<String, Item> result = new TreeMap<>();
		for (Item file : tree.values()) {
			String serverItem = file.getServerItem();
			if (itemType != ItemType.FOLDER && matches(serverItem, path, recursion)) {
				result.put(serverItem.toLowerCase(), file);
			}
			for (int slash = serverItem.indexOf('/'); itemType != ItemType.FILE && slash > 0; slash = serverItem.indexOf('/', slash + 1)) {
				String folder = serverItem.substring(0, Math.max(slash, 2));
				if (matches(folder, path, recursion)) {
					result.putIfAbsent(folder.toLowerCase(), new Item(folder, ItemType.FOLDER, null));
				}
			}
		}
		return new ArrayList<>(result.values());
	}

	/** Returns whether the server item is the path (NONE), also a direct child (ONE_LEVEL) or at any depth below it (FULL). */
	private static boolean matches(String serverItem, String path, RecursionType recursion) {
		String item = normalize(serverItem);
		String base = normalize(path);
		if (item.equals(base)) {
			return true;
		}
		String prefix = base.endsWith("/") ? base : base + "/";
		if (!item.startsWith(prefix) || recursion == RecursionType.NONE) {
			return false;
		}
		return recursion == RecursionType.FULL || item.indexOf('/', prefix.length()) < 0;
	}

	/** Lower-cases a server path and strips a trailing slash, except from the root "$/". */
	private static String normalize(String path) {
		String result = path.toLowerCase();
		return result.length() > 2 && result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
	}
}
