/*
 * Finds a route on a grid with A*. findPath puts the start into a 1-based binary min-heap of Span
 * nodes ordered by extent, which is cost so far plus Manhattan distance to the goal. It then pops
 * the cheapest node, opens or relaxes its four neighbours, and follows the next links back from
 * the node it reached. The grid array passed in also holds the flags: bit 7 marks a cell as
 * opened, bit 6 as closed, and bit 0 is kept across searches. Each heap entry records its own slot
 * in index, so a node whose cost drops can be sifted up in place.
 */
package app.map;

public final class PathFinder {
    private Span start, goal;
    private Span[][] nodes;
    /**
     * Stored as bytes, so a grid dimension above 127 wraps when the constructor casts it.
     */
    private byte rows, cols;
    /**
     * Slot 0 stays empty and the children of slot j are 2j and 2j+1, so the array has room for
     * rows*cols nodes.
     */
    private Span[] openHeap; // min-heap by extent
    private int heapSize;
    private int steps;
    private byte[][] flags;
    private ObjectList path;

    public PathFinder(byte[][] grid) {
        rows = (byte)grid.length;
        cols = (byte)grid[0].length;
        start = new Span((byte)0, (byte)0, (byte)0, (byte)0);
        goal = new Span((byte)0, (byte)0, (byte)0, (byte)0);
        openHeap = new Span[rows * cols + 1];
        nodes = new Span[rows][cols];
        // flags is the caller's grid array, so the open and closed bits written during a search
        // show up in grid until clear masks them off.
        flags = grid;
    }

