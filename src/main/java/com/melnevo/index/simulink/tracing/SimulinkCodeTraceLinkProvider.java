package com.melnevo.index.simulink.tracing;

import com.melnevo.index.simulink.content.SimulinkModelInfoIndex;

import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.TokenElementService.ICodeLinkProvider;
import org.solmerio.engine.text.comments.utils.CommentUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Provides the links from code generated from Simulink models to the model
 * elements, read from the code-link comments of the code (e.g.
 * {@code 'model/Subsystem/Gain'}); each link is given as
 * {@code <model path>#<block id>}.
 */
public class SimulinkCodeTraceLinkProvider implements ICodeLinkProvider {

	/** Declaration of a system abbreviation in a comment, e.g. {@code '<S1>' : 'model/Subsystem'}. */
	private static final Pattern ABBREVIATION_DECLARATION_PATTERN = Pattern
			.compile("'<([ A-Za-z0-9_-]+)>'\\s*:\\s*'([^']+)'");

	/** Abbreviation of the model root. */
	private static final String ROOT_ABBREVIATION = "Root";

	/** {@inheritDoc} */
	@Override
	public List<String> getCodeLinks(TokenElementInfo element, SchemaAwareStorageSystem projectStorageSystem,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// Checked before any index is opened, so elements without links cost no lookups.
		List<String> links = extractCodeLinks(element);
		if (links.isEmpty()) {
			return new ArrayList<>();
		}
		SimulinkModelInfoIndex modelInfoIndex = projectStorageSystem.openProjectIndex(SimulinkModelInfoIndex.class,
				historyAccessOption);
		// Without a known model no link can be resolved.
		Optional<Pair<String, String>> modelNameAndPath = determineModelNameAndPath(element, modelInfoIndex);
		if (!modelNameAndPath.isPresent()) {
			return new ArrayList<>();
		}
		TracelinkAbbreviationIndex abbreviationIndex = projectStorageSystem
				.openProjectIndex(TracelinkAbbreviationIndex.class, historyAccessOption);
		String modelPath = modelNameAndPath.get().getSecond();
		ElementLocation modelLocation = new ElementLocation(modelPath, modelPath);
		// A linked set drops duplicate links and keeps the order they were first found in.
		Set<String> result = new LinkedHashSet<>();
		for (String link : links) {
			Optional<String> targetId = SimulinkSourceFileMapper.resolveCodeLink(link,
					modelNameAndPath.get().getFirst(), abbreviationIndex);
			// Links that do not resolve are left out.
			if (targetId.isPresent()) {
				ElementLocation location = SimulinkSourceFileMapper.resolveElementLocation(targetId.get(),
						modelLocation, modelInfoIndex);
				result.add(modelPath + "#" + location.getLocation());
			}
		}
		return new ArrayList<>(result);
	}

	/**
	 * Returns the name of the model the code was generated from (declared as
	 * {@code '<Root>'} or the first segment of the first unabbreviated code link)
	 * and the uniform path of the model file; empty if unknown.
	 */
	public static Optional<Pair<String, String>> determineModelNameAndPath(TokenElementInfo element,
			SimulinkModelInfoIndex modelInfoIndex) throws StorageException {
		// An explicit '<Root>' declaration wins over the first code link.
		String modelName = parseAbbreviationDeclarations(element).get(ROOT_ABBREVIATION);
		if (modelName == null) {
			for (String link : extractCodeLinks(element)) {
				// Links starting with '<' use an abbreviation such as <S1> and cannot name the
				// model.
				if (!link.startsWith("<")) {
					// Splits at the first slash or colon, e.g. model/Subsystem/Gain gives model.
					modelName = link.split("[/:]", 2)[0];
					break;
				}
			}
		}
		if (modelName == null) {
			return Optional.empty();
		}
		// The model's root block ID equals its name, so this finds the model files.
		List<String> modelPaths = modelInfoIndex.getUniformPathsForBlockId(modelName);
		if (modelPaths.isEmpty()) {
			return Optional.empty();
		}
		// Several files may share a model name; the first path is taken.
		return Optional.of(new Pair<>(modelName, modelPaths.get(0)));
	}

	/** Returns the system abbreviations declared in the comments of the element (abbreviation to path). */
	public static Map<String, String> parseAbbreviationDeclarations(TokenElementInfo element) {
		Map<String, String> abbreviations = new LinkedHashMap<>();
		for (IToken comment : CommentUtils.getCommentTokens(element.getTokens())) {
			Matcher matcher = ABBREVIATION_DECLARATION_PATTERN.matcher(comment.getText());
			// A comment may declare several abbreviations; a later declaration of the same one
			// overwrites the earlier.
			while (matcher.find()) {
				abbreviations.put(matcher.group(1), matcher.group(2));
			}
		}
		return abbreviations;
	}

	/** Returns the code links in the comments of the element. */
	private static List<String> extractCodeLinks(TokenElementInfo element) {
		List<String> links = new ArrayList<>();
		for (IToken comment : CommentUtils.getCommentTokens(element.getTokens())) {
			// Declarations are removed first so their quoted paths are not taken as code links.
			String text = ABBREVIATION_DECLARATION_PATTERN.matcher(comment.getText()).replaceAll("");
			Matcher matcher = SimulinkSourceFileMapper.CODE_LINK_PATTERN.matcher(text);
			while (matcher.find()) {
				links.add(matcher.group(1));
			}
		}
		return links;
	}
}
