/*
 * Holds the photos chosen on ChoosePhotoActivity in a list that starts as null.
 */
package nortetor.app.viewmodel.photo

import java.util.ArrayList
import nortetor.app.model.entity.SdcardPhoto
import nortetor.app.view.photo.ChoosePhotoActivity

class ChoosePhotoViewModel(val activity: ChoosePhotoActivity) {
    var selectedPhotos: ArrayList<SdcardPhoto>? = null
}
