package com.melnevo.index.code_change;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/** Utility methods for code changes. */
public class CodeChangeUtils {

	/**
	 * Returns the shallow entities of the element: for ABAP those of the filtered
	 * tokens (change regions are unfiltered later), else those of the raw
	 * (unfiltered) text. Returns an empty list if the language is not parsable.
	 */
	public static List<ShallowEntity> getRawOrShallowEntities(TokenElementInfo element) {
		List<ShallowEntity> entities;
		if (element.getLanguage() == ELanguage.ABAP) {
			entities = element.getShallowEntities();
		} else {
			entities = element.getRawShallowEntities();
		}
		// A null entity list means the language is not parsable; callers always get an empty,
		// mutable list instead.
		if (entities == null) {
			return new ArrayList<>();
		}
		return entities;
	}

	/**
	 * Returns the regions changed after the baseline timestamp as 1-based line
	 * regions (end inclusive) of the given text.
	 */
	public static List<LineBasedRegion> filterAndConvertToLineRegions(ChangeRegions changes, String text,
			long baselineTimestamp) {
		LineOffsetConverter converter = new LineOffsetConverter(text);
		List<LineBasedRegion> result = new ArrayList<>();
		for (ChangeRegion region : changes.getRegions()) {
			// Only regions changed strictly after the baseline are kept; a region changed exactly
			// at the baseline timestamp counts as unchanged.
			if (region.getLastChangeTimestamp() > baselineTimestamp) {
				// An end offset before the start is clamped to the start, so the end line is never
				// above the start line.
				result.add(new LineBasedRegion(converter.getLine(region.getStart()),
						converter.getLine(Math.max(region.getStart(), region.getEnd()))));
			}
		}
		return result;
	}
}
