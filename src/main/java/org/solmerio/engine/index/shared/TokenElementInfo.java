package org.solmerio.engine.index.shared;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * A TokenElementInfo is a {@link BasicTokenElementInfo} including its tokens and shallow entities that can be
 * computed from the BasicTokenElementInfo.
 */
public class TokenElementInfo extends BasicTokenElementInfo {

    /**
     * Version used for serialization.
     */
    private static final long serialVersionUID = 1;
    /**
     * List of tokens.
     */
    @XStreamOmitField
    private final List<IToken> tokens;
    /**
     * List of shallow entities.
     */
    @XStreamOmitField
    private final List<ShallowEntity> shallowEntities;

    /**
     * Creates a TokenElementInfo without details.
     */
    public TokenElementInfo(String uniformPath, ELanguage language, String text,
                            Collection<Deletion> filterDeletions) {
        // Passes an empty details collection.
        this(uniformPath, language, text, filterDeletions, Collections.emptyList());
    }

    /**
     * Creates a TokenElementInfo, computing tokens and shallow entities from the filtered text.
     */
    public TokenElementInfo(String uniformPath, ELanguage language, String text,
                            Collection<Deletion> filterDeletions, Collection<TokenElementDetailBase> details) {
        super(uniformPath, language, text, filterDeletions, details);

        // The deletions are copied to a list for the transformer; tokens and entities are computed
        // from the text with those deletions removed, so their offsets refer to the filtered text,
        // not to getText.
        StringOffsetTransformer transformer = new StringOffsetTransformer(new ArrayList<>(filterDeletions));
        String filteredText = transformer.filterString(getText());

        tokens = ScannerUtils.getTokens(filteredText, this.getLanguage(), this.getUniformPath());

        // The support check comes first so that a parse exception is treated as impossible; for
        // unsupported languages the entities stay null rather than empty.
        if (ShallowParserFactory.supportsLanguage(this.getLanguage())) {
            try {
                this.shallowEntities = ShallowParserFactory.createParser(this.getLanguage()).parseTopLevel(tokens);
            } catch (ShallowParserException e) {
                throw new AssertionError("Can not happend as we checked for the language before!");
            }
        } else {
            this.shallowEntities = null;
        }
    }

    /**
     * Creates a TokenElementInfo directly from given tokens and shallow entities.
     */
    public TokenElementInfo(String uniformPath, ELanguage language, String text,
                            Collection<Deletion> filterDeletions, Collection<TokenElementDetailBase> details,
                            List<IToken> tokens, List<ShallowEntity> shallowEntities) {
        super(uniformPath, language, text, filterDeletions, details);
        // Lists are stored as given, not copied and not checked against the text, so the caller
        // must pass tokens matching the filtered text.
        this.tokens = tokens;
        this.shallowEntities = shallowEntities;
    }

    /**
     * Copy constructor.
     */
    protected TokenElementInfo(TokenElementInfo other) {
        super(other);
        // Tokens and entities are shared with the source instance, not recomputed.
        this.tokens = other.tokens;
        this.shallowEntities = other.shallowEntities;
    }

    /**
     * Returns the list of {@link IToken}s.
     */
    public UnmodifiableList<IToken> getTokens() {
        return CollectionUtils.asUnmodifiable(tokens);
    }

    /**
     * Returns the list of {@link IToken}s for unfiltered files.
     */
    public List<IToken> getRawTokens() {
        // Rescans the unfiltered text on each call, so offsets refer to getText; the result is not
        // cached.
        return ScannerUtils.getTokens(this.getText(), this.language, this.getUniformPath());
    }

    /**
     * Returns the list of {@link ShallowEntity}s.
     */
    public UnmodifiableList<ShallowEntity> getShallowEntities() {
        // Null, not an empty list, signals that the language has no shallow parser.
        if (this.shallowEntities == null) {
            return null;
        }
        return CollectionUtils.asUnmodifiable(shallowEntities);
    }

    /**
     * Returns the list of {@link ShallowEntity}s for unfiltered files.
     */
    public List<ShallowEntity> getRawShallowEntities() {
        if (!ShallowParserFactory.supportsLanguage(this.language)) {
            return null;
        }
        try {
            // Parses afresh on each call from freshly scanned raw tokens.
            return ShallowParserFactory.createParser(this.language).parseTopLevel(getRawTokens());
        } catch (ShallowParserException e) {
            throw new AssertionError("Impossible, as we checked for language " + this.language + " before!", e);
        }
    }

    /**
     * Checks whether the file is as a whole filtered.
     */
    public boolean isFilteredCompletely() {
        // True only when a single deletion spans the whole text, from offset 0 to its length;
        // several deletions that together cover the text do not count. For a text of length 10
        // this needs exactly one deletion 0 to 10.
        return this.filterDeletions.size() == 1 && this.text != null && this.filterDeletions.get(0).getStartOffset() == 0 && this.filterDeletions.get(0).getEndOffset() == text.length();
    }
}
