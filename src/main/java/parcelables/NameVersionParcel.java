package parcelables;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.BaseParcelable;
import parcel.ParcelWriter;

/**
 * Immutable name with an integer version that can be written to a Parcel.
 */
public final class NameVersionParcel extends BaseParcelable {
	
	/** CREATOR constant */
	public static final Parcelable.Creator<NameVersionParcel> CREATOR = new NameVersionParcelCreator();

    /** Name */
    private final String name;

    /** Version */
    private final int version;
    
    /**
     * Creates a simple object
     * @param name Name
     * @param version Version
     */
    public NameVersionParcel(final String name, final int version) {
    	super();
    	this.name = name;
    	this.version = version;
    }
	
	/**
	 * @return the version
	 */
	public final int getVersion() {
		return this.version;
	}

	/**
	 * @return the name
	 */
	public final String getName() {
		return this.name;
	}	

    /**
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Uses the same header pattern as PairParcel. The name goes under field id 1 and the
        // version under id 2. Keep the ids unchanged so values map to the same fields when read.
        final int nXCode = ParcelWriter.beginObjectHeader(dest);
        ParcelWriter.writeString(dest, 1, this.name, false);
        ParcelWriter.writeInt(dest, 2, this.version);
        ParcelWriter.finishObjectHeader(dest, nXCode);
    }

}
