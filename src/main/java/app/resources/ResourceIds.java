/*
 * Exposes one integer resource identifier as a compile-time constant.
 */
package app.resources;

public abstract class ResourceIds {
	
	public static final int resourceId = 2131230967;

}
