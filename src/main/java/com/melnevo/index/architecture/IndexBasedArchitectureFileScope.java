package com.melnevo.index.architecture;

import java.util.Collection;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.resource.IResource;
import org.solmerio.engine.resource.binary.BinaryElement;
import org.solmerio.engine.resource.build.Container;
import org.solmerio.engine.resource.scope.memory.InMemoryContentAccessor;
import org.solmerio.engine.resource.util.UniformPathUtils;

/**
 * File scope created from the content index. The resulting scope does not
 * contain the actual content but only the directory structure with uniform
 * paths.
 */
@ASolmeRioProcessor(description = "File scope created from the content index. The"
		+ " resulting scope does not contain the actual content but only the"
		+ " directory structure with uniform paths.")
public class IndexBasedArchitectureFileScope extends SolmeRioProcessorBase {

	/** The content index */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "r-index", description = "The content index")
	public TokenElementIndex contentIndex;

	/** {@inheritDoc} */
	@Override
	public IResource process() throws SolmeRioException {
		return createFileScope(contentIndex.getAllKeys());
	}

	/**
	 * Creates the file scope.
	 *
	 * @param uniformPaths
	 *            The uniform paths
	 */
	public static IResource createFileScope(
			Collection<String> uniformPaths) {
		// The root container has an empty name, so uniform paths built from the tree start at the
		// first folder.
		Container result = new Container("");
		for (String path : uniformPaths) {
			insertNode(result, path);
		}
		return result;
	}

	/**
	 * Inserts a node for the given path.
	 *
	 * @param container
	 *            Container to insert the file to. All folders will be created
	 *            as containers as well.
	 * @param uniformPath
	 *            The path to the file
	 */
	private static void insertNode(Container container, String uniformPath) {
		String[] parts = UniformPathUtils.splitPath(uniformPath);
		// All parts but the last are folders; the last becomes the file element.
		for (int i = 0; i < parts.length - 1; i++) {
			// The cast assumes a child with a folder name is a container; a file and a folder with
			// the same name at one level would break it.
			Container childContainer = (Container) container
					.getNamedChild(parts[i]);
			if (childContainer == null) {
				childContainer = new Container(parts[i]);
				container.addChild(childContainer);
			}
			container = childContainer;
		}

		// The element carries an empty byte array, so the scope holds only the structure and
		// uniform paths, never file content.
		container.addChild(new BinaryElement(new InMemoryContentAccessor(uniformPath, new byte[] {})));
	}

}
