/*
 * Lists the languages that can be used for analysis, each as its enum key paired with its readable
 * name. After a project-admin permission check, `process` wraps every licensed language in a
 * `Language` and serializes the list. No sort is applied, so the list keeps the order that
 * `getLicensedLanguages` returns.
 */
package com.melnevo.service.project.analysis_profile;

import com.melnevo.index.configuration.AnalysisProfileUtils;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Returns a list of supported languages.
 */
@ASolmeRioService(id = "config-languages", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Returns the languages available for analysis")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<Language>", description = "Returns the languages.")
public class ConfigurationLanguagesService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Only this permission is checked; the HTTP method is not, so any method returns the same
		// list.
		getPermissions().checkAdminProjects();

		List<Language> result = new ArrayList<>();
		for (ELanguage language : AnalysisProfileUtils.getLicensedLanguages()) {
			result.add(new Language(language));
		}
		return serializeObjectToHttp(result, query);
	}

	/**
	 * Encapsulates a language key and its human readable name.
	 */
	public static class Language implements Comparable<Language> {

		/**
		 * The language.
		 */
		private final ELanguage language;

		/**
		 * The language's name.
		 */
		private final String name;

		/** Constructor. */
		public Language(ELanguage language) {
			this.language = language;
			// The readable name is read once here and used both for serialization through
			// `getName` and for ordering.
			this.name = language.getReadableName();
		}

		@Override
		public int compareTo(Language o) {
			// Ordering uses plain `String.compareTo` on the readable names, so it is
			// case-sensitive; for example, "Java" sorts before "Magik" because 'J' comes before
			// 'M'.
			return this.name.compareTo(o.name);
		}

		/** Returns the language. */
		public ELanguage getLanguage() {
			return language;
		}

		/** Returns the language's name. */
		public String getName() {
			return name;
		}
	}
}
