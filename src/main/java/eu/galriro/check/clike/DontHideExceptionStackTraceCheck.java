package eu.galriro.check.clike;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.ACheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * In case when a new exception is thrown on handling another exception, as a good practice the original exception
 * should be set as inner exception to keep the stack trace. This check flags if exception is hiding the stack trace.
 */
@ACheck(name = "Exception stacktrace is lost", groupName = "Exception Handling",

        defaultEnablement = EFindingEnablement.YELLOW, languages = { ELanguage.JAVA, ELanguage.CS },

        parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE },

        description = "If you catch an exception and then throw a different exception, you should preserve the"
                + " original stacktrace by passing the caught exception to the constructor of the thrown exception."
                + " Failing to do so will cause the original stacktrace to be lost, which will hinder debugging"
                + " the root cause.")

public class DontHideExceptionStackTraceCheck extends EntityCheckBase {

    /** Finding message */
    private static final String FINDING_MESSAGE = "Exception stacktrace is lost";

    /**
     * Pattern for retrieving the exception variable name: {@code catch (IOException e) {}
     * <p>
     * Gives "IOException" as group 1 and "e" as group 2
     * 
     */
    private static final TokenPattern EXCEPTION_VARIABLE_NAME_PATTERN = new TokenPattern()

            .sequence(ETokenType.IDENTIFIER).group(1).sequence(ETokenType.IDENTIFIER).group(2)

            .sequence(ETokenType.RPAREN, ETokenType.LBRACE);

    /**
     * Pattern for retrieving the variable name that is set as constructor parameter e.g.
     * 
     * {@code throw new IllegalArgumentException(message, cause)}
     * <p>
     * Gives "cause" as group 1.
     */
    private static final TokenPattern VARIABLE_AS_CONSTRUCTOR_ARGUMENT_PATTERN = new TokenPattern()

            .sequence(EnumSet.of(ETokenType.LPAREN, ETokenType.COMMA))

            .sequence(ETokenType.IDENTIFIER).group(1)

            .sequence(EnumSet.of(ETokenType.RPAREN, ETokenType.COMMA));

    /** List of exception types which should not be checked if the stack trace is preserved */
    @ACheckOption(name = "Exception stacktrace is lost: Ignored exception types",
            description = "A list of exception types for which not to check whether the stacktrace is passed on.")
    private Set<String> ignoredExceptionTypes = CollectionUtils.asHashSet("NumberFormatException");

    @Override
    protected String getXPathSelectionString() {
        return "//STATEMENT[subtype('catch')]";
    }

    @Override
    protected void processEntity(ShallowEntity entity) throws CheckException {

        // Only C# allows catch without a variable; there only a bare "throw;" keeps the stack
        // trace, so every other throw in that block is reported.
        if (context.getLanguage() == ELanguage.CS && isAnonymousCsCatchBlock(entity)) {
            // we have a 'catch' without an exception variable, which can only be used for rethrowing the caught
            // exception
            checkThrows(entity, this::checkThrowsStatementInAnonymousCsCatchBlock);
            return;
        }

        // Matches "Type name) {", so the exception type is group 1 and the variable group 2; a
        // catch that does not end this way, such as a multi-catch "A | B e" in Java, yields no
        // match and is skipped.
        TokenPatternMatch exceptionVariableMatch = EXCEPTION_VARIABLE_NAME_PATTERN
                .findFirstMatch(entity.ownStartTokens());

        if (exceptionVariableMatch == null) {
            return;
        }

        // The ignore list compares the type text as written, so a qualified name such as
        // "java.lang.NumberFormatException" does not match the default entry.
        if (ignoredExceptionTypes.contains(exceptionVariableMatch.groupString(1))) {
            return;
        }

        String exceptionVariableName = exceptionVariableMatch.groupString(2);
        checkThrows(entity, (throwEntity) -> checkThrowsStatement(exceptionVariableName, throwEntity));

    }

    /**
     * Returns true if the given catch block is an anonymous C# catch, i.e. there is no assignment of the exception to
     * a variable (which happens e.g. in <code>catch { ... }</code> or <code>catch (Exception) { ... }</code>).
     */
    private static boolean isAnonymousCsCatchBlock(ShallowEntity catchEntity) {
        // Covers "catch {" and "catch (Type) {", the two C# forms that bind no variable.
        return TokenStreamUtils.hasTypes(catchEntity.ownStartTokens(), ETokenType.CATCH, ETokenType.LBRACE)
                || TokenStreamUtils.hasTypes(catchEntity.ownStartTokens(), ETokenType.CATCH, ETokenType.LPAREN,
                        ETokenType.IDENTIFIER, ETokenType.RPAREN, ETokenType.LBRACE);
    }

    /**
     * Checks throw statements inside this catch statement.
     */
    private void checkThrows(ShallowEntity catchEntity, ThrowEntityChecker checkFunction) throws CheckException {
        // The relative XPath also reaches throws in nested blocks, including those inside nested
        // catch blocks.
        for (ShallowEntity throwEntity : select(catchEntity,
                ".//STATEMENT[subtype('simple statement') and name-matches('throw')]")) {
            checkFunction.check(throwEntity);
        }

    }

    /**
     * Checks a throws statement in a catch block that has not declared an exception object.
     */
    private void checkThrowsStatementInAnonymousCsCatchBlock(ShallowEntity throwEntity) throws CheckException {
        if (!TokenStreamUtils.hasTypes(throwEntity.includedTokens(), ETokenType.THROW, ETokenType.SEMICOLON)) {
            // we are creating a finding when we find any code that is not directly rethrowing.
            createFinding(throwEntity);
        }
    }

    /**
     * Checks whether the exception variable is correctly reused in a throw statement.
     */
    private void checkThrowsStatement(String exceptionVariableName, ShallowEntity throwEntity) throws CheckException {
        // Throws without "new", such as rethrowing the caught variable, are accepted without
        // further checks.
        if (!TokenStreamUtils.containsAny(throwEntity.ownStartTokens(), ETokenType.NEW)) {
            return;
        }

        // The variable passes only when it stands alone as an argument, like "(e)" or ", e)"; an
        // expression such as "e.getCause()" does not count.
        List<TokenPatternMatch> matches = VARIABLE_AS_CONSTRUCTOR_ARGUMENT_PATTERN
                .findAll(throwEntity.includedTokens());
        for (TokenPatternMatch match : matches) {
            if (match.groupString(1).equals(exceptionVariableName)) {
                return;
            }
        }
        createFinding(throwEntity);
    }

    /** Create finding for given throw entity */
    private void createFinding(ShallowEntity throwEntity) throws CheckException {
        createFindingOnFirstLine(FINDING_MESSAGE, throwEntity);
    }

    @FunctionalInterface
    private static interface ThrowEntityChecker {
        void check(ShallowEntity throwEntity) throws CheckException;
    }

}
