/*
 * Declares the app_set_id feature descriptor and a one-element array holding it, for callers that
 * need the feature list.
 */
package parcelables;

public abstract class AppSetIdFeatures {
	
	/** Constant for APP_SET_ID. */
	public static final com.google.android.gms.common.Feature appSetIdFeature = new com.google.android.gms.common.Feature("app_set_id", 1L);
    
	/** Full list of constants. */
    public static final com.google.android.gms.common.Feature[] features = { AppSetIdFeatures.appSetIdFeature };

}
