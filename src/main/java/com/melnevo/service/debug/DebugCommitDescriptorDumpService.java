/*
 * Writes every commit descriptor in the project's commit descriptor index to the dump, ordered by
 * the descriptors' natural ordering, each followed by its parent commits indented by four spaces.
 */
package com.melnevo.service.debug;

import java.io.PrintWriter;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;

/**
 * This is a debugging tool that dumps the contents of the commit descriptor index.
 */
@ASolmeRioService(id = "debug-dump-commit-descriptors", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Dumps the contents of the commit descriptor index.")
public class DebugCommitDescriptorDumpService extends DebugDumpServiceBase {

	@Override
	protected void generateDump(PrintWriter writer) throws StorageException {
		CommitDescriptorIndex index = openCommitDescriptorIndex();
		// Sorting uses the descriptors' own ordering, so the output order does not depend on the
		// order in which getAllCommits returns them.
		index.getAllCommits().stream().sorted().forEach(commit -> dumpCommit(commit, writer));
	}

	private static void dumpCommit(ParentedCommitDescriptor commit, PrintWriter writer) {
		writer.println(commit);
		// Each parent gets its own line under the child, so a commit without parents prints as a
		// single line.
		commit.getParentCommits().forEach(parent -> writer.println("    " + parent));
	}
}
