/*
 * Declares the view fields and the view-model slot of a login form layout, and leaves id lookup,
 * rebinding and the setViewModel body to a concrete subclass. The subclass passes each looked-up
 * view into the constructor, which stores them in final fields in the order given. It also passes
 * two to ViewDataBinding as the count of observable local fields the subclass will track. Callers
 * read views straight off these fields and hand a LoginViewModel to setViewModel.
 */
package nortetor.app.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import nortetor.app.viewmodel.login.LoginViewModel;

public abstract class LoginFormBaseBinding extends ViewDataBinding {

    @NonNull
    public final RecyclerView recyclerView;

    @NonNull
    public final TextView titleView;
    @NonNull
    public final RelativeLayout containerLayout;

    @NonNull
    public final ImageView imageView;
    @NonNull
    public final AppCompatEditText inputEdit;
    @NonNull
    public final FrameLayout contentFrame;
    @NonNull
    public final AppCompatImageView leftIcon;
    @NonNull
    public final AppCompatImageView rightIcon;

    @NonNull
    public final CardView cardView;
    @NonNull
    public final TextView subtitleView;
    @NonNull
    public final AppCompatTextView actionButton;
    @NonNull
    public final AppCompatTextView footerText;

    @NonNull
    public final AppCompatTextView linkText;

    @NonNull
    public final AppCompatEditText emailInput;





    /**
     * This field is public and mutable, so writing it directly bypasses the subclass's
     * setViewModel implementation.
     */
    public LoginViewModel viewModel;

    public abstract void setViewModel(nortetor.app.viewmodel.login.LoginViewModel value);

    /**
     * Arguments are matched to fields only by position. Several share a type, such as the two
     * AppCompatEditText, the three AppCompatTextView and the two AppCompatImageView, so swapping
     * two of them still compiles but binds the wrong view.
     */
    public LoginFormBaseBinding(View root, RecyclerView recyclerView,
                                           TextView titleView, RelativeLayout containerLayout,
                                           ImageView imageView, AppCompatEditText inputEdit, FrameLayout contentFrame,
                                           AppCompatImageView leftIconView, AppCompatImageView rightIconView,
                                           CardView cardView,
                                           TextView subtitleView,
                                           AppCompatTextView actionButton,
                                           AppCompatTextView footerText,
                                           AppCompatTextView linkText,
                                           AppCompatEditText emailInput) {
        // The count 2 sizes ViewDataBinding's table of observed local fields, so local field ids
        // used by the subclass run from 0 to 1.
        super(null, root, 2);
        this.recyclerView = recyclerView;
        this.titleView = titleView;
        this.containerLayout = containerLayout;

        this.imageView = imageView;
        this.inputEdit = inputEdit;
        this.contentFrame = contentFrame;
        this.leftIcon = leftIconView;
        this.rightIcon = rightIconView;

        this.cardView = cardView;
        this.subtitleView = subtitleView;
        this.actionButton = actionButton;
        this.footerText = footerText;
        this.linkText = linkText;
        this.emailInput = emailInput;
    }
}
