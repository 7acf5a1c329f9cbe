package org.solmerio.lib.commons.treemap;

/**
 * A pattern drawn over the base color of a tree map node (for example a hatching) to mark nodes in a second
 * dimension besides their color. Nodes without a pattern return null from their getter.
 */
public interface IDrawingPattern {
	// Marker type: concrete patterns are interpreted by the renderer.
}
