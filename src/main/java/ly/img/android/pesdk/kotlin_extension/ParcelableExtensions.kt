package ly.img.android.pesdk.kotlin_extension

import android.os.Parcel
import android.os.Parcelable

/** A [Parcelable] whose contents hold no file descriptors. */
interface KParcelable : Parcelable {
    /**
     * 0 sets no CONTENTS_FILE_DESCRIPTOR flag; an implementation holding file descriptors must
     * override this.
     */
    override fun describeContents(): Int = 0
}

/** A [Parcelable.Creator] that rebuilds objects with [create], e.g. `parcelableCreator(::Banderole)`. */
inline fun <reified T> parcelableCreator(crossinline create: (Parcel) -> T): Parcelable.Creator<T> =
    object : Parcelable.Creator<T> {
        override fun createFromParcel(source: Parcel): T = create(source)
        // arrayOfNulls needs the reified T to build an array of the right type.
        override fun newArray(size: Int): Array<T?> = arrayOfNulls(size)
    }
