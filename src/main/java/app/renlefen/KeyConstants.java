/*
 * Holds one shared string constant, PREFIX, whose value is "k".
 */
package app.renlefen;

public class KeyConstants {

	public static final String PREFIX = "k";

}
