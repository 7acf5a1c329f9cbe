package org.solmerio.engine.index.iec;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.repository.ITokenElementInfoExtractor;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.index.shared.element_details.VariableDeclarationDetail;
import org.solmerio.lib.commons.filesystem.EByteOrderMark;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

/**
 * Creates the element info of IEC 61131-3 Structured Text files as exported by
 * PC WORX. Besides the text, it records the declared types of the variables
 * (sections VAR, VAR_INPUT, ... up to END_VAR with declarations "a, b : TYPE"),
 * which the dependency analysis needs to resolve calls of function block
 * instances.
 */
public class StructuredTextElementInfoExtractorPCWORX implements ITokenElementInfoExtractor {

	/** {@inheritDoc} */
	@Override
	public boolean canExtractFromSourceFile(ELanguage language, byte[] content, String uniformPath, ILogger logger) {
		// Decided by the language alone; the content is not inspected.
		return language == ELanguage.IEC61131;
	}

	/** {@inheritDoc} */
	@Override
	public BasicTokenElementInfo getElementInfo(ELanguage language, byte[] content, String uniformPath,
			ILogger logger) throws SolmeRioException {
		// Line breaks are normalized before scanning, so token positions refer to the normalized
		// text.
		String text = StringUtils.replaceLineBreaks(decode(content), "\n");
		List<TokenElementDetailBase> details = new ArrayList<>();
		details.add(new VariableDeclarationDetail(extractVariableTypes(ScannerUtils.getTokens(text, language, uniformPath))));
		return new BasicTokenElementInfo(uniformPath, language, text, Collections.emptyList(), details);
	}

	/** Decodes the content using its byte order mark, else UTF-8 if valid, else ISO-8859-1. */
	private static String decode(byte[] content) {
		EByteOrderMark bom = EByteOrderMark.determineBOM(content);
		if (bom != null) {
			// The BOM bytes are skipped and the rest is decoded with the encoding the BOM names.
			int offset = bom.getBOMLength();
			return new String(content, offset, content.length - offset, Charset.forName(bom.getEncoding()));
		}
		try {
			// A fresh decoder reports malformed input instead of replacing it, which triggers the
			// fallback below. ISO-8859-1 maps every byte, so the fallback cannot fail.
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(content)).toString();
		} catch (CharacterCodingException e) {
			return new String(content, StandardCharsets.ISO_8859_1);
		}
	}

	/** Maps the names of the variables declared in VAR sections to their types. */
	private static Map<String, String> extractVariableTypes(List<IToken> tokens) {
		Map<String, String> types = new HashMap<>();
		boolean inSection = false;
		List<String> names = new ArrayList<>();
		boolean collectingNames = true;
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			// Keywords are matched case-insensitively. The fixed locale keeps upper-casing
			// independent of the default locale.
			String word = token.getText().toUpperCase(Locale.ENGLISH);
			if (!inSection) {
				// VAR and any VAR_ keyword open a section; the keyword itself is consumed here.
				inSection = word.equals("VAR") || word.startsWith("VAR_");
				continue;
			}
			if (word.equals("END_VAR")) {
				inSection = false;
			} else if (token.getType() == ETokenType.SEMICOLON) {
				// A semicolon ends a declaration, so the next identifiers are names again.
				names.clear();
				collectingNames = true;
			} else if (collectingNames && word.equals("AT")) {
				// In "x AT %IX0.0 : BOOL" the address tokens are not taken as names, but the colon
				// still assigns the type to x.
				collectingNames = false;
			} else if (token.getType() == ETokenType.COLON && i + 1 < tokens.size()) {
				// Only the single token after the colon is recorded. Example: "a, b : TON;" maps a
				// and b to TON, while "ARRAY[1..2] OF INT" records only ARRAY. A repeated name
				// keeps the type it was given last.
				String type = tokens.get(i + 1).getText();
				for (String name : names) {
					types.put(name, type);
				}
				names.clear();
				// Identifiers in an initial value after the type are ignored until the semicolon.
				collectingNames = false;
			} else if (collectingNames && token.getType().isIdentifier()) {
				names.add(token.getText());
			}
		}
		return types;
	}
}
