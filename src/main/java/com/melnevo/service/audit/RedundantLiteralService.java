/*
 * Lists redundant literals of the project that reach a minimum occurrence count and length, most
 * frequent first. process checks read permission, returns an empty list when the project schema
 * has no redundantliterals entry, then reads every entry of the redundant literal index, filters
 * by the two thresholds, wraps each survivor in RedundantLiteralInfo and sorts by count, highest
 * first.
 */
package com.melnevo.service.audit;

import com.melnevo.index.audit.analysis.redundantliterals.RedundantLiteralIndex;
import com.melnevo.index.audit.analysis.redundantliterals.RedundantLiteralInfoElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Provides a list of redundant literals with their associated files.
 *
 */
@ASolmeRioService(id = "redundant-literals", scope = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = RedundantLiteralService.MIN_LITERAL_SIZE, methods = {
				EHttpMethod.GET }, description = "The minimum literal size in characters.", required = true),
		@ASolmeRioServiceParameterDoc(name = RedundantLiteralService.MIN_OCCURRENCES, methods = {
				EHttpMethod.GET }, description = "The minimum occurrences of a literal.", required = true) })
public class RedundantLiteralService extends SolmeRioServiceBase {

	/** Min Literal Size Parameter */
	public static final String MIN_LITERAL_SIZE = "minLiteral";

	/** Min Occurrences Parameter */
	public static final String MIN_OCCURRENCES = "minOccurrences";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The permission check runs before any schema or index access.
		getPermissions().checkRead();

		// Checking the schema first avoids opening an index the project does not have; the empty
		// list keeps the response shape the same as a query with no matches.
		if (getProjectStorageSystem().getSchema().getEntry("redundantliterals") == null) {
			// no redundant literal index exists for the project
			return serializeObjectToHttp(new ArrayList<>(), query);
		}

		int minLiteralSize = query.getIntParameter(MIN_LITERAL_SIZE, 5);
		int minOccurrences = query.getIntParameter(MIN_OCCURRENCES, 10);

		// The empty prefix is a prefix of every key, so all index entries are fetched.
		PairList<String, RedundantLiteralInfoElement> literalAndInfos = openProjectIndex(RedundantLiteralIndex.class,
				determineHistoryOption(query)).getEntriesStartingWith("");

		List<RedundantLiteralInfo> redundantLiterals = new ArrayList<>();
		for (int i = 0; i < literalAndInfos.size(); ++i) {
			String literal = literalAndInfos.getFirst(i);
			RedundantLiteralInfoElement redundantLiteral = literalAndInfos.getSecond(i);
			// Both thresholds are inclusive and the length test subtracts two from the key length:
			// with the defaults 5 and 10, a 7-character key seen 10 times passes, while a
			// 6-character key does not.
			if (redundantLiteral.getCount() >= minOccurrences && literal.length() - 2 >= minLiteralSize) {
				redundantLiterals.add(new RedundantLiteralInfo(literal, redundantLiteral));
			}
		}

		// Collections.sort is stable, so literals with equal counts keep the order the index
		// returned them in.
		Comparator<RedundantLiteralInfo> byOccurencesReversed = Comparator
				.comparingInt((RedundantLiteralInfo info) -> info.occurrences).reversed();
		Collections.sort(redundantLiterals, byOccurencesReversed);

		return serializeObjectToHttp(redundantLiterals, query);
	}

	// Result row taking the count and file path list from the index element at construction.
	private static class RedundantLiteralInfo {

		/** The literal key */
		private final String literal;
		/** Number of occurrences */
		private final int occurrences;
		/** The list of files */
		private final List<String> files;

		/** c'tor */
		public RedundantLiteralInfo(String literal, RedundantLiteralInfoElement redundantLiteral) {
			this.literal = literal;
			this.occurrences = redundantLiteral.getCount();
			this.files = redundantLiteral.getFilePaths();
		}
	}

}
