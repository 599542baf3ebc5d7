/*
 * Plays one new game through a fixed order of doors, so each test starts where the previous one
 * left the player, and any save bytes it set stay set. The name-ascending method order keeps that
 * sequence. The door helper places the player just below a door cell and walks up, then waits for
 * a level change and its summary. The at helper checks the arrival cell, and coin walks into a
 * coin cell. Some tests write save bytes directly to stand for progress not played here.
 */
package z;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Doors to other levels (43) and inside a level (42), the hub parts opened on return, the coin
 * challenge and Continue after a door, walked from a new game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DoorTest
{
    /**
     * Shared by every test: the whole class runs on one game, so each test depends on the position
     * the one before it ended on.
     */
    static Game g;
    static Screen s;

    @BeforeClass
    public static void newGame() throws Exception
    {
        g = Game.toMenu();
        s = g.screen;
        g.newGame();
        // Fire (key 53, the '5' key) dismisses level 0's summary, and the frames let the start
        // animation pass.
        g.key(53, 1);
        g.frames(15);
    }

    /**
     * Walks up (-z) into the middle of the door cell (cx, cy); through a door to another level,
     * waits for its summary and plays.
     */
    static void door(int cx, int cy) throws Exception
    {
        // Kept to tell a door to another level, which shows a summary, from a door inside the
        // level, which only moves the player.
        int level = s.levelIndex;
        // For cell (2, 8) this is map point (56, 148), 24 left of and 12 below the middle (80,
        // 136) that at expects. Walking up raises map x by 2 for every 1 it lowers map y, so that
        // line leads straight into the cell's middle.
        g.place(cx * 32 - 8, cy * 16 + 20);
        g.key(50, 14);
        g.frames(14);
        for (int i = 0; i < 500 && s.state == 60 && s.levelIndex != level; i++)
        {
            Thread.sleep(10);
        }
        // Both kinds of door end in state 60. Only a changed level index means a summary (mode 1)
        // is up and needs fire.
        g.waitState(60);
        if (s.levelIndex != level)
        {
            assertEquals(1, s.mode);
            g.key(53, 2);
        }
        // the start animation (62) ignores the keys
        g.frames(14);
    }

    /** Asserts the level and that the player stands at the middle of cell (cx, cy). */
    static void at(int level, int cx, int cy)
    {
        assertEquals(level, s.levelIndex);
        // A column is 32 pixels and a row 16, so cell (3, 6) expects map point (112, 104).
        assertEquals(cx * 32 + 16, g.mapX());
        assertEquals(cy * 16 + 8, g.mapY());
    }

    /** Walks into the coin cell (cx, cy) from below-left. */
    static void coin(int cx, int cy) throws Exception
    {
        // Starts 12 left of and 6 below the cell's middle, on the line that up walks along. Block
        // 72 is what a taken coin's cell holds; test e sees 71 come back when the coins are lost.
        g.place(cx * 32 + 4, cy * 16 + 14);
        g.key(50, 6);
        assertEquals(72, g.cell(cx, cy));
    }

    @Test
    public void a_doorToALevelAndBack() throws Exception
    {
        // The hub door (2, 8) leads to cell (3, 6) of level 1, whose door (3, 3) returns the
        // player two rows below the door taken.
        door(2, 8);
        at(1, 3, 6);
        door(3, 3);
        at(0, 2, 10);
        assertEquals(0, s.mode);
    }

    @Test
    public void b_doorsInsideALevel() throws Exception
    {
        // Cell (6, 8) leads to level 2. Its doors (3, 7) and (5, 13) only move the player within
        // it, and (16, 3) returns to the hub.
        door(6, 8);
        at(2, 16, 6);
        // the pair across the wall of row 10 moves the player without a reload
        door(3, 7);
        at(2, 3, 14);
        door(5, 13);
        at(2, 5, 8);
        door(16, 3);
        at(0, 6, 10);
    }

    @Test
    public void c_returnBy41OpensClosetB() throws Exception
    {
        // the gate key for gates 7 lets the player through to the door to level 4
        s.setSaveByte(46, 1);
        door(8, 18);
        at(4, 3, 6);
        door(3, 3);
        at(0, 8, 20);
        // Returning from level 4 sets bit 0 of save byte 10 and writes block 8 into cells (8, 24)
        // and (9, 24).
        assertEquals(1, s.getSaveByte(10) & 1);
        assertEquals(8, g.cell(8, 24));
        assertEquals(8, g.cell(9, 24));
        // a message tells of it; fire closes it
        assertEquals(s.playerSlot, s.focusIndex);
        g.key(53, 2);
        assertEquals(0, s.focusIndex);
        // the way down through row 24 is open
        g.place(9 * 32 + 16, 23 * 16 + 8);
        for (int i = 0; i < 30; i++)
        {
            g.key(i % 2 == 0 ? 56 : 54, 2);
        }
        assertTrue(g.mapY() > 25 * 16);
    }

    @Test
    public void d_coinsWonKeepTheQuestPatch() throws Exception
    {
        // with the type 15 quest of level 3 done (bit 2, patch 7), all three coins in time add
        // bit 1 and patch 6
        s.setSaveByte(13, 2);
        door(10, 8);
        at(3, 3, 6);
        // Block 8 at (9, 23) comes from the quest patch; (16, 15) still holds 1 until the coins
        // are taken.
        assertEquals(8, g.cell(9, 23));
        assertEquals(1, g.cell(16, 15));
        coin(6, 12);
        coin(9, 14);
        // The timer is still above 390 after two coins, so the third arrives in time.
        assertTrue(s.collectTimer > 390);
        coin(4, 16);
        assertEquals(3, s.getSaveByte(13));
        assertEquals(8, g.cell(16, 15));
        assertEquals(8, g.cell(17, 15));
        assertEquals(8, g.cell(9, 23));
        g.key(53, 2);
        door(3, 3);
        at(0, 10, 10);
    }

    @Test
    public void e_coinsLostComeBack() throws Exception
    {
        // Level 1 again: two of its four coins are taken.
        door(2, 8);
        coin(10, 10);
        coin(13, 12);
        assertEquals(2, s.coinsLeft);
        // off the coins, the bar runs out after 400 frames
        g.key(56, 10);
        g.frames(395);
        assertEquals(0, s.collectTimer);
        // The coins return as block 71 and coinsLeft goes back to 4. Save byte 11 stays 0 and cell
        // (18, 23) keeps block 1, so nothing was patched.
        assertEquals(71, g.cell(10, 10));
        assertEquals(71, g.cell(13, 12));
        assertEquals(4, s.coinsLeft);
        assertEquals(0, s.getSaveByte(11));
        assertEquals(1, g.cell(18, 23));
    }

    @Test
    public void f_continueAfterADoor() throws Exception
    {
        // quit on level 1, entered by a door: Continue resumes there, where the player walked
        int x = s.entityX[s.playerSlot];
        int z = s.entityZ[s.playerSlot];
        // '*' opens the quit dialog, up selects Yes and fire confirms, as in LevelTest. The two
        // fires after the main menu appears pick Play and then the preselected Continue.
        g.key(42, 2);
        g.key(50, 2);
        g.key(53, 2);
        g.waitState(31);
        g.key(53, 2);
        g.key(53, 2);
        g.waitState(60);
        assertEquals(1, s.levelIndex);
        assertEquals(x, s.entityX[s.playerSlot]);
        assertEquals(z, s.entityZ[s.playerSlot]);
    }
}
