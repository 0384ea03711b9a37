package ly.img.android.pesdk.backend.model.constant;

/**
 * How a revertible settings field is saved and restored: REFERENCE keeps the value as is,
 * CLONE_REVERT copies the (Parcelable) value through a Parcel on save and on revert.
 */
public enum RevertStrategy {
    /**
     * Later changes to a mutable value also change the saved one.
     */
    REFERENCE,
    CLONE_REVERT
}
