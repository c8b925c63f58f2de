/*
 * Wraps a key and a value string and writes both into a Parcel as numbered fields inside an object
 * header; the CREATOR field supplies the reverse construction.
 */
package parcelables;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.BaseParcelable;
import parcel.ParcelWriter;

public final class PairParcel extends BaseParcelable {
	
	/** CREATOR constant */
	public static final Parcelable.Creator<PairParcel> CREATOR = new PairParcelCreator();

    private final String key;

    private final String value;
    
    /**
     * Creates a simple object
     * @param key Key.
     * @param value Value.
     */
    public PairParcel(final String key, final String value) {
    	super();
    	this.key = key;
    	this.value = value;
    }

    /**
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The position returned here must be passed to finishObjectHeader after the fields, so
        // every field write has to stay between the two calls.
        final int nXCode = ParcelWriter.beginObjectHeader(dest);
        ParcelWriter.writeString(dest, 1, this.key, false);
        ParcelWriter.writeString(dest, 2, this.value, false);
        ParcelWriter.finishObjectHeader(dest, nXCode);
    }

}
