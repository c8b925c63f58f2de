package app.util;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Closes streams that may be null, swallowing any exception.
 */
public abstract class IoUtils {

	public static void closeInput(InputStream input) {
		if (input != null) {
			try {
				input.close();
			} catch (Exception e) {
				// Swallow exception
			}
		}
	}

	public static void closeOutput(OutputStream output) {
		if (output != null) {
			try {
				output.close();
			} catch (Exception e) {
				// Swallow exception
			}
		}
	}
}
