/*
 * Finds grid routes with A* over tiles read from Game.gameMap. Open nodes sit in a 1-based binary
 * min-heap ordered by Offset.total, and each entry's index field is kept current so that a cheaper
 * path can re-sift it. visitedGrid marks open cells with bit 128 and closed cells with bit 64, and
 * nodeGrid holds the open Offset for each cell. findRoute runs search, turns the parent chain into
 * a list, and calls reset on both outcomes so the next search starts with clear flags.
 */
package unnamed;

public final class PathFinder {

	public ObjectList route;

	private Offset[][] nodeGrid;

	private byte[][] visitedGrid;

	private Offset startNode;

	private Offset targetNode;

	private int iterations;

	public byte mapWidth;

	public byte mapHeight;

	public Offset heap[];

	public int heapSize;

	public PathFinder(byte mapWidth, byte mapHeight) {
		this.mapWidth = mapWidth;
		this.mapHeight = mapHeight;
		initArrays();
	}

	private void initArrays() {
		startNode = new Offset((byte) 0, (byte) 0, (byte) 0, (byte) 0);
		targetNode = new Offset((byte) 0, (byte) 0, (byte) 0, (byte) 0);
		// Slot 0 is unused, so the heap needs one slot more than there are cells.
		heap = new Offset[mapWidth * mapHeight + 1];
		nodeGrid = new Offset[mapWidth][mapHeight];
		visitedGrid = new byte[mapWidth][mapHeight];
	}

	private void reset() {
		for (int i = 0; i < mapWidth; i++) {
			for (int j = 0; j < mapHeight; j++) {
				nodeGrid[i][j] = null;
				// Masking with 1 clears the open and closed flags and leaves bit 0 as it was.
				visitedGrid[i][j] &= (byte) (1 << 0);
			}
		}
		for (int k = 0; k < heap.length; k++) {
			heap[k] = null;
		}
	}

	private Offset search(byte startX, byte startY, byte endX, byte endY,
			boolean flying) {
		startNode.y = startY;
		startNode.x = startX;

		targetNode.y = endY;
		targetNode.x = endX;
		// This branch ignores tiles. It chains cells along startX toward endY, then along endY
		// from startX toward endX; from (0,0) to (2,1) the chain is target, (1,1), (0,1), start.
		if (flying) {
			System.out.println("flying");
			Offset tmp = null;
			Offset node = startNode;
			if (endY != startY) {
				int changeY = (endY - startY) / Math.abs(endY - startY);
				for (int y = startY + changeY; y != endY; y += changeY) {
					tmp = new Offset(startX, (byte) y, (byte) 0, (byte) 0);
					tmp.parent = node;
					node = tmp;
				}
			}
			if (endX != startX) {
				int changeX = (endX - startX) / Math.abs(endX - startX);
				for (int x = startX; x != endX; x += changeX) {
					tmp = new Offset((byte) x, endY, (byte) 0, (byte) 0);
					tmp.parent = node;
					node = tmp;
				}
			}
			targetNode.parent = node;
			return targetNode;
		} else {
			byte mapW = mapWidth;
			byte mapH = mapHeight;

			Offset node = null;
			Offset tmp = null;
			byte nx = 0;
			byte ny = 0;
			int stepCost = 0;
			heapSize = 0;
			openNode(startNode.x, startNode.y, (byte) 0,
					null);
			iterations = 0;
			while (heapSize != 0) {
				if ((node = popNode()).x == targetNode.x
						&& node.y == targetNode.y) {
					return node;
				}
				byte cx = node.x;
				byte cy = node.y;
				// Neighbours are tried in the order right, down, up, left. The continue skips a
				// neighbour that falls off the map, e.g. cx 0 gives nx -1.
				for (int i = 3; i >= 0; i--) {
					switch (i) {
					case 0:
						if ((nx = (byte) (cx - 1)) >= 0) {
							ny = cy;
							stepCost = 1;
						} else {
							continue;
						}
						break;
					case 1:
						if ((ny = (byte) (cy - 1)) >= 0) {
							nx = cx;
							stepCost = 1;
						} else {
							continue;
						}
						break;
					case 2:
						if ((ny = (byte) (cy + 1)) < mapH) {
							nx = cx;
							stepCost = 1;
						} else {
							continue;
						}
						break;
					case 3:
						if ((nx = (byte) (cx + 1)) < mapW) {
							ny = cy;
							stepCost = 1;
						} else {
							continue;
						}
						break;
					}
					if (isWalkable(ny, nx) && ((visitedGrid[nx][ny] & 64) == 0)) {
						// An unopened cell is opened with a cost one more than node's. An already
						// open cell gets a new parent only when that cost is lower, and heapUp
						// then moves it to its new place.
						if ((visitedGrid[nx][ny] & 128) == 0) {
							openNode(nx, ny, (byte) (node.cost + stepCost),
									node);
						} else {
							byte value = (byte) (node.cost + stepCost);
							if (nodeGrid[nx][ny].cost > value) {
								nodeGrid[nx][ny].setCost(value);
								nodeGrid[nx][ny].parent = node;
								heapUp(nodeGrid[nx][ny].index);
							}
						}
					}
				}
				visitedGrid[node.x][node.y] |= (1 << 6);
				// The count is checked after each expansion, so on the 22nd expanded node the
				// search stops and returns that node. findRoute turns it into a partial route
				// toward that cell.
				if ((iterations++) > 20) {
					return node;
				}
			}
		}
		return null;
	}

