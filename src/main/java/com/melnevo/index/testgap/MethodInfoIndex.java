package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Index keeping track of all methods created as a result of processing a
 * particular program element up to a certain point in time. The list of methods
 * for a particular program element may change over time as the program element
 * is compiled, processed or modified in other ways. The index keeps track of
 * the methods of a program element based on the <b>uniform path</b> of that
 * program element and additionally based on its region.
 * 
 * <p>
 * When using {@link MethodInfoContainer} values you cannot rely on
 * {@link MethodInfoContainer}s being non-empty. In some methods (for instance
 * {@link #getMethodInfosForExactPaths(List)}) an entry in the index may be
 * represented by a <code>null</code> {@link MethodInfoContainer}, which
 * indicates that the entry was not present in the index.
 */
@AIndex(name = MethodInfoIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class MethodInfoIndex extends SerializationBasedValueIndexBase<MethodInfoContainer>
        implements IProjectIndex {

    // Persistent name of this index; changing it detaches already stored data, since the store is
    // addressed through this name.
    public static final String INDEX_NAME = "tga-method-info";

    /**
     * Constructor.
     */
    public MethodInfoIndex(IStore store) {
        super(store);
    }

    /**
     * Returns the {@link MethodInfo} having the specified region and being part
     * of the {@link MethodInfoContainer} found at the specified location. If no
     * {@link MethodInfoContainer} is present at the location, <code>null</code>
     * will be returned.
     */
    public MethodInfo getMethodInfo(String uniformPath, OffsetBasedRegion region) throws StorageException {
        // A missing entry and a container without the region both yield null, so callers cannot
        // tell the two cases apart.
        MethodInfoContainer container = getValue(uniformPath);
        if (container == null) {
            return null;
        }
        return container.getMethodInfo(region);
    }

    /**
     * Returns a list of associated {@link MethodInfo} for all program elements
     * starting with the given prefix.
     */
    public List<AssociatedMethodInfo> getMethodInfosForPathPrefix(String uniformPathPrefix) throws StorageException {
        return getAssociatedMethodInfos(getEntriesStartingWith(uniformPathPrefix));
    }

    /**
     * Returns the entries for the given uniformPath as an associated list.
     */
    public List<AssociatedMethodInfo> getMethodInfosForExactPaths(List<String> uniformPaths) throws StorageException {
        // The values come back aligned with the input list, with null for absent paths, so zipping
        // pairs each path with its own container.
        List<MethodInfoContainer> values = getValues(uniformPaths);
        // Paths without an entry are dropped by the helper, so the result may hold fewer paths
        // than requested, or several infos per path.
        return getAssociatedMethodInfos(PairList.zip(uniformPaths, values));
    }

    /**
     * Returns the entries for the given list of uniformPathsAndRegions as an
     * associated list.
     */
    public List<AssociatedMethodInfo> getMethodInfosForExactPathsAndRegions(
            PairList<String, OffsetBasedRegion> uniformPathsAndRegions) throws StorageException {

        // Values are looked up by position; index i of the values lines up with pair i of the
        // input, and duplicate paths are fetched once per occurrence.
        List<MethodInfoContainer> values = getValues(uniformPathsAndRegions.extractFirstList());
        List<AssociatedMethodInfo> associatedMethodInfos = new ArrayList<AssociatedMethodInfo>();
        for (int i = 0; i < uniformPathsAndRegions.size(); i++) {
            String uniformPath = uniformPathsAndRegions.getFirst(i);
            OffsetBasedRegion region = uniformPathsAndRegions.getSecond(i);
            MethodInfoContainer container = values.get(i);

            // An absent path is skipped silently, but a present container without the requested
            // region counts as an inconsistency and aborts the whole call.
            if (container != null) {
                MethodInfo methodInfo = container.getMethodInfo(region);
                if (methodInfo == null) {
                    throw new StorageException("No method with region " + region + " found for " + uniformPath);
                }

                associatedMethodInfos.add(new AssociatedMethodInfo(uniformPath, region, methodInfo));
            }
        }

        return associatedMethodInfos;
    }

    /**
     * Sets the specified {@link MethodInfo} at the specified location, or
     * merges it into the {@link MethodInfoContainer} already found there.
     */
    public void setMethodInfo(String uniformPath, OffsetBasedRegion region, MethodInfo methodInfo)
            throws StorageException {
        // A single-entry container is built so that merging adds or replaces just this region and
        // keeps the other methods stored under the path.
        MethodInfoContainer container = new MethodInfoContainer(
                Collections.singletonMap(new OffsetBasedRegion(region.getStart(), region.getEnd()), methodInfo));
        setOrMergeValue(uniformPath, container, MethodInfoContainer::merge);
    }

    /**
     * Removes the {@link MethodInfo}s having the specified regions found at the
     * specified location.
     */
    public void removeMethodInfos(String uniformPath, Collection<OffsetBasedRegion> regions) throws StorageException {
        MethodInfoContainer container = getValue(uniformPath);
        if (container != null) {
            // The stored container is changed in place and then written back; regions that are not
            // present are ignored.
            regions.forEach(container::removeMethodInfo);

            // Empty containers are removed instead of stored, so a present key always holds at
            // least one method.
            if (container.isEmpty()) {
                removeValue(uniformPath);
            } else {
                setValue(uniformPath, container);
            }
        }
    }

    @Override
    protected MethodInfoContainer byteArrayToValue(byte[] bytes) throws StorageException {
        return MethodInfoContainer.deserialize(bytes);
    }

    @Override
    protected byte[] valueToByteArray(MethodInfoContainer methodInfos) throws StorageException {
        return MethodInfoContainer.serialize(methodInfos);
    }

    /**
     * Returns the method infos for all containers, skipping <code>null</code>
     * containers.
     */
    private static List<AssociatedMethodInfo> getAssociatedMethodInfos(
            PairList<String, MethodInfoContainer> containers) {
        List<AssociatedMethodInfo> associatedMethodInfos = new ArrayList<AssociatedMethodInfo>();

        for (Pair<String, MethodInfoContainer> container : containers) {
            // Null marks a path that had no entry in the index, not an empty container.
            if (container.getSecond() == null) {
                continue;
            }
            for (Map.Entry<OffsetBasedRegion, MethodInfo> entry : container.getSecond().entrySet()) {
                associatedMethodInfos
                        .add(new AssociatedMethodInfo(container.getFirst(), entry.getKey(), entry.getValue()));

            }
        }
        return associatedMethodInfos;
    }

    /**
     * Creates a key out of a uniformPath and an offsetBasedRegion.
     */
    public static String makeKeyFromPathAndRegion(String uniformPath, OffsetBasedRegion region) {
        // Key layout is path#!#start#!#end, for example "a/B.java#!#10#!#42" for the region from
        // 10 to 42.
        return uniformPath + "#!#" + region.getStart()
                + "#!#" + region.getEnd();
    }

    /**
     * Returns the region associated with the specified key. If the key
     * separator occurs in the uniformPath of the key, this will not work!
     */
    public static OffsetBasedRegion getRegion(String key) {
        // Splitting from the left means a separator inside the path shifts the parts, so parts 1
        // and 2 would no longer be the offsets.
        String[] parts = PartitionedIndexBase.KEY_SEPARATOR_PATTERN.split(key);
        return new OffsetBasedRegion(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
    }

    /**
     * Returns the uniformPath associated with the specified key.
     */
    public static String getUniformPath(String key) {
        // The limit of 2 keeps the remainder unsplit; only the text before the first separator is
        // returned.
        return PartitionedIndexBase.KEY_SEPARATOR_PATTERN.split(key, 2)[0];
    }

    /**
     * Returns the region and uniform path associated with the specified key.
     */
    public static Pair<String, OffsetBasedRegion> getUniformPathAndRegion(String key) {
        return new Pair<String, OffsetBasedRegion>(getUniformPath(key), getRegion(key));
    }
}
