package com.soltefen.mobile.event;

/**
 * Routes app and view events, each as a {@link ViewState}, to the one handler registered for its
 * category.
 */
public interface EventDispatcher {

    enum EventCategory {
        ActivityLoaded,
        Background,
        Custom,
        Debug,
        DialogPopup,
        DomBlob,
        Error,
        PageUnload,
        PayLoad,
        StartScreenName,
        Stats,
        ViewFocusedChanged,
        WebViewEvent
    }

    interface EventHandler {
        void handleEvent(ViewState viewState);
    }

    void register(EventCategory category, EventHandler handler);

    void dispatch(EventCategory category, ViewState viewState);
}
