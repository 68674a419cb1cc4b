/*
 * Declares the view fields of a one-time code screen layout, including four PasteDetectEditText
 * inputs, and a slot for a LoginOtpVerifyViewModel. Id lookup and the setViewModel body belong to
 * a concrete subclass. The constructor only copies its arguments into final fields and tells
 * ViewDataBinding to track four observable local fields. Callers read the views directly from the
 * fields and supply the model through setViewModel.
 */
package nortetor.app.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import nortetor.app.view.PasteDetectEditText;
import nortetor.app.viewmodel.login.LoginOtpVerifyViewModel;

public abstract class OtpInputBaseBinding extends ViewDataBinding {

    @NonNull
    public final ConstraintLayout rootLayout;

    /**
     * The four inputs are separate fields rather than an array, so code that walks the digits in
     * order must name etNo1 to etNo4 itself.
     */
    @NonNull
    public final PasteDetectEditText etNo1;
    @NonNull
    public final PasteDetectEditText etNo2;
    @NonNull
    public final PasteDetectEditText etNo3;
    @NonNull
    public final PasteDetectEditText etNo4;

    @NonNull
    public final FrameLayout frameLayout;

    @NonNull
    public final AppCompatImageView backIcon;
    @NonNull
    public final AppCompatImageView clearIcon;

    @NonNull
    public final RelativeLayout headerLayout;

    @NonNull
    public final AppCompatTextView titleView;
    @NonNull
    public final AppCompatTextView subtitleView;
    @NonNull
    public final AppCompatTextView actionView;

    @NonNull
    public final LinearLayout otpLayout;
    @NonNull
    public final LinearLayout bottomLayout;
    @NonNull
    public final AppCompatTextView descView;
    @NonNull
    public final LinearLayout resendRequest;
    @NonNull
    public final AppCompatTextView looksLikeRequest;





    /**
     * Writing this field directly bypasses the subclass's setViewModel implementation.
     */
    public LoginOtpVerifyViewModel viewModel;

    /**
     * Arguments are matched to fields only by position. Many share a type (four
     * PasteDetectEditText, five AppCompatTextView, three LinearLayout), so a swapped argument
     * compiles and binds the wrong view without warning.
     */
    public OtpInputBaseBinding(View root, ConstraintLayout rootLayout,
                                                  PasteDetectEditText etNo1, PasteDetectEditText etNo2,
                                                  PasteDetectEditText etNo3, PasteDetectEditText etNo4,
                                                  FrameLayout frameLayout,
                                                  AppCompatImageView backIcon, AppCompatImageView clearIcon,
                                                  RelativeLayout headerLayout,
                                                  AppCompatTextView titleView,
                                                  AppCompatTextView subtitleView,
                                                  AppCompatTextView actionView,
                                                  LinearLayout otpLayout, LinearLayout bottomLayout,
                                                  AppCompatTextView descView, LinearLayout resendRequest,
                                                  AppCompatTextView looksLikeRequest) {
        // With four observed local fields, the subclass's local field ids run from 0 to 3.
        super(null, root, 4);
        this.rootLayout = rootLayout;

        this.etNo1 = etNo1;
        this.etNo2 = etNo2;
        this.etNo3 = etNo3;
        this.etNo4 = etNo4;

        this.frameLayout = frameLayout;
        this.backIcon = backIcon;
        this.clearIcon = clearIcon;
        this.headerLayout = headerLayout;

        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.actionView = actionView;
        this.otpLayout = otpLayout;
        this.bottomLayout = bottomLayout;
        this.descView = descView;
        this.resendRequest = resendRequest;
        this.looksLikeRequest = looksLikeRequest;
    }

    public abstract void setViewModel(nortetor.app.viewmodel.login.LoginOtpVerifyViewModel viewModel);
}
