package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import org.solmerio.engine.abap.UniqueAbapElementName;

/** Selects elements of the ABAP work tree. */
@FunctionalInterface
public interface IWorkTreeFilter {

	/** Returns whether the element at the given work tree path is selected; may fail if the path cannot be parsed. */
	boolean isIncluded(UniqueAbapElementName element, String path) throws GitBridgeException;
}
