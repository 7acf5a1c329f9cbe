package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.ZipToGitImporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

import org.solmerio.engine.abap.AbapCoreUtils;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.engine.resource.util.UniformPathUtils;

/**
 * Manages the work tree for ABAP elements, i.e. keeps track of the current state
 * of the work tree.
 */
public class AbapWorkTreeManager {

	/**
	 * Maps ABAP elements to paths in the work tree. The work tree map is synchronized
	 * with the work tree of the ZipToGitImporter during zip file import.
	 */
	private final Map<UniqueAbapElementName, String> workTreeMap = new HashMap<UniqueAbapElementName, String>();

	/** The ZipToGitImporter that manages the git repository and work tree. */
	private final ZipToGitImporter zipImporter;

	/**
	 * Constructor. The created instance will be in sync with the work tree of the
	 * zip importer.
	 */
	public AbapWorkTreeManager(ZipToGitImporter zipImporter) throws GitBridgeException {
		this.zipImporter = zipImporter;
		updateWorkTreeMap(null);
	}

	/**
	 * Updates the work tree map by searching all files in the work tree of the
	 * ZipToGitImporter for ABAP elements and mapping them to the respective file paths.
	 *
	 * @param subPath if not null, only the files in the given path are scanned.
	 * 
	 * @throws GitBridgeException if a non recoverable error occurs.
	 */
	private void updateWorkTreeMap(String subPath) throws GitBridgeException {
		String pattern = "**.abap";

		if (subPath == null) {
			workTreeMap.clear();
		} else {
			pattern = UniformPathUtils.cleanPath(UniformPathUtils.concatenate(subPath, pattern));
		}

		for (String path : zipImporter.findPathsInWorkTree(pattern)) {
			UniqueAbapElementName name = AbapCoreUtils.createElementNameFromPath(path);
			// On a full scan, each element must be located at exactly one path
			if (subPath == null && workTreeMap.containsKey(name)) {
				throw new GitBridgeException(
						"Multiple locations in work tree for " + name + ": " + path + " , " + workTreeMap.get(name));
			}
			workTreeMap.put(name, path);
		}
	}

	/**
	 * Extracts the contents of the given zip file into the work tree and updates
	 * the work tree map.
	 *
	 * @param zip the zip file to extract.
	 * 
	 * @return the paths of all elements in the zip file relative to the work tree.
	 * 
	 * @throws GitBridgeException if a non recoverable error occurs.
	 */
	public List<String> extractZipAndUpdateWorkTreeMap(ZipFile zip) throws GitBridgeException {
		// Only entries below "sources/" in the zip are extracted, and the returned paths are
		// relative to the work tree.
		List<String> pathsOfModifiedElements = zipImporter.extractZipToWorkTree(zip, "sources/");
		
		for (String path : pathsOfModifiedElements) {
			UniqueAbapElementName element = AbapCoreUtils.createElementNameFromPath(path);

			String oldPath = workTreeMap.get(element);
			// An element found at a new path without a recorded move is handled as delete plus
			// add, keeping one path per element in the map.
			if (oldPath != null && !oldPath.equals(path)) {
				zipImporter.delete(oldPath);

				AbapGitImporter.LOGGER.warn("Performed deletion of " + element + " at '" + oldPath
						+ "' since it is now located at '" + path + "' (No move was recored in moved.xml).");
			}
			workTreeMap.put(element, path);
		}

		return pathsOfModifiedElements;
	}

	/**
	 * @return the paths of the given elements in the work tree. <b>null</b> is returned
	 * for elements which are missing in the work tree map.
	 */
	public List<String> getWorkTreePaths(List<UniqueAbapElementName> elements) {
		List<String> paths = new ArrayList<String>();
		for (UniqueAbapElementName element : elements) {
			// Missing elements produce null entries, so the result always has the same size and
			// order as the input.
			paths.add(workTreeMap.get(element));
		}
		return paths;
	}
	
	/**
	 * Removes the given elements from the work tree, i.e. deletes their respective
	 * files and removes the elements from the work tree map.
	 * 
	 * @return the number of files that were actually deleted.
	 */
	public int removeElementsFromWorkTree(List<UniqueAbapElementName> elementsToDelete) throws GitBridgeException {
		int deletedFiles = 0;
		for (UniqueAbapElementName elementToDelete : elementsToDelete) {
			// Removing from the map first means a duplicate in the list is deleted once and only
			// logs a warning the second time.
			String file = workTreeMap.remove(elementToDelete);
			if (file != null) {
				zipImporter.delete(file);
				++deletedFiles;
			} else {
				AbapGitImporter.LOGGER.warn("Element " + elementToDelete + ", which should be deleted, was not found in"
						+ " the work tree. Melnevo repository may be out of sync with ABAP repository. Synchronize by"
						+ " performing a full export.");
			}
		}
		return deletedFiles;
	}

	/**
	 * Performs the given move of the given element in the work tree and updates the
	 * work tree map. If the given element is not mapped to a file in the work tree
	 * map, the move is not performed.
	 * 
	 * @param move    the move.
	 * @param element the element to be moved.
	 * @throws GitBridgeException if a non recoverable error occurs.
	 */
	public void moveElement(ElementMove move, UniqueAbapElementName element) throws GitBridgeException {
		String sourcePath = workTreeMap.get(element);
		if (sourcePath == null) {
			return;
		}

		// The destination is derived from the current path, so the element must be in the map;
		// unknown elements are skipped silently.
		String destinationPath = move.buildDestinationPath(sourcePath);
		zipImporter.move(sourcePath, destinationPath);
		workTreeMap.put(element, destinationPath);
	}

	/**
	 * Moves the given source path in the work tree to the given destination path
	 * and updates the work tree map for the elements below the destination path.
	 * 
	 * @param sourcePath      the source path.
	 * @param destinationPath the destination path.
	 * @throws GitBridgeException if a non recoverable error occurs.
	 */
	public void movePath(String sourcePath, String destinationPath) throws GitBridgeException {
		zipImporter.move(sourcePath, destinationPath);
		// Only the destination subtree is rescanned; map entries still pointing below sourcePath
		// are not removed here.
		updateWorkTreeMap(destinationPath);
	}
	
	/**
	 * Rebuilds the work tree map from the current state of the work tree.
	 */
	public void reset() throws GitBridgeException {
		updateWorkTreeMap(null);
	}

	/**
	 * Applies the given filter to all elements in the ABAP work tree.
	 * 
	 * @param filter the filter to apply.
	 * @return the result of the filter.
	 */
	public Set<UniqueAbapElementName> getElementsFromWorkTree(IWorkTreeFilter filter) throws GitBridgeException {
		Set<UniqueAbapElementName> includes = new HashSet<UniqueAbapElementName>();
		for(	Map.Entry<UniqueAbapElementName, String> workTreeEntry : workTreeMap.entrySet()) {
			UniqueAbapElementName element = workTreeEntry.getKey();
			String path = workTreeEntry.getValue();
			if(filter.isIncluded(element, path)) {
				includes.add(element);
			}
		}
		return includes;
	}
}
