package org.solmerio.engine.index.repository.svn;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.repository.base.AccountBasedIntegerRevisionRepositoryConnectorDescriptorBase;

/**
 * Describes a Subversion repository, read with SVNKit. Optionally follows svn:externals.
 */
public class SVNRepositoryConnectorDescriptor extends AccountBasedIntegerRevisionRepositoryConnectorDescriptorBase {

	/** Name of the block that retrieves the changes of this repository. */
	private static final String SVN_CHANGE_RETRIEVER = "org.solmerio.engine.index.svn.SVNChangeRetriever";

	/** Name of the block that updates the content of this repository. */
	private static final String SVN_CONTENT_UPDATER = "org.solmerio.engine.index.svn.SVNContentUpdater";

	/** Name of the log cache index (prefixed with the repository identifier per repository). */
	private static final String LOG_CACHE_INDEX_NAME = SvnLogCacheIndex.NAME;

	/** Whether svn:externals are followed. */
	@AConfigExposed(name = "Enable Externals", description = "Whether svn:externals should be followed.", visibility = EConfigVisibility.EXPERT)
	protected boolean enableExternals = false;

	/** Patterns of the directories checked for svn:externals. */
	@AConfigExposed(name = "Externals Includes", description = "Ant patterns of the directories checked for svn:externals (all if empty).", visibility = EConfigVisibility.EXPERT)
	protected final List<String> externalsIncludePatterns = new ArrayList<>();

	/** Patterns of the directories not checked for svn:externals. */
	@AConfigExposed(name = "Externals Excludes", description = "Ant patterns of the directories not checked for svn:externals.", visibility = EConfigVisibility.EXPERT)
	protected final List<String> externalsExcludePatterns = new ArrayList<>();

	/** Constructor. */
	public SVNRepositoryConnectorDescriptor() {
		super("Subversion", "http://subversion.apache.org/", "Reads files from a Subversion (SVN) repository.", null,
				null);
		// Runs after the field initializers, so the exposed options start out as false and as
		// empty pattern lists.
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	protected String getChangeRetrieverBlockName() {
		return SVN_CHANGE_RETRIEVER;
	}

	/** {@inheritDoc} */
	@Override
	protected String getContentUpdaterBlockName() {
		return SVN_CONTENT_UPDATER;
	}

	/** {@inheritDoc} Adds the log cache of the repository. */
	@Override
	protected void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.createIndexes(proxy);
		// Prefixing with the repository identifier gives each Subversion repository of a project
		// its own log cache; the name must be built the same way as in setCommonParameters.
		proxy.createProjectIndex(SvnLogCacheIndex.class, repositoryIdentifier + "-" + LOG_CACHE_INDEX_NAME);
	}

	/** {@inheritDoc} */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		// An empty URL fails the configuration before any block parameter is added.
		checkNotEmpty(url, "URL");
		trigger.addBlockParameter("suffix.url-suffix", pathSuffix);
		// The flag is passed as the string "true" or "false".
		trigger.addBlockParameter("enable-externals.value", Boolean.toString(enableExternals));
		// One block parameter is added per pattern; an empty include list means all directories
		// are checked.
		trigger.addBlockParameters("externals-include.pattern", externalsIncludePatterns);
		trigger.addBlockParameters("externals-exclude.pattern", externalsExcludePatterns);
		// The blocks refer to the cache by its plain name; this maps it to the per-repository
		// index created in createIndexes, so both names must stay in step.
		trigger.renameIndex(LOG_CACHE_INDEX_NAME, repositoryIdentifier + "-" + LOG_CACHE_INDEX_NAME);
		super.setCommonParameters(trigger);
	}
}
