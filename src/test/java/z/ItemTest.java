/*
 * Plays one new game in method-name order, each test continuing from the player, level and save
 * bytes the previous one left. The below, throwAt and door helpers turn entity and cell positions
 * into placements and key presses, and health reads save byte 51. A taken item shows as its slot
 * turning to type 36 and later to -1. An enemy that dies passes through type 21 and animation 32.
 * Score and counts are read back from save bytes 52, 18 and 60.
 */
package z;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Items, enemies, health, gates and the result screen, played from a new game: the hub's items,
 * level 1's walker and dropper, the hub's gates and a death on level 4.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemTest
{
    static Game g;
    static Screen s;

    @BeforeClass
    public static void newGame() throws Exception
    {
        g = Game.toMenu();
        s = g.screen;
        g.newGame();
        g.key(53, 1);
        g.frames(10);
    }

    /** Puts the player d below entity id (+z, facing it after an up key) on the ground. */
    static void below(int id, int d)
    {
        // Moves the map point as adding d to the entity's z would: map x drops by d and map y
        // rises by d/2. With d 14, the player stands 14 left and 7 lower, on the line that up
        // walks along.
        g.place(s.entityX[id] - s.entityZ[id] - d, (s.entityX[id] + s.entityZ[id] + d >> 1) + s.mapHeightPx);
    }

    /** Throws at entity id from 14 below it, facing up. */
    static void throwAt(int id) throws Exception
    {
        // Up turns the player to face the entity before the placement, and '3' (key 51) throws.
        g.key(50, 1);
        below(id, 14);
        g.key(51, 1);
    }

    /** Walks up into the door of cell (cx, cy) from 24 below its centre and plays where it leads. */
    static void door(int cx, int cy) throws Exception
    {
        g.place(cx * 32 - 8, cy * 16 + 20);
        // Up is held by hand until the state leaves 60, for at most 100 frames. Every door this
        // class takes leads to another level.
        s.keyPressed(50);
        for (int i = 0; i < 100 && s.state == 60; i++)
        {
            g.frames(1);
        }
        s.keyReleased(50);
        g.waitState(60);
        g.key(53, 1);
        g.frames(10);
    }

    static int health()
    {
        // New games start at 100 here, as LevelTest checks.
        return s.getSaveByte(51);
    }

    @Test
    public void a_itemsAddTheirValue() throws Exception
    {
        // type 10 in closet C: the plain throw leaves it, the upgraded one (save byte 49) takes it
        below(8, 30);
        g.settle();
        throwAt(8);
        // Thirty frames let the plain throw land. The slot still holds type 10, so it took
        // nothing.
        g.frames(30);
        assertEquals(10, s.entityType[8]);
        s.setSaveByte(49, 1);
        throwAt(8);
        g.frames(5);
        assertEquals(36, s.entityType[8]);
        // Cleared so the later throws in this class are plain.
        s.setSaveByte(49, 0);
        // type 11 in closet D by a throw, type 11 (value 5) behind the breakable wall by the attack
        below(10, 30);
        g.settle();
        throwAt(10);
        g.frames(5);
        assertEquals(36, s.entityType[10]);
        below(6, 14);
        g.settle();
        g.key(50, 1);
        // '1' (key 49) attacks, facing up from 14 below slot 6.
        g.key(49, 1);
        g.frames(8);
        assertEquals(36, s.entityType[6]);
        // the bird fetches the coin of closet B for a player near it
        g.place(360, 408);
        // Waits up to 300 frames for slot 9 to leave type 2.
        for (int i = 0; i < 300 && s.entityType[9] == 2; i++)
        {
            g.frames(1);
        }
        // its value bounces up from the ground
        assertEquals(36, s.entityType[9]);
        g.frames(2);
        assertTrue(s.entityY[9] < 0);
        // The four items taken in this test, counted by the short at 60, bring the score to 35.
        assertEquals(35, s.getSaveShort(52));
        assertEquals(35, s.getSaveByte(18));
        assertEquals(4, s.getSaveShort(60));
    }

    @Test
    public void b_enemiesHurtAndDie() throws Exception
    {
        door(2, 8);
        assertEquals(1, s.levelIndex);
        // the walker of slot 19 hurts on touch: health bubble and vibration
        below(19, 40);
        g.settle();
        // Taken before the touch, so a vibration deadline later than this shows the touch set it.
        long t = System.currentTimeMillis();
        below(19, 0);
        g.frames(1);
        // One touch takes 25 of 100.
        assertEquals(75, health());
        assertTrue(s.vibrateDeadline > t);
        assertTrue(s.hurtBubbleTimer > 50);
        // two thrown hits kill it: animation 32, then the slot is free
        g.frames(50);
        throwAt(19);
        g.frames(30);
        assertEquals(21, s.entityType[19]);
        throwAt(19);
        // Sleeps rather than counting frames, so the check sees animation 32 before the 12 frames
        // after it free the slot.
        for (int i = 0; i < 200 && s.entityType[19] == 21; i++)
        {
            Thread.sleep(5);
        }
        assertEquals(32, s.entityAnim[19]);
        g.frames(12);
        assertEquals(-1, s.entityType[19]);
        // the dropper of slot 21 leaves a health pickup that heals 50, up to 100
        below(21, 40);
        g.settle();
        throwAt(21);
        g.frames(30);
        throwAt(21);
        g.frames(3);
        int drop = 0;
        // The drop is expected in slot 0, with type 37 and animation 34.
        assertEquals(37, s.entityType[drop]);
        assertEquals(34, s.entityAnim[drop]);
        below(drop, 0);
        g.frames(3);
        assertEquals(-1, s.entityType[drop]);
        // 75 plus 50 makes 125, held at 100.
        assertEquals(100, health());
    }

    @Test
    public void c_itemsStayGone() throws Exception
    {
        // back on the hub the taken items stay gone and the score stays
        s.setSaveByte(46, 1);
        door(3, 3);
        assertEquals(0, s.levelIndex);
        // Slots 6, 8, 9 and 10 were taken in test a and stay empty after the reload. Slot 7, type
        // 11, was never touched.
        assertEquals(-1, s.entityType[6]);
        assertEquals(-1, s.entityType[8]);
        assertEquals(-1, s.entityType[9]);
        assertEquals(-1, s.entityType[10]);
        assertEquals(11, s.entityType[7]);
        assertEquals(35, s.getSaveShort(52));
    }

    @Test
    public void d_gatesNeedTheirBit() throws Exception
    {
        // with key bit 1 only: gates 8 before the door to level 5 block
        g.place(376, 308);
        g.settle();
        g.key(50, 30);
        assertEquals(0, s.levelIndex);
        // Thirty frames of up leave the player below map y 300, so gates 8 did not let them
        // through.
        assertTrue(g.mapY() > 300);
        // gates 7 open, and the door behind them leads to level 4
        s.setSaveByte(51, 25);
        door(8, 18);
        assertEquals(4, s.levelIndex);
        // the gate passed (slot 23) is the fifth entry of the removed list
        assertEquals(23, s.getSaveByte(71));
    }

    @Test
    public void e_deathShowsTheResult() throws Exception
    {
        // the walker's touch takes the last 25: the result screen, then fire enters 7 % (35 of
        // 500) into the high scores and returns to the main menu
        below(19, 40);
        g.settle();
        below(19, 0);
        g.frames(2);
        assertEquals(0, health());
        // Mode 4 is the result screen.
        assertEquals(4, s.mode);
        g.key(53, 1);
        g.waitState(31);
        assertEquals(7, s.getScore(0));
        // The name newGame left unchanged, also the default row of the empty table.
        assertEquals("AAA", s.readNameAt(0).toString());
    }
}
