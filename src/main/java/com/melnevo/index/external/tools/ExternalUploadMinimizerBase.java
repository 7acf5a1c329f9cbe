package com.melnevo.index.external.tools;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipOutputStream;

import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;

/**
 * Base class for backup modifier tools that minimize an external upload store by removing unnecessary data.
 */
public abstract class ExternalUploadMinimizerBase extends BackupModifierToolBase {

	@Override
	protected void processStore(InMemoryStore store, ZipOutputStream zos) throws StorageException, IOException {
		// Reads through a compressing wrapper so the stored values come back decompressed.
		CompressingStore compressedInputStore = new CompressingStore(store);

		List<ParentedCommitDescriptor> commits = HistoryUtils
				.extractCommitDescriptorsFromRawBranchedStore(compressedInputStore);
		// Groups by branch name; grouping keeps each branch's commits in the order they were
		// extracted.
		Map<String, List<ParentedCommitDescriptor>> commitsByBranch = commits.stream()
				.collect(Collectors.groupingBy(commit -> commit.getBranchName()));

		InMemoryStore outputStore = new InMemoryStore();
		// The subclass writes through compression, but the zip receives the raw store with its
		// compressed values.
		CompressingStore compressedOutputStore = new CompressingStore(outputStore);
		minimizeStore(compressedInputStore, compressedOutputStore, commitsByBranch);

		writeOutputStore(zos, outputStore);
	}

	/**
	 * Minimizes the contents of the store by removing redundant content. Reads data from the inputStore and stores the
	 * minimized data into the outputStore.
	 */
	protected abstract void minimizeStore(CompressingStore inputStore, CompressingStore outputStore,
			Map<String, List<ParentedCommitDescriptor>> commitsByBranch) throws StorageException;
}
