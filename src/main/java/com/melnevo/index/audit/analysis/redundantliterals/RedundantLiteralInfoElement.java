package com.melnevo.index.audit.analysis.redundantliterals;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Redundant literal info class, holding the total count and the count per file.
 */
public class RedundantLiteralInfoElement implements Serializable {

    /**
     * SVUID
     */
    private static final long serialVersionUID = 1L;
    /**
     * Total occurrences over all files; kept equal to the sum of the values in details.
     */
    private int count;
    private Map<String, Integer> details;

    /**
     * Constructor of Redundant Literal Info Element.
     */
    public RedundantLiteralInfoElement(String filePath, int count) {

        this.count = 0;
        this.details = new HashMap<String, Integer>();

        this.count = count;
        this.details.put(filePath, count);
    }

    /**
     * Replaces the file's previous count: with 5 stored and update to 3, the total falls by 2.
     */
    public void update(String filePath, int count) {

        if (!this.details.containsKey(filePath)) {
            this.details.put(filePath, count);
            this.count += count;
        } else {
            // put returns the old value, which is non-null here because the key is present.
            Integer previousCount = this.details.put(filePath, count);
            this.count += count - previousCount;
        }
    }

    /**
     * Subtracts the passed count, not the stored one, so the total stays consistent only if the
     * caller passes the count last recorded for this file.
     */
    public void delete(String filePath, int count) {
        CCSMAssert.isNotNull(this.details.get(filePath), "File detail should exist when deleting literal.");
        this.count -= count;
        this.details.remove(filePath);
    }

    /**
     * Returns the total count.
     *
     * @return the total count.
     */
    public Integer getCount() {
        return count;
    }

    /**
     * Returns the file paths.
     *
     * @return the file paths.
     */
    public List<String> getFilePaths() {
        // Returns a copy, so callers cannot modify the per-file map.
        return new ArrayList<String>(details.keySet());
    }
}
