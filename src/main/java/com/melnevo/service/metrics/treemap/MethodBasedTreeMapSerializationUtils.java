package com.melnevo.service.metrics.treemap;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.treemap.ITreeMapNode;

/** Class containing utility methods for serializing an MethodBasedTreeMapNode to a string or a JSON object. */
public class MethodBasedTreeMapSerializationUtils {

    /** Appends {@code key} to the JSON {@code stringBuilder}. Assumes that value will be appended afterwards. */
    public static StringBuilder appendKey(StringBuilder stringBuilder, String key) {
        // No separator is written here; each value appender adds a trailing comma that the
        // enclosing object or array later strips.
        return stringBuilder.append("\"").append(key).append("\":");
    }

    /** Appends treemap({@code key:value}) to the JSON {@code stringBuilder} */
    public static StringBuilder append(StringBuilder stringBuilder, String key, MethodBasedTreeMapNode rootNode) {
        appendKey(stringBuilder, key);
        return appendTreeMapNode(rootNode, stringBuilder).append(",");
    }

    /** Appends {@code key:value} to the JSON string {@code jsonStringBuilder} */
    public static StringBuilder append(StringBuilder jsonStringBuilder, String key, String value) {
        // A null value is still wrapped in quotes, so it is written out as the string "null", not
        // as a JSON null.
        return appendKey(jsonStringBuilder, key).append("\"").append(escapeJson(value)).append("\",");
    }

    /** Appends {@code key:value} to the JSON string {@code jsonStringBuilder} */
    public static StringBuilder append(StringBuilder jsonStringBuilder, String key, double value) {
        return appendKey(jsonStringBuilder, key).append(value).append(',');
    }

    /** Appends {@code key:value} to the JSON string {@code jsonStringBuilder} */
    public static StringBuilder append(StringBuilder jsonStringBuilder, String key, long value) {
        return appendKey(jsonStringBuilder, key).append(value).append(',');
    }

    /** Escapes quotes, backslashes and control characters so that {@code value} can be embedded in a JSON string. */
    private static String escapeJson(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                escaped.append('\\').append(c);
            } else if (c < 0x20) {
                escaped.append(String.format("\\u%04x", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Recursively append {@link MethodBasedTreeMapNode} and its children to {@code stringBuilder} using a custom JSON
     * serialization strategy.
     */
    private static StringBuilder appendTreeMapNode(MethodBasedTreeMapNode node, StringBuilder stringBuilder) {
        stringBuilder.append("{");

        append(stringBuilder, "uniformPath", node.getUniformPath());
        append(stringBuilder, "methodName", node.getMethodName());
        append(stringBuilder, "state", node.getState().name());

        long count = node.getCount();
        // The count field is left out for nodes without execution data, rather than writing -1.
        if (count != MethodBasedTreeMapNode.NO_COUNT_AVAILABLE) {
            append(stringBuilder, "count", count);
        }

        append(stringBuilder, "start", node.getRegion().getStart());
        append(stringBuilder, "end", node.getRegion().getEnd());

        append(stringBuilder, "x", node.getX());
        append(stringBuilder, "y", node.getY());
        append(stringBuilder, "width", node.getWidth());
        append(stringBuilder, "height", node.getHeight());

        if (!CollectionUtils.isNullOrEmpty(node.getChildren())) {
            serializeChildren(node, stringBuilder);
        }

        // Removes the trailing comma left by the last field; this relies on at least one field
        // always having been written.
        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        return stringBuilder.append("}");
    }

    /** Serializes the children to JSON. */
    private static void serializeChildren(MethodBasedTreeMapNode rootNode, StringBuilder result) {
        List<ITreeMapNode<Void>> children = rootNode.getChildren();
        appendKey(result, "children").append("[");
        for (int i = 0; i < children.size(); i++) {
            MethodBasedTreeMapNode child = (MethodBasedTreeMapNode) children.get(i);
            appendTreeMapNode(child, result).append(",");
        }
        // Safe only because this is called with a non-empty child list; it removes the last
        // child's trailing comma.
        result.deleteCharAt(result.length() - 1);
        // The trailing comma keeps the same contract as the other appenders; appendTreeMapNode
        // strips it afterwards.
        result.append("],");
    }
}
