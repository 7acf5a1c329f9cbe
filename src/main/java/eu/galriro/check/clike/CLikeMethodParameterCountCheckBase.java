package eu.galriro.check.clike;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeInfoExtractor;
import eu.galriro.check.framework.typetracker.TypeInfoExtractorFactory;

/**
 * Checks that methods do not have too many parameters.
 */
public abstract class CLikeMethodParameterCountCheckBase extends EntityCheckBase {

    /** Base name of the check. */
    protected static final String CHECK_BASE_NAME = "Methods should not have too many parameters";

    /**
     * User-facing description; the threshold itself comes from getMaximumAllowedParameterCount.
     */
    public static final String DESCRIPTION = "Methods should not have too many parameters in order to be maintainable.";

    /** Message for the finding. */
    private static final String FINDING_MESSAGE = "Method has %s parameters but no more than %s parameters are allowed.";

    @Override
    protected String getXPathSelectionString() {
        return "//METHOD";
    }

    @Override
    protected void processEntity(ShallowEntity methodEntity) throws CheckException {
        // Derived methods are skipped because their signatures follow the method they derive from.
        if (isDerivedMethod(methodEntity)) {
            return;
        }
        int parameterCount = countMethodParameters(methodEntity);
        // Only strictly greater counts are reported, so a method with exactly the maximum is
        // accepted.
        if (parameterCount > getMaximumAllowedParameterCount()) {
            createFindingOnFirstLine(
                    String.format(FINDING_MESSAGE, parameterCount, getMaximumAllowedParameterCount()), methodEntity);
        }
    }

    /**
     * Counts the number of parameters of the given method entity.
     */
    private int countMethodParameters(ShallowEntity methodEntity) {
        // The extractor is resolved per method for the current file's language; extract yields one
        // entry per declared parameter.
        ITypeInfoExtractor typeInfoExtractor = TypeInfoExtractorFactory
                .getTypeInfoExtractor(context.getLanguage(), null);
        return typeInfoExtractor.extract(methodEntity).size();
    }

    /**
     * Returns maximum allowed parameter count allowed for a method.
     */
    protected abstract int getMaximumAllowedParameterCount();

    /**
     * Return true if the given method is derived.
     */
    protected abstract boolean isDerivedMethod(ShallowEntity methodEntity);

}
