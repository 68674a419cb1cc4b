/*
 * Describes an image bucket as a Parcelable value so it can be passed through Android Parcels. The
 * no-argument constructor gives defaults, the Parcel constructor reads the fields back, and
 * CREATOR lets the framework rebuild instances and arrays.
 */
package nortetor.app.model.entity

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class ImageBucket() :Parcelable{

    var bucketId: Long = 0
    var bucketName: String? = null
    var dateTaken: String? = null
    var data:String?=null
    var dataUri:Uri?=null
    var totalCount:Int=0;
    /**
     * Fields are read in exactly the order writeToParcel writes them, because a Parcel carries no
     * field names; reordering either side breaks decoding.
     */
    constructor(parcel: Parcel) : this() {
        bucketId = parcel.readLong()
        bucketName = parcel.readString()
        dateTaken = parcel.readString()
        data = parcel.readString()
        dataUri = parcel.readParcelable(Uri::class.java.classLoader)
        totalCount = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(bucketId)
        parcel.writeString(bucketName)
        parcel.writeString(dateTaken)
        parcel.writeString(data)
        parcel.writeParcelable(dataUri, flags)
        parcel.writeInt(totalCount)
    }
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ImageBucket> {
        override fun createFromParcel(parcel: Parcel): ImageBucket {
            return ImageBucket(parcel)
        }

        override fun newArray(size: Int): Array<ImageBucket?> {
            return arrayOfNulls(size)
        }
    }

}
