/*
 * Reports private methods, other than constructors, whose name and argument count match no call or
 * reference anywhere in the file. execute first gathers every use from statements and attributes
 * of the unfiltered tree into a map from method name to the argument counts seen. It then selects
 * private methods, skips excluded ones, and creates a finding on each method whose recorded counts
 * fit none of its own arities. Subclasses add method references, extra tokens, a type filter and
 * exclusions through the protected hooks. A reference recorded with UNKNOWN_ARITY makes every
 * method of that name count as called.
 */
package eu.galriro.check.clike;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Implements check 'Private method is unused'.
 */
public abstract class CLikeAvoidUnusedPrivateMethodsCheckBase extends CheckImplementationBase {

    /** ID for arity of unknown size */
    protected static final int UNKNOWN_ARITY = -1;

    public static final String DESCRIPTION =
            "This rule is reported when a private method exists but is never called by any code path.";

    /**
     * This class extracts certain information from the shallow parser structure, which we rely on in this check to get
     * the list of parameters for the methods.
     */
    protected CLikeLanguageFeatureParserBase languageFeatureParser;

    /**
     * The parser must not be null, because isCalled relies on it to split parameter lists and to
     * detect variable-length argument lists.
     */
    public CLikeAvoidUnusedPrivateMethodsCheckBase(CLikeLanguageFeatureParserBase languageFeatureParser) {
        CCSMAssert.isNotNull(languageFeatureParser);
        this.languageFeatureParser = languageFeatureParser;
    }

    @Override
    public void execute() throws CheckException {
        // Uses are collected once, before any method is selected, so a call made from any type in
        // the file counts for every method of that name.
        SetMap<String, Integer> methodCalls = retrieveMethodUses();

        List<ShallowEntity> methods = select(context.getRootEntity(), getXPathMethodSelectionString());

        for (ShallowEntity method : CollectionUtils.filter(methods, this::isMethodIncluded)) {
            String methodName = method.getName();
            Set<Integer> callArities = methodCalls.getCollection(methodName);
            // The set is null when the name never occurs as a call or reference, and such a method
            // always gets a finding.
            if (callArities != null && isCalled(method, callArities)) {
                continue;
            }
            createFindingOnFirstLine("Private method '" + methodName + "' is unused", method);
        }
    }

    /** Builds the XPath expression used to get the list of private methods. */
    private String getXPathMethodSelectionString() {
        // With the predicate "p" the result is "//TYPE[p]/METHOD[not(subtype('constructor')) and
        // modifiers('private')]"; without one, the brackets after TYPE are left out.
        StringBuilder selectionString = new StringBuilder("//TYPE");

        getTypeSelectorPredicate().ifPresent(predicate -> selectionString.append("[").append(predicate).append("]"));

        selectionString.append("/METHOD[not(subtype('").append("constructor")
                .append("')) and modifiers('private')]");
        return selectionString.toString();
    }

    /**
     * Hook for sub-classes to restrict the types in which private methods are searched.
     */
    protected Optional<String> getTypeSelectorPredicate() {
        // Empty means private methods of every type are examined.
        return Optional.empty();
    }

    private SetMap<String, Integer> retrieveMethodUses() throws CheckException {
        SetMap<String, Integer> calledMethods = new SetMap<>();

        for (List<IToken> tokens : retrieveTokensForMethodUseAnalysis()) {
            retrieveMethodUses(tokens, calledMethods);
        }
        return calledMethods;
    }

    private List<List<IToken>> retrieveTokensForMethodUseAnalysis() throws CheckException {
        // we do not exclude conditional compiles, in order to be less sensitive to them.
        List<List<IToken>> tokens = CollectionUtils.map(
                select(context.getUnfilteredRootEntity(), "//STATEMENT | //ATTRIBUTE"), ShallowEntity::includedTokens);

        // Subclass tokens are appended after the statement and attribute tokens and are scanned
        // the same way.
        tokens.addAll(retrieveAdditionalTokensForMethodUseAnalysis());
        return tokens;
    }

    /**
     * Make it possible to retrieve additional tokens for method use analysis.
     */
    protected List<List<IToken>> retrieveAdditionalTokensForMethodUseAnalysis() throws CheckException {
        return CollectionUtils.emptyList();
    }

