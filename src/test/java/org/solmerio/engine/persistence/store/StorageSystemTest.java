package org.solmerio.engine.persistence.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.keyed.query.QueryEngine;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.store.cassandra.CassandraStorageSystem;
import org.solmerio.engine.persistence.store.leveldb.LevelDBStorageSystem;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.persistence.store.rocksdb.RocksDBStorageSystem;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.lib.commons.collections.PairList;

/** Stores data through partitioned storage systems and reads it back, also by keyed-index queries. */
public class StorageSystemTest {

	/** Holds the RocksDB directory. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Partitions of one RocksDB system keep their values apart; puts and removes survive closing and reopening. */
	@Test
	public void testPartitionedRocksDBSurvivesReopen() throws Exception {
		File dir = folder.newFolder();
		// An empty suffix is enough, as each test gets a new temporary directory.
		assertSurvivesReopen(() -> new RocksDBStorageSystem(dir, 8), "");
	}

	/** The same for a LevelDB system. */
	@Test
	public void testPartitionedLevelDBSurvivesReopen() throws Exception {
		File dir = folder.newFolder();
		assertSurvivesReopen(() -> new LevelDBStorageSystem(dir, 8), "");
	}

	/**
	 * The same for a Cassandra system on localhost at the port of the system property cassandra.port (default 9142,
	 * where .ci/cassandra/start.sh starts one); the partitions get new names, as the database outlives the test.
	 */
	@Test
	public void testPartitionedCassandraSurvivesReopen() throws Exception {
		int port = Integer.getInteger("cassandra.port", 9142);
		// The nanoTime suffix gives new partition names on each run, because the Cassandra data
		// outlives the test.
		assertSurvivesReopen(() -> new CassandraStorageSystem(port), "-" + System.nanoTime());
	}

	/** Opens a storage system. */
	private interface IStorageSystemOpener {

		/** Opens the storage system. */
		IStorageSystem open() throws StorageException;
	}

	/**
	 * Partitions (with the suffix) of the storage system keep their values apart; puts and removes survive closing and
	 * reopening.
	 */
	private static void assertSurvivesReopen(IStorageSystemOpener opener, String suffix) throws Exception {
		IStorageSystem storageSystem = opener.open();
		PartitionedStorageSystem system = new PartitionedStorageSystem(storageSystem);
		IStore store = system.getPartition("p1" + suffix).openStore("s");
		store.put(bytes("k1"), bytes("v1"));
		store.put(PairList.zip(List.of(bytes("k2"), bytes("x"), bytes("k3\u00ff")), List.of(bytes("v2"), bytes("v3"),
				bytes("v4"))));
		// Removing after the batch put checks that x does not come back after reopening.
		store.remove(bytes("x"));
		system.getPartition("p2" + suffix).openStore("s").put(bytes("k1"), bytes("other"));
		system.getPartition("p3" + suffix).openStore("s").put(bytes("k1"), bytes("gone"));
		// Removing the store drops its content, so after reopening the p3 store returns null for
		// k1.
		system.getPartition("p3" + suffix).removeStore("s");
		// The system is closed before reopening, so every later read must come from persisted
		// data.
		storageSystem.close();

		storageSystem = opener.open();
		system = new PartitionedStorageSystem(storageSystem);
		store = system.getPartition("p1" + suffix).openStore("s");
		List<String> entries = new ArrayList<>();
		// The scan of prefix "k" yields the keys in order, without the removed x.
		store.scan(bytes("k"), (key, value) -> entries.add(string(key) + "=" + string(value)));
		assertEquals(List.of("k1=v1", "k2=v2", "k3\u00ff=v4"), entries);
		List<String> keys = new ArrayList<>();
		// Starting at k2 skips k1; scanKeys passes empty values, hence "k2=".
		store.scanKeys(bytes("k2"), null, (key, value) -> keys.add(string(key) + "=" + string(value)));
		assertEquals(List.of("k2=", "k3\u00ff="), keys);
		assertNull(store.get(bytes("x")));
		assertEquals("other", string(system.getPartition("p2" + suffix).openStore("s").get(bytes("k1"))));
		assertNull(system.getPartition("p3" + suffix).openStore("s").get(bytes("k1")));
		store.removeByPrefix(bytes("k"));
		// A multi-get returns null for each missing key; Arrays.asList is used because List.of
		// rejects null elements.
		assertEquals(Arrays.asList(null, null), store.get(List.of(bytes("k1"), bytes("k2"))));
		storageSystem.close();
	}

	/** Queries select the ids whose newest version (or version at the given time) matches. */
	@Test
	public void testKeyedIndexQuery() throws Exception {
		IStore store = new PartitionedStorageSystem(new InMemoryStorageSystem(null)).getPartition("p").openStore("i");
		KeyedObjectIndexBase<String[]> index = new KeyedObjectIndexBase<>(store, new Describer()) {};
		PairList<Long, String[]> versions = new PairList<>();
		// Id 1 has two versions: open at 10 and closed at 20, so its newest status is closed.
		versions.add(10L, new String[] { "1", "open", "5" });
		versions.add(20L, new String[] { "1", "closed", "5" });
		versions.add(10L, new String[] { "2", "open", "12" });
		versions.add(30L, new String[] { "3", "open", "3" });
		index.store(versions);

		assertEquals("closed", index.getById("1")[1]);
		// Newest versions are 1 (closed, 5), 2 (open, 12) and 3 (open, 3); only 2 is open with
		// size over 4, and OPEN also matches open.
		assertEquals(List.of("2"), QueryEngine.selectIds(index, "status = OPEN and size > 4"));
		// At time 15, id 1 is still open (size 5), 2 is open (12) and 3 does not exist yet (30),
		// so 1 and 2 match.
		assertEquals(List.of("1", "2"), QueryEngine.selectIds(index, "status = open && size >= 5", 15,
				IQueryPreprocessor.empty()));
		// 1 matches on status closed, 2 on size 12 not below 10; 3 (open, 3) matches neither.
		assertEquals(List.of("1", "2"), QueryEngine.selectIds(index, "status in <closed, gone> or not size < 10"));
		// 1 is closed; of 2 (12) and 3 (3) only 3 has size below 4.
		assertEquals(List.of("3"), QueryEngine.selectIds(index, "status != closed and (size < 4 or size > 20)"));
	}

	/** Describes objects given as [id, status, size]. */
	private static class Describer implements IKeyedObjectDescriber<String[]> {

		/** The attribute names, in array order. */
		private static final List<String> KEYS = List.of("id", "status", "size");

		@Override
		public String getId(String[] object) {
			return object[0];
		}

		@Override
		public List<String> getKeys(String[] object) {
			return KEYS;
		}

		@Override
		public Function<String[], String> getValueAccessor(String key) {
			// Only the three listed keys are valid; any other key gives index -1.
			return object -> object[KEYS.indexOf(key)];
		}

		@Override
		public EKeyedObjectType getType(String key) {
			// Size is numeric so that 12 > 4 holds, although "12" sorts before "4" as a string.
			return key.equals("size") ? EKeyedObjectType.NUMBER : EKeyedObjectType.STRING;
		}

		@Override
		public byte[] serialize(String[] object) {
			// Values must not contain commas, or splitting on read yields a different array.
			return bytes(String.join(",", object));
		}

		@Override
		public String[] deserialize(byte[] value) {
			return string(value).split(",");
		}
	}

	/** Returns the UTF-8 bytes of the string. */
	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/** Returns the string of the UTF-8 bytes. */
	private static String string(byte[] b) {
		return new String(b, StandardCharsets.UTF_8);
	}
}
