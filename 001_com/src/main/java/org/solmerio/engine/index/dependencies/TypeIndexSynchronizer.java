package org.solmerio.engine.index.dependencies;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Keeps the {@link TypeIndex} in sync with the content index: extracts the types defined in changed files and removes
 * deleted files. Plain text files define no types.
 */
@ASolmeRioProcessor(description = "Updates the type index from the changes of the content index.")
public class TypeIndexSynchronizer extends ContentIndexInputProcessorBase {

	/** The type index to update. */
	@ASolmeRioFieldParameter(parameter = TypeIndex.INDEX_NAME, attribute = "rw-index", description = "The type index.")
	public TypeIndex typeIndex;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		typeIndex.removeFiles(contentDelta.getDeletedKeysAsStrings());
		List<String> changedPaths = contentDelta.getAddedOrChangedKeysAsStrings();
		List<TokenElementInfo> infos = contentIndex.getValues(changedPaths);
		PairList<String, TypeInfo> values = new PairList<>();
		for (int i = 0; i < changedPaths.size(); i++) {
			TokenElementInfo info = infos.get(i);
			if (info == null || info.getLanguage() == ELanguage.TEXT || info.getLanguage() == ELanguage.LINE) {
				continue;
			}
			String text = StringUtils.defaultIfNull(info.getText(), StringUtils.EMPTY_STRING);
			List<String> types = DependencyAnalysisFactory.createTypeExtractor(info.getLanguage())
					.extractTypes(changedPaths.get(i), text);
			values.add(changedPaths.get(i), new TypeInfo(types, ContainerInfo.calculateContentDigest(text)));
		}
		typeIndex.setValues(values);
		return null;
	}
}
