/*
 * Base for walkers that give each visited view an id path and a text path. walk must be the entry
 * point: it reads options from the context, creates fresh path builders, runs the subclass's
 * traverse, then empties both builders. visit adds the view to each enabled builder before calling
 * onVisit and leaves its removal to the subclass.
 */
package com.soltefen.mobile.D;

import android.view.View;

import com.soltefen.mobile.capture3.AnchorPathBuilder.ViewPathBuilder;
import com.soltefen.mobile.capture3.SelectorSettings;

import java.util.Arrays;

/**
 * Reusable code for breadth first and depth first walkers.
 *
 * @param <Node>
 */
public abstract class ViewTreeWalker<Node> implements ViewTraverser<Node> {

    public TraversalState options;
    public ViewPathBuilder idFilter = new ViewPathBuilder(true, null);
    public ViewPathBuilder textFilter = new ViewPathBuilder(true, null);

    @Override
    public final void walk(Node root, TraversalContext<Node> context) {
        options = context.state();
        // The id builder always uses the fixed list id and class_name, while the text builder
        // follows the context's own settings.
        idFilter = new ViewPathBuilder(true, new SelectorSettings(Integer.MAX_VALUE, Arrays.asList("id", "class_name")));
        textFilter = new ViewPathBuilder(true, context.settings());
        traverse(root, context);
        // clear the collected paths
        idFilter.path.setLength(0);
        idFilter.anchors.clear();
        textFilter.path.setLength(0);
        textFilter.anchors.clear();
    }

    public abstract void traverse(Node root, TraversalContext<Node> context);

    public final VisitResult visit(View view, TraversalContext context, int level) {
        if (options.idEnabled) {
            idFilter.addAnchor(view);
        }
        if (options.textEnabled) {
            textFilter.addAnchor(view);
        }
        // A disabled builder passes an empty string in place of its path.
        return context.onVisit(level, view, options.idEnabled ? idFilter.buildPath() : "", options.textEnabled ? textFilter.buildPath() : "");
    }

}
