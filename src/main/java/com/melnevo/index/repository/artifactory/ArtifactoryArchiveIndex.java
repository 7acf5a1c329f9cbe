package com.melnevo.index.repository.artifactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The store compresses values and is not rolled back with the rest of the index, so archive
 * contents and processed markers survive a rollback.
 */
@AIndex(name = "(dynamic)", options = {EStorageOption.COMPRESSED,
        EStorageOption.NO_ROLLBACK})
public class ArtifactoryArchiveIndex extends IndexBase implements IProjectIndexWithDynamicName {

    /** Default base name. */
    public static final String BASE_NAME = "artifactory-archive-content";

    // Each key kind starts with its own one-byte prefix so the five kinds never collide in the
    // shared store.
    private static final byte[] REVISION_TO_ARCHIVE_KEY_PREFIX = { 1 };

    private static final byte[] ARCHIVE_PROCESSED_KEY_PREFIX = { 2 };

    private static final byte[] PATH_KEY_PREFIX = { 3 };

    private static final byte[] CONTENT_KEY_PREFIX = { 4 };

    private static final byte[] REVISION_TO_TIMESTAMP_KEY_PREFIX = { 5 };

    /** Constructor. */
    public ArtifactoryArchiveIndex(IStore store) {
        super(store);
    }

    /** Store list of archive names for given revision. */
    public boolean updateArchivesForRevision(String revision, Collection<String> archives) throws StorageException {
        // Archives are compared as a sorted list, so the same set in a different order does not
        // count as a change.
        byte[] key = makeRevisionToArchivesKey(revision);
        ArrayList<String> sortedArtifacts = new ArrayList<>(CollectionUtils.sort(archives));
        ArrayList<String> list = StorageUtils.deserializeStringList(store.get(key));
        // Returns false when the stored list equals the new one; the caller treats true on an
        // already known revision as a reason to roll back.
        if (list != null && list.equals(sortedArtifacts)) {
            return false;
        }
        store.put(key, StorageUtils.serialize(sortedArtifacts));
        return true;
    }

    /** Return list archive names for given revision. */
    public List<String> getArchivesForRevision(String revision) throws StorageException {
        return StorageUtils.deserializeStringList(store.get(makeRevisionToArchivesKey(revision)));
    }

    /** Return whether given archive has already been added. */
    public boolean isArchiveProcessed(String archiveName) throws StorageException {
        return store.get(makeArchiveProcessedKey(archiveName)) != null;
    }

    /** Mark archive as successfully added. */
    public void setArchiveProcessed(String archiveName) throws StorageException {
        // Only the presence of the key matters; the prefix array is reused as a non-null marker
        // value.
        store.put(makeArchiveProcessedKey(archiveName), ARCHIVE_PROCESSED_KEY_PREFIX);
    }

    /** Stores content for revision. */
    public void setContent(String revision, String path, byte[] content) throws StorageException {
        // Content is keyed by its SHA-1 hash, so identical files from different paths or revisions
        // share one stored copy.
        byte[] contentHash = Digester.getSHA1().digest(content);
        byte[] contentKey = makeContentKey(contentHash);

        // The check for the key avoids writing the same content multiple times
        // in case it appears in different archives.
        if (store.get(contentKey) == null) {
            store.put(contentKey, content);
        }
        // The path key stores only the hash, which getContent uses to look up the bytes.
        store.put(makePathKey(revision, path), contentHash);
    }

    /** Return content for given paths. */
    public List<byte[]> getContent(String revision, List<String> paths) throws StorageException {
        List<byte[]> pathKeys = CollectionUtils.map(paths, path -> makePathKey(revision, path));
        // A path with no stored hash yields the bare content prefix as key, so its content lookup
        // returns whatever is under that prefix rather than failing.
        List<byte[]> contentKeys = CollectionUtils.map(store.get(pathKeys), value -> makeContentKey(value));
        return store.get(contentKeys);
    }

    /** Return all paths in the archive index for a given revision with their content hash */
    public Map<String, byte[]> getAllPathsForRevision(String revision) throws StorageException {
        // An empty path turns the path key into a scan prefix covering every path of this
        // revision.
        byte[] prefix = makePathKey(revision, "");
        Map<String, byte[]> result = new HashMap<>();
        store.scan(prefix, (key, value) -> {
            // Stripping the prefix leaves the path. If one revision string is a prefix of another
            // plus the separator byte, its scan can also match the longer revision's keys.
            String path = StringUtils.bytesToString(
                    Arrays.copyOfRange(key, prefix.length, key.length)
            );

            // The scan might be executed in parallel, thus the synchronized block here
            synchronized (result) {
                result.put(path, value);
            }
        });
        return result;
    }

    /**
     * Return timestamp (ms since epoch).
     *
     * @return The timestamp or -1 when timestamp was not set
     */
    public long getTimestampForRevision(String revision) throws StorageException {
        byte[] value = store.get(makeRevisionToTimestampKey(revision));
        // Missing timestamps are reported as -1 instead of null.
        if (value == null) {
            return -1L;
        }
        return ByteArrayUtils.byteArrayToLong(value);
    }

    /** Save timestamp (ms since epoch) for timestamp-part in revision string. */
    public void setTimestampForRevision(String revision, long timestamp) throws StorageException {
        store.put(makeRevisionToTimestampKey(revision), ByteArrayUtils.longToByteArray(timestamp));
    }

    /** Creates DB key for archive list. */
    private static byte[] makeRevisionToArchivesKey(String revision) {
        return ByteArrayUtils.concat(REVISION_TO_ARCHIVE_KEY_PREFIX, StringUtils.stringToBytes(revision));
    }

    /** Creates DB key indicating that the given archive has been processed. */
    private static byte[] makeArchiveProcessedKey(String archiveName) {
        return ByteArrayUtils.concat(ARCHIVE_PROCESSED_KEY_PREFIX, StringUtils.stringToBytes(archiveName));
    }

    /** Creates DB key for path in archive index */
    private static byte[] makePathKey(String revision, String path) {
        // The prefix byte is repeated between revision and path as a separator, e.g. revision "r1"
        // and path "a/b" give 3, r1, 3, a/b.
        return ByteArrayUtils.concat(PATH_KEY_PREFIX, StringUtils.stringToBytes(revision), PATH_KEY_PREFIX,
                StringUtils.stringToBytes(path));
    }

    /** Creates DB key for archive content */
    private static byte[] makeContentKey(byte[] hash) {
        if (hash == null) {
            // A null hash yields the bare prefix instead of throwing.
            return CONTENT_KEY_PREFIX;
        }
        return ByteArrayUtils.concat(CONTENT_KEY_PREFIX, hash);
    }

    /** Creates DB key for revision to timestamp mapping */
    private static byte[] makeRevisionToTimestampKey(String revision) {
        return ByteArrayUtils.concat(REVISION_TO_TIMESTAMP_KEY_PREFIX, StringUtils.stringToBytes(revision));
    }

}
