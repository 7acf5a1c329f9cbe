package com.melnevo.index.audit.analysis.redundantliterals;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * The index for redundant literals of an index.
 */
@AIndex(name = RedundantLiteralIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class RedundantLiteralIndex extends SerializationBasedValueIndexBase<RedundantLiteralInfoElement>
        implements IProjectIndex {

    /** The name of this index. */
    public static final String INDEX_NAME = "redundantliterals";

    /** Constructor */
    public RedundantLiteralIndex(IStore store) {
        super(store);
    }

    /**
     * Update or create {@link RedundantLiteralInfoElement} for the given literal and file.
     *
     * @param literal the literal
     * @param filePath the file path
     * @param addedCount the count of literals.
     */
    public void updateOrCreateLiteral(String literal, String filePath, int addedCount) throws StorageException {
        // The stored element is a deserialized value, so changes to it only persist once it is
        // written back with setValue.
        if (getValue(literal) != null) {
            RedundantLiteralInfoElement literalElement = getValue(literal);
            literalElement.update(filePath, addedCount);
            setValue(literal, literalElement);
        } else {
            setValue(literal, new RedundantLiteralInfoElement(filePath, addedCount));
        }
    }

    /**
     * Delete the information for the given literal, file combination.
     *
     * @param literal the literal
     * @param filePath the file path
     * @param deleteCount the count of literals.
     */
    public void deleteLiteral(String literal, String filePath, int deleteCount) throws StorageException {
        // Deletion assumes the literal was added earlier for this file; a missing entry fails the
        // assertion instead of being created.
        RedundantLiteralInfoElement element = getValue(literal);
        CCSMAssert.isNotNull(element, "Literal info should not be null for literal to be deleted.");
        // Only the given file's share is removed; the element stays stored even when its total
        // count drops to zero.
        element.delete(filePath, deleteCount);
        setValue(literal, element);
    }
}
