package com.melnevo.index.models.rhapsody;

import eu.galriro.check.framework.scanner.ELanguage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Synchronizes Rhapsody model files (.rpy, .sbs) from the binary element index
 * to the source code index. The content is an outline of the model elements
 * (one line per named element, indented by nesting, e.g. {@code IClass Motor}).
 */
@ASolmeRioProcessor(description = "Synchronizes Rhapsody model files to the source code index.")
public class RhapsodyContentSynchronizer extends SolmeRioProcessorBase {

	/** Resource type used in the extended resource type index. */
	public static final String RHAPSODY_RESOURCE_TYPE = "Rhapsody Model";

	/** Start of a model element, e.g. {@code { IClass}. */
	private static final Pattern ELEMENT_START = Pattern.compile("^\\s*\\{\\s*(\\w+)");

	/** Name of the current element, e.g. {@code - _name = "Motor";}. */
	private static final Pattern ELEMENT_NAME = Pattern.compile("^\\s*-\\s*_name\\s*=\\s*\"([^\"]*)\"");

	/** Binary element index. */
	private BinaryElementIndex binaryElementIndex;

	/** Delta for binary element index. */
	private KeyDelta binaryElementDelta;

	/** Output index for the source code scanner. */
	@ASolmeRioFieldParameter(parameter = "basic-token-elements", attribute = "rw-index", description = "The output index.")
	public BasicTokenElementIndex basicTokenElementIndex;

	/** Output index for the extended resource type index. */
	@ASolmeRioFieldParameter(parameter = "ext-resource-type", attribute = "rw-index", description = "Extended resource type.")
	public ExtendedResourceTypeIndex extendedResourceTypeIndex;

	/** Sets the binary data index to read from. */
	@ASolmeRioParameter(name = "binary-content", minOccurrences = 1, maxOccurrences = 1, description = "The input data.")
	public void setBinaryElementData(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") BinaryElementIndex binaryElementIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta binaryElementDelta) {
		this.binaryElementIndex = binaryElementIndex;
		this.binaryElementDelta = binaryElementDelta;
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		// Only keys ending in .rpy or .sbs, in any letter case, are handled. Removal runs before
		// the new values are written, so a key that is both deleted and changed in one delta ends
		// up present.
		List<String> deleted = filterRhapsodyModels(binaryElementDelta.getDeletedKeysAsStrings());
		if (!deleted.isEmpty()) {
			basicTokenElementIndex.removeValues(deleted);
			extendedResourceTypeIndex.removeValues(deleted);
		}
		List<String> changed = filterRhapsodyModels(binaryElementDelta.getAddedOrChangedKeysAsStrings());
		// The loop reads contents by the same position as changed, so both lists must line up
		// entry for entry.
		List<byte[]> contents = binaryElementIndex.getValues(changed);
		PairList<String, BasicTokenElementInfo> elements = new PairList<>();
		PairList<String, String> resourceTypes = new PairList<>();
		for (int i = 0; i < changed.size(); i++) {
			// A key without stored content gets neither an outline nor a resource type, and
			// nothing is removed for it here.
			if (contents.get(i) == null) {
				continue;
			}
			// ISO-8859-1 maps every byte to exactly one character, so decoding succeeds for any
			// bytes.
			String outline = createOutline(new String(contents.get(i), StandardCharsets.ISO_8859_1));
			elements.add(changed.get(i), new BasicTokenElementInfo(changed.get(i), ELanguage.LINE, outline,
					Collections.emptyList(), Collections.emptyList()));
			resourceTypes.add(changed.get(i), RHAPSODY_RESOURCE_TYPE);
		}
		// Both output indexes are written together, so they receive the same keys from this run.
		if (!elements.isEmpty()) {
			basicTokenElementIndex.setValues(elements);
			extendedResourceTypeIndex.setValues(resourceTypes);
		}
		return null;
	}

	/** Creates the outline of the named model elements of a Rhapsody file. */
	private static String createOutline(String content) {
		// Example: the lines "{ IClass", "- _name = "Motor";", "{ IAttribute", "- _name =
		// "speed";", "}", "}" give "IClass Motor" and then "  IAttribute speed".
		StringBuilder outline = new StringBuilder();
		Deque<String> openElements = new ArrayDeque<>();
		for (String line : StringUtils.splitLinesAsList(content)) {
			Matcher start = ELEMENT_START.matcher(line);
			Matcher name = ELEMENT_NAME.matcher(line);
			// The start check comes first, so a name on the same line as an opening brace is not
			// output. A name before any element is dropped.
			if (start.find()) {
				openElements.push(start.group(1));
			} else if (line.trim().equals("}") && !openElements.isEmpty()) {
				openElements.pop();
			} else if (name.find() && !openElements.isEmpty()) {
				// The indent is two spaces per level below the outermost element, and the
				// innermost open element type is printed.
				outline.append(" ".repeat((openElements.size() - 1) * 2)).append(openElements.peek())
						.append(' ').append(name.group(1)).append('\n');
			}
		}
		return outline.toString();
	}

	/** Returns the paths of Rhapsody model files. */
	private static List<String> filterRhapsodyModels(List<String> paths) {
		return paths.stream().filter(path -> StringUtils.endsWithOneOf(path.toLowerCase(), ".rpy", ".sbs"))
				.collect(Collectors.toList());
	}
}