    private void retrieveMethodUses(List<IToken> tokens, SetMap<String, Integer> calledMethods) {
        // Both collectors write into the same map, so calls and references of one name merge into
        // a single arity set.
        retrieveMethodCalls(tokens, calledMethods);
        retrieveMethodReferences(tokens, calledMethods);
    }

    /** Retrieves calls like {@code method(params)} */
    protected void retrieveMethodCalls(List<IToken> tokens, SetMap<String, Integer> calledMethods) {
        // Each index points at an IDENTIFIER directly followed by LPAREN; the argument tokens are
        // taken from that parenthesis to its matching closing one.
        List<Integer> callIndices = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, ETokenType.IDENTIFIER,
                ETokenType.LPAREN);
        for (int callIndex : callIndices) {
            List<IToken> parameters = TokenStreamUtils.tokensBetweenWithNesting(tokens, callIndex + 1,
                    ETokenType.LPAREN, ETokenType.RPAREN);
            // An empty argument list gives arity 0. Otherwise commas are counted only at the top
            // level, and angle brackets count as nesting so generic arguments stay whole: for
            // "f(a, g(b, c))" the tokens "a, g(b, c)" split into 2 parts, giving arity 2.
            int methodCallArity = 0;
            if (parameters.size() > 0) {
                methodCallArity = TokenStreamUtils.splitWithNesting(parameters, ETokenType.COMMA,
                        Arrays.asList(ETokenType.LPAREN, ETokenType.LBRACK, ETokenType.LBRACE, ETokenType.LT),
                        Arrays.asList(ETokenType.RPAREN, ETokenType.RBRACK, ETokenType.RBRACE, ETokenType.GT)).size();
            }

            // Repeated calls with the same count add nothing new, and different counts for one
            // name accumulate.
            calledMethods.add(tokens.get(callIndex).getText(), methodCallArity);
        }
    }

    /** Retrieves calls like {@code method} */
    protected abstract void retrieveMethodReferences(List<IToken> tokens, SetMap<String, Integer> calledMethods);

    private boolean isCalled(ShallowEntity method, Set<Integer> callArities) {
        Set<Integer> methodCallArities = getMethodCallArities(languageFeatureParser.getSplitParameterTokens(method));

        // A method counts as called when an unknown arity was recorded, when any of its arities
        // was seen, or when it takes variable-length arguments and some call passes at least its
        // smallest arity. For example, a varargs method with 2 parameters and recorded calls {3}
        // gives a minimum of 2, and 3 >= 2, so no finding is made.
        return callArities.contains(UNKNOWN_ARITY)
                || !Collections.disjoint(methodCallArities, callArities)
                || isCalledWithHigherArityAndHasVariableLengthArgumentList(method,
                        Collections.min(methodCallArities), callArities);
    }

    /**
     * Returns the arity that this method has when called.
     */
    protected Set<Integer> getMethodCallArities(List<List<IToken>> parameterTokens) {
        // By default there is exactly one arity, the number of split parameter groups; subclasses
        // may return several.
        return CollectionUtils.asHashSet(parameterTokens.size());
    }

    private boolean isCalledWithHigherArityAndHasVariableLengthArgumentList(ShallowEntity method, int minimumArity,
            Set<Integer> callArities) {
        return languageFeatureParser.hasVariableLengthArgumentList(method)
                && containsValueHigherOrEqualThan(callArities, minimumArity);
    }

    private static boolean containsValueHigherOrEqualThan(Set<Integer> values, int comparisonValue) {
        // The comparison is inclusive, so a varargs call that passes only the fixed parameters
        // still counts.
        return values.stream().anyMatch(value -> value >= comparisonValue);
    }

    /** Determines whether the method is included. */
    protected boolean isMethodIncluded(ShallowEntity method) {
        // A method is excluded only when its name is listed together with its exact parameter
        // count, taken from the parameter name tokens.
        Set<Integer> parameterCounts = getExcludedMethods().getCollection(method.getName());
        return parameterCounts == null
                || !parameterCounts.contains(ShallowParsingUtils.extractParameterNameTokens(method).size());
    }

    /**
     * Hook to return excluded methods
     */
    protected SetMap<String, Integer> getExcludedMethods() {
        // A new empty map is returned, so nothing is excluded unless a subclass overrides this.
        return new SetMap<>();
    }
}