    public final void clear() {
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                nodes[i][j] = null;
                // Masking with 1 keeps bit 0 and drops the opened (bit 7) and closed (bit 6)
                // marks, so the next search starts with no cell visited.
                flags[i][j] &= 1;
            }
        }
        for (int k = 0; k < openHeap.length; k++) {
            openHeap[k] = null;
        }
    }

    private void open(byte row, byte col, byte cost, Span parent) {
        // The heuristic is the Manhattan distance to the goal: goal kind 5 and level 2 against row
        // 1 and col 4 gives 4 + 2 = 6.
        nodes[row][col] = new Span(row, col, cost, (byte)(1 * (Math.abs(goal.kind - row) + Math.abs(goal.level - col))));
        nodes[row][col].next = parent;
        Span node = nodes[row][col];
        // push onto the open heap
        if (heapSize != openHeap.length - 1 && node != null) {
            heapSize++;
            int j = heapSize;
            // Each parent with a larger extent moves down one level and its index is updated,
            // until the hole reaches the slot where the new node belongs.
            while (j > 1 && node.extent < openHeap[j >> 1].extent) {
                openHeap[j >> 1].index = j;
                openHeap[j] = openHeap[j >> 1];
                j >>= 1;
            }
            openHeap[j] = node;
            openHeap[j].index = j;
        }
        // After narrowing to byte, OR-ing with 0xFFFFFF80 sets only bit 7, the opened mark that
        // findPath tests.
        flags[row][col] |= 0xFFFFFF80;
    }

    private Span popHeap() {
        // Slot 1 always holds the smallest extent; null is returned instead when the heap is
        // empty.
        Span top = openHeap[1];
        if (heapSize != 0) {
            openHeap[heapSize].index = 1;
            openHeap[1] = openHeap[heapSize];
            openHeap[heapSize] = null;
            heapSize--;
            int i = 1;
            // The node moved to the root swaps with its smaller child while that child is strictly
            // smaller, so equal extents stop the walk.
            while (i << 1 <= heapSize) {
                int j = i << 1;
                // j != heapSize makes sure a right child exists before the two children are
                // compared.
                if (j != heapSize && openHeap[j].extent > openHeap[j + 1].extent) {
                    j++;
                }
                if (openHeap[i].extent <= openHeap[j].extent) {
                    break;
                }
                Span tmp = openHeap[i];
                openHeap[j].index = i;
                openHeap[i] = openHeap[j];
                tmp.index = j;
                openHeap[j] = tmp;
                i = j;
            }
            return top;
        }
        return null;
    }

    public final ObjectList findPath(int startCol, int startRow, int goalCol, int goalRow, int rounds) {
        start.level = (byte)startCol;
        start.kind = (byte)startRow;
        goal.level = (byte)goalCol;
        goal.kind = (byte)goalRow;
        heapSize = 0;
        open(start.kind, start.level, (byte)0, null);
        steps = 0;
        Span found = null;
        while (heapSize != 0) {
            Span node = popHeap();
            // The popped node is dropped from nodes and marked opened; after its neighbours are
            // handled it also gets the closed bit, so it is never opened again.
            flags[node.kind][node.level] |= 0xFFFFFF80;
            nodes[node.kind][node.level] = null;
            if (node.kind == goal.kind && node.level == goal.level) {
                found = node;
                break;
            }
            byte row = node.kind;
            byte col = node.level;
            // Tries row+1, col+1, col-1 and row-1 in that order, each at cost 1, and skips any
            // step that leaves the grid.
            for (int i = 3; i >= 0; i--) {
                byte nrow, ncol;
                int stepCost = 0;
                switch (i) {
                    case 0:
                        nrow = (byte)(row - 1);
                        ncol = col;
                        stepCost = 1;
                        if (nrow < 0) continue;
                        break;
                    case 1:
                        nrow = row;
                        ncol = (byte)(col - 1);
                        stepCost = 1;
                        if (ncol < 0) continue;
                        break;
                    case 2:
                        nrow = row;
                        ncol = (byte)(col + 1);
                        stepCost = 1;
                        if (ncol >= cols) continue;
                        break;
                    case 3:
                        nrow = (byte)(row + 1);
                        ncol = col;
                        stepCost = 1;
                        if (nrow >= rows) continue;
                        break;
                    default:
                        continue;
                }
                // A cell for which getTile(1, row, col) returns 1 is skipped as impassable.
                if (dream.Actor.stage.map.getTile(1, nrow, ncol) == 1) continue;
                if ((flags[nrow][ncol] & 0x40) != 0) continue;
                // A cell without bit 7 has never been opened, so it gets a new node costing one
                // more than the current one.
                if ((flags[nrow][ncol] & 0xFFFFFF80) == 0) {
                    open(nrow, ncol, (byte)(node.offsetX + stepCost), node);
                    continue;
                }
                byte newCost = (byte)(node.offsetX + stepCost);
                // The cell is already open but this route is cheaper. Stored cost 7 against
                // current cost 4 gives 5, and with a heuristic of 3 the extent becomes 8.
                if (nodes[nrow][ncol].offsetX > newCost) {
                    nodes[nrow][ncol].offsetX = newCost;
                    nodes[nrow][ncol].extent = (byte)(nodes[nrow][ncol].offsetX + nodes[nrow][ncol].offsetY);
                    nodes[nrow][ncol].next = node;
                    int index = nodes[nrow][ncol].index;
                    // A lower extent can only move a node toward the root, so sifting up is
                    // enough. Checking index against heapSize keeps the walk inside the live heap.
                    if (index <= heapSize) {
                        // sift up
                        int j = index;
                        while (j > 1 && openHeap[j].extent < openHeap[j >> 1].extent) {
                            Span moved = openHeap[j];
                            openHeap[j >> 1].index = j;
                            openHeap[j] = openHeap[j >> 1];
                            moved.index = j >> 1;
                            openHeap[j >> 1] = moved;
                            j >>= 1;
                        }
                    }
                }
            }
            flags[node.kind][node.level] |= 0x40;
            // steps is compared before it is incremented, so the 22nd expanded node ends the
            // search and becomes the end of a partial path even when it is not the goal.
            if (steps++ > 20) {
                found = node;
                break;
            }
        }
        if (found == null) {
            System.out.println("---没有找到路径");
            // a failed search leaves its opened and closed bits in grid too
            clear();
            return null;
        }
        this.path = new ObjectList();
        // The start node has a null parent, so it is left out. The pairs run from the reached node
        // backwards, each stored as {level, kind}.
        while (found.next != null) {
            path.add(new int[]{found.level, found.kind});
            found = found.next;
        }
        // Resets flags, nodes and heap slots before the next call.
        clear();
        return path;
    }
}
