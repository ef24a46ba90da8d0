package app.camera.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Evaluation context of a selector's post-processing steps: the selector and its current node
 * list (a step may narrow it to one node).
 */
public class BitmapSource {
    public static String lastError = "";
    public final int kind;
    public final boolean flag;
    public Object key;
    public Object value;
    public Object selector;
    public Object nodes;

    public BitmapSource(int kind, boolean flag) {
        this.kind = kind;
        this.flag = flag;
    }

    public void setNodeList(List list) {
        ((List) nodes).clear();
        ((List) nodes).addAll(new ArrayList(list));
    }

    public void setNode(Object node) {
        ArrayList one = new ArrayList();
        one.add(node);
        setNodeList(one);
    }
}
