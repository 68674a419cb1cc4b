package com.soltefen.mobile.D;

import com.soltefen.mobile.capture3.SelectorSettings;

/**
 * Receives the nodes of a walk and tells the walker which paths to build.
 *
 * @param <Node>
 */
public interface TraversalContext<Node> {

    ViewTraverser.VisitResult onVisit(int level, Node node, String selector, String viewId);

    ViewTraverser.TraversalState state();

    SelectorSettings settings();
}
