package eu.galriro.check.clike;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Base class for checks on the usage of fields and variables in C-like languages.
 */
public abstract class CLikeFieldUsageCheckBase extends CheckImplementationBase {

    protected CLikeLanguageFeatureParserBase languageFeatureParser;

    public CLikeFieldUsageCheckBase(CLikeLanguageFeatureParserBase utils) {
        CCSMAssert.isNotNull(utils);
        this.languageFeatureParser = utils;
    }

    @Override
    public void execute() throws CheckException {
        // Declarations are grouped by their direct parent, so each type is analyzed only against
        // fields it declares itself.
        ListMap<ShallowEntity, ShallowEntity> declarationsByTypes = getDeclarationsByTypes();
        for (ShallowEntity type : declarationsByTypes.getKeys()) {
            String xPath = getProcessedEntitiesXPath();
            // The same XPath is evaluated both in the type and, for nested types, in the enclosing
            // type, so fields of an inner type also count as used when referenced in the outer
            // type.
            List<ShallowEntity> entitesToAnalyze = select(type, xPath);
            ShallowEntity parent = type.getParent();
            if (parent != null && parent.getType() == EShallowEntityType.TYPE) {
                entitesToAnalyze.addAll(select(parent, xPath));
            }
            for (Pair<IToken, ShallowEntity> unusedVariableToken : determineFieldsWithFinding(entitesToAnalyze,
                    getFieldTokensWithDeclaringEntities(declarationsByTypes, type))) {
                IToken token = unusedVariableToken.getFirst();
                createFinding(getFindingMessage(token.getText()), token);
            }
        }
    }

    /**
     * Does a query and stores all matches based on their parent entity to a ListMap that can be retrieved using any of
     * the parent entities as key
     */
    private ListMap<ShallowEntity, ShallowEntity> getDeclarationsByTypes() throws CheckException {
        ListMap<ShallowEntity, ShallowEntity> declarationsByType = new ListMap<>();
        // Taken from the unfiltered root so fields declared under conditional compilation are
        // still grouped and checked.
        List<ShallowEntity> fieldDeclarations = select(context.getUnfilteredRootEntity(), getFieldSelectionXPath());
        fieldDeclarations.forEach((delcaration) -> {
            if (isFiltered(delcaration)) {
                return;
            }
            declarationsByType.add(delcaration.getParent(), delcaration);
        });
        return declarationsByType;
    }

    /**
     * Returns a Set of &lt;name token, fieldDeclaration&gt;
     */
    private Set<Pair<IToken, ShallowEntity>> getFieldTokensWithDeclaringEntities(
            ListMap<ShallowEntity, ShallowEntity> declarationsByTypes, ShallowEntity type) {
        // One declaration can yield several name tokens, e.g. "int a, b;", each paired with the
        // same declaration so each name is reported on its own token.
        return declarationsByTypes.getCollection(type).stream()
                .flatMap(
                        declaration -> languageFeatureParser.getVariableNamesFromTokens(declaration.ownStartTokens())
                                .stream().map((fieldToken) -> new Pair<>(fieldToken, declaration)))
                .collect(Collectors.toSet());
    }

