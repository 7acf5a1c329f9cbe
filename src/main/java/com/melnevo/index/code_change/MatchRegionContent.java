package com.melnevo.index.code_change;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;

import java.io.Serializable;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;

/** The tokens of a {@link MatchRegion}, used to compare regions across versions. */
public class MatchRegionContent implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The tokens of the region. */
	private final ArrayList<IToken> tokens;

	/** The language of the region. */
	private final ELanguage language;

	/** Constructor. */
	public MatchRegionContent(List<IToken> tokens, ELanguage language) {
		// Copied, so later changes to the caller's list do not alter the content, and the stored
		// list is always a serializable ArrayList.
		this.tokens = new ArrayList<>(tokens);
		this.language = language;
	}

	/** Returns the tokens of the region. */
	public List<IToken> getTokens() {
		return tokens;
	}

	/**
	 * Returns the MD5 hash of the token texts (lower-cased for case-insensitive
	 * languages), i.e. of the content without formatting and comments.
	 */
	public String calculateContentHash() {
		MessageDigest md5 = Digester.getMD5();
		for (IToken token : getTokens()) {
			String text = token.getText();
			if (!language.isCaseSensitive()) {
				// Lower-casing with the root locale keeps the hash independent of the default
				// locale.
				text = text.toLowerCase(Locale.ROOT);
			}
			// The newline after each token keeps token boundaries in the hash: tokens "ab","c" and
			// "a","bc" hash differently.
			md5.update(StringUtils.stringToBytes(text + "\n"));
		}
		return Digester.createMD5Digest(md5.digest());
	}
}
