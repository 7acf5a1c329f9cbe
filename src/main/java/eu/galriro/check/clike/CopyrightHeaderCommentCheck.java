package eu.galriro.check.clike;

import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reports files that do not start with a comment containing a copyright notice. */
@ACheck(name = "Copyright header comment", description = "Each file should start with a header comment containing "
		+ "a copyright notice.", groupName = "Documentation", languages = { ELanguage.JAVA, ELanguage.CS,
				ELanguage.CPP, ELanguage.JAVASCRIPT, ELanguage.GROOVY })
public class CopyrightHeaderCommentCheck extends CheckImplementationBase {

	/** Pattern of the leading comment (block comment or consecutive line comments). */
	private static final Pattern HEADER_COMMENT = Pattern.compile("\\A\\s*(/\\*.*?\\*/|(?://[^\\n]*(?:\\n\\s*|\\z))+)",
			Pattern.DOTALL);

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		// With \A and lookingAt only a comment at the very start counts; for "// a\n// b\nclass X"
		// group 1 spans both line comments.
		Matcher matcher = HEADER_COMMENT.matcher(context.getTextContent());
		if (!matcher.lookingAt()) {
			context.createFindingForElement("Missing header comment with copyright notice");
		} else if (!matcher.group(1).toLowerCase().contains("copyright")) {
			context.createFindingForElement("Header comment contains no copyright notice");
		}
	}
}
