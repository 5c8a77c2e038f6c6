/*
 * Holds the property key that turns the guest tutorial on or off.
 */
package ts;

public interface ITSConstants {
	static final String TS_ENABLE_TUTORIAL	= "ts.enable_tutorial";
}
