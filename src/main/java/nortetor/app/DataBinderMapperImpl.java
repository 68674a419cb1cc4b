/*
 * Maps a layout resource id and its inflated root view to the data binding object for that layout.
 * A static SparseIntArray turns each of 17 LayoutRes ids into a small key. getDataBinder switches
 * on that key, checks the root view's tag against the layout's expected tag string, and builds the
 * matching binding class. Layouts outside the map give null, while a registered layout with a
 * missing or wrong tag throws. collectDependencies names the library's base adapters mapper so the
 * data binding runtime can consult it as well.
 */
package nortetor.app;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

import nortetor.app.databinding.FolderMoreBindingImpl;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Keys are LayoutRes field values, read once when this class initializes; the stored values are
   * the switch keys. The indirection is needed because LayoutRes fields are not final, so Java
   * does not allow them as case labels. The capacity of 17 matches the entries put below.
   */
  public static final android.util.SparseIntArray layoutIds = new android.util.SparseIntArray(17);

  static {
    // The numbers 1 to 17 are only switch keys in getDataBinder and need not match resource ids.
    // Each must stay unique and have a case in the switch.
    layoutIds.put(nortetor.app.LayoutRes.activity_add_photo_full_image, 1);
    layoutIds.put(nortetor.app.LayoutRes.activity_choose_gallery_album, 2);
    layoutIds.put(nortetor.app.LayoutRes.activity_choose_photo, 3);
    layoutIds.put(nortetor.app.LayoutRes.activity_choose_photos_from, 4);
    layoutIds.put(nortetor.app.LayoutRes.activity_choose_profile_photo, 5);
    layoutIds.put(nortetor.app.LayoutRes.activity_home_screen, 6);
    layoutIds.put(nortetor.app.LayoutRes.activity_image_preview, 7);
    layoutIds.put(nortetor.app.LayoutRes.activity_language_web_view, 8);
    layoutIds.put(nortetor.app.LayoutRes.activity_login, 9);
    layoutIds.put(nortetor.app.LayoutRes.activity_login_otp_verify, 10);
    layoutIds.put(nortetor.app.LayoutRes.activity_splash, 11);
    layoutIds.put(nortetor.app.LayoutRes.country_code_list_item, 12);
    layoutIds.put(nortetor.app.LayoutRes.dialog_change_language, 13);
    layoutIds.put(nortetor.app.LayoutRes.vh_choose_photo, 14);
    layoutIds.put(nortetor.app.LayoutRes.vh_gallery_album, 15);
    layoutIds.put(nortetor.app.LayoutRes.vh_gallery_folders, 16);
    layoutIds.put(nortetor.app.LayoutRes.vh_image_preview, 17);
  }

  /**
   * Returns a fresh one-element list on each call, naming the data binding library's base adapters
   * mapper as one this mapper depends on.
   */
  @Override
  public final List<DataBinderMapper> collectDependencies() {
    final ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Example: layoutId LayoutRes.activity_login maps to 9, so case 9 requires the tag
   * "layout/activity_login_0" and returns a LoginBinding; any other tag throws an
   * IllegalArgumentException naming the received tag.
   */
  @Override
  public final ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // SparseIntArray.get returns 0 for a missing key, and no stored value is 0. So an unregistered
    // layout such as LayoutRes.permission_popup skips the switch and reaches return null.
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is checked only for registered layouts, and a null tag there throws a
      // RuntimeException rather than giving a null result.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Every key from 1 to 17 has a case that either returns or throws, so the final return null
      // is reached only for unregistered layouts.
      switch(localizedLayoutId) {
        case 1: {
          if ("layout/activity_add_photo_full_image_0".equals(tag)) {
            return new nortetor.app.databinding.PhotoViewSubmitBindingImpl(view);
          }
          throw new IllegalArgumentException("The tag for activity_add_photo_full_image is invalid. Received: " + tag);
        }
        case 2: {
          if ("layout/activity_choose_gallery_album_0".equals(tag)) {
            return new nortetor.app.databinding.GalleryBindingImpl(view);
          }
          throw new IllegalArgumentException("The tag for activity_choose_gallery_album is invalid. Received: " + tag);
        }
        case 3: {
          if ("layout/activity_choose_photo_0".equals(tag)) {
            return new nortetor.app.databinding.PhotoPickerBindingImpl(view);
          }
          throw new IllegalArgumentException("The tag for activity_choose_photo is invalid. Received: " + tag);
        }
        case 4: {
          if ("layout/activity_choose_photos_from_0".equals(tag)) {
            return new nortetor.app.databinding.ChoosePhotosFromBinding(view);
          }
          throw new IllegalArgumentException("The tag for activity_choose_photos_from is invalid. Received: " + tag);
        }
        case 5: {
          if ("layout/activity_choose_profile_photo_0".equals(tag)) {
            return new nortetor.app.databinding.AvatarPhotosBindingImpl(view);
          }
          throw new IllegalArgumentException("The tag for activity_choose_profile_photo is invalid. Received: " + tag);
        }
        case 6: {
          if ("layout/activity_home_screen_0".equals(tag)) {
            return new nortetor.app.databinding.WebAppsLoaderBinding(view);
          }
          throw new IllegalArgumentException("The tag for activity_home_screen is invalid. Received: " + tag);
        }
        case 7: {
          if ("layout/activity_image_preview_0".equals(tag)) {
            return new nortetor.app.databinding.UploadBinding(view);
          }
          throw new IllegalArgumentException("The tag for activity_image_preview is invalid. Received: " + tag);
        }
        case 8: {
          if ("layout/activity_language_web_view_0".equals(tag)) {
            return new nortetor.app.databinding.WebAppsBinding(view);
          }
          throw new IllegalArgumentException("The tag for activity_language_web_view is invalid. Received: " + tag);
        }
        case 9: {
          if ("layout/activity_login_0".equals(tag)) {
            return new nortetor.app.databinding.LoginBinding(view);
          }
          throw new IllegalArgumentException("The tag for activity_login is invalid. Received: " + tag);
        }
        case 10: {
          if ("layout/activity_login_otp_verify_0".equals(tag)) {
            return new nortetor.app.databinding.LoginOtpVerifyBindingImpl(view);
          }
          throw new IllegalArgumentException("The tag for activity_login_otp_verify is invalid. Received: " + tag);
        }
        case 11: {
          if ("layout/activity_splash_0".equals(tag)) {
            return new nortetor.app.databinding.RetryBinding(view);
          }
          throw new IllegalArgumentException("The tag for activity_splash is invalid. Received: " + tag);
        }
        case 12: {
          if ("layout/country_code_list_item_0".equals(tag)) {
            return new nortetor.app.databinding.RadioCountryBinding(view);
          }
          throw new IllegalArgumentException("The tag for country_code_list_item is invalid. Received: " + tag);
        }
        case 13: {
          if ("layout/dialog_change_language_0".equals(tag)) {
            return new nortetor.app.databinding.ContentDialogBinding(view);
          }
          throw new IllegalArgumentException("The tag for dialog_change_language is invalid. Received: " + tag);
        }
        case 14: {
          if ("layout/vh_choose_photo_0".equals(tag)) {
            return new nortetor.app.databinding.PhotoItemBindingImpl(view);
          }
          throw new IllegalArgumentException("The tag for vh_choose_photo is invalid. Received: " + tag);
        }
        case 15: {
          if ("layout/vh_gallery_album_0".equals(tag)) {
            return new nortetor.app.databinding.AlbumItemBindingImpl(view);
          }
          throw new IllegalArgumentException("The tag for vh_gallery_album is invalid. Received: " + tag);
        }
        case 16: {
          if ("layout/vh_gallery_folders_0".equals(tag)) {
            // The binding's views are mapped here and it is marked dirty before the first rebind.
            Object[] bindings = ViewDataBinding.mapBindings(null, view, 7, null, FolderMoreBindingImpl.sViewsWithIds);
            // mapBindings filled a seven-slot array using FolderMoreBindingImpl.sViewsWithIds. The
            // slot numbers here must agree with that table and with the constructor's parameter
            // order, which differs from slot order: slot 5 is passed before slots 3 and 4.
            ConstraintLayout innerLayout = (ConstraintLayout) bindings[5];
            AppCompatImageView firstImage = (AppCompatImageView) bindings[1];
            AppCompatImageView secondImage = (AppCompatImageView) bindings[2];
            ConstraintLayout rootLayout = (ConstraintLayout) bindings[0];
            AppCompatTextView firstText = (AppCompatTextView) bindings[3];
            AppCompatTextView extraText = (AppCompatTextView) bindings[6];
            AppCompatTextView secondText = (AppCompatTextView) bindings[4];
            FolderMoreBindingImpl binding = new FolderMoreBindingImpl(view, rootLayout, firstImage, secondImage, innerLayout, firstText, secondText);
            // -1L sets every dirty bit during setup; it is replaced by 1L below, just before the
            // rebind is requested.
            binding.dirtyFlags = -1L;
            // Clears the tag on the binding's root; the layout tag string has already been checked
            // above.
            binding.root.setTag(null);
            // Stores the binding on the view under the library's dataBinding id, which is where
            // DataBindingUtil.getBinding looks it up.
            view.setTag(androidx.databinding.library.R.id.dataBinding, binding);
            // Writing under the binding's monitor orders this write with any other code that
            // synchronizes on the same binding.
            synchronized (binding) {
              binding.dirtyFlags = 1L;
            }
            // requestRebind asks the library to evaluate the bindings; the binding is returned
            // right after the request.
            binding.requestRebind();
            return binding;
          }
          throw new IllegalArgumentException("The tag for vh_gallery_folders is invalid. Received: " + tag);
        }
        case 17: {
          if ("layout/vh_image_preview_0".equals(tag)) {
            return new nortetor.app.databinding.UploadProgressBindingImpl(view);
          }
          throw new IllegalArgumentException("The tag for vh_image_preview is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  /**
   * Serves layouts inflated into several root views, but none of the 17 registered layouts has a
   * case here, so this overload always returns null. It throws only when a registered layout's
   * first view has a null tag. Example: an empty array returns null before any lookup.
   */
  @Override
  public final ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }
}