	private static boolean isWalkable(int y, int x) {
		if (Game.gameMap.tiles.getTileData(1, x, y) == 1) {
			return false;
		}
		return true;
	}

	/**
	 * Manhattan distance to the target; 3 across and 2 down gives 5.
	 */
	private byte heuristic(byte x, byte y) {
		return (byte) (1 * (Math.abs(targetNode.x - x) + Math
				.abs(targetNode.y - y)));
	}

	private void openNode(byte x, byte y, byte cost, Offset parent) {
		nodeGrid[x][y] = new Offset(x, y, cost, heuristic(x, y));
		nodeGrid[x][y].parent = parent;
		heapPush(nodeGrid[x][y]);
		visitedGrid[x][y] |= (1 << 7);
	}

	private Offset popNode() {
		Offset node;
		// A popped node loses its nodeGrid entry, and its closed bit is set only after its
		// neighbours have been examined.
		visitedGrid[(node = heapPop()).x][node.y] |= (1 << 7);
		nodeGrid[node.x][node.y] = null;
		return node;
	}

	private void heapUp(int index) {
		if (index <= heapSize) {
			Offset tmp;
			// Each swap rewrites both nodes' index fields, so they keep pointing at their heap
			// slots.
			while (index > 1 && heap[index].total < heap[index >> 1].total) {
				tmp = heap[index];
				heap[index >> 1].index = index;
				heap[index] = heap[index >> 1];

				tmp.index = index >> 1;
				heap[index >> 1] = tmp;
				index = index >> 1;
			}
		}
	}

	private boolean heapPush(Offset o) {
		if (heapSize == heap.length - 1 || o == null) {
			return false;
		}
		heapSize++;
		int i = heapSize;
		int h;
		while (i > 1 && o.total < heap[(h = i >> 1)].total) {
			heap[h].index = i;
			heap[i] = heap[h];
			i = h;
		}
		heap[i] = o;
		heap[i].index = i;
		return true;
	}

	private Offset heapPop() {
		Offset o = heap[1];
		if (heapSize == 0) {
			return null;
		}

		heap[heapSize].index = 1;
		heap[1] = heap[heapSize];
		heap[heapSize] = null;

		heapSize--;

		int i = 1;
		int h;
		Offset tmp;
		while ((h = i << 1) <= heapSize) {
			// Picks the smaller child; h equal to heapSize means only a left child exists.
			if (h != heapSize && heap[h].total > heap[h + 1].total) {
				h++;
			}
			if (heap[i].total > heap[h].total) {
				tmp = heap[i];
				heap[h].index = i;
				heap[i] = heap[h];

				tmp.index = h;
				heap[h] = tmp;
				i = h;
			} else {
				break;
			}
		}
		return o;
	}

	/**
	 * Arguments come in y-then-x order and route entries are {y, x}. The route runs from the end
	 * cell back toward the start and leaves the start cell out. Returns null when the open list
	 * empties before the end is reached.
	 */
	public final ObjectList findRoute(int startY, int startX, int endY,
			int endX, int maxMoves) {
		Offset node;
		if ((node = search((byte) startX, (byte) startY, (byte) endX,
				(byte) endY, false)) == null) {
			// A failed search also leaves its open and closed bits behind.
			reset();
			return null;
		}
		route = new ObjectList();
		while (node.parent != null) {
			route.add(new int[] { node.y, node.x });
			node = node.parent;
		}

		reset();
		return route;
	}

}
