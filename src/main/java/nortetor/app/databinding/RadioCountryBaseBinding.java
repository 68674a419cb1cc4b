/*
 * Holds the three views of a country row with a radio indicator in final fields, filled by a
 * subclass that looks them up. The root goes to ViewDataBinding with no binding component and no
 * observed local fields.
 */
package nortetor.app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

public abstract class RadioCountryBaseBinding extends ViewDataBinding {

    @NonNull
    public final TextView countryName;

    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final ImageView radioButton;

    public RadioCountryBaseBinding(View root, TextView countryName, LinearLayout rootLayout, ImageView radioButton) {
        super(null, root, 0);

        this.countryName = countryName;
        this.rootLayout = rootLayout;
        this.radioButton = radioButton;
    }
}
