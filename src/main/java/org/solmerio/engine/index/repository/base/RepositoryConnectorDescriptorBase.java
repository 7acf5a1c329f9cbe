package org.solmerio.engine.index.repository.base;

import java.nio.charset.Charset;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.repository.RepositoryChangeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Base class for repository connectors */
public abstract class RepositoryConnectorDescriptorBase extends ConnectorDescriptorBase {

	/** Repository identifier pattern is restricted to some special chars */
	private static final Pattern REPOSITORY_IDENTIFIER_PATTERN = Pattern.compile("[a-zA-Z0-9_-]+");

	/**
	 * Unique identifier used to distinguish the repository. Must be unique within a
	 * single project configuration and will be shown in the project layout so
	 * should have a discernible value.
	 */
	@AConfigExposed(name = "Repository identifier", description = "A unique identifier used to reference the repository. " +
			"This is also shown in the UI and should have a meaningful value.")
	protected String repositoryIdentifier = "repository1";

	/** Controls if the repository identifier is added to file paths */
	@AConfigExposed(name = "Prepend repository identifier", visibility = EConfigVisibility.EXPERT, description =
			"Whether to include the repository identifier as a prefix for the created file paths.")
	public boolean prependRepositoryIdentifier = false;

	/** Include patterns for input files */
	@AConfigExposed(name = "Included file names", description = "Ant patterns describing the files to be read from the repository. Patterns can be inserted in two ways:\n"
			+ "1. Multiple lines where each pattern is inserted in a new line, e.g.:\n"
			+"    **.java\n"
			+"    **/*.js\n"
			+"2. Single line with patterns separated by a comma, e.g. **.java, **/*.js", multilineText = true)
	public final List<String> codeIncludePatterns = new ArrayList<>();

	/** Exclude patterns for input files */
	@AConfigExposed(name = "Excluded file names", description = "Ant patterns describing the files to be excluded from the repository. Patterns can be inserted in two ways:\n"
			+ "1. Multiple lines where each pattern is inserted in a new line, e.g.:\n"
			+"    **/*test/*\n"
			+"    **/*Test*\n"
			+"2. Single line with patterns separated by a comma, e.g. **/*test/*, **/*Test*", multilineText = true)
	public final List<String> codeExcludePatterns = new ArrayList<>();

	/** Whether to read branches */
	@AConfigExposed(name = "Enable branch analysis", visibility = EConfigVisibility.ADVANCED, description = "Whether not only the main line but also branches should be analyzed.")
	public boolean branchingEnabled = branchingEnabledDefaultValue();

	/** Include patterns for branches */
	@AConfigExposed(name = "Included branches", visibility = EConfigVisibility.ADVANCED, description = "Regex patterns describing the branches to be read from the repository. Patterns can be separated by comma or newline. Leave empty to include all branches.", multilineText = true)
	public final List<String> branchIncludePatterns = new ArrayList<>(Arrays.asList(".*"));

	/** Exclude patterns for branches */
	@AConfigExposed(name = "Excluded branches", visibility = EConfigVisibility.ADVANCED, description = "Regex patterns describing the branches to be excluded from the repository. Patterns can be separated by comma or newline", multilineText = true)
	protected final List<String> branchExcludePatterns = new ArrayList<>();

	/** Start revision or date */
	@AConfigExposed(name = "Start revision", visibility = EConfigVisibility.ADVANCED, description = "The first date or revision to be read. If left empty, the entire history will be read.")
	public String startRevision = dateStringOneYearAgo();

	/** End revision or date */
	@AConfigExposed(name = "End revision", visibility = EConfigVisibility.EXPERT, description = "The last date or revision to be read. If left empty, the history up to the latest revision is read.")
	public String endRevision = null;

	/** Regex filter */
	@AConfigExposed(name = "Text filter", visibility = EConfigVisibility.EXPERT, description = "A comma-separated list of regular expressions describing what parts of a file "
			+ "should be excluded from analysis, e.g. generated code. The syntax conforms to Java regular "
			+ "expressions. Make sure to escape reserved characters like '(', ')' or '.' properly with the "
			+ "escape character '\\'.")
	private final List<String> textFilter = new ArrayList<>();

