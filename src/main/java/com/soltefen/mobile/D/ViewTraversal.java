/*
 * Holds several walkers over Android view hierarchies and a lazily created shared ViewTraversal.
 * ParentWalker climbs from a view through its ancestors, and ReverseWalker visits children from
 * last to first, depth first. DepthFirstWalker and BreadthFirstWalker extend ViewTreeWalker, which
 * adds id and text anchors for each visited view, and they remove those anchors as they move on.
 * Each walker passes views to TraversalContext.onVisit, and a Stop result ends any walk; in the
 * three downward walkers, IgnoreChildren skips that view's subtree. The downward walkers cast the
 * context to TextTraversalState to read children.
 */
package com.soltefen.mobile.D;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.util.ViewReference;

import java.util.LinkedList;

public final class ViewTraversal<Node> {

    public static ViewTraversal<View> INSTANCE;

    /**
     * Creates INSTANCE on the first call and returns the same one afterwards.
     */
    public static ViewTraversal<View> getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ViewTraversal<>();
        }
        return INSTANCE;
    }

    /**
     * Visits root at level 0, then each ancestor that is a View at levels 1, 2 and so on, until a
     * parent is null or not a View, a view is its own parent, or onVisit returns Stop; both path
     * arguments are always null.
     */
    public static final class ParentWalker<Node> implements ViewTraverser<Node> {
        @Override
        public final void walk(Node root, TraversalContext<Node> context) {
            if (null == root) {
                return;
            }
            if (VisitResult.Stop == context.onVisit(0, root, null, null)) {
                return;
            }
            Node aggregate = root;
            int level = 1;
            while (true) {
                ViewParent parent = ((View)aggregate).getParent();
                if(null == parent) {
                    return;
                }
                if (!(parent instanceof View)) {
                    // ViewRootImpl has been traversed all.
                    break;
                }

                // Ends the climb if a view reports itself as its parent, which would otherwise
                // repeat forever.
                if (parent == aggregate) {
                    break;
                }
                if (VisitResult.Stop == context.onVisit(level++, (Node) parent, null, null)) {
                    break;
                }
                aggregate = (Node) parent;
            }
        }
    }

    public static final class ReverseWalker<Node> implements ViewTraverser<Node> {
        @Override
        public final void walk(Node root, TraversalContext<Node> context) {
            walkReverse(root, context, 1);
        }

        /**
         * Returns Stop when the state says root is not a view group, so a leaf root gives no
         * visits. Otherwise it visits children from the last index to the first, each child just
         * before its own subtree, one level deeper per step down; only a Stop found deeper down is
         * passed back up.
         */
        public static VisitResult walkReverse(Object root, TraversalContext context, int level) {
            TextTraversalState state = (TextTraversalState) context;
            if (!state.isViewGroup(root)) {
                return VisitResult.Stop;
            }
            int childCount = state.getChildrenCount(root);
            for (int i = childCount - 1; i >= 0; i--) {
                View child = (View) state.getChildAt(root, i);
                VisitResult visit = context.onVisit(level, child, null, null);
                if (visit == VisitResult.Stop) {
                    return visit;
                }
                if (visit != VisitResult.IgnoreChildren) {
                    if (child instanceof ViewGroup) {
                        visit = walkReverse(child, context, level + 1);
                        if (visit == VisitResult.Stop) {
                            return visit;
                        }
                    }
                }
            }
            return VisitResult.Continue;
        }
    }

    public static final class DepthFirstWalker<Node> extends ViewTreeWalker<Node> {
        @Override
        public final void traverse(Node root, TraversalContext<Node> context) {
            walkChildren(root, context, 1);
        }

        /**
         * Visits children in index order, each child followed at once by its subtree one level
         * deeper. A parent that the state does not treat as a view group returns Stop, so a leaf
         * root yields no visits.
         */
        public final VisitResult walkChildren(Node parent, TraversalContext<Node> context, int level) {
            TextTraversalState state = (TextTraversalState) context;
            if (!state.isViewGroup(parent)) {
                return VisitResult.Stop;
            }
            int childCount = state.getChildrenCount(parent);
            for (int index = 0; index < childCount; index++) {
                View child = (View) state.getChildAt(parent, index);
                if (child != null) {
                    VisitResult visit = visit(child, context, level);
                    if (visit == VisitResult.Stop) {
                        return visit;
                    }
                    if (visit != VisitResult.IgnoreChildren && child instanceof ViewGroup) {
                        visit = walkChildren((Node) child, context, level + 1);
                        if (visit == VisitResult.Stop) {
                            return visit;
                        }
                    }
                }
                // Removes the anchor that visit added for this child, after its subtree has added
                // and removed its own; an early Stop return skips this, and walk clears the
                // builders afterwards.
                if (options.idEnabled) {
                    idFilter.removeLastAnchor();
                }
                if (options.textEnabled) {
                    textFilter.removeLastAnchor();
                }
            }
            return VisitResult.Continue;
        }
    }

    public static final class BreadthFirstWalker<Node> extends ViewTreeWalker<Node> {
        @Override
        public final void traverse(Node root, TraversalContext<Node> context) {
            // Visits the tree level by level through a first-in-first-out queue of view groups,
            // passing level -1 to every visit. Each dequeued parent other than root gets one
            // addAnchor before its children and one removeLastAnchor after them.
            TextTraversalState state = (TextTraversalState) context;
            if (!state.isViewGroup(root)) {
                return;
            }
            LinkedList<Node> parents = new LinkedList<>();
            parents.add(root);
            Node parent;
            boolean isRoot = true;
            while (!parents.isEmpty()) {
                parent = parents.poll();
                if (parent == null) {
                    continue;
                }
                if (isRoot) {
                    isRoot = false;
                } else {
                    // The anchor pushed for a dequeued parent is popped once its children have
                    // been visited.
                    if (options.idEnabled) {
                        idFilter.addAnchor((View) parent);
                    }
                    if (options.textEnabled) {
                        textFilter.addAnchor((View) parent);
                    }
                }
                int parentChildrenCount = state.getChildrenCount(parent);
                for (int index = 0; index < parentChildrenCount; index++) {
                    View child = (View) state.getChildAt(parent, index);
                    VisitResult visit = visit(child, context, -1);
                    if (visit == VisitResult.Stop) {
                        return;
                    } else if (visit != VisitResult.IgnoreChildren) {
                        if (child instanceof ViewGroup) {
                            parents.add((Node) child);
                        }
                    }
                    // Runs after IgnoreChildren too, matching the add that visit made for this
                    // child; only Stop returns before it.
                    if (options.idEnabled) {
                        idFilter.removeLastAnchor();
                    }
                    if (options.textEnabled) {
                        textFilter.removeLastAnchor();
                    }
                }
                // Root never had an anchor added, so only the other parents are removed here.
                if (parent != root) {
                    if (options.idEnabled) {
                        idFilter.removeLastAnchor();
                    }
                    if (options.textEnabled) {
                        textFilter.removeLastAnchor();
                    }
                }
            }
        }

    }

    /**
     * Stops a traversal at the first view that ViewUtils.isInteractive accepts; stopped holds the
     * result for the most recently visited view.
     */
    public static final class StopAtViewFilter extends ViewTraverser.ViewVisitor {
        public final ViewReference<View> filter;
        public boolean stopped;

        public StopAtViewFilter(ViewReference<View> filter) {
            this.filter = filter;
        }

        @Override
        public final ViewTraverser.VisitResult visit(View current) {
            stopped = ViewUtils.isInteractive(current);
            return stopped ? ViewTraverser.VisitResult.Stop : ViewTraverser.VisitResult.Continue;
        }
    }

}
