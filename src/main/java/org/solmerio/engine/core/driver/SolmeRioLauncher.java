package org.solmerio.engine.core.driver;

import java.util.Arrays;

import org.solmerio.engine.core.driver.runner.SolmeRioRunnableBase;

/**
 * Starts a program: the first argument names a {@link SolmeRioRunnableBase} subclass (with a public constructor
 * without parameters); the remaining arguments are its options.
 */
public class SolmeRioLauncher {

	/** Main method. */
	public static void main(String[] args) {
		// Only the class name is required; options may be absent.
		if (args.length == 0) {
			System.err.println("Usage: " + SolmeRioLauncher.class.getName() + " <runnable class> [options]");
			System.exit(1);
		}
		SolmeRioRunnableBase runnable;
		try {
			// asSubclass throws ClassCastException for a class that does not extend
			// SolmeRioRunnableBase; that and any reflective failure end the program with status 1.
			runnable = Class.forName(args[0]).asSubclass(SolmeRioRunnableBase.class).getConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			System.err.println("Cannot create runnable " + args[0] + ": " + e);
			System.exit(1);
			// Never reached after exit, but needed so that runnable counts as definitely assigned
			// below.
			return;
		}
		// The runnable gets the arguments after the class name, or an empty array if only the
		// class name was given.
		runnable.run(Arrays.copyOfRange(args, 1, args.length));
	}
}
