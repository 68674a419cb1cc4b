package com.soltefen.mobile.D;

import android.view.View;

import com.soltefen.mobile.capture3.SelectorSettings;

/**
 * Walks a view tree and reports each node to a {@link TraversalContext}.
 *
 * @param <Node>
 */
public interface ViewTraverser<Node> {

    void walk(Node root, TraversalContext<Node> context);

    enum VisitResult {
        Continue,
        IgnoreChildren,
        Stop
    }

    /**
     * Which paths the walker builds for each visited view: the id/class path and the selector path.
     */
    final class TraversalState {
        public final boolean idEnabled;
        public final boolean textEnabled;

        public TraversalState(boolean idEnabled, boolean textEnabled) {
            this.idEnabled = idEnabled;
            this.textEnabled = textEnabled;
        }
    }

    /**
     * A visitor that receives the paths built by the walker.
     */
    abstract class TextVisitor extends TextTraversalState {

        public abstract VisitResult visit(int depth, Object node, String selector, String viewId);

        @Override
        public final VisitResult onVisit(int depth, Object node, String selector, String viewId) {
            return visit(depth, node, selector, viewId);
        }
    }

    /**
     * A visitor that needs only the view.
     */
    abstract class ViewVisitor extends TextVisitor {

        private static final TraversalState NO_PATHS = new TraversalState(false, false);

        public abstract VisitResult visit(View view);

        @Override
        public final VisitResult visit(int depth, Object node, String selector, String viewId) {
            return visit((View) node);
        }

        @Override
        public TraversalState state() {
            return NO_PATHS;
        }

        @Override
        public SelectorSettings settings() {
            return null;
        }
    }
}