    /**
     * Performs the main analysis of usage of all fields inside the methods and determines unused fields
     * 
     * @param entitesToAnalyze
     *            entities whose usage should be checked within the field's scope (e.g., local variables from other
     *            scopes or all methods or all methods and local variables from the same scope)
     * @param fieldNameTokensWithEntity
     *            a set of pairs of to be checked field name tokens and field declaration entities
     * @return the fields that are not used, or, if {@link #createFindingOnFound()} is true, the fields that are used
     */
    private Set<Pair<IToken, ShallowEntity>> determineFieldsWithFinding(List<ShallowEntity> entitesToAnalyze,
            Set<Pair<IToken, ShallowEntity>> fieldNameTokensWithEntity) throws CheckException {
        // Copied so the caller's set is kept intact for the final subtraction when findings are
        // raised on found fields.
        Set<Pair<IToken, ShallowEntity>> fieldsWithoutAnalyzeSuccess = new HashSet<>(fieldNameTokensWithEntity);
        ITypeResolution typeResolution = context.getUnfilteredTypeResolution();
        for (ShallowEntity entityToAnalyze : entitesToAnalyze) {
            ScopedTypeLookup typeLookup = typeResolution.getTypeLookup(entityToAnalyze);
            Set<Pair<IToken, ShallowEntity>> fieldsWithAnalyzeSuccess = determineFieldsWithAnalyzeSuccess(
                    fieldsWithoutAnalyzeSuccess, entityToAnalyze, typeLookup);
            if (!fieldsWithAnalyzeSuccess.isEmpty()) {
                fieldsWithoutAnalyzeSuccess = CollectionUtils.subtract(fieldsWithoutAnalyzeSuccess,
                        fieldsWithAnalyzeSuccess);
            }
            // Stops scanning further entities once every field has been seen, since no later
            // entity can change the result.
            if (fieldsWithoutAnalyzeSuccess.isEmpty()) {
                break;
            }
        }
        // Returns either the unmatched fields or their complement, so one traversal serves both
        // "unused" and "used" style checks.
        if (createFindingOnFound()) {
            return CollectionUtils.subtract(fieldNameTokensWithEntity, fieldsWithoutAnalyzeSuccess);
        } else {
            return fieldsWithoutAnalyzeSuccess;
        }
    }

    private Set<Pair<IToken, ShallowEntity>> determineFieldsWithAnalyzeSuccess(
            Set<Pair<IToken, ShallowEntity>> fieldsToCheck, ShallowEntity currentEntity, ScopedTypeLookup typeLookup) {
        Set<Pair<IToken, ShallowEntity>> fieldsWithAnalyzeSuccess = new HashSet<>();
        List<IToken> startTokens = currentEntity.ownStartTokens();
        // Only entities with children have end tokens worth scanning; for leaves the start tokens
        // already cover the whole entity.
        List<IToken> endTokens = null;
        if (currentEntity.hasChildren()) {
            endTokens = currentEntity.ownEndTokens();
        }
        
        for (Pair<IToken, ShallowEntity> fieldWithNameToken : fieldsToCheck) {
            ShallowEntity field = fieldWithNameToken.getSecond();
            // A declaration never counts as a use of itself, otherwise every field would match its
            // own name token.
            if (field == currentEntity) {
                continue;
            }
            IToken fieldToken = fieldWithNameToken.getFirst();
            String fieldName = fieldToken.getText();
            // Shadowing is computed for the scope of the current entity and passed on, so
            // subclasses can decide whether a bare name refers to the field or to a local
            // variable.
            boolean isShadowed = typeLookup.isShadowingVariable(fieldName, field);
            boolean foundInTokens = analyzeTokens(startTokens, fieldName, isShadowed);
            // entities with children are also analyzed in their own end tokens
            if (!foundInTokens && endTokens != null) {
                foundInTokens = analyzeTokens(endTokens, fieldName, isShadowed);
            }
            if (foundInTokens) {
                fieldsWithAnalyzeSuccess.add(fieldWithNameToken);
            }
        }
        return fieldsWithAnalyzeSuccess;
    }

    /**
     * Hook method to be able to add possible exceptions to the check
     */
    protected boolean isFiltered(ShallowEntity field) {
        return false;
    }

    /**
     * Analyzes a list of tokens if it contains a desired occurrence of a field (taking into account whether that field
     * is shadowed by another variable)
     * 
     * @return true if a desired occurrence of a field was found in the tokens
     */
    protected abstract boolean analyzeTokens(List<IToken> tokens, String fieldName, boolean isShadowed);

    /**
     * The XPath selection String to retrieve all desired fields
     */
    protected abstract String getFieldSelectionXPath();

    /**
     * Returns the XPath selection String to retrieve all desired processed entities on which {@link #analyzeTokens}
     * shall be called for analysis of field usages
     */
    protected abstract String getProcessedEntitiesXPath();

    /**
     * Returns the finding message to be used if a field is found to be unused or to have a desired occurrence
     */
    protected abstract String getFindingMessage(String fieldName);

    /**
     * @return true if a finding should be flagged when a field was found to be used
     */
    protected boolean createFindingOnFound() {
        return false;
    }
}
