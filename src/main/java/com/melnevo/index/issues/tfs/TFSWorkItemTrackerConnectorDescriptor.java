/*
 * Holds the TFS work item tracker settings shown in configuration and turns them into the
 * parameter blocks that configure a TFSWorkItemSynchronizer. The area, item-type and closed-state
 * lists each become repeated blocks, and the sub-area flag becomes one attribute. Account checks
 * go through TFSUtils, and the issue pattern ties commit messages to work item ids.
 */
package com.melnevo.index.issues.tfs;

import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.repository.tfs.TFSUtils;

import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Descriptor for the TFS Work Item Tracker */
public class TFSWorkItemTrackerConnectorDescriptor extends
		BugTrackerConnectorDescriptorBase {

	/** The full area paths for which the work items have to be loaded */
	@AConfigExposed(name = "Areas", visibility = EConfigVisibility.ADVANCED, description = "The areas to extract work items from (full area paths).")
	private List<String> areas = CollectionUtils.emptyList();

	/** Indicates the issues for the areas AND all subareas should be loaded */
	@AConfigExposed(name = "Include Sub-Areas", visibility = EConfigVisibility.ADVANCED, description = "If checked, issues from sub-areas are retrieved as well, otherwise just issues exactly matching one of the area paths are retrieved.")
	private boolean includeSubAreas = false;

	/**
	 * An empty list adds no System.WorkItemType condition to the WIQL query, so work items of
	 * every type are loaded.
	 */
	@AConfigExposed(name = "Item Types", visibility = EConfigVisibility.ADVANCED, description = "The types of work items to retrieve. Leave empty for all item types.")
	private List<String> itemTypes = CollectionUtils.emptyList();

	/**
	 * The synchronizer marks an issue closed only when its System.State string equals one of these
	 * entries exactly.
	 */
	@AConfigExposed(name = "Closed states", visibility = EConfigVisibility.ADVANCED, description = "If a work item is in one of the following states it is considered a closed.")
	private List<String> closedStates = Arrays.asList("Done", "Closed",
			"Resolved");

	/** Creates and initializes the descriptor */
	public TFSWorkItemTrackerConnectorDescriptor() {
		// Delegates to the credential constructor with null, so both constructors share the same
		// setup.
		this(null);
	}

	/** Creates and initializes the descriptor */
	public TFSWorkItemTrackerConnectorDescriptor(AccountCredentials credentials) {
		super("TFS Work Item Tracker",
				"http://www.visualstudio.com/en-us/products/tfs-overview-vs.aspx",
				"Loads work items from TFS.", credentials);
		// Group 1 captures the numeric id, so "WI#42" yields "42", the same form as the id
		// produced from System.Id.
		crIssuePattern = "WI#(\\d+)";
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	protected void configureAdditionalParameters(TriggerBuilder triggerBuilder) {
		// Each block name joins the synchronizer's parameter name and attribute name, so
		// "area.path" feeds addAreaPath. For example, areas ["A","B"] yields two blocks and two
		// entries in its areaPaths set.
		triggerBuilder.addBlockParameters("area.path", areas);
		triggerBuilder.addBlockParameters("item-type.value", itemTypes);
		triggerBuilder.addBlockParameters("closedStates.state", closedStates);
		// Passed as "true" or "false" to the includeSubAreas field, which makes the WIQL query
		// match areas with "under" instead of "in".
		triggerBuilder.addBlockParameter("sub-areas.include",
				String.valueOf(includeSubAreas));
	}

	/** {@inheritDoc} */
	@Override
	protected Class<? extends ISolmeRioProcessor> getIssueSynchronizerClass() {
		return TFSWorkItemSynchronizer.class;
	}

	/** Validates the connection to the TFS server with the given account. */
	protected void validateAccountDetails(String url, String username,
			String password) throws ConnectorValidationException {
		// Throws ConnectorValidationException when TFSUtils cannot validate the connection with
		// these credentials.
		TFSUtils.validateTFSConnection(url, username, password);
	}
}