	/** Content exclude filter */
	@AConfigExposed(name = "Content exclude", visibility = EConfigVisibility.ADVANCED, description = "A comma-separated list of filters that removes the complete content of an file (i.e. treating it as an "
			+ "empty file) based on a regular expression matched against the file's content. The syntax conforms to Java regular "
			+ "expressions. The provided regex must match a substring of the file's content, i.e. 'generated' (without quotes) will "
			+ "exclude all files containing the substring 'generated'. Make sure to escape reserved characters like '(', ')' or '.' "
			+ "properly, e.g. '@Generated\\(GeneratorOptions.\\.OVERWRITE\\).'", multilineText = true)
	private final List<String> contentExclude = new ArrayList<>();

	/** Delay used for polling the repository in seconds */
	@AConfigExposed(name = "Polling interval", visibility = EConfigVisibility.ADVANCED, description = "Delay used for polling the repository in seconds (default is 60 seconds).", changeRequiresReAnalysis = false)
	public int pollingIntervalSeconds = 60;

	/** Whether the repository is only used as source library */
	@AConfigExposed(name = "Source library connector", visibility = EConfigVisibility.EXPERT, description = "If this is true, the contained files will only be used for source library lookup, but not for analysis. "
			+ "Library files will also not be visible in Melnevo. For example, this can be used for third-party C/C++ header files that "
			+ "are required for compilation.")
	public boolean sourceLibraryConnector = false;

	/** Enables run to exhaustion mode in the scheduler */
	@AConfigExposed(name = "Run to exhaustion", visibility = EConfigVisibility.EXPERT, description = "If this is true, the repository will not be polled after the current head is reached.")
	public boolean runToExhaustion = false;

	/** Keep empty commits */
	@AConfigExposed(name = "Preserve empty commits", visibility = EConfigVisibility.EXPERT, description = "If this is true, Melnevo also reads and processes commits without relevant changes. This can be useful for showing these "
			+ "in the activity stream as well or for post-processing empty commits (e.g. for Gerrit voting).")
	public boolean keepEmptyCommits = false;

	/** Deltasize */
	@AConfigExposed(name = "Delta size", visibility = EConfigVisibility.EXPERT, description = "Adjusts the size of deltas produced by this connector (experts only, default is 500).", changeRequiresReAnalysis = false)
	public int deltaSize = 500;

	/** Prefix transformations applied to repository paths */
	@AConfigExposed(name = "Path prefix transformation", visibility = EConfigVisibility.EXPERT, description = "Prefix transformations that are applied to the paths from the repository. "
			+ "So a path that matches a given prefix has this prefix replaced by the matched value. "
			+ "Example: 'some_project/trunk -> some_project, other_project/trunk -> the_project'")
	private final PairList<String, String> pathPrefixTransformation = new PairList<>();

	/** Regex transformations applied to repository paths */
	@AConfigExposed(name = "Path transformation", visibility = EConfigVisibility.EXPERT, description = "Regex transformations that are applied to the paths from the repository. "
			+ "Example: '/trunk/ -> /'")
	private final PairList<String, String> pathTransformation = new PairList<>();

	/** Encoding to use */
	@AConfigExposed(name = "Encoding", visibility = EConfigVisibility.EXPERT, description = "This can be used to set the encoding used (e.g. UTF-8, latin1) when reading files. Leave this "
			+ "empty to use the platform's default encoding.")
	public String encodingName = "";

	/** Regex transformations applied to commit authors */
	@AConfigExposed(name = "Author transformation", visibility = EConfigVisibility.EXPERT, description = "Regex transformations that are applied to the authors of the repository."
			+ " Example: 'Bob -> Robert'")
	private final PairList<String, String> authorTransformation = new PairList<>();

	/** Regex transformations applied to branch names */
	@AConfigExposed(name = "Branch transformation", visibility = EConfigVisibility.EXPERT, description = "Regex transformations that are applied to the branch names of the repository. "
			+ "The mapping should be one-to-one. Note that include/exclude patterns for branch names are evaluated before the transformation. Example: 'master -> main'")
	private final PairList<String, String> branchTransformation = new PairList<>();

