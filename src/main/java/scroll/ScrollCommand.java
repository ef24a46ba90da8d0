package scroll;

import java.util.ArrayList;

import app.accessibility2.AppFinder;
import app.accessibility2.ConfigKey;
import app.accessibility2.Selector2;
import app.accessibility2.Settings2;
import app.apps.Command;
import common.CommandRequest;
import errors.NodeNotFoundException;

/**
 * scrollIntoView(query[, max pages]): scrolls the largest list on screen forward until a new
 * search finds the query, which becomes the current node list; scrollToView(query) goes to the top
 * of the list first (navi:maxPageScroll pages at most); scrollGoBack() scrolls back the pages the
 * last search scrolled. scrollIntoView:version 1 swipes, version 2 uses accessibility scroll
 * actions.
 */
public final class ScrollCommand extends Action {
    public static int version = ConfigKey.SCROLL_INTO_VIEW_VERSION.getValue();
    public static int lastPages;

    public ScrollCommand(String[] names) {
        super(names);
    }

    @Override
    public final boolean execute(CommandRequest request) {
        Command command = (Command) request.payload;
        String name = command.name;
        version = (Integer) Settings2.getEntry("scrollIntoView:version").second;
        ScrollHelper.ensureInstance();
        ScrollHelper.updateScrollBounds();
        if (name.equals("scrollGoBack")) {
            assertArgCount(command, 0);
            for (int i = 0; i < lastPages; i++) {
                if (page(1) == null) {
                    lastError = ScrollHelper.lastError;
                    return false;
                }
            }
            lastPages = 0;
            putTrue(params);
            return true;
        }
        assertArgRange(command, 1, 2);
        String query = command.requireString(0);
        if (query.startsWith("+")) {
            query = query.substring(1);
        }
        int max = command.getArgumentCount() == 2 ? command.getInt(1)
                : (Integer) Settings2.getEntry("scrollIntoView:maxPageScroll").second;
        UiHelper.startTimeout();
        try {
            if (name.equals("scrollToView")) {
                UiHelper.requestTimeout((Integer) Settings2.getEntry("navi:scrollToViewTimeout").second, false);
                int top = (Integer) Settings2.getEntry("navi:maxPageScroll").second;
                for (int i = 0; i < top; i++) {
                    Boolean moved = page(1);
                    if (moved == null || !moved) {
                        break;
                    }
                }
            }
            for (int pages = 0; ; pages++) {
                ArrayList nodes = find(query);
                if (nodes != null) {
                    lastPages = pages;
                    setNodes(nodes);
                    putValue(params, "count", nodes.size());
                    return true;
                }
                Boolean moved = pages < max ? page(2) : Boolean.FALSE;
                if (moved == null) {
                    lastError = ScrollHelper.lastError;
                    return false;
                }
                if (!moved) {
                    lastPages = pages;
                    lastError = "Cannot find the node after " + pages + " pages";
                    return false;
                }
            }
        } finally {
            UiHelper.stopTimeout();
        }
    }

    private static ArrayList find(String query) {
        try {
            Selector2 selector = AppFinder.select(0, currentContext, query);
            return selector == null ? null : selector.getNodes();
        } catch (NodeNotFoundException e) {
            return null;
        }
    }

    /** One page towards the top (1) or bottom (2); false at the edge, null without a list. */
    private static Boolean page(int dir) {
        if (version == 1 && ScrollHelper.scrollNode != null) {
            return ScrollHelper.swipeNode(ScrollHelper.scrollNode, dir == 1 ? 2 : 1,
                    (Integer) Settings2.getEntry("navi:scrollVertSteps").second);
        }
        return ScrollHelper.swipeVertical(dir, 0);
    }
}
