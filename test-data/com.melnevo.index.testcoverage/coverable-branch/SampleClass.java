/**
 * Runs work and hands any IllegalStateException it throws to report.
 */
public class SampleClass {

	public void run() {
		try {
			work();
		}
		catch (IllegalStateException e) {
			// Only IllegalStateException is caught here; other exceptions propagate out of run.
			report(e);
		}
	}
}
