package org.solmerio.engine.index.dependencies;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.magik.MagikModuleDefinitionExtractor;
import org.solmerio.engine.index.dependencies.magik.MagikTypeExtractor;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Keeps the {@link TypeIndex} and the {@link MethodToTypeMappingIndex} in sync with the content index: extracts the
 * types (and the methods of Magik types) defined in changed files and removes deleted files. Plain text files define
 * no types, except Magik module definitions. A file whose types cannot be extracted is logged and skipped.
 */
@ASolmeRioProcessor(description = "Updates the type index from the changes of the content index.")
public class TypeIndexSynchronizer extends ContentIndexInputProcessorBase {

	/** The type index to update. */
	@ASolmeRioFieldParameter(parameter = TypeIndex.INDEX_NAME, attribute = "rw-index", description = "The type index.")
	public TypeIndex typeIndex;

	/** The index of the methods of the (Magik) types to update. */
	@ASolmeRioFieldParameter(parameter = MethodToTypeMappingIndex.INDEX_NAME, attribute = "rw-index", description = "The index mapping methods to their types.")
	public MethodToTypeMappingIndex methodToTypeMappingIndex;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		// Deleted files are removed from both indexes before the changed files are written.
		typeIndex.removeFiles(contentDelta.getDeletedKeysAsStrings());
		methodToTypeMappingIndex.removeFiles(contentDelta.getDeletedKeysAsStrings());
		List<String> changedPaths = contentDelta.getAddedOrChangedKeysAsStrings();
		List<TokenElementInfo> infos = contentIndex.getValues(changedPaths);
		PairList<String, TypeInfo> values = new PairList<>();
		for (int i = 0; i < changedPaths.size(); i++) {
			TokenElementInfo info = infos.get(i);
			// && binds tighter than ||: TEXT files are always skipped, and LINE files are skipped
			// unless they are Magik module definitions.
			if (info == null || info.getLanguage() == ELanguage.TEXT || info.getLanguage() == ELanguage.LINE
					&& !MagikModuleDefinitionExtractor.isModuleDefinition(changedPaths.get(i))) {
				continue;
			}
			// Missing text counts as empty, so the extractor and the digest always get a string.
			String text = StringUtils.defaultIfNull(info.getText(), StringUtils.EMPTY_STRING);
			try {
				List<String> types = DependencyAnalysisFactory.createTypeExtractor(info.getLanguage())
						.extractTypes(changedPaths.get(i), text);
				// The digest is taken from the same text the types were extracted from.
				values.add(changedPaths.get(i), new TypeInfo(types, ContainerInfo.calculateContentDigest(text)));
				if (info.getLanguage() == ELanguage.MAGIK) {
					// Method mappings are written per file, while types are collected and written
					// in one call at the end. If extracting the methods fails, the file's types
					// are still written.
					methodToTypeMappingIndex.setTypeMethods(changedPaths.get(i),
							MagikTypeExtractor.extractTypeMethods(info.getShallowEntities()));
				}
			} catch (SolmeRioException | RuntimeException e) {
				// RuntimeException is caught too, so one failing file does not stop the rest of
				// the batch.
				getLogger().warn("No types extracted from " + changedPaths.get(i) + ": " + e.getMessage(), e);
			}
		}
		typeIndex.setValues(values);
		return null;
	}
}
