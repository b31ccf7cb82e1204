/*
 * Print types; NORMAL, the only one, goes into effect-server upload URLs.
 */
package options;

public class PrintOptions {

	public enum PrintTypes {
		NORMAL
	}
}
