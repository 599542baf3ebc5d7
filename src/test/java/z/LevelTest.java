/*
 * Plays level 0 from a new game. Each test places the player at a fixed map point and checks what
 * keys do to position, cells, flags and save bytes. The setup also checks the level summary,
 * drawing it on the display's serial thread to count ink bands inside the 128-pixel view. Tests
 * run in name order on the one shared game, and a_wallBlocks puts back the cells it edits. The
 * last test reads a sprite sheet and a tile sheet through loadShortPixels and checks packed pixel
 * values.
 */
package z;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 0 as a new game plays it: walls, the jump onto the raised part, the attack on the
 * breakable wall, deadly ground, the quit dialog and Continue.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest
{
    static Game g;
    static Screen s;

    @BeforeClass
    public static void newGame() throws Exception
    {
        g = Game.toMenu();
        s = g.screen;
        g.newGame();
        // the level summary comes first; fire plays
        assertEquals(1, s.mode);
        assertEquals(0, s.levelIndex);
        // A new game starts with health 100 in save byte 51 and score 0 in the short at 52.
        assertEquals(100, s.getSaveByte(51));
        assertEquals(0, s.getSaveShort(52));
        // the four rows of icons and numbers all show inside the 128-pixel view
        assertEquals(4, summaryRowsInView());
        g.key(53, 1);
        assertEquals(0, s.mode);
        g.frames(15);
    }

    /** Draws the summary on the paint thread and counts the bands of ink inside the view. */
    static int summaryRowsInView() throws Exception
    {
        // The image is screen-sized, so the view offsets index it as on the real screen.
        final Image image = Image.createImage(s.screenWidth, s.screenHeight);
        final boolean[] drawn = new boolean[1];
        // callSerially runs the drawing on the display thread. The screen's graphics are pointed
        // at the image first, so the summary is drawn into it.
        g.main.display.callSerially(new Runnable()
        {
            public void run()
            {
                s.graphics = image.getGraphics();
                s.directGraphics = DirectUtils.getDirectGraphics(s.graphics);
                s.drawLevelSummary();
                drawn[0] = true;
            }
        });
        while (!drawn[0])
        {
            Thread.sleep(5);
        }
        // Reads the 128 by 128 view one row at a time, starting at viewOffsetX and viewOffsetY.
        int[] line = new int[128];
        int bands = 0;
        boolean inked = false;
        for (int y = s.viewOffsetY; y < s.viewOffsetY + 128; y++)
        {
            image.getRGB(line, 0, 128, s.viewOffsetX, y, 128, 1);
            boolean ink = false;
            for (int x = 0; x < 128; x++)
            {
                // Any pixel whose RGB is not white counts as ink; the mask drops alpha.
                ink |= (line[x] & 0xffffff) != 0xffffff;
            }
            // A band starts at each inked row after a blank one. Rows inked at y 10 to 19 and 30
            // to 39 make two bands.
            if (ink && !inked)
            {
                bands++;
            }
            inked = ink;
        }
        return bands;
    }

    @Test
    public void a_wallBlocks() throws Exception
    {
        // above the wall of row 24, walking right (down the map) stops at its edge
        g.place(336, 376);
        g.key(54, 20);
        // Row 24 starts at map y 384 (24 × 16); a margin of 5 is allowed.
        assertTrue(g.mapY() < 384 + 5);
        assertEquals(0, s.mode);
        // a front face on the map's bottom row (27) ends the fall probe at the grid's edge
        int row = 27 * s.mapCols;
        for (int cx = 8; cx <= 12; cx++)
        {
            // Block 3 goes on cells 8 to 12 of row 27, and is set back to 1 at the end so later
            // tests see the usual grid.
            s.tileGrid[row + cx] = 3;
        }
        g.place(336, 424);
        g.key(56, 20);
        int frame = s.frameCount;
        g.frames(2);
        // The frame counter must still rise, showing that the game keeps running with the probe at
        // the grid's edge.
        assertTrue(s.frameCount > frame);
        // Row 27 starts at 432 (27 × 16).
        assertTrue(g.mapY() < 27 * 16 + 5);
        for (int cx = 8; cx <= 12; cx++)
        {
            s.tileGrid[row + cx] = 1;
        }
    }

    @Test
    public void b_jumpLandsOnTheRaisedPart() throws Exception
    {
        // below the face of row 10; walking up is blocked, jumping climbs 16
        g.place(656, 184);
        g.key(50, 10);
        assertEquals(0, s.entityY[s.playerSlot]);
        int lowest = 0;
        // Fire is held for 25 frames while the lowest slideOffset is tracked. It must go above 16
        // for the landing on the 16-high part.
        s.keyPressed(53);
        for (int i = 0; i < 25; i++)
        {
            g.frames(1);
            lowest = Math.min(lowest, s.slideOffset);
        }
        s.keyReleased(53);
        g.frames(10);
        assertTrue(lowest < -16);
        // entityY of -16 means standing raised by 16; walkCount is back to 0.
        assertEquals(-16, s.entityY[s.playerSlot]);
        assertEquals(0, s.walkCount);
        // walking off its front edge falls back to the ground
        g.key(56, 30);
        g.frames(20);
        assertEquals(0, s.entityY[s.playerSlot]);
    }

    @Test
    public void c_attackBreaksTheWall() throws Exception
    {
        // walk left against the closet's breakable wall at cell (4, 22), then attack
        g.place(192, 376);
        g.key(52, 20);
        // Block 2 is the breakable wall; after the attack the cell holds 5.
        assertEquals(2, g.cell(4, 22));
        g.key(49, 1);
        g.frames(10);
        assertEquals(5, g.cell(4, 22));
    }

    @Test
    public void d_deadlyGroundReturnsToTheCheckpoint() throws Exception
    {
        // walking right from cell (17, 13) into the deadly cells of rows 14-15
        g.place(560, 216);
        g.key(54, 20);
        // deathFlag is set on entering the deadly cells. It clears within 30 frames, and the
        // player is put at the checkpoint stored in the save shorts at 54 and 58.
        assertEquals(1, s.deathFlag);
        g.frames(30);
        assertEquals(0, s.deathFlag);
        assertEquals(s.getSaveShort(54), s.entityX[s.playerSlot]);
        assertEquals(s.getSaveShort(58), s.entityZ[s.playerSlot]);
        // Row 14 starts at 224, so the player is back above the deadly rows.
        assertTrue(g.mapY() < 14 * 16);
    }

    @Test
    public void e_quitThenContinue() throws Exception
    {
        g.place(336, 344);
        // A few steps right, so the saved position differs from the placed one.
        g.key(54, 4);
        int x = s.entityX[s.playerSlot];
        int z = s.entityZ[s.playerSlot];
        // '*' opens the quit dialog on No; up selects Yes
        g.key(42, 1);
        assertEquals(2, s.mode);
        g.key(50, 1);
        g.key(53, 1);
        g.waitState(31);
        // Play: Continue is offered and preselected
        g.key(53, 1);
        // Continue is the item with command 0xeb and parameter 8, the same pair MenuTest and
        // QuestTest look for.
        assertEquals(0xeb, s.itemCommand[s.selectedItem]);
        assertEquals(8, s.itemParam[s.selectedItem]);
        g.key(53, 1);
        g.waitState(60);
        assertEquals(0, s.levelIndex);
        assertEquals(x, s.entityX[s.playerSlot]);
        assertEquals(z, s.entityZ[s.playerSlot]);
    }

    @Test
    public void f_sheetsKeepTheirColours() throws Exception
    {
        // magenta stays transparent (alpha 0), a frame's block is opaque
        short[] sheet = s.loadShortPixels("a3n", (short) 3855, 0, 0);
        assertEquals(0x0f0f, sheet[255]);
        // Index 6 × 16 is pixel 96, and masking with 0xffff compares the short as unsigned.
        assertEquals(0xffd0, sheet[6 * 16] & 0xffff);
        short[] tiles = s.loadShortPixels("t1", (short) 3855, 0, 0);
        assertEquals(0xf7b5, tiles[0] & 0xffff);
    }
}
