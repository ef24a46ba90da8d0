package com.bumptech.glide.manager;

import app.accessibility2.NodeCollector;
import app.accessibility2.Selector2;

import java.util.ArrayList;

/** Every node of the foreground app's windows, as UiNodes. */
public final class ForegroundNodes {
    public static ArrayList collectAll() {
        NodeCollector collector = new NodeCollector(0);
        if (Selector2.collectNodes(collector, null) == -1) {
            return new ArrayList();
        }
        return collector.nodes;
    }
}
