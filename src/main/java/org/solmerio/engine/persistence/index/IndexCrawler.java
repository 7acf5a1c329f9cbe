package org.solmerio.engine.persistence.index;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.core.bundle.ClassesInBundleVisitor;

/**
 * Finds the index classes of bundles.
 */
public class IndexCrawler {

	/** The singleton instance. */
	private static final IndexCrawler INSTANCE = new IndexCrawler();

	/** Returns the singleton instance. */
	public static IndexCrawler getInstance() {
		return INSTANCE;
	}

	/** Returns the concrete global index classes (with {@link AIndex} annotation) of the bundle. */
	public List<Class<? extends IndexBase>> collectGlobalIndices(BundleInfo bundleInfo) {
		List<Class<? extends IndexBase>> result = new ArrayList<>();
		// Only concrete classes that implement IGlobalIndex and carry AIndex are collected;
		// abstract bases are skipped since they cannot be instantiated.
		new ClassesInBundleVisitor() {
			@Override
			protected void visitClass(Class<?> type) {
				// asSubclass cannot fail here, as the filter already requires IndexBase.
				result.add(type.asSubclass(IndexBase.class));
			}
		}.iterateThroughClasses(bundleInfo,
				type -> IndexBase.class.isAssignableFrom(type) && IGlobalIndex.class.isAssignableFrom(type)
						&& type.isAnnotationPresent(AIndex.class) && !Modifier.isAbstract(type.getModifiers()));
		return result;
	}
}
