/*
 * Exercises CollisionMap's flag grid and the helpers around it. Walls and blocked areas are added
 * and removed, bridges are marked, and movement and reach queries are checked against the
 * resulting flags. Most tests start from openMap, which zeroes the grid so each assertion sees
 * only the bits its own calls set. The tests also check the quarter-turn formulas in Rotation and
 * the eviction order of LruCache.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StructuresTest {

    /**
     * A fresh map gives interior tiles this bit, while border tiles start at 16777215.
     */
    static final int OPEN = 0x1000000;

    /**
     * Zeroes every cell except the first and last of each column, border columns included, so only
     * the y=0 and last-y rows keep their starting value.
     */
    private static CollisionMap openMap() {
        CollisionMap map = new CollisionMap();
        for (int[] column : map.flags) {
            for (int y = 1; y < column.length - 1; y++) {
                column[y] = 0;
            }
        }
        return map;
    }

    @Test
    void wallsFlagBothSidesAndComeOffAgain() {
        CollisionMap map = new CollisionMap();
        assertEquals(16777215, map.flags[0][5]);
        assertEquals(OPEN, map.flags[5][5]);
        map = openMap();
        // addWallFlags takes the direction second and the type fourth. Direction 0 with type 0
        // puts 128 on the tile and 8 on the neighbour at x - 1.
        map.addWallFlags(10, 0, 10, 0, false);
        assertEquals(128, map.flags[10][10]);
        assertEquals(8, map.flags[9][10]);
        // Projectile walls repeat each bit shifted left by 9: 4<<9=2048 and 64<<9=32768. Type 1
        // with direction 1 marks the diagonal neighbour (11,11).
        map.addWallFlags(10, 1, 10, 1, true);
        assertEquals(128 | 4 | 2048, map.flags[10][10]);
        assertEquals(64 | 32768, map.flags[11][11]);
        // Type 2 sets two bits on the tile (128|32, with projectile copies 160<<9=81920) and one
        // bit on each of two neighbours.
        map.addWallFlags(20, 3, 20, 2, true);
        assertEquals(160 | 81920, map.flags[20][20]);
        assertEquals(2 | 1024, map.flags[20][19]);
        assertEquals(8 | 4096, map.flags[19][20]);

        // For all 16 type and direction pairs, with and without projectile, removing a wall must
        // zero the nine cells around it. Removal therefore clears exactly what adding set.
        for (int type = 0; type < 4; type++) {
            for (int dir = 0; dir < 4; dir++) {
                for (boolean projectile : new boolean[] {false, true}) {
                    CollisionMap walls = openMap();
                    walls.addWallFlags(50, dir, 50, type, projectile);
                    int set = 0;
                    for (int x = 49; x <= 51; x++) {
                        for (int y = 49; y <= 51; y++) {
                            set |= walls.flags[x][y];
                        }
                    }
                    // Because == and != share precedence and group left to right, this requires
                    // set to be nonzero and the shifted wall bits 0x1fe00 to be present exactly
                    // when projectile is true.
                    assertTrue(set != 0 && (set & (projectile ? 0x1fe00 : 0)) != 0 == projectile);
                    // removeWallFlags takes direction, type and projectile first and the
                    // coordinates last, unlike addWallFlags.
                    walls.removeWallFlags(dir, type, projectile, 50, 50);
                    for (int x = 49; x <= 51; x++) {
                        for (int y = 49; y <= 51; y++) {
                            assertEquals(0, walls.flags[x][y], "type " + type + " dir " + dir);
                        }
                    }
                }
            }
        }
    }

    @Test
    void blockedAreasRotateAndBridgesMark() {
        CollisionMap map = openMap();
        // Rotation 1 swaps the 2 by 3 area to 3 by 2 starting at (101,10), so (101,11) and
        // (102,10) are blocked but (101,12) is not. The projectile flag adds 256<<9=131072.
        map.addBlockedArea(true, 2, 3, 101, 10, 1);
        assertEquals(256 | 131072, map.flags[101][11]);
        assertEquals(256 | 131072, map.flags[102][10]);
        assertEquals(0, map.flags[101][12]);
        // Rotation 0 covers x 30..31 and y 30..32, so (31,32) is blocked and (32,30) is outside.
        map.addBlockedArea(false, 2, 3, 30, 30, 0);
        assertEquals(256, map.flags[31][32]);
        assertEquals(0, map.flags[32][30]);
        // removeBlockedArea takes the rotation first, then width, x, y, length, and projectile
        // last.
        map.removeBlockedArea(0, 2, 30, 30, 3, false);
        assertEquals(0, map.flags[31][32]);
        map.removeBlockedArea(1, 2, 101, 10, 3, true);
        assertEquals(0, map.flags[101][11]);

        // markBridge takes its two coordinates in the reverse order of the flags indices, so
        // (40,41) sets flags[41][40].
        map.markBridge(40, 41);
        assertEquals(2097152, map.flags[41][40]);
        map.flags[41][40] |= OPEN | 8;
        // Unmarking clears the OPEN bit as well as the bridge bit, leaving only the 8.
        map.unmarkBridge(40, 41);
        assertEquals(8, map.flags[41][40]);
    }

    @Test
    void movementAndReachRespectWalls() {
        CollisionMap map = openMap();
        // a west-facing wall object at (10, 10): walk in from the west freely, from north and south
        // unless a wall stands on that side of the tile
        assertTrue(map.canMove(10, 9, 10, 0, 0, 10));
        assertTrue(map.canMove(10, 10, 11, 0, 0, 10));
        assertFalse(map.canMove(10, 11, 10, 0, 0, 10));
        map.addWallFlags(11, 3, 10, 0, false);
        assertFalse(map.canMove(10, 10, 11, 0, 0, 10));
        assertTrue(map.canMove(10, 10, 10, 0, 0, 10));
        // The OPEN bit alone on the neighbour does not block this approach, but bit 8 set later
        // does, for the call with arguments 3 and 9.
        map.flags[9][10] = OPEN;
        assertTrue(map.canMove(10, 9, 10, 0, 0, 10));
        assertTrue(map.canMove(10, 11, 10, 2, 0, 10));
        assertTrue(map.canMove(10, 11, 10, 0, 2, 10));
        assertTrue(map.canMove(10, 9, 10, 3, 9, 10));
        map.flags[9][10] = 8;
        assertFalse(map.canMove(10, 9, 10, 3, 9, 10));

        CollisionMap open = openMap();
        // With a fourth argument of 6, approaching from 21 passes and from 19 fails, while 7 and 8
        // pass from 19. A direction-0 wall at (20,20) then turns the type-8 approach off.
        assertTrue(open.canReachObject(20, 20, 20, 8, 0, 19));
        assertTrue(open.canReachObject(20, 20, 20, 6, 0, 21));
        assertFalse(open.canReachObject(20, 20, 20, 6, 0, 19));
        assertTrue(open.canReachObject(20, 20, 20, 7, 0, 19));
        open.addWallFlags(20, 0, 20, 0, false);
        assertFalse(open.canReachObject(20, 20, 20, 8, 0, 19));
        assertTrue(open.canReachObject(20, 20, 21, 8, 0, 20));

        // Positions given by the third and last arguments pass when they share an edge with the
        // area, and the diagonal (29,29) fails. A fifth argument of 8 rejects (29,31), which 0
        // accepts, and a wall at (30,30) rejects (29,30).
        assertTrue(open.canReachArea(30, 30, 31, 2, 0, 2, 31));
        assertTrue(open.canReachArea(30, 30, 29, 2, 0, 2, 31));
        assertFalse(open.canReachArea(30, 30, 29, 2, 8, 2, 31));
        assertTrue(open.canReachArea(30, 30, 32, 2, 0, 2, 30));
        assertTrue(open.canReachArea(30, 30, 30, 2, 0, 2, 29));
        assertTrue(open.canReachArea(30, 30, 31, 2, 0, 2, 32));
        assertFalse(open.canReachArea(30, 30, 29, 2, 0, 2, 29));
        open.addWallFlags(30, 0, 30, 0, false);
        assertFalse(open.canReachArea(30, 30, 29, 2, 0, 2, 30));
    }

    @Test
    void rotationsTurnCornersAndCellsAQuarterAtATime() {
        int[][] corners = new int[5][];
        int[][] cells = new int[5][];
        for (int r = 0; r < 5; r++) {
            // A quarter turn maps corner (x, y) to (y, 7 - x): (1,2) becomes (2,6), then (6,5),
            // then (5,1). Rotation 4 gives the same result as rotation 0.
            corners[r] = new int[] {Rotation.rotateCornerX(r, 2, 1), Rotation.rotateCornerY(2, r, 1)};
            // For a 2 by 3 cell, the new y is 7 - x - (size along x - 1), and the sizes swap each
            // turn: (1,2) becomes (2, 7-1-1=5), then (5, 7-2-2=3).
            cells[r] = new int[] {Rotation.rotateCellX(r, 3, 1, 2, 2), Rotation.rotateCellY(2, 3, r, 2, 1)};
        }
        assertArrayEquals(new int[][] {{1, 2}, {2, 6}, {6, 5}, {5, 1}, {1, 2}}, corners);
        assertArrayEquals(new int[][] {{1, 2}, {2, 5}, {5, 3}, {3, 1}, {1, 2}}, cells);
    }

    @Test
    void lruCacheEvictsTheLeastRecentlyUsed() {
        // Capacity is 2. Reading key 1 makes a the most recent, so putting c evicts b. Later a and
        // c are read in that order, so putting b evicts a. After clear, the cache holds two
        // entries again.
        LruCache cache = new LruCache(2);
        Settings2 a = new Settings2();
        Settings2 b = new Settings2();
        Settings2 c = new Settings2();
        cache.put(a, 1);
        cache.put(b, 1025);
        assertSame(a, cache.get(1));
        cache.put(c, 3);
        assertNull(cache.get(1025));
        assertSame(a, cache.get(1));
        assertSame(c, cache.get(3));
        cache.put(b, 4);
        assertNull(cache.get(1));
        assertSame(b, cache.get(4));
        cache.clear();
        assertNull(cache.get(3));
        assertNull(cache.get(4));
        cache.put(a, 5);
        cache.put(c, 6);
        assertSame(a, cache.get(5));
        assertSame(c, cache.get(6));
    }
}
