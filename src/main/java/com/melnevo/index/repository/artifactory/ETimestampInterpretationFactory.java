package com.melnevo.index.repository.artifactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Collection of ways to interpret a timestamp and their creation from an interpretation
 * descriptor.
 */
public enum ETimestampInterpretationFactory {
	/** Uses a java {@link SimpleDateFormat} as description */
	DATE {
		/** {@inheritDoc} */
		@Override
		protected ITimestampInterpretation createFromParameter(String parameter, ServerOptionIndex serverOptionIndex)
				throws RepositoryException {
			// SimpleDateFormat is not thread safe, and this instance is shared by every call of
			// the returned interpretation.
			final SimpleDateFormat dateFormat;
			try {
				// Only the pattern syntax is checked here. Pattern letters such as "Y" (week year)
				// versus "y" change the result without raising an error.
				dateFormat = new SimpleDateFormat(parameter);
			} catch (IllegalArgumentException e) {
				throw new RepositoryException("Invalid date format '" + parameter + "': " + e.getMessage(), e);
			}

			return new ITimestampInterpretation() {
				/** {@inheritDoc} */
				@Override
				public long interpretTimestamp(String value) throws RepositoryException {
					try {
						// parse reads only a leading prefix of the value, so trailing text after
						// the date is accepted. The default time zone applies.
						return dateFormat.parse(value).getTime();
					} catch (ParseException e) {
						throw new RepositoryException("Could no parse date value '" + value + "': " + e.getMessage());
					}
				}
			};
		}

	},

	/**
	 * Interprets the timestamp as unix timestamp in seconds or milliseconds marked by
	 * suffixes.
	 */
	TIMESTAMP {

		/** {@inheritDoc} */
		@Override
		protected ITimestampInterpretation createFromParameter(String parameter, ServerOptionIndex serverOptionIndex)
				throws RepositoryException {
			final long factor;
			// The parameter is case sensitive, unlike the descriptor name before the colon.
			switch (parameter) {
			case TIMESTAMP_SECONDS:
				// Convert seconds timestamp to milliseconds timestamp
				factor = 1000L;
				break;
			case TIMESTAMP_MILLIS:
				factor = 1L;
				break;
			default:
				throw new RepositoryException("Invalid timestamp parameter '" + parameter + "'.");
			}
			return new ITimestampInterpretation() {
				/** {@inheritDoc} */
				@Override
				public long interpretTimestamp(String value) throws RepositoryException {
					try {
						// Seconds are scaled to milliseconds, e.g. "1500000000" becomes
						// 1500000000000. Very large values overflow silently.
						return Long.parseLong(value) * factor;
					} catch (NumberFormatException e) {
						throw new RepositoryException(
								"Could no parse timestamp value '" + value + "': " + e.getMessage());
					}
				}
			};
		}

	},

	/** Tries to connect to Subversion repository to resolve timestamp. */
	SVN {
		/** {@inheritDoc} */
		@Override
		protected ITimestampInterpretation createFromParameter(String parameter, ServerOptionIndex serverOptionIndex)
				throws RepositoryException {
			// For svn and git the parameter is an account credentials id, not a format.
			return new SvnTimestampInterpretation(resolveCredentials(parameter, serverOptionIndex));
		}
	},

	/** Tries to connect to Git repository to resolve timestamp. */
	GIT {
		/** {@inheritDoc} */
		@Override
		protected ITimestampInterpretation createFromParameter(String parameter, ServerOptionIndex serverOptionIndex)
				throws RepositoryException {
			return new GitTimestampInterpretation(resolveCredentials(parameter, serverOptionIndex));
		}
	};

	/** Marker for timestamps in seconds. */
	private static final String TIMESTAMP_SECONDS = "seconds";

	/** Marker for timestamps in milli seconds. */
	private static final String TIMESTAMP_MILLIS = "millis";

	/**
	 * Creates an interpretation from a configuration string of the form
	 * {@code descriptor:parameter}. Throws a {@link RepositoryException} if the
	 * descriptor cannot be interpreted.
	 */
	public static ITimestampInterpretation createFromDescriptor(String descriptor, ServerOptionIndex serverOptionIndex)
			throws RepositoryException {
		// The limit of 2 splits on the first colon only, so date formats such as "HH:mm" stay
		// intact in the parameter.
		String[] parts = descriptor.split(":", 2);
		if (parts.length < 2) {
			// This always throws, so parts[1] below is only reached when a colon was present.
			throwInvalidException(descriptor, "missing colon!");
		}
		// The name is matched without regard to case, e.g. "Date:..." selects DATE.
		ETimestampInterpretationFactory value = EnumUtils.valueOfIgnoreCase(ETimestampInterpretationFactory.class,
				parts[0]);
		if (value == null) {
			throwInvalidException(descriptor, "Unknown interpretation: '" + parts[0] + "'");
		}

		return value.createFromParameter(parts[1], serverOptionIndex);
	}

	/**
	 * Class implementing this method is responsible to create the proper interpretation.
	 * 
	 * @throws RepositoryException
	 */
	protected abstract ITimestampInterpretation createFromParameter(String parameter, ServerOptionIndex serverOptionIndex)
			throws RepositoryException;

	/** Resolves the necessary account credentials. Throws if none could be found. */
	static AccountCredentialsOption resolveCredentials(String id, ServerOptionIndex serverOptionIndex)
			throws RepositoryException {
		try {
			AccountCredentialsOption credentials = ServerOptionRegistry.getInstance().getServerMultiOption(
					"account.credentials", id, AccountCredentialsOption.class, serverOptionIndex);
			// An entry with an empty url is treated as missing.
			if ((credentials == null) || (StringUtils.isEmpty(credentials.url))) {
				throw new RepositoryException("Credentials with id " + id + " not found!");
			}

			return credentials;
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Generates a {@link RepositoryException} for the given interpretation and message.
	 */
	private static void throwInvalidException(String descriptor, String message) throws RepositoryException {
		throw new RepositoryException("Invalid timestamp interpretation '" + descriptor + "': " + message);
	}

	/**
	 * Interface that should be implemented for all interpretations that have methods to
	 * interpret a timestamp string. Interpretations that hold open connections release
	 * them in {@link #close()}.
	 */
	public interface ITimestampInterpretation {

		/**
		 * Interprets the given timestamp string and returns the corresponding time in
		 * milliseconds. Throws a {@link RepositoryException} if the given string cannot
		 * be interpreted.
		 */
		long interpretTimestamp(String timestampString) throws RepositoryException;

		/** By default nothing needs to be done. */
		default void close() {
			// Nothing to do.
		}

	}

}
