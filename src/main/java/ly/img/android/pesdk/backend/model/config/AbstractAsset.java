package ly.img.android.pesdk.backend.model.config;

import android.os.Parcel;
import android.os.Parcelable;

/** Something the app registers in the AssetConfig under an id. */
public abstract class AbstractAsset implements Parcelable {

    private final String id;

    /**
     * The id is the key within the asset's config type.
     */
    public AbstractAsset(String id) {
        this.id = id;
    }

    protected AbstractAsset(Parcel in) {
        // Must read in the same order that writeToParcel writes.
        this.id = in.readString();
    }

    public String getId() {
        return id;
    }

    /** The type under which the AssetConfig keeps this asset. */
    public abstract Class<? extends AbstractAsset> getConfigType();

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
