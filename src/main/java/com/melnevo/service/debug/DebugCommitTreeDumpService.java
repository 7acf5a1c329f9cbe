/*
 * Finds every store in the project schema whose index class is the commit tree index and writes a
 * headed section for each one, listing that tree's nodes. Nodes are ordered by original timestamp,
 * with ties broken by branch name. Each node line shows state and both timestamps and is followed
 * by its parent revisions, indented.
 */
package com.melnevo.service.debug;

import java.io.PrintWriter;
import java.util.Comparator;

import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;

/**
 * This is a debugging tool that dumps the contents of all known indexes managing a commit tree.
 */
@ASolmeRioService(id = "debug-dump-commit-tree", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Dumps the contents of all commit tree indexes.")
public class DebugCommitTreeDumpService extends DebugDumpServiceBase {

	@Override
	protected void generateDump(PrintWriter writer) throws StorageException {
		for (String storeName : getProjectStorageSystem().getSchema().getEntryNames()) {
			SchemaEntry entry = getProjectStorageSystem().getSchema().getEntry(storeName);
			// Matching compares the registered class name string, so only stores registered under
			// exactly this class name are dumped.
			if (CommitTreeIndex.class.getName().equals(entry.getIndexClass())) {
				dumpCommitTree(writer, storeName);
			}
		}
	}

	private void dumpCommitTree(PrintWriter writer, String storeName) throws StorageException {
		writer.println("Commit Tree for Index " + storeName);
		writer.println("========================");
		writer.println();

		CommitTreeIndex index = openProjectIndex(CommitTreeIndex.class, storeName, null);
		CommitTree tree = index.loadTree();
		// Example: nodes with timestamps 5 on "main", 5 on "dev" and 3 on "main" print in the
		// order 3/main, 5/dev, 5/main.
		tree.getAllNodes().stream()
				.sorted(Comparator.comparingLong(ICommitTreeNode::getOriginalTimestamp)
						.thenComparing(node -> node.getRevision().getBranchName()))
				.forEach(node -> dumpTreeNode(node, writer));
		writer.println();
	}

	private static void dumpTreeNode(ICommitTreeNode node, PrintWriter writer) {
		// Only CommitTreeNode exposes a state, so any other implementation of the node interface
		// prints "unknown".
		String state = "unknown";
		if (node instanceof CommitTreeNode) {
			state = ((CommitTreeNode) node).getState().name();
		}
		writer.println(
				node.getRevision() + " (state: " + state + ", timestamp: " + node.getOriginalTimestamp() + ", adjusted: "
						+ node.getAdjustedTimestamp());
		node.getParentRevisions().forEach(parent -> writer.println("    " + parent));
	}
}
