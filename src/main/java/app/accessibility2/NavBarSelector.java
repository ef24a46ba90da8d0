/*
 * Locates an app's navigation bar on the active screen, or the contents of a numbered scrollable
 * container, and returns the nodes as UiNode lists. checkNodes should run before getChildren,
 * since it turns the arguments into the shared mode field that decides what getChildren returns.
 * For kind 0, getChildren gathers large nodes and groups them into rows by matching top and
 * bottom. It keeps the row whose 3 to 7 columns are most evenly spaced, takes one icon per column
 * and pairs each with a label beneath it. Failures are reported through description, a null result
 * or NodeNotFoundException.
 */
package app.accessibility2;

import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.accessibility.AccessibilityUtils;
import errors.NodeNotFoundException;

public final class NavBarSelector extends NodeMatcher2 {
    /**
     * Output selector shared by both methods: for kind 0, 1 returns icons then labels, 2 icons
     * only and 3 labels only; for other kinds it is the zero-based index of the scrollable
     * container to read.
     */
    public int mode;
    /**
     * 0 picks the navigation bar search in getChildren and checkNodes; any other value picks the
     * scrollable container path.
     */
    public final int kind4;

    public NavBarSelector(String name, int num, int kind4) {
        super(name, num);
        this.kind4 = kind4;
        // The bar gives icons then labels unless an argument picks one of them.
        this.mode = kind4 == 0 ? 1 : 0;
    }

