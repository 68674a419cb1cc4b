/*
 * Parcelable record of a photo Uri with two flags. writeToParcel and the Parcel constructor must
 * keep the same field order, and the booleans travel as single bytes.
 */
package nortetor.app.model.entity

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class SdcardPhoto() : Parcelable {
    var sdcardPath: Uri? = null
    var isSeleted: Boolean = false
    var isUploaded: Boolean = false

    constructor(parcel: Parcel) : this() {
        sdcardPath = parcel.readParcelable(Uri::class.java.classLoader)
        // Any nonzero byte reads as true, while writeToParcel only ever writes 1 or 0.
        isSeleted = parcel.readByte() != 0.toByte()
        isUploaded = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(sdcardPath, flags)
        parcel.writeByte(if (isSeleted) 1 else 0)
        parcel.writeByte(if (isUploaded) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SdcardPhoto> {
        override fun createFromParcel(parcel: Parcel): SdcardPhoto {
            return SdcardPhoto(parcel)
        }

        /**
         * Returns an array of the requested size with every slot null.
         */
        override fun newArray(size: Int): Array<SdcardPhoto?> {
            return arrayOfNulls(size)
        }
    }
}