	/** Name of the created change retriever trigger */
	private String changeRetrieverTriggerName;

	/** Constructor */
	protected RepositoryConnectorDescriptorBase(String name, String url, String description) {
		super(name, EConnectorType.SOURCE_CODE_REPOSITORY, url, description);
	}

	/** Whether branch analysis is enabled by default */
	protected boolean branchingEnabledDefaultValue() {
		return false;
	}

	/** Returns the URL of the repository. */
	protected abstract String getRepositoryUrl();

	/** Returns an iso date string for a year in the past. */
	private static String dateStringOneYearAgo() {
		return DateTimeFormatter.ISO_LOCAL_DATE.format(LocalDate.now().minus(1, ChronoUnit.YEARS));
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		checkNotEmpty(repositoryIdentifier, "Repository identifier");

		createIndexes(proxy);

		createChangeRetrieverTrigger(proxy);
		createContentUpdateTrigger(proxy);
	}

	/** Create indexes */
	protected void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(RepositoryChangeIndex.class, repositoryIdentifier + "-repositorychanges");
		proxy.createProjectIndex(CommitTreeIndex.class, repositoryIdentifier + "-" + "commit-tree");
	}

	/** Create change retriever trigger */
	private void createChangeRetrieverTrigger(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder trigger = new TriggerBuilder(getChangeRetrieverBlockName(),
				ETriggerConcurrency.OUTPUT_ISOLATED);

		setCommonParameters(trigger);
		setChangeRetrieverParameters(trigger);

		changeRetrieverTriggerName = proxy.createTrigger(trigger, repositoryIdentifier);
	}

	/** Create content updater trigger */
	private void createContentUpdateTrigger(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder trigger = new TriggerBuilder(getContentUpdaterBlockName(), ETriggerConcurrency.PARALLEL);

		setCommonParameters(trigger);
		setContentUpdaterParameters(trigger);

		proxy.createTrigger(trigger, repositoryIdentifier);
	}

	/**
	 * Set the common parameters. (I.e. those that are shared by the change
	 * retriever and the content updater triggers)
	 */
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {

		trigger.addBlockParameter("connection.identifier", repositoryIdentifier);
		trigger.addBlockParameter("hidden-element-connector.value",
				Boolean.toString(sourceLibraryConnector));

		trigger.renameIndex("commit-tree", repositoryIdentifier + "-" + "commit-tree");

		if (!isEmptyRevision(startRevision)) {
			trigger.addBlockParameter("start-revision.value", startRevision);
		}
		if (!isEmptyRevision(endRevision)) {
			trigger.addBlockParameter("end-revision.value", endRevision);
		}

		if (branchIncludePatterns.isEmpty()) {
			branchIncludePatterns.add(".*");
		}

		trigger.addBlockParameter("branching-enabled.value", Boolean.toString(branchingEnabled));
		trigger.addBlockParameters("branch-include.pattern", branchIncludePatterns);
		trigger.addBlockParameters("branch-exclude.pattern", branchExcludePatterns);
		trigger.addPairListBlockParameter("branch-rename.pattern", "branch-rename.replacement", branchTransformation);

		trigger.renameIndex("single-repositorychanges", repositoryIdentifier + "-repositorychanges");
	}

	/** Returns true if the given revision or date is null, empty or "0" */
	private static boolean isEmptyRevision(String revisionOrDate) {
		return StringUtils.isEmpty(revisionOrDate) || "0".equals(revisionOrDate);
	}

	/** Set parameters for the change retriever */
	protected void setChangeRetrieverParameters(TriggerBuilder trigger) throws ProjectConfigurationException {

		checkNotEmpty(codeIncludePatterns, "Included file names");

		trigger.addBlockParameters("code-include.pattern", codeIncludePatterns);
		trigger.addBlockParameters("code-exclude.pattern", codeExcludePatterns);
		trigger.addBlockParameter("keep-empty-commits.value", Boolean.toString(keepEmptyCommits));
		trigger.addPairListBlockParameter(
				"author-rename.pattern",
				"author-rename.replacement", authorTransformation);

		checkNonNegative(deltaSize, "Delta size");

		trigger.setSchedulingParameter(ESchedulingParameter.MAX_DELTA_SIZE,
				Integer.toString(deltaSize));

		checkNonNegative(pollingIntervalSeconds, "Polling interval");

		trigger.setSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS,
				Integer.toString(pollingIntervalSeconds));
		trigger.setSchedulingParameter(ESchedulingParameter.RUN_TO_EXHAUSTION, Boolean.toString(runToExhaustion));
	}

	/** Return content updater block name */
	protected abstract String getContentUpdaterBlockName();

	/** Return change retriever block name */
	protected abstract String getChangeRetrieverBlockName();

	/** Set parameter for the content updater */
	protected void setContentUpdaterParameters(TriggerBuilder trigger) {
		if (prependRepositoryIdentifier) {
			trigger.addBlockParameter("project.name",
					repositoryIdentifier);
		}

		trigger.addBlockParameters("code-include.pattern", codeIncludePatterns);
		trigger.addBlockParameters("code-exclude.pattern", codeExcludePatterns);
		trigger.addBlockParameter("branch-include.pattern", "**");

		trigger.addPairListBlockParameter(
				"path-transformation-pattern.regex",
				"path-transformation-pattern.replacement", pathTransformation);
		trigger.addPairListBlockParameter(
				"path-transformation-prefix.prefix",
				"path-transformation-prefix.replacement", pathPrefixTransformation);

		trigger.addBlockParameters("textfilter.pattern", textFilter);
		trigger.addBlockParameters("content-exclude.pattern", contentExclude);

		if (!StringUtils.isEmpty(encodingName)) {
			trigger.addBlockParameter("encoding.name",
					encodingName.trim());
		}

		trigger.setSchedulingParameter(ESchedulingParameter.RESCHEDULE_ON_ERROR, Boolean.toString(true));
	}

	/** {@inheritDoc} */
	@Override
	protected String getErrorLocation() {
		return repositoryIdentifier;
	}

	/** {@inheritDoc} */
	@Override
	public void validate() throws ConnectorValidationException {
		if (deltaSize <= 0) {
			throw new ConnectorValidationException("Delta size must be greather than 0");
		}
		if (pollingIntervalSeconds <= 0) {
			throw new ConnectorValidationException("Polling interval must be greather than 0");
		}

		if (!REPOSITORY_IDENTIFIER_PATTERN.matcher(repositoryIdentifier).matches()) {
			throw new ConnectorValidationException(
					"Repository identifier may not be empty or contain invalid characters. " + "Must match "
					+ REPOSITORY_IDENTIFIER_PATTERN.pattern());
		}

		if (codeIncludePatterns.isEmpty()) {
			throw new ConnectorValidationException("You must provide at least one include pattern. "
					+ "For example: **.java");
		}

		if (!StringUtils.isEmpty(encodingName) && !Charset.isSupported(encodingName.trim())) {
			throw new ConnectorValidationException("Unsupported charset on this platform: " + encodingName);
		}

		validateRevisionOrDate(startRevision, "Start revision");
		validateRevisionOrDate(endRevision, "End revision");
	}

	/**
	 * Validates the given date or revision. Throws an exception if it is neither
	 */
	private void validateRevisionOrDate(String revisionOrDate, String displayName)
			throws ConnectorValidationException {
		if (StringUtils.isEmpty(revisionOrDate)) {
			return;
		}
		if (!ConnectorUtils.parseDate(revisionOrDate).isPresent() && !validateRevision(revisionOrDate)) {
			throw new ConnectorValidationException(displayName + " is not a valid date or revision");
		}
	}

	/** Returns true if the given revision is valid for the underlying repository. */
	protected abstract boolean validateRevision(String revisionOrDate);

	/** {@inheritDoc} */
	@Override
	public void storeConfigurationData(SchemaAwareStorageSystem projectStorageSystem) throws StorageException {

		RepositoryToTriggerMappingIndex mappingIndex = projectStorageSystem
				.openProjectIndex(RepositoryToTriggerMappingIndex.class, null);

		String repositoryUrl = getRepositoryUrl();
		if (!StringUtils.isEmpty(repositoryUrl)) {
			mappingIndex.insertMapping(repositoryUrl, changeRetrieverTriggerName);
		}
	}
}
