package org.solmerio.engine.commons.node;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.FindingReport;
import org.solmerio.engine.commons.findings.FindingsList;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.enums.EnumUtils;

/** Utility methods for reading and writing typed values of nodes. */
public class NodeUtils {

	/** Key under which the finding report is stored at the root node. */
	public static final String FINDINGS_REPORT_KEY = "findings-report";

	/** Returns the root of the tree the node belongs to. */
	public static ISolmeRioNode getRootNode(ISolmeRioNode node) {
		// Follows parent links until a node without a parent is reached.
		while (node.getParent() != null) {
			node = node.getParent();
		}
		return node;
	}

	/**
	 * Returns the value stored at the node as the given type.
	 *
	 * @throws SolmeRioException
	 *             if the value is missing or of another type
	 */
	public static <T> T getValue(ISolmeRioNode node, String key, Class<T> type) throws SolmeRioException {
		Object value = node.getValue(key);
		// A missing value and a value of the wrong type fail with distinct messages.
		if (value == null) {
			throw new SolmeRioException("No value for key '" + key + "' at node " + node.getId());
		}
		if (!type.isInstance(value)) {
			throw new SolmeRioException("Value for key '" + key + "' at node " + node.getId() + " is of type "
					+ value.getClass().getName() + " instead of " + type.getName());
		}
		return type.cast(value);
	}

	/**
	 * Returns the value stored at the node as the given type or the default
	 * value if there is none or it is of another type.
	 */
	public static <T> T getValue(ISolmeRioNode node, String key, Class<T> type, T defaultValue) {
		Object value = node.getValue(key);
		// isInstance is false for null, so both a missing value and a wrong type yield the
		// default.
		if (type.isInstance(value)) {
			return type.cast(value);
		}
		return defaultValue;
	}

	/** Returns the string value stored at the node. */
	public static String getStringValue(ISolmeRioNode node, String key) throws SolmeRioException {
		return getValue(node, key, String.class);
	}

	/** Returns the string value stored at the node or the default value. */
	public static String getStringValue(ISolmeRioNode node, String key, String defaultValue) {
		return getValue(node, key, String.class, defaultValue);
	}

	/**
	 * Returns the value stored at the node converted to the given enum. The value
	 * may be the enum constant itself or its (case-insensitive) name.
	 */
	public static <E extends Enum<E>> E convertToEnumValue(ISolmeRioNode node, String key, Class<E> enumType)
			throws SolmeRioException {
		Object value = node.getValue(key);
		// A stored constant is returned as is. Any other value is matched by its text.
		if (enumType.isInstance(value)) {
			return enumType.cast(value);
		}
		// A missing value becomes the text "null", so it fails unless the enum has a constant of
		// that name.
		E result = EnumUtils.valueOfIgnoreCase(enumType, String.valueOf(value));
		if (result == null) {
			throw new SolmeRioException("Value '" + value + "' for key '" + key + "' at node " + node.getId()
					+ " is no constant of " + enumType.getName());
		}
		return result;
	}

	/**
	 * Returns the list stored at the node with its entries checked against the
	 * given type, or null if no value is stored.
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> getTypedList(ISolmeRioNode node, String key, Class<T> type) {
		Object value = node.getValue(key);
		if (value == null) {
			return null;
		}
		// A non-list value throws ClassCastException here.
		List<?> list = (List<?>) value;
		for (Object entry : list) {
			// A wrong entry throws ClassCastException. Null entries pass, since Class.cast accepts
			// null.
			type.cast(entry);
		}
		// The stored list itself is returned, so later writes to it change the node's value.
		return (List<T>) list;
	}

	/** Returns the string list stored at the node (or null). */
	public static List<String> getStringList(ISolmeRioNode node, String key) {
		return getTypedList(node, key, String.class);
	}

	/** Returns the string list stored at the node, creating it if necessary. */
	public static List<String> getOrCreateStringList(ISolmeRioNode node, String key) {
		// Unlike getOrCreateFindingsList, a non-list value is not replaced; getTypedList throws
		// for it.
		List<String> list = getStringList(node, key);
		if (list == null) {
			list = new ArrayList<>();
			node.setValue(key, list);
		}
		return list;
	}

	/** Returns the findings list stored at the node, creating it if necessary. */
	public static FindingsList getOrCreateFindingsList(ISolmeRioNode node, String key) {
		Object value = node.getValue(key);
		if (value instanceof FindingsList) {
			return (FindingsList) value;
		}
		// Any other value stored under the key is overwritten.
		FindingsList list = new FindingsList(node);
		node.setValue(key, list);
		return list;
	}

	/** Returns the finding report stored at the node, creating it if necessary. */
	public static FindingReport getFindingReport(ISolmeRioNode node) {
		// This reads and writes at the given node itself, not at its root.
		Object value = node.getValue(FINDINGS_REPORT_KEY);
		if (value instanceof FindingReport) {
			return (FindingReport) value;
		}
		FindingReport report = new FindingReport();
		node.setValue(FINDINGS_REPORT_KEY, report);
		return report;
	}
}
