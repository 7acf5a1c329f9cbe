/*
 * Keeps the redundant-literal index in step with file changes. For each added or changed file, it
 * counts the file's literal tokens by exact text and records each count under the literal and the
 * file path. For each deleted file, it removes those counts again. setContentIndex must supply the
 * current token index, the previous token index and the key delta before process runs, because
 * process reads all three. Every count passes through extractLiterals, so adding and removing use
 * the same filter on type and text.
 */
package com.melnevo.index.audit.analysis.redundantliterals;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.pattern.PatternList;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Processor which analyzes the tokens of added, changed and deleted files to get the information of redundant
 * literals.
 */
@ASolmeRioProcessor(description = "Analyzes the redundant literals.")
public class RedundantLiteralIndexUpdater extends SolmeRioProcessorBase {

    /**
     * The index used for storing the redundant literals.
     */
    @ASolmeRioFieldParameter(parameter = RedundantLiteralIndex.INDEX_NAME, attribute = "rw-index", description = "The index used for storing the redundant literals.")
    public RedundantLiteralIndex index;

    /**
     * Regular expressions for literal texts that are never counted. The quoted words stand for
     * string literals with exactly that text, quotes included, since a token's text keeps its
     * quotes. The last three admit one- or two-digit numbers with an optional quote on each side,
     * any text beginning with 0, and strings holding only whitespace.
     */
    private static final String[] EXCLUDE_PATTERNS = { "\"all\"", "\"allDeprecation\"", "\"allJavadoc\"",
            "\"assertIdentifier\"", "\"boxing\"", "\"cast\"", "\"charConcat\"", "\"conditionAssign\"",
            "\"constructorName\"", "\"dep\"", "\"deprecation\"", "\"discouraged\"", "\"divzero\"", "\"empty\"",
            "\"emptyBlock\"", "\"enumSwitch\"", "\"fallthrough\"", "\"fieldHiding\"", "\"finalBound\"", "\"finally\"",
            "\"forbidden\"", "\"hiding\"", "\"incomplete\"", "\"indirectStatic\"", "\"intfAnnotation\"",
            "\"intfNonInherited\"", "\"javadoc\"", "\"localHiding\"", "\"maskedCatchBlocks\"", "\"nls\"",
            "\"noEffectAssign\"", "\"none\"", "\"null\"", "\"nullDereference\"", "\"over\"", "\"overrides\"",
            "\"paramAssign\"", "\"path\"", "\"pkgDefaultMethod\"", "\"raw\"", "\"rawtypes\"", "\"restriction\"",
            "\"semicolon\"", "\"serial\"", "\"specialParamHiding\"", "\"static\"", "\"staticReceiver\"", "\"super\"",
            "\"suppress\"", "\"synthetic\"", "\"syntheticAccess\"", "\"tasks\"", "\"typeHiding\"", "\"unchecked\"",
            "\"unnecessaryElse\"", "\"unqualified\"", "\"unused\"", "\"unusedArgument\"", "\"unusedImport\"",
            "\"unusedLabel\"", "\"unusedLocal\"", "\"unusedPrivate\"", "\"unusedThrown\"", "\"uselessTypeCheck\"",
            "\"varargsCast\"", "\"warningToken\"",

            // some others manually
            "[\"']?\\d{1,2}[\"']?", "0.*", "\"\\s*\""

    };

    /**
     * Filled once by the static block from EXCLUDE_PATTERNS, so the patterns are compiled at class
     * load rather than once per token.
     */
    private static final PatternList COMPILED_EXCLUDE_PATTERNS = new PatternList();

    /**
     * Lists the keys added, changed and deleted in this run; each key's string form is the lookup
     * key into both token indexes.
     */
    private KeyDelta contentDelta;

    private TokenElementIndex contentIndex;
    /**
     * Holds the tokens as they were before this run. Deleted files and the old content of changed
     * files are read from here, while contentIndex holds the current tokens.
     */
    private TokenElementIndex prevIndex;

    static {
        for (String pattern : EXCLUDE_PATTERNS) {
            COMPILED_EXCLUDE_PATTERNS.add(Pattern.compile(pattern));
        }
    }

