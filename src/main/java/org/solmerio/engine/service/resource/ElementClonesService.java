/*
 * Answers clone queries for one element or a whole subtree, using the path, history option and
 * recursion flag handed to processQuery. A non-recursive query returns the element's own clone
 * list, or an empty list when none is stored; a recursive query concatenates the clone lists of
 * every index entry returned for the path prefix.
 */
package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.code_clones.CloneListIndex;
import org.solmerio.engine.index.shared.CloneInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Service for retrieving clones for a resource or sub-tree.
 */
@ASolmeRioServiceDoc(description = "Returns the list of clones for an element or a resource sub-tree.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<CloneInfo>", description = "Returns the clones for the element provided after the slash. "
		+ "For recursive queries, these are all clones found in the sub-tree.")
public class ElementClonesService extends ResourceServiceBase {

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws StorageException {
		CloneListIndex index = openProjectIndex(CloneListIndex.class, historyAccessOption);

		if (!recursive) {
			ArrayList<CloneInfo> value = index.getValue(uniformPath);
			// Do not return null, but an empty list
			if (value == null) {
				value = new ArrayList<>();
			}
			return value;
		}

		// We collect clones for all elements in the sub-tree.
		PairList<String, ArrayList<CloneInfo>> classes = index.getEntriesStartingWith(uniformPath);
		List<CloneInfo> result = new ArrayList<>();
		for (int i = 0; i < classes.size(); i++) {
			result.addAll(classes.getSecond(i));
		}
		return result;
	}
}
