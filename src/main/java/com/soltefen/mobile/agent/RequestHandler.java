package com.soltefen.mobile.agent;

import com.soltefen.mobile.dispatch.DispatchHandler;

/**
 * A {@link DispatchHandler} for requests sent to a {@link SoltefenService}.
 */
public interface RequestHandler extends DispatchHandler {
}