    /**
     * Set the content index.
     */
    @ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1, description = "The index and delta providing the content information of this scope.")
    public void setContentIndex(
            @ASolmeRioAttribute(name = "r-index", description = "The index.") TokenElementIndex index,
            @ASolmeRioAttribute(name = "r-prev-index", description = "The index.") TokenElementIndex prevIndex,
            @ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
        this.prevIndex = prevIndex;
        contentDelta = delta;
        contentIndex = index;
    }

    /** {@inheritDoc} */
    @Override
    public Object process() throws SolmeRioException {
        // For a changed file, updateOrCreateLiteral overwrites the file's old count for each
        // literal it still has, so only literals that vanished from the file entirely need the
        // removal pass below.
        for (StorageKey key : contentDelta.getAddedOrChangedKeys()) {
            CCSMAssert.isNotNull(contentIndex.getValue(key.toString()),
                    "Added or Changed Element does not exist in content index.");
            processAddedOrChangedFile(contentIndex.getValue(key.toString()));
            // Literals the changed file no longer contains are removed with their previous count.
            TokenElementInfo previousInfo = prevIndex.getValue(key.toString());
            // Null for a newly added file, which has no earlier literals to remove. Example: a
            // file that had "a" twice and "b" once, and now has "a" three times, first records 3
            // for "a" and then deletes "b" with its old count 1.
            if (previousInfo != null) {
                ListMap<String, IToken> currentLiterals = extractLiterals(contentIndex.getValue(key.toString()));
                ListMap<String, IToken> previousLiterals = extractLiterals(previousInfo);
                for (String literal : previousLiterals.getKeys()) {
                    if (!currentLiterals.getKeys().contains(literal)) {
                        index.deleteLiteral(literal, previousInfo.getUniformPath(),
                                previousLiterals.getCollection(literal).size());
                    }
                }
            }
        }
        // Deleted files are read from the previous index because they no longer exist in the
        // current one; every literal they held is removed with its old count.
        for (StorageKey key : contentDelta.getDeletedKeys()) {

            CCSMAssert.isNotNull(prevIndex.getValue(key.toString()), "Deleted Element does not exist in content index.");
            processDeletedFile(prevIndex.getValue(key.toString()));
        }
        return null;
    }

    /**
     * Process deleted file. (in relation to currently) available files.
     *
     * @param tokenElementInfo the token element info for the deleted file.
     */
    private void processDeletedFile(TokenElementInfo tokenElementInfo) throws StorageException {
        ListMap<String, IToken> literals = extractLiterals(tokenElementInfo);
        for (String literal : literals.getKeys()) {
            List<IToken> tokens = literals.getCollection(literal);
            // The count passed is the number of tokens with this exact text, which is what
            // updateOrCreateLiteral stored for the same file.
            index.deleteLiteral(literal, tokenElementInfo.getUniformPath(), tokens.size());
        }
    }

    /**
     * Process added or changed file. (in relation to previous available files.)
     *
     * @param tokenElementInfo the token element info for the file.
     */
    private void processAddedOrChangedFile(TokenElementInfo tokenElementInfo) throws StorageException {
        ListMap<String, IToken> literals = extractLiterals(tokenElementInfo);
        for (String literal : literals.getKeys()) {
            List<IToken> tokens = literals.getCollection(literal);
            // Example: three tokens reading "foo" give the key "foo" with a list of three tokens,
            // so 3 is stored for this file under that literal.
            index.updateOrCreateLiteral(literal, tokenElementInfo.getUniformPath(), tokens.size());
        }
    }

    /**
     * Extract all redundant literals along with the tokens in a {@link ListMap}
     */
    protected ListMap<String, IToken> extractLiterals(TokenElementInfo tokenElementInfo) {

        ListMap<String, IToken> literals = new ListMap<String, IToken>();

        // Gather a map of all literals by their string value and the list of tokens having that value.
        for (IToken token : tokenElementInfo.getTokens()) {
            // Only tokens of the literal class are counted; identifiers and keywords are skipped.
            // Grouping is by exact token text, so "a" and 'a' are separate keys.
            if (token.getType().getTokenClass() == ETokenType.ETokenClass.LITERAL && !isExcluded(token)) {
                literals.add(token.getText(), token);
            }
        }

        return literals;
    }

    /**
     * Whether the passed Token should be excluded when analyzing redundant literals.
     */
    protected boolean isExcluded(IToken token) {

        // [null] literals are excluded
        if (token.getType() == ETokenType.NULL_LITERAL) {
            return true;
        }

        // [true|false] literals are excluded
        if (token.getType() == ETokenType.BOOLEAN_LITERAL) {
            return true;
        }

        // Class literals (i.e. <classname>.class) are excluded
        if (token.getType() == ETokenType.CLASS_LITERAL) {
            return true;
        }

        // Reached only for literals not already excluded by type; the text as written in the
        // source is tested against every compiled pattern.
        if (COMPILED_EXCLUDE_PATTERNS.matchesAny(token.getText())) {
            return true;
        }

        return false;
    }

}
