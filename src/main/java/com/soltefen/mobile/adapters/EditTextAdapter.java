package com.soltefen.mobile.adapters;

import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.EditText;
import android.widget.TextView;

import com.soltefen.mobile.event.EventDispatcher;
import com.soltefen.mobile.event.ViewState;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.permission.ViewStackManager;
import com.soltefen.mobile.util.SdkUtils;
import com.soltefen.mobile.util.Timestamped;
import com.soltefen.mobile.view.ViewUtils;

import java.util.Map;

/**
 * This adapter support {@link EditText} focus events.<br/>
 * It can flush focus whenever framework asks for it if needed.
 */
public final class EditTextAdapter extends ViewAdapter {

    public static final Logger logger = LoggerFactory.getLogger(EditTextAdapter.class);

    public final EventDispatcher dispatcher;
    public final ViewStackManager contextSource;

    /**
     * Takes the dispatcher that receives focus-loss events and the source of the top activity name
     * used as each proxy's context.
     */
    public EditTextAdapter(EventDispatcher dispatcher,ViewStackManager contextSource){
        super(EditText.class);
        this.dispatcher = dispatcher;
        this.contextSource = contextSource;
    }

    @Override
    public boolean adapt(View view) {
        if (view == null){
            return false;
        }
        // Wrapping twice would report every focus loss twice, so an existing proxy makes this a
        // no-op that returns false.
        boolean focusListenerAlreadyAttachedToView = view.getOnFocusChangeListener() != null;
        OnFocusChangeListener currentFocusListener = view.getOnFocusChangeListener();
        boolean soltefenProxyInList = currentFocusListener instanceof FocusListenerProxy;
        if (focusListenerAlreadyAttachedToView && soltefenProxyInList) {
            logger.log('d', "edit text wasn't injected as it's already have a soltefen listener.");
            return false;
        }
        Timestamped timer = new Timestamped();
        // -1 marks that no focus start time is recorded
        timer.timestamp = -1L;
        // The context is captured once at injection, so later focus events keep reporting the
        // activity that was on top at that moment.
        String currentStackName = contextSource.getTopActivityName();
        // The previous listener is kept inside the proxy and still called, so app focus handling
        // keeps working.
        view.setOnFocusChangeListener(new FocusListenerProxy(currentFocusListener, timer, currentStackName,view));
        logger.log('d', "editText injected with soltefen focus listener proxy, edit text had listener : %b", focusListenerAlreadyAttachedToView);
        return true;
    }

    @Override
    public boolean flushFocus(View view) {
        OnFocusChangeListener currentFocusListener = view.getOnFocusChangeListener();
        if (currentFocusListener instanceof FocusListenerProxy) {
            ((FocusListenerProxy) currentFocusListener).reportTextChange(view);
            return true;
        }
        return false;
    }


    /**
     * Wraps an app focus listener, timing each focus span and dispatching a ViewFocusedChanged
     * event when focus is lost with new text.
     */
    public final class FocusListenerProxy implements OnFocusChangeListener {

        public final OnFocusChangeListener originalListener;
        public final Timestamped timer;
        public final String context;
        public final Editable blankText = Editable.Factory.getInstance().newEditable(" ");
        public String lastText;

        public FocusListenerProxy(OnFocusChangeListener listener, Timestamped timer, String context, View view) {
            originalListener = listener;
            this.timer = timer;
            // Overwrites the -1 set by adapt, so the first focus loss measures from injection time
            // even without a prior focus gain.
            timer.timestamp = System.currentTimeMillis();
            this.context = context;
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                // Seeds the last reported text with the current content, so text present at
                // injection is not reported as a change.
                lastText = text != null ? text.toString() : null;
            } else {
                lastText = "";
            }
        }

        /**
         * Empty text, a single space, or text equal to the last report dispatches nothing and
         * leaves the timer running.
         */
        public void reportTextChange(View view) {
            Editable editable = ((EditText)view).getText();
            if (!TextUtils.isEmpty(editable)) {
                if (TextUtils.equals(blankText, editable) || TextUtils.equals(lastText, editable)) {
                    return;
                }
                String value;
                if (view instanceof TextView) {
                    CharSequence text = ((TextView) view).getText();
                    value = text != null ? text.toString() : null;
                } else {
                    value = "";
                }
                lastText = value;
                ViewState viewState = new ViewState("View");
                viewState.view = view;
                final Map<String, Object> properties = viewState.properties;
                properties.put("Focus", false);
                // FocusTime is -1 when no start was recorded, e.g. a second report with no focus
                // gain in between; otherwise elapsed millis, such as 1500 for focus at 1000 and
                // loss at 2500.
                long timeDiff = timer.timestamp == -1 ? -1 : System.currentTimeMillis() - timer.timestamp;
                // Reset so one focus span is never counted twice.
                timer.timestamp = -1L;
                properties.put("FocusTime", timeDiff);
                properties.put("Context", context);
                dispatcher.dispatch(EventDispatcher.EventCategory.ViewFocusedChanged, viewState);
            }
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Gives up when this class name is already more than one level deep in SdkUtils.stackFrameCount, to keep
            // nested focus callbacks from recursing without end; the original listener is then not
            // called.
            if(SdkUtils.stackFrameCount(getClass().getName()) > 1){
                logger.log('w', "detecting possible recursion call state. aborting..." );
                return;
            }
            if (hasFocus) {
                timer.timestamp = System.currentTimeMillis();
            }
            if (!hasFocus) {
                reportTextChange(view);
            }
            logger.log('d', "view %s has focus %b",ViewUtils.getViewName(view),hasFocus);
            if (originalListener != null) {
                originalListener.onFocusChange(view, hasFocus);
            }
        }
    }
}
