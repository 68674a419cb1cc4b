package com.soltefen.mobile.capture3;

import android.view.View;

import com.soltefen.mobile.Agent;
import com.soltefen.mobile.TaskRunner;

/**
 * Registers a WebView for tracking; exceptions are logged, not thrown.
 */
public final class WebViewTrackingTask extends TaskRunner.Task2  {


  public final View view;

  public WebViewTrackingTask(final View view) {
    this.view = view;
  }

  @Override
  public final void run() {

    try {
      Agent.trackWebView(view);
    } catch (Exception e) {
      HybridModeProcessor.logger.logException('e', "error trying to track web view for flutter", e);
    }
  }
}
