/*
 * Contract for masking decisions, implemented by MaskingManager. It returns a screen's level or
 * merged rule resolver, or the view under a root that decides masking, held through a weak
 * reference together with its CaptureRules.
 */
package com.soltefen.mobile.masking;

import android.util.Pair;
import android.view.View;

import com.soltefen.mobile.CaptureRules;
import com.soltefen.mobile.ScreenInfo;

import java.lang.ref.WeakReference;

/**
 * Resolves the masking rules of screens and views.
 */
public interface MaskingPolicy {

    int maskStrategyFor(ScreenInfo.ScreenInfoData screenInfo);

    MaskResolver buildScreenRules(ScreenInfo.ScreenInfoData screenInfoData);

    Pair<WeakReference<View>, CaptureRules> resolveViewRule(View root, MaskResolver screenRules, String screenName);

    boolean isIncludeVisibleBoundsFallback();
}
