/*
 * Each test starts its own MIDlet with Game.start, so the emulator's memory record store begins
 * empty. It walks the menus with key presses and checks menuId, selectedItem, the item arrays and
 * save bytes, and the @After end destroys the MIDlet so the next test can start another. Two tests
 * call restart, which keeps the record store, to see stored options and a saved game after a fresh
 * start. The drawing check renders each expected row into an image of the same size and compares
 * its pixels with the menu's own list image.
 */
package z;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * The menus of the five language files, one test a job. Main menu items: 0 Play, 1 Options, 2
 * High scores, 5 Exit.
 */
public class MenuTest
{
    Game g;

    @After
    public void end() throws Exception
    {
        g.end();
    }

    @Test
    public void optionsAreStoredAndAFreshStartOpensOnThem() throws Exception
    {
        g = Game.start();
        g.language(0);
        // Item 1 of the main menu, Options.
        g.select(1);
        // sound 3, difficulty 3, vibration off, Deutsch
        int[] choice = {3, 2, 0, 3};
        for (int i = 0; i < 4; i++)
        {
            // select(i) opens sub-menu 3 + i (as the second half asserts), and select(choice[i])
            // picks within it.
            g.select(i);
            g.select(choice[i]);
        }
        // the new language opens the main menu in it
        g.waitState(31);
        g.frames(1);
        assertEquals(0, g.screen.menuId);
        assertEquals("Hauptmen\u00fc", g.screen.titleText);
        assertEquals(3, g.screen.getSaveByte(1));
        assertEquals(3, g.screen.getSaveByte(3));
        assertEquals(0, g.screen.getSaveByte(2));
        assertEquals(3, g.screen.getSaveByte(4));

        // The same emulator keeps the record store, so the options saved above are read back.
        g = g.restart();
        // The language choice opens on the stored one.
        g.waitState(21);
        g.frames(1);
        // The language choice opens on item 3, the stored Deutsch.
        assertEquals(3, g.screen.selectedItem);
        g.language(3);
        g.select(1);
        int[] opened = {3, 2, 0, 3};
        for (int i = 0; i < 4; i++)
        {
            g.select(i);
            // Each sub-menu opens on its stored value; '#' (key 35) backs out of it.
            assertEquals(3 + i, g.screen.menuId);
            assertEquals(opened[i], g.screen.selectedItem);
            g.key(35, 1);
        }
    }

    @Test
    public void nameEntryByMultiTapStartsTheGameWithTheName() throws Exception
    {
        g = Game.start();
        g.language(1);
        g.select(0);
        // No saved game: New game goes straight to the name entry.
        g.select(0);
        assertEquals(14, g.screen.menuId);
        // '5' types J instead of starting; the cursor then moves on by itself
        g.key(53, 1);
        // 25 frames give the multi-tap cursor time to move on by itself.
        g.frames(25);
        g.key(48, 1);
        g.key(-4, 1);
        // a second letter of key 2 after A
        g.key(50, 1);
        assertEquals(14, g.screen.menuId);
        g.key(-6, 1);
        g.waitGame();
        // The name read back after '0', key -4 and the second tap of '2'.
        assertEquals("J B", g.screen.readNameAt(-1).toString());
        // Health 100 shows that a new game started.
        assertEquals(100, g.screen.getSaveByte(51));
    }

    @Test
    public void continueIsHiddenWithoutASavedGameAndPreselectedWithOne() throws Exception
    {
        g = Game.start();
        g.language(2);
        g.select(0);
        // New game and the two soft keys
        assertEquals(3, g.screen.itemCount);
        g.select(0);
        g.key(-6, 1);
        g.waitGame();

        // The saved game from the first half is still in the record store.
        g = g.restart();
        g.language(2);
        g.select(0);
        assertEquals(0xeb, g.screen.itemCommand[g.screen.selectedItem]);
        assertEquals(8, g.screen.itemParam[g.screen.selectedItem]);
        // New game asks first (screen 7): No goes back, Yes replaces it with the name entry, so
        // back from there returns to Play.
        g.select(0);
        assertEquals(7, g.screen.menuId);
        g.select(1);
        assertEquals(1, g.screen.menuId);
        g.select(0);
        g.select(0);
        assertEquals(14, g.screen.menuId);
        g.key(35, 1);
        assertEquals(1, g.screen.menuId);
        g.select(1);
        g.waitGame();
    }

    @Test
    public void highScoreScreenShowsTheStoredTable() throws Exception
    {
        g = Game.start();
        g.language(3);
        // Inserted before the screen opens. The table lists them by score above the default AAA 0
        // %.
        g.screen.insertScore(50, new StringBuffer("ANN"));
        g.screen.insertScore(80, new StringBuffer("BOB"));
        g.select(2);
        assertEquals(8, g.screen.menuId);
        String[] rows = {"BOB 80 %", "ANN 50 %", "AAA 0 %"};
        Screen s = g.screen;
        int w = s.listWidth;
        // Each expected row is drawn as the list draws it: centred text in 0x63089c on a 0xffde07
        // band. It is then compared pixel for pixel with the list image at itemY[i].
        for (int i = 0; i < 3; i++)
        {
            Image row = Image.createImage(w, s.itemHeight[i]);
            Graphics rg = row.getGraphics();
            rg.setColor(0xffde07);
            rg.fillRect(0, 0, w, s.itemHeight[i]);
            s.drawCenteredText(rg, rows[i], w / 2, 0, 0x63089c, s.textFont);
            int[] want = new int[w * s.itemHeight[i]];
            int[] got = new int[want.length];
            row.getRGB(want, 0, w, 0, 0, w, s.itemHeight[i]);
            s.listImage.getRGB(got, 0, w, 0, s.itemY[i], w, s.itemHeight[i]);
            assertArrayEquals(rows[i], want, got);
        }
    }

    @Test
    public void exitSavesAndEndsTheMidlet() throws Exception
    {
        g = Game.start();
        // The language choice is only in memory until something saves.
        g.language(4);
        g.select(5);
        g.waitEnd();
        // Record 1 of store "kao" holds the options; byte 4 is the language, here 4.
        assertEquals(4, RecordStore.openRecordStore("kao", false).getRecord(1)[4]);
    }

    @Test
    public void helpShowsOnlyItsKeyParagraphWrapped() throws Exception
    {
        g = Game.start();
        g.language(0);
        g.select(3);
        Screen s = g.screen;
        assertEquals(11, s.menuId);
        // the paragraph at item 2 and the two soft keys; the one after it is skipped
        assertEquals(3, s.itemCount);
        // 0xfb is the paragraph's item type. A height over three font lines shows wrapping, and a
        // width under listWidth shows that it fits.
        assertEquals(0xfb, s.itemType[0]);
        assertTrue(s.itemHeight[0] > 3 * s.textFont.getHeight());
        assertTrue(s.itemWidth[0] < s.listWidth);
        g.key(35, 1);
        assertEquals(0, s.menuId);
    }

    @Test
    public void pauseWaitsForHash() throws Exception
    {
        g = Game.start();
        g.language(0);
        // hideNotify, as when the platform hides the canvas, pauses the game (mode 8). Fire, key
        // -7 and down all leave it paused.
        g.screen.hideNotify();
        g.key(53, 1);
        g.key(-7, 1);
        g.key(56, 1);
        assertEquals(8, g.screen.mode);
        g.key(35, 1);
        // '#' resumes, back on the main menu's first item.
        assertEquals(0, g.screen.mode);
        assertEquals(0, g.screen.menuId);
        assertEquals(0, g.screen.selectedItem);
    }
}
