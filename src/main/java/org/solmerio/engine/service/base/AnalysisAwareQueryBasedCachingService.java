package org.solmerio.engine.service.base;

import java.util.Map;
import java.util.TreeMap;

import org.solmerio.engine.index.run.progress.AnalysisProgressIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ICacheableService;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.lib.commons.digest.Digester;

/**
 * Base class for project services whose results only depend on the query
 * (target, method, parameters), the user and the analysis state of the
 * project. The content hash changes whenever the analysis progresses, so
 * clients can reuse results until then.
 */
public abstract class AnalysisAwareQueryBasedCachingService extends SolmeRioServiceBase implements ICacheableService {

	/**
	 * {@inheritDoc}
	 * <p>
	 * Returns null (no caching) if the project has no analysis state yet (for
	 * the branch of the query).
	 */
	@Override
	public String generateContentHash(HttpQuery query) throws StorageException {
		HistoryAccessOption historyAccessOption;
		try {
			historyAccessOption = determineHistoryOption(query);
		} catch (BadRequestException e) {
			// not cached, processing reports the error
			return null;
		}
		String analysisEtag = openProjectIndex(AnalysisProgressIndex.class, historyAccessOption)
				.getAnalysisStateEtag();
		if (analysisEtag == null) {
			return null;
		}
		StringBuilder builder = new StringBuilder();
		// Newlines separate the fields so that adjacent values cannot run together into the same
		// string.
		builder.append(getClass().getName()).append('\n').append(info.getProjectName()).append('\n')
				.append(query.getMethod()).append('\n').append(query.getTarget()).append('\n');
		// The user name is part of the hash since results may differ per user; anonymous queries
		// leave the line empty.
		if (getUser() != null) {
			builder.append(getUser().getUsername());
		}
		builder.append('\n');
		// Sorting makes the hash independent of parameter order, e.g. "a=1&b=2" and "b=2&a=1" hash
		// alike.
		Map<String, String[]> sortedParameters = new TreeMap<>(query.getParameters());
		for (Map.Entry<String, String[]> parameter : sortedParameters.entrySet()) {
			builder.append(parameter.getKey()).append('=').append(String.join(",", parameter.getValue())).append('&');
		}
		// The analysis etag changes as the analysis progresses, which invalidates every earlier
		// hash.
		builder.append('\n').append(analysisEtag);
		return Digester.createMD5Digest(builder.toString());
	}

	/** {@inheritDoc} */
	@Override
	public int getMaxCacheSeconds(HttpQuery query) {
		// clients must revalidate, as new analysis results may arrive at any time
		return 0;
	}
}
