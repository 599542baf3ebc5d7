/*
 * Plays the quests of one new game in name order, each test going through a door from where the
 * previous one left the player. Some tests write save bytes to skip parts not played here. find
 * locates an entity by type and parameter, and near and touch place the player relative to it.
 * touch holds a direction until a message takes focus, and fire dismisses it. Progress is read
 * from stage bytes such as 40, 44, 35, 36 and 37, while key bits gather in byte 34, whose full
 * value 0x0f ends the game.
 */
package z;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The quests, the boss and the end of the game, played in order through the doors of one new
 * game. Keys are held for two frames so that a frame always sees them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuestTest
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
        g.frames(5);
    }

    static int find(int type, int param)
    {
        // Linear search of the slots, returning -1 when none matches.
        for (int n = 0; n < s.entityCount; n++)
        {
            if (s.entityType[n] == type && s.entityParamB[n] == param)
            {
                return n;
            }
        }
        return -1;
    }

    /** Steps into the door filling cell (cx, cy) and plays the level it leads to. */
    static void door(int cx, int cy) throws Exception
    {
        // Places the player on the middle of the door cell itself, so no walking is needed, unlike
        // the door helpers of the other classes.
        g.place(cx * 32 + 16, cy * 16 + 8);
        // Waits up to 100 frames for the load to leave state 60.
        for (int i = 0; i < 100 && s.state == 60; i++)
        {
            g.frames(1);
        }
        g.waitState(60);
        g.key(53, 2);
        g.frames(5);
    }

    /** Puts the player (dx, dy) away from entity id on the map, then lets the view come. */
    static void near(int id, int dx, int dy) throws Exception
    {
        // Offsets of (-40, -20) and (40, 20) lie on the 2:1 line along which keys 54 and 52 walk,
        // so a touch from either side meets the entity head on.
        g.place(s.entityX[id] - s.entityZ[id] + dx, (s.entityX[id] + s.entityZ[id] >> 1) + s.mapHeightPx + dy);
        g.settle();
    }

    /** Walks into entity id from (dx, dy) away with the key, stopping at a message. */
    static void touch(int id, int dx, int dy, int key) throws Exception
    {
        near(id, dx, dy);
        s.keyPressed(key);
        // Stops as soon as focusIndex leaves 0, meaning a message has focus, or after 40 frames.
        for (int i = 0; i < 40 && s.focusIndex == 0; i++)
        {
            g.frames(1);
        }
        s.keyReleased(key);
        g.frames(2);
    }

    static void fire() throws Exception
    {
        g.key(53, 2);
        g.frames(2);
    }

    @Test
    public void a_gateKeyAfterTheDialogue() throws Exception
    {
        // level 1, slot 2; the player comes from above the hermit, who is updated first
        door(2, 8);
        int id = find(3, 2);
        // Approaches from above-left, walking right (key 54).
        touch(id, -40, -20, 54);
        assertEquals(id, s.focusIndex);
        assertEquals(18, s.entityAnim[id]);
        // Save byte 40 holds this hermit's stage: 3 while he talks, 4 after fire, 5 once the key
        // is given.
        assertEquals(3, s.getSaveByte(40));
        fire();
        assertEquals(4, s.getSaveByte(40));
        assertEquals(4, s.entityAnim[id]);
        assertEquals(1, s.getSaveByte(27));
        // the second touch, from below, hands over the key of gates 7
        touch(id, 40, 20, 52);
        assertEquals(5, s.getSaveByte(40));
        // Byte 46 is the gates 7 key that DoorTest and ItemTest set by hand.
        assertEquals(1, s.getSaveByte(46));
        assertEquals(-1, s.entityType[id]);
        door(3, 3);
    }

    @Test
    public void b_rewardAtOnceOpensTheHub() throws Exception
    {
        // level 5 behind gates 8, slot 6; from below the player is updated before the hermit
        door(12, 18);
        int id = find(3, 6);
        touch(id, 40, 20, 52);
        assertEquals(id, s.focusIndex);
        fire();
        assertEquals(5, s.getSaveByte(44));
        // Bit 1 of byte 10 opens the hub part with block 8 at cell (21, 20).
        assertEquals(2, s.getSaveByte(10) & 2);
        assertEquals(-1, s.entityType[id]);
        door(3, 3);
        assertEquals(8, g.cell(21, 20));
    }

    @Test
    public void c_amuletQuest() throws Exception
    {
        door(6, 8);
        // The sage, type 27, gives the message to the player's slot rather than his own.
        touch(find(27, 0), -40, -20, 54);
        assertEquals(s.playerSlot, s.focusIndex);
        assertEquals(2, s.getSaveByte(35));
        fire();
        door(16, 3);
        // a game saved while the sage talked continues at stage 3 and shows his text again
        s.setSaveByte(35, 3);
        door(10, 8);
        int id = find(15, 0);
        touch(id, -40, -20, 54);
        assertEquals(id, s.focusIndex);
        fire();
        assertEquals(4, s.getSaveByte(35));
        // Byte 13 takes the value 2 that DoorTest starts from, and cell (9, 23) becomes block 8.
        assertEquals(2, s.getSaveByte(13));
        assertEquals(8, g.cell(9, 23));
        touch(id, -40, -20, 54);
        assertEquals(5, s.getSaveByte(35));
        // Bit 0 of byte 34, the first key.
        assertEquals(1, s.getSaveByte(34));
        fire();
        // the coins of this level then add their bit without taking the sage's
        int[] coins = {6, 12, 9, 14, 4, 16};
        for (int i = 0; i < 6; i += 2)
        {
            // Starts 16 left of and 2 above each coin cell's middle; the same three coins as in
            // DoorTest.
            g.place(coins[i] * 32, coins[i + 1] * 16 + 6);
            g.key(54, 4);
        }
        fire();
        // The sage's 2 plus the coins' 1 makes 3.
        assertEquals(3, s.getSaveByte(13));
        door(3, 3);
    }

    @Test
    public void d_glideCrossesTheDeadlyGround() throws Exception
    {
        // level 6 behind gates 9, slot 4: the hermit gives the glide
        door(16, 18);
        touch(find(3, 4), 40, 20, 52);
        fire();
        // Byte 47 marks the glide as given.
        assertEquals(1, s.getSaveByte(47));
        // below the deadly rows 8-11, facing them; fire held for four frames, as a press of
        // 200 ms, jumps without gliding
        int p = s.playerSlot;
        g.place(4 * 32, 13 * 16 + 8);
        g.settle();
        g.key(50, 1);
        g.key(53, 3);
        g.frames(20);
        assertEquals(53, s.entityAnim[p]);
        // a second press near the top glides from there to the far side
        g.key(53, 1);
        // Waits for slideOffset to reach -18 or lower, near the top of the jump, before the second
        // press.
        for (int i = 0; i < 20 && s.slideOffset > -18; i++)
        {
            g.frames(1);
        }
        g.key(53, 1);
        // Up to 300 frames for the glide to end, when animation 53 shows again.
        for (int i = 0; i < 300 && s.entityAnim[p] != 53; i++)
        {
            g.frames(1);
        }
        assertEquals(0, s.deathFlag);
        // Map y below 128 (row 8 × 16) is past the deadly rows on the far side.
        assertTrue(g.mapY() < 8 * 16);
        // back on the hub by 61, which opens a part of it with a message
        door(3, 17);
        fire();
    }

    @Test
    public void d_merchantWants500Points() throws Exception
    {
        int id = find(16, 0);
        touch(id, -40, -20, 54);
        fire();
        // Byte 36 holds the merchant's stage.
        assertEquals(1, s.getSaveByte(36));
        // the item of 5 in the closet of the breakable wall brings 495 to 500
        s.setSaveShort(52, 495);
        // Cell row 22 near column 2: right then '1' attacks the breakable wall.
        g.place(2 * 32, 22 * 16 + 2);
        g.key(54, 2);
        g.key(49, 2);
        g.frames(5);
        assertEquals(500, s.getSaveShort(52));
        // Reaching 500 moves the stage to 2 without another talk.
        assertEquals(2, s.getSaveByte(36));
        touch(id, -40, -20, 54);
        fire();
        assertEquals(4, s.getSaveByte(36));
        assertEquals(43, s.entityAnim[id]);
        touch(id, 40, 20, 52);
        assertEquals(5, s.getSaveByte(36));
        // Byte 34 now holds bits 0 and 1, making 3.
        assertEquals(3, s.getSaveByte(34));
        fire();
    }

    @Test
    public void e_bossLosesSegmentsAndIsBeaten() throws Exception
    {
        // the key of slot 1 was found on level 4
        s.orSaveByte(34, 4);
        door(25, 20);
        int boss = s.bossSlot;
        // Key 0 is no direction, so the message has to come from the placement near the boss.
        touch(boss, -30, -15, 0);
        assertEquals(1, s.getSaveByte(37));
        fire();
        assertEquals(2, s.getSaveByte(37));
        int segments = 6;
        // At most 12 rounds. Each places the player, faces right and throws, refills health to 100
        // and counts the type 33 segments, until byte 37 leaves stage 2.
        for (int i = 0; i < 12 && s.getSaveByte(37) == 2; i++)
        {
            near(boss, -26, -13);
            g.key(54, 2);
            g.key(51, 2);
            g.frames(26);
            s.setSaveByte(51, 100);
            int left = 0;
            for (int n = 0; n < s.entityCount; n++)
            {
                left += s.entityType[n] == 33 ? 1 : 0;
            }
            // A round takes one of the six segments or none.
            assertTrue(left == segments || left == segments - 1);
            segments = left;
        }
        assertEquals(0, segments);
        assertEquals(4, s.getSaveByte(37));
        assertEquals(45, s.entityAnim[boss]);
        assertEquals(8, g.cell(10, 23));
        // touched, the beaten boss gives the last key
        touch(boss, -30, -15, 54);
        assertEquals(5, s.getSaveByte(37));
        // 0x0f: all four key bits.
        assertEquals(0x0f, s.getSaveByte(34));
    }

    @Test
    public void f_allKeysEndTheGame() throws Exception
    {
        // Fire closes the last key's message, and the end of the game leads to the main menu (31).
        fire();
        g.waitState(31);
        assertEquals(99, s.getSaveByte(50));
        // The finished game enters 100 % under the player's name.
        assertEquals(100, s.getScore(0));
        assertEquals(s.readNameAt(-1).toString(), s.readNameAt(0).toString());
        // the menu music comes back once the sound of the key has ended
        g.frames(10);
        assertEquals(0, s.currentSoundId);
        assertEquals(0, s.getSoundState(0));
        // Play no longer offers Continue
        g.key(53, 2);
        for (int i = 0; i < s.itemCount; i++)
        {
            // No item may carry Continue's pair, command 0xeb with parameter 8.
            assertTrue(s.itemCommand[i] != 0xeb || s.itemParam[i] != 8);
        }
    }
}