    @Override
    public final List getChildren() {
        int kind4 = this.kind4;
        List result = null;
        switch (kind4) {
            case 0: {
                // [0]: navigation items, [1]: their labels
                List[] navbar = {new ArrayList(), new ArrayList()};
                // A missing root stores a message in AccessibilityUtils.text and leaves navbar
                // null, which the code after the search block turns into a null result with that
                // message as description.
                AccessibilityNodeInfo root = DeviceHelper.getActiveRootNode();
                // Every outcome leaves this block with navbar in one of three shapes: null for no
                // root, {null, null} when no bar is found, or filled lists; the checks after it
                // act on those shapes.
                search:
                {
                    if (root == null) {
                        AccessibilityUtils.text = "Cannot locate Root Node";
                        navbar = null;
                    } else {
                        ArrayList largeNodes = new ArrayList();
                        Rect actuals = new Rect();
                        // Threshold at three quarters of the screen height, e.g. a 2400 px tall
                        // screen gives 1800; it travels to collectLargeNodes inside the
                        // CommandRequest together with the output list.
                        int thresholdY = (int) ((float) DeviceHelper.screenHeight * 0.75F);
                        AccessibilityUtils.collectLargeNodes(root, new CommandRequest(actuals, thresholdY, largeNodes));

                        // group nodes into rows sharing roughly the same top and bottom
                        ArrayList groupedRows = new ArrayList();
                        // A node joins the first row whose first node has both top and bottom
                        // within 6 px of its own, e.g. tops 2100 and 2104 match but 2100 and 2110
                        // do not; comparing only with the first node keeps a row from drifting as
                        // it grows. Null entries are skipped.
                        Rect actualBounds = new Rect();
                        int k = 0;
                        nodes:
                        for (int size = largeNodes.size(); k < size; ++k) {
                            AccessibilityNodeInfo node = (AccessibilityNodeInfo) largeNodes.get(k);
                            if (node != null) {
                                node.getBoundsInScreen(actualBounds);
                                int m = 0;
                                for (int rowCount = groupedRows.size(); m < rowCount; ++m) {
                                    List row = (List) groupedRows.get(m);
                                    Rect rowBounds = new Rect();
                                    AccessibilityNodeInfo firstInRow = (AccessibilityNodeInfo) row.get(0);
                                    firstInRow.getBoundsInScreen(rowBounds);
                                    if (Math.abs(actualBounds.top - rowBounds.top) <= 6 && Math.abs(actualBounds.bottom - rowBounds.bottom) <= 6) {
                                        row.add(node);
                                        // Placed in a row, so the outer loop moves on to the next
                                        // node without opening a new row.
                                        continue nodes;
                                    }
                                }
                                ArrayList newRow = new ArrayList();
                                newRow.add(node);
                                groupedRows.add(newRow);
                            }
                        }

                        // sort each row left to right by center X
                        for (k = 0; k < groupedRows.size(); ++k) {
                            List row = (List) groupedRows.get(k);
                            Rect keyBounds = new Rect();
                            Rect compareBounds = new Rect();
                            // Insertion sort by center X: each node shifts larger-centered ones
                            // one slot right, and the break on compareX <= keyX keeps nodes with
                            // equal centers in their original order.
                            for (int j = 1; j < row.size(); ++j) {
                                AccessibilityNodeInfo key = (AccessibilityNodeInfo) row.get(j);
                                key.getBoundsInScreen(keyBounds);
                                int keyX = keyBounds.centerX();
                                int i;
                                for (i = j - 1; i >= 0; --i) {
                                    AccessibilityNodeInfo keyCopy = (AccessibilityNodeInfo) row.get(i);
                                    keyCopy.getBoundsInScreen(compareBounds);
                                    int compareX = compareBounds.centerX();
                                    if (compareX <= keyX) {
                                        break;
                                    }
                                    row.set(i + 1, keyCopy);
                                }
                                row.set(i + 1, key);
                            }
                        }

                        // pick the row with the most evenly spaced columns, preferring more icons
                        List linewithMaxCount = null;
                        // Both start at -1 so the first qualifying row always wins, even when it
                        // has no image nodes.
                        int maxCount = -1;
                        int maxIconCount = -1;

                        rowScan:
                        for (int l = 0; l < groupedRows.size(); ++l) {
                            List row = (List) groupedRows.get(l);
                            // Nodes whose class name contains Image count as icons; the count only
                            // breaks ties between rows with equal column counts.
                            int iconCount = 0;
                            Iterator rowIterator = row.iterator();

                            while (rowIterator.hasNext()) {
                                AccessibilityNodeInfo cNode = (AccessibilityNodeInfo) rowIterator.next();
                                CharSequence cd = cNode.getClassName();
                                if (cd != null && cd.toString().contains("Image")) {
                                    ++iconCount;
                                }
                            }

                            // Columns come from AccessibilityUtils grouping and merging the row,
                            // ordered by center X; only rows with 3 to 7 columns are considered.
                            List mergedColumns = AccessibilityUtils.mergeColumns(AccessibilityUtils.groupByColumn(row));
                            AccessibilityUtils.sortByCenterX(mergedColumns);
                            if (mergedColumns.size() >= 3 && mergedColumns.size() <= 7) {
                                if (mergedColumns.size() >= 3) {
                                    AccessibilityUtils.sortByCenterX(mergedColumns);
                                    int lc = AccessibilityUtils.getCenterX((List) mergedColumns.get(0));
                                    int step = -1;

                                    // Every gap between neighbouring column centers must be
                                    // positive and within 14 px of the first gap, otherwise the
                                    // whole row is dropped. Centers 100, 300, 505 pass with gaps
                                    // 200 and 205, while 100, 300, 520 fail with gaps 200 and 220.
                                    for (int c = 1; c < mergedColumns.size(); ++c) {
                                        int cc = AccessibilityUtils.getCenterX((List) mergedColumns.get(c));
                                        int dd = cc - lc;
                                        if (dd <= 0) {
                                            continue rowScan;
                                        }

                                        if (step == -1) {
                                            step = dd;
                                        } else if (Math.abs(dd - step) > 14) {
                                            continue rowScan;
                                        }

                                        lc = cc;
                                    }
                                }

                                // More columns win; an equal count wins only with strictly more
                                // icons, so among full ties the earliest row stays.
                                if (mergedColumns.size() > maxCount || mergedColumns.size() == maxCount && iconCount > maxIconCount) {
                                    maxCount = mergedColumns.size();
                                    linewithMaxCount = row;
                                    maxIconCount = iconCount;
                                }
                            }
                        }

                        // The winning row is regrouped into columns, since the per-row column
                        // lists from the scan were not kept.
                        if (linewithMaxCount != null && !linewithMaxCount.isEmpty()) {
                            List rawColumns = AccessibilityUtils.groupByColumn(linewithMaxCount);
                            List groupedColumns = AccessibilityUtils.mergeColumns(rawColumns);
                            AccessibilityUtils.sortByCenterX(groupedColumns);
                            int i;
                            int count;
                            if (groupedColumns.size() >= 2) {
                                // keep the longest run of columns with a consistent step
                                AccessibilityUtils.sortByCenterX(groupedColumns);
                                List bestRun = null;
                                int bestRunCount = 0;

                                // For each starting column a greedy run is built: the next column
                                // sets the step, and later columns join when their gap from the
                                // last accepted column is within 14 px of the running step;
                                // columns that fail are skipped without ending the run.
                                for (i = 0; i < groupedColumns.size(); ++i) {
                                    int prevX = AccessibilityUtils.getCenterX((List) groupedColumns.get(i));
                                    List run = new ArrayList();
                                    run.add((List) groupedColumns.get(i));
                                    int cc = 1;
                                    int cstep = 0;

                                    for (int j = i + 1; j < groupedColumns.size(); ++j) {
                                        int rr = AccessibilityUtils.getCenterX((List) groupedColumns.get(j));
                                        int rstep = rr - prevX;
                                        if (cstep == 0) {
                                            cstep = rstep;
                                            ++cc;
                                            run.add((List) groupedColumns.get(j));
                                            prevX = rr;
                                        } else if (Math.abs(rstep - cstep) <= 14) {
                                            // Running step is the integer mean of accepted gaps:
                                            // with step 200 after two columns and a new gap of
                                            // 210, it becomes (1 * 200 + 210) / 2 = 205.
                                            cstep = ((cc - 1) * cstep + rstep) / cc;
                                            ++cc;
                                            run.add((List) groupedColumns.get(j));
                                            prevX = rr;
                                        }
                                    }

                                    // A run counts only with 3 to 7 columns and must be strictly
                                    // longer than the best so far, so the earliest start wins
                                    // ties; with no such run the full column list is kept.
                                    if (cc > bestRunCount && cc >= 3 && cc <= 7) {
                                        bestRun = run;
                                        bestRunCount = cc;
                                    }
                                }

                                if (bestRun != null) {
                                    groupedColumns = bestRun;
                                }
                            }

                            // At least one non-null node in any column is needed; with none, the
                            // search falls through to the {null, null} result.
                            boolean anyValid = false;
                            if (!groupedColumns.isEmpty()) {
                                columnCheck:
                                for (Object groupElement : groupedColumns) {
                                    if (groupElement != null) {
                                        for (Object groupNode : (List) groupElement) {
                                            if (groupNode != null) {
                                                anyValid = true;
                                                break columnCheck;
                                            }
                                        }
                                    }
                                }
                            }

                            if (anyValid) {
                                // one representative node per column
                                List groupedCandidates = new ArrayList();

                                for (count = 0; count < groupedColumns.size(); ++count) {
                                    List columnGroups = (List) groupedColumns.get(count);
                                    Rect lb = new Rect();
                                    AccessibilityNodeInfo bestCandidate = null;
                                    int bestScore = Integer.MAX_VALUE;
                                    int bestTop = Integer.MAX_VALUE;
                                    int bestArea = Integer.MAX_VALUE;

                                    for (int n = 0; n < columnGroups.size(); ++n) {
                                        AccessibilityNodeInfo candidate = (AccessibilityNodeInfo) columnGroups.get(n);
                                        if (candidate != null) {
                                            candidate.getBoundsInScreen(lb);
                                            int top = lb.centerY();
                                            int area = lb.width() * lb.height();
                                            // Score per candidate: 0 for a selected image, 1 for a
                                            // selected non-image, 2 for an unselected image, 3 for
                                            // an unselected non-image. Ties go to the smaller
                                            // center Y, then to the smaller area, so each column
                                            // yields one node, favouring the selected icon.
                                            int score = candidate.isSelected() ? 0 : 2;
                                            CharSequence cn = candidate.getClassName();
                                            if (cn == null || !cn.toString().contains("Image")) {
                                                ++score;
                                            }

                                            if (score < bestScore || score == bestScore && top < bestTop || score == bestScore && top == bestTop && area < bestArea) {
                                                bestScore = score;
                                                bestTop = top;
                                                bestArea = area;
                                                bestCandidate = candidate;
                                            }
                                        }
                                    }

                                    if (bestCandidate != null) {
                                        groupedCandidates.add(bestCandidate);
                                    }
                                }

                                // No column produced a node, so both lists are null and the code
                                // after the search block throws NodeNotFoundException.
                                if (groupedCandidates.isEmpty()) {
                                    navbar = new List[]{null, null};
                                    break search;
                                }

                                // find a label right below each candidate
                                List labelNodes = new ArrayList();
                                // Label search reuses the large-node list from the collection
                                // step, and anyValid now means that at least one label was found.
                                actualBounds = new Rect();
                                Rect labelBounds = new Rect();
                                anyValid = false;

                                for (i = 0; i < groupedCandidates.size(); ++i) {
                                    AccessibilityNodeInfo parent = (AccessibilityNodeInfo) groupedCandidates.get(i);
                                    if (parent == null) {
                                        labelNodes.add(null);
                                    } else {
                                        parent.getBoundsInScreen(actualBounds);
                                        AccessibilityNodeInfo bestLabel = null;
                                        int bestLabelScore = Integer.MAX_VALUE;
                                        int iconBottom = actualBounds.bottom;

                                        for (int h = 0; h < largeNodes.size(); ++h) {
                                            AccessibilityNodeInfo cand = (AccessibilityNodeInfo) largeNodes.get(h);
                                            if (cand != null && cand != parent) {
                                                cand.getBoundsInScreen(labelBounds);
                                                // A label candidate must be another node with center
                                                // X within 12 px of the icon's and a top within 80
                                                // px of the icon's bottom.
                                                int dx = Math.abs(labelBounds.centerX() - actualBounds.centerX());
                                                if (dx <= 12) {
                                                    int ct = labelBounds.top;
                                                    if (ct >= iconBottom - 80 && ct <= iconBottom + 80) {
                                                        boolean hasText = cand.getText() != null && cand.getText().length() > 0 || cand.getContentDescription() != null && cand.getContentDescription().length() > 0;
                                                        // Nodes without text or content description are kept
                                                        // only at heights from 18 to 64 px.
                                                        if (!hasText && (labelBounds.height() < 18 || labelBounds.height() > 64)) {
                                                            continue;
                                                        }

                                                        int dy = Math.abs(labelBounds.top - iconBottom);
                                                        int area = labelBounds.width() * labelBounds.height();
                                                        // Lowest score wins: vertical distance, plus 1000
                                                        // without text, plus a tenth of the area. A text
                                                        // node 10 px below sized 120x40 scores 10 + 480 =
                                                        // 490, beating a textless 40x40 node touching the
                                                        // icon at 0 + 1000 + 160 = 1160.
                                                        int score = dy + (hasText ? 0 : 1000) + area / 10;
                                                        if (score < bestLabelScore) {
                                                            bestLabelScore = score;
                                                            bestLabel = cand;
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        labelNodes.add(bestLabel);
                                        if (bestLabel != null) {
                                            anyValid = true;
                                        }
                                    }
                                }

                                // When no icon has a label the label list is dropped, so mode 1
                                // returns icons only and mode 3 throws.
                                if (!anyValid) {
                                    labelNodes = null;
                                }

                                navbar[0].addAll(groupedCandidates);
                                if (labelNodes == null) {
                                    navbar[1] = null;
                                } else {
                                    // Icons without a label get a copy of their own node in that
                                    // slot, keeping labels aligned index by index with icons.
                                    count = Math.min(groupedCandidates.size(), labelNodes.size());

                                    for (i = 0; i < count; ++i) {
                                        if (labelNodes.get(i) == null) {
                                            labelNodes.set(i, groupedCandidates.get(i) != null ? AccessibilityNodeInfo.obtain((AccessibilityNodeInfo) groupedCandidates.get(i)) : null);
                                        }
                                    }

                                    navbar[1].addAll(labelNodes);
                                }
                                break search;
                            }
                        }

                        // Reached when no row qualified or every column was empty; the null icon
                        // list makes the following check throw.
                        navbar = new List[]{null, null};
                    }
                }

                // A null navbar only comes from a missing root: the stored message becomes the
                // description and no nodes are returned.
                if (navbar == null) {
                    this.description = AccessibilityUtils.text;
                    result = null;
                } else {
                    if (navbar[0] == null) {
                        throw new NodeNotFoundException("Cannot locate application navigation bar");
                    }
                    // Labels-only mode needs labels; icons-only mode ignores whether labels exist.
                    if (this.mode == 3 && navbar[1] == null) {
                        this.description = "Label cannot be found";
                        throw new NodeNotFoundException("Label cannot be found");
                    }
                    // Icons come first, then labels, so mode 1 with four tabs and labels present
                    // yields eight UiNodes, with the label for icon i at index 4 + i.
                    result = new ArrayList();
                    if (this.mode == 1 || this.mode == 2) {
                        for (Object icon : navbar[0]) {
                            result.add(new UiNode((AccessibilityNodeInfo) icon));
                        }
                    }
                    if (this.mode == 1 || this.mode == 3) {
                        List labels = navbar[1];
                        if (labels != null) {
                            for (Object label : labels) {
                                result.add(new UiNode((AccessibilityNodeInfo) label));
                            }
                        }
                    }
                }
                return result;
            }
            default: {
                // Other kinds list the screen's scrollable containers as UiNode entries, then read
                // the one at index mode.
                ScrollableNodeFilter filter = new ScrollableNodeFilter(0);
                filter.nodes = new ArrayList();
                Selector2.collectOrThrow(filter, null);
                ArrayList nodeObjs = filter.nodes;
                // Too few containers, e.g. mode 2 with only two found, sets the description and
                // returns null.
                if (nodeObjs.size() < this.mode + 1) {
                    this.description = "Scrollable location out of bound";
                } else {
                    UiNode uiNode = (UiNode) nodeObjs.get(this.mode);
                    ScrollableNodeCollector col = new ScrollableNodeCollector(1);
                    ArrayList collected = col.nodes = new ArrayList();
                    // The chosen container's node is passed to a collector; a zero return leaves
                    // the result null.
                    if (Selector2.collectNodes(col, uiNode.node) != 0) {
                        result = collected;
                    }
                }
                return result;
            }
        }
    }

    /**
     * Turns the argument list into mode and reports whether it is acceptable, leaving the reason
     * in description when not.
     */
    @Override
    public final boolean checkNodes(List params) {
        int kind4 = this.kind4;
        boolean valid = true;
        switch (kind4) {
            case 0:
                // Kind 0 accepts no argument, which keeps the current mode, or exactly one of
                // labels (mode 3) or icons (mode 2); anything else is rejected.
                if (!params.isEmpty()) {
                    if (params.size() > 1) {
                        this.description = "Incorect number of arguments";
                        valid = false;
                    } else {
                        String param = (String) params.get(0);
                        if (param.equals("labels")) {
                            this.mode = 3;
                            return valid;
                        }
                        if (param.equals("icons")) {
                            this.mode = 2;
                            return valid;
                        }

                        this.description = "Invalid option";
                        valid = false;
                    }
                }
                break;
            default:
                // Other kinds accept at most one argument, parsed by AppFinder.parseLocation into
                // the container index, where -1 means it could not be parsed; no argument keeps
                // the current index.
                if (params.size() > 1) {
                    this.description = "Invalid number of argument";
                    valid = false;
                } else if (params.size() == 1) {
                    this.mode = AppFinder.parseLocation((String) params.get(0));
                    if (this.mode == -1) {
                        this.description = "Invalid scrollable location number";
                        valid = false;
                    }
                }
        }

        return valid;
    }
}
