package com.melnevo.index.testgap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.region.SimpleRegion;

/**
 * A container class to wrap a HashMap of {@link OffsetBasedRegion} keys and
 * {@link MethodInfo} values. Deserializing a container's {@link MethodInfo}s
 * is done with serialization routines in {@link MethodInfo}.
 */
public class MethodInfoContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Keys are always exact OffsetBasedRegion instances. The put and lookup methods convert
	 * subclasses, because equals() would otherwise fail to match keys whose class differs.
	 */
	private final HashMap<OffsetBasedRegion, MethodInfo> methodInfosByRegion;

	/** Constructor */
	public MethodInfoContainer() {
		methodInfosByRegion = new HashMap<>();
	}

	/** Constructor */
	public MethodInfoContainer(Map<? extends OffsetBasedRegion, ? extends MethodInfo> m) {
		// The map's keys are copied as given and are not converted.
		methodInfosByRegion = new HashMap<>(m);
	}

	/** Answers whether this container is empty */
	public boolean isEmpty() {
		return methodInfosByRegion.isEmpty();
	}

	/** Get the {@link MethodInfo} that belongs to the given region */
	public MethodInfo getMethodInfo(OffsetBasedRegion region) {
		OffsetBasedRegion regionToUse = region;
		if (region.getClass() != OffsetBasedRegion.class) {
			// Normalize subclasses to a plain OffsetBasedRegion so that equals() matches
			// the stored keys
			regionToUse = new OffsetBasedRegion(region.getStart(), region.getEnd());
		}
		return methodInfosByRegion.get(regionToUse);
	}

	/** Removes a {@link MethodInfo} from this container */
	public void removeMethodInfo(OffsetBasedRegion region) {
		OffsetBasedRegion regionToUse = region;
		if (region.getClass() != OffsetBasedRegion.class) {
			// Normalize subclasses to a plain OffsetBasedRegion so that equals() matches
			// the stored keys
			regionToUse = new OffsetBasedRegion(region.getStart(), region.getEnd());
		}
		methodInfosByRegion.remove(regionToUse);
	}

	/** Put a {@link MethodInfo} into this container */
	public void putMethodInfo(OffsetBasedRegion region, MethodInfo methodInfo) {
		OffsetBasedRegion regionToUse = region;
		if (region.getClass() != OffsetBasedRegion.class) {
			// Normalize subclasses to a plain OffsetBasedRegion so that equals() matches
			// the stored keys
			regionToUse = new OffsetBasedRegion(region.getStart(), region.getEnd());
		}
		methodInfosByRegion.put(regionToUse, methodInfo);
	}

	/**
	 * Get entry set for iterating over pairs of {@link OffsetBasedRegion} keys and
	 * {@link MethodInfo} values.
	 */
	public Set<Map.Entry<OffsetBasedRegion, MethodInfo>> entrySet() {
		// Views of the live map; changes made through them affect this container.
		return methodInfosByRegion.entrySet();
	}

	/**
	 * Get set of {@link OffsetBasedRegion} keys contained in this container.
	 */
	public Set<OffsetBasedRegion> keySet() {
		// Views of the live map; changes made through them affect this container.
		return methodInfosByRegion.keySet();
	}

	/**
	 * Merge two {@link MethodInfoContainer}s. Entries of the second container take
	 * precedence over entries of the first one for the same region.
	 */
	public static MethodInfoContainer merge(MethodInfoContainer container1, MethodInfoContainer container2) {
		// Neither input container is modified.
		MethodInfoContainer result = new MethodInfoContainer();
		result.methodInfosByRegion.putAll(container1.methodInfosByRegion);
		result.methodInfosByRegion.putAll(container2.methodInfosByRegion);
		return result;
	}

	/**
	 * Deserializes the {@link MethodInfo} instances from the given byte array.
	 *
	 * @throws StorageException if the bytes cannot be read
	 */
	public static MethodInfoContainer deserialize(byte[] bytes) throws StorageException {
		MethodInfoContainer methodInfoContainer = new MethodInfoContainer();
		try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
				DataInputStream dataIn = new DataInputStream(byteArrayInputStream)) {

			// Reads records until the buffer is used up. Each record is a start int, an end int
			// and then a MethodInfo. A truncated record throws an IOException, which is rethrown
			// as StorageException.
			while (dataIn.available() > 0) {
				int startLine = dataIn.readInt();
				int endLine = dataIn.readInt();
				MethodInfo methodInfo = MethodInfo.deserializeFrom(dataIn);
				// Inserts directly, since the region is already a plain OffsetBasedRegion.
				methodInfoContainer.methodInfosByRegion.put(new OffsetBasedRegion(startLine, endLine), methodInfo);
			}
		} catch (IOException e) {
			throw new StorageException(e.getMessage(), e);
		}
		return methodInfoContainer;
	}

	/**
	 * Serializes the given {@link MethodInfo} instances to a byte array.
	 */
	public static byte[] serialize(MethodInfoContainer methodInfos) throws StorageException {
		try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				DataOutputStream dataOut = new DataOutputStream(byteArrayOutputStream)) {

			// Regions are written sorted by start and end, so equal containers always produce
			// identical bytes.
			for (OffsetBasedRegion region : CollectionUtils.sort(methodInfos.methodInfosByRegion.keySet(),
					SimpleRegion.START_AND_END_COMPARATOR)) {
				dataOut.writeInt(region.getStart());
				dataOut.writeInt(region.getEnd());
				methodInfos.methodInfosByRegion.get(region).serializeTo(dataOut);
			}
			return byteArrayOutputStream.toByteArray();
		} catch (IOException e) {
			throw new StorageException(e.getMessage(), e);
		}
	}

	@Override
	public int hashCode() {
		return Objects.hash(methodInfosByRegion);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MethodInfoContainer other = (MethodInfoContainer) obj;
		return Objects.equals(methodInfosByRegion, other.methodInfosByRegion);
	}

}
