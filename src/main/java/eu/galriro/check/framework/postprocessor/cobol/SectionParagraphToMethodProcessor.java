package eu.galriro.check.framework.postprocessor.cobol;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the flat COBOL procedure code into methods: the COBOL parser yields section and paragraph headers as
 * statements followed by the statements of their bodies as siblings. This processor replaces each section and
 * paragraph by a {@link EShallowEntityType#METHOD} entity (subtype "section" or "paragraph", named like the
 * header) that covers the header and contains the following statements; paragraphs are nested into the
 * preceding section.
 */
public class SectionParagraphToMethodProcessor {

	/** Subtype of section headers and methods. */
	private static final String SECTION = "section";

	/** Subtype of paragraph headers and methods. */
	private static final String PARAGRAPH = "paragraph";

	/** The parsed tokens. */
	private final List<IToken> tokens;

	/** The index of each token (by identity). */
	private final Map<IToken, Integer> tokenIndexes = new IdentityHashMap<>();

	/** Constructor. */
	public SectionParagraphToMethodProcessor(List<IToken> tokens) {
		// Entities must hold the same token objects as this list. Lookups are by identity, and a
		// missing token gives a null index.
		this.tokens = tokens;
		for (int i = 0; i < tokens.size(); ++i) {
			tokenIndexes.put(tokens.get(i), i);
		}
	}

	/** Returns the entities with sections and paragraphs turned into methods (also within nested entities). */
	public List<ShallowEntity> postProcess(List<ShallowEntity> entities) {
		List<ShallowEntity> result = new ArrayList<>();
		List<ShallowEntity> section = null;
		List<ShallowEntity> paragraph = null;
		for (ShallowEntity entity : entities) {
			boolean isStatement = entity.getType() == EShallowEntityType.STATEMENT;
			if (isStatement && SECTION.equals(entity.getSubtype())) {
				// The open paragraph is closed into the current section first, so it ends up
				// nested in it; only then is the section closed.
				closeMethod(paragraph, PARAGRAPH, section == null ? result : section);
				closeMethod(section, SECTION, result);
				paragraph = null;
				section = new ArrayList<>();
				section.add(entity);
			} else if (isStatement && PARAGRAPH.equals(entity.getSubtype())) {
				// A paragraph before any section becomes a top-level method.
				closeMethod(paragraph, PARAGRAPH, section == null ? result : section);
				paragraph = new ArrayList<>();
				paragraph.add(entity);
			} else if (isStatement) {
				if (paragraph != null) {
					paragraph.add(entity);
				} else if (section != null) {
					section.add(entity);
				} else {
					result.add(entity);
				}
			} else {
				// Any non-statement entity ends the open section and paragraph. Its own children
				// are processed recursively.
				closeMethod(paragraph, PARAGRAPH, section == null ? result : section);
				closeMethod(section, SECTION, result);
				paragraph = null;
				section = null;
				entity.setChildren(postProcess(entity.getChildren()));
				result.add(entity);
			}
		}
		// Same order at the end: paragraph first, so it still lands in its section.
		closeMethod(paragraph, PARAGRAPH, section == null ? result : section);
		closeMethod(section, SECTION, result);
		return result;
	}

	/**
	 * Creates a method from the header (first element) and body entities and adds it to the target list. Does
	 * nothing if the list is null.
	 */
	private void closeMethod(List<ShallowEntity> headerAndBody, String subtype, List<ShallowEntity> target) {
		if (headerAndBody == null) {
			return;
		}
		ShallowEntity header = headerAndBody.get(0);
		int start = tokenIndex(header, true);
		int end = start;
		for (ShallowEntity entity : headerAndBody) {
			// The end is one past the last token. A header at tokens 10 to 12 and a last statement
			// ending at token 20 give start 10 and end 21.
			end = Math.max(end, tokenIndex(entity, false));
		}
		ShallowEntity method = new ShallowEntity(EShallowEntityType.METHOD, subtype, header.getName(), tokens,
				start, end);
		// The header is excluded; the children are a view of the header-and-body list.
		method.setChildren(headerAndBody.subList(1, headerAndBody.size()));
		target.add(method);
	}

	/** Returns the index of the entity's first token or the index after its last token (-1 if empty). */
	private int tokenIndex(ShallowEntity entity, boolean start) {
		List<IToken> included = entity.includedTokens();
		if (included.isEmpty()) {
			// Entities without tokens give -1, which Math.max ignores as long as any entity has
			// tokens.
			return -1;
		}
		if (start) {
			return tokenIndexes.get(included.get(0));
		}
		return tokenIndexes.get(included.get(included.size() - 1)) + 1;
	}
}
