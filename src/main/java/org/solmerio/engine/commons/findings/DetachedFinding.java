package org.solmerio.engine.commons.findings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * A finding that is detached from the finding report tree, i.e. it stores the
 * names of its group and category instead of references to them. Such
 * findings are serializable and used for storage and transfer.
 */
public class DetachedFinding implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** Name of the finding group. */
	private final String groupName;

	/** Name of the finding category. */
	private final String categoryName;

	/** The finding message. */
	private String message;

	/** The primary location. */
	private ElementLocation location;

	/** The assessment (color) of the finding. */
	private ETrafficLightColor assessment;

	/** Secondary locations of the finding. */
	private final ArrayList<ElementLocation> secondaryLocations = new ArrayList<>();

	/** Locations of sibling findings (e.g. the other instances of a duplicate). */
	private final ArrayList<ElementLocation> siblingLocations = new ArrayList<>();

	/** Statement path leading to the finding (e.g. for data flow findings). */
	private ArrayList<StatementPathElement> statementPath = new ArrayList<>();

	/** Additional properties of the finding. */
	private final HashMap<String, Object> properties = new HashMap<>();

	/** Constructor with default assessment {@link ETrafficLightColor#RED}. */
	public DetachedFinding(String groupName, String categoryName, String message, ElementLocation location) {
		// Defaults the assessment to RED.
		this(groupName, categoryName, message, location, ETrafficLightColor.RED);
	}

	/** Constructor. */
	public DetachedFinding(String groupName, String categoryName, String message, ElementLocation location,
			ETrafficLightColor assessment) {
		// Secondary and sibling locations, statement path and properties start empty.
		this.groupName = groupName;
		this.categoryName = categoryName;
		this.message = message;
		this.location = location;
		this.assessment = assessment;
	}

	/** Copy constructor. */
	public DetachedFinding(DetachedFinding other) {
		// The copy is shallow: lists and map are new, but locations, path elements and property
		// values are shared with the original.
		this(other.groupName, other.categoryName, other.message, other.location, other.assessment);
		secondaryLocations.addAll(other.secondaryLocations);
		siblingLocations.addAll(other.siblingLocations);
		statementPath.addAll(other.statementPath);
		properties.putAll(other.properties);
	}

	/** Returns the name of the finding group. */
	public String getGroupName() {
		return groupName;
	}

	/** Returns the name of the finding category. */
	public String getCategoryName() {
		return categoryName;
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}

	/** Returns the primary location. */
	public ElementLocation getLocation() {
		return location;
	}

	/** Sets the primary location. */
	public void setLocation(ElementLocation location) {
		this.location = location;
	}

	/** Returns a string representation of the location. */
	public String getLocationString() {
		// The location must not be null, which also holds for toString.
		return location.toLocationString();
	}

	/** Returns the assessment. */
	public ETrafficLightColor getAssessment() {
		return assessment;
	}

	/** Returns the secondary locations. */
	public List<ElementLocation> getSecondaryLocations() {
		// This returns the live list, so changes made through it alter this finding.
		return secondaryLocations;
	}

	/** Adds a secondary location. */
	public void addSecondaryLocation(ElementLocation secondaryLocation) {
		secondaryLocations.add(secondaryLocation);
	}

	/** Returns the sibling locations. */
	public List<ElementLocation> getSiblingLocations() {
		return siblingLocations;
	}

	/** Adds a sibling location. */
	public void addSiblingLocation(ElementLocation siblingLocation) {
		siblingLocations.add(siblingLocation);
	}

	/** Returns the statement path (may be empty). */
	public List<StatementPathElement> getStatementPath() {
		// The setter replaces the list, so a list obtained earlier does not see a newly set path.
		return statementPath;
	}

	/** Sets the statement path. */
	public void setStatementPath(List<StatementPathElement> statementPath) {
		// The given list is copied, so later changes by the caller have no effect.
		this.statementPath = new ArrayList<>(statementPath);
	}

	/** Returns the (modifiable) properties of the finding. */
	public Map<String, Object> getProperties() {
		return properties;
	}

	/** Sets a property. */
	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// The order is category first, then group.
		return getLocationString() + ": " + categoryName + "/" + groupName + ": " + message;
	}
}
