package org.solmerio.engine.html_presentation.javascript.soy;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;
import com.google.template.soy.shared.restricted.SoyFunction;
import com.google.template.soy.shared.restricted.SoyPrintDirective;

/**
 * Guice bindings for soy fileset factory provided by SolmeRio. Binds the
 * {@link LegacyEscapeUriDirective} and the string prefix/suffix soy functions.
 */
public class SolmeRioSoyModule extends AbstractModule {

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void configure() {
		// Each call creates its own Multibinder set; Guice merges all contributions to the same
		// set type, including those from other modules.
		bindPrintDirectives();
		bindSoyFunctions();
	}

	/**
	 * configure ignores the returned binder.
	 */
	private Multibinder<SoyPrintDirective> bindPrintDirectives() {
		// create empty multibinder set.
		Multibinder<SoyPrintDirective> soyDirectivesSetBinder = Multibinder
				.newSetBinder(binder(), SoyPrintDirective.class);

		// now add elements
		soyDirectivesSetBinder.addBinding().to(LegacyEscapeUriDirective.class);

		return soyDirectivesSetBinder;
	}

	/**
	 * Soy looks functions up by the name from getName, so each bound function needs a distinct
	 * name.
	 */
	private void bindSoyFunctions() {
		// create empty multibinder set.
		Multibinder<SoyFunction> soyDirectivesSetBinder = Multibinder
				.newSetBinder(binder(), SoyFunction.class);

		// now add elements
		soyDirectivesSetBinder.addBinding().to(
				StringEndsWithSoyFunction.class);
		soyDirectivesSetBinder.addBinding().to(
				StringStartsWithSoyFunction.class);
	}

}
