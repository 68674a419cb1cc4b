package nortetor.app.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import nortetor.app.view.PasteDetectEditText;
import nortetor.app.viewmodel.login.LoginOtpVerifyViewModel;

/**
 * Base for the four-box code entry screen and its view model.
 */
public abstract class OtpInputBaseBinding extends ViewDataBinding {

    @NonNull
    public final ConstraintLayout rootLayout;

    @NonNull
    public final PasteDetectEditText codeInput1;
    @NonNull
    public final PasteDetectEditText codeInput2;
    @NonNull
    public final PasteDetectEditText codeInput3;
    @NonNull
    public final PasteDetectEditText codeInput4;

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





    /**
     * Stays null until setViewModel is called.
     */
    public LoginOtpVerifyViewModel viewModel;

    /**
     * The four code inputs share one type. Passing them in the wrong order compiles but swaps the
     * boxes.
     */
    public OtpInputBaseBinding(View root, ConstraintLayout rootLayout,
                                                  PasteDetectEditText codeInput1, PasteDetectEditText codeInput2,
                                                  PasteDetectEditText codeInput3, PasteDetectEditText codeInput4,
                                                  FrameLayout frameLayout,
                                                  AppCompatImageView backIcon, AppCompatImageView clearIcon,
                                                  RelativeLayout headerLayout,
                                                  AppCompatTextView titleView,
                                                  AppCompatTextView subtitleView,
                                                  AppCompatTextView actionView) {
        // Four local field ids may be observed from the bound model.
        super(null, root, 4);
        this.rootLayout = rootLayout;

        this.codeInput1 = codeInput1;
        this.codeInput2 = codeInput2;
        this.codeInput3 = codeInput3;
        this.codeInput4 = codeInput4;

        this.frameLayout = frameLayout;
        this.backIcon = backIcon;
        this.clearIcon = clearIcon;
        this.headerLayout = headerLayout;

        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.actionView = actionView;
    }

    /**
     * Subclasses keep the model here and request a rebind.
     */
    public abstract void setViewModel(nortetor.app.viewmodel.login.LoginOtpVerifyViewModel viewModel);
}
