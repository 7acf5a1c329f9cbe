package com.melnevo.core.authenticate.base;

import java.util.List;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Base strategy for the various authentication tool auto-completion service.
 */
public abstract class AutoCompletionStrategyBase<ServerDescription extends ServerDescriptionBase>
		extends AuthenticationToolServiceStrategyBase<ServerDescription> {

	/** Query parameter name specifying the service input. */
	public static final String INPUT_PARAMETER_NAME = "input";

	/** Query parameter name specifying the service limit. */
	public static final String LIMIT_PARAMETER_NAME = "limit";

	/** Default limit if query parameter is not set. */
	public static final int DEFAULT_LIMIT = 200;

	public AutoCompletionStrategyBase(NamedServer<ServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	@Override
	public Object process(
			HttpQuery query,
			ServerOptionIndex optionIndex,
			UserGroupIndex groupIndex,
			UserIndex userIndex,
			WorkerIndex workerIndex) throws AuthenticationToolServiceException, ServiceException {
		query.requireParameter(INPUT_PARAMETER_NAME);
		String currentInput = query.getStringParameter(INPUT_PARAMETER_NAME);
		// The limit defaults to 200 when absent; zero or negative values are rejected before any
		// remote lookup.
		int limit = query.getIntParameter(LIMIT_PARAMETER_NAME, DEFAULT_LIMIT);

		if (limit <= 0) {
			throw new BadRequestException("limit must be greater than zero.");
		}
		List<String> suggestions = getSuggestions(currentInput, limit);
		// Sorting happens in place, so getSuggestions must return a mutable list; order is plain
		// lexicographic and case-sensitive.
		suggestions.sort(String::compareTo);
		return suggestions;
	}

	/**
	 * Get suggestions based on the input up to the limit.
	 */
	protected abstract List<String> getSuggestions(String currentInput, int limit)
			throws AuthenticationToolServiceException;
}
