/*
 * Runs the MIDlet inside the headless emulator and finds the Main it created. Tests then act on
 * its Screen directly: keys go to keyPressed and keyReleased, and time passes by polling the
 * screen's frame counter rather than by fixed sleeps. Every wait polls with a cap. Some give up
 * quietly (frames, settle), and others throw AssertionError (waitState, waitGame, waitEnd). The
 * place, mapX and mapY methods convert between a map point and the player's entityX, entityY and
 * entityZ, and cell reads the tile grid, so tests can speak in map cells.
 */
package z;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet headless as the host does and drives its Screen with keys.
 */
public class Game
{
    /**
     * Set by find once the emulator reports a Main as its current MIDlet; screen is that Main's
     * Screen at that moment.
     */
    public Main main;
    public Screen screen;

    public static Game start() throws Exception
    {
        // The system class loader makes the MIDlet's classes the test's own, so find's instanceof
        // Main can match and the tests can read its fields. The memory store lasts only as long as
        // this emulator.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "z.Main"});
        return find();
    }

    /**
     * Restarts the MIDlet as the host does (its destroyApp, then a new one at once) in the same
     * emulator, which keeps the memory record store; a second Headless.main would start with an
     * empty one.
     */
    public Game restart() throws Exception
    {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return find();
    }

    /** Ends the MIDlet as the platform does (destroyApp) and waits until it is gone. */
    public void end() throws Exception
    {
        // Destroys the MIDlet only while it is still current. If it has already ended, the wait
        // below returns at once.
        if (MIDletBridge.getCurrentMIDlet() == main)
        {
            MIDletBridge.getMIDletAccess(main).destroyApp(true);
        }
        // lets the frame loop see the stop even when the last frame failed
        main.framePending = false;
        waitEnd();
    }

    /** Waits until the MIDlet has ended and is no longer the emulator's current one. */
    public void waitEnd() throws Exception
    {
        // Polls every 10 ms, for at most ten seconds.
        for (int i = 0; i < 1000 && MIDletBridge.getCurrentMIDlet() == main; i++)
        {
            Thread.sleep(10);
        }
        if (MIDletBridge.getCurrentMIDlet() == main)
        {
            throw new AssertionError("the MIDlet did not end");
        }
    }

    static Game find() throws Exception
    {
        Game game = new Game();
        // Polls for up to five seconds. If no Main appears, game.main stays null and reading its
        // screen throws NullPointerException.
        for (int i = 0; i < 500 && game.main == null; i++)
        {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m instanceof Main)
            {
                game.main = (Main) m;
            }
            Thread.sleep(10);
        }
        game.screen = game.main.screen;
        return game;
    }

    /** Starts the game, skips the splashes with fire and chooses English. */
    public static Game toMenu() throws Exception
    {
        Game g = start();
        // States 1 to 3 are the splashes. Waiting for each one before pressing fire spends one
        // press per splash.
        for (int state = 1; state <= 3; state++)
        {
            g.waitState(state);
            g.key(53, 1);
        }
        // State 21 is the language choice, where fire takes the first item, English; 31 is the
        // main menu.
        g.waitState(21);
        g.key(53, 1);
        g.waitState(31);
        return g;
    }

    /**
     * From the main menu with no saved game: Play, New game, and the left soft key on the name;
     * waits for the level summary.
     */
    public void newGame() throws Exception
    {
        key(53, 1);
        key(53, 1);
        key(-6, 1);
        waitState(60);
    }

    /** Waits until the Screen reaches the state, failing after twenty seconds. */
    public void waitState(int state) throws Exception
    {
        for (int i = 0; i < 2000; i++)
        {
            if (screen.state == state)
            {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("state " + screen.state + ", wanted " + state);
    }

    /** Waits until the menus have handed over to the game (STATE_MENU_START or later). */
    public void waitGame() throws Exception
    {
        // Any state of 32 or above counts as being in the game.
        for (int i = 0; i < 1000 && screen.state < 32; i++)
        {
            Thread.sleep(10);
        }
        if (screen.state < 32)
        {
            throw new AssertionError("state " + screen.state + ", wanted the game");
        }
    }

    /** Skips the splashes and takes language n (0 English to 4 Italiano) for the main menu. */
    public void language(int n) throws Exception
    {
        // Fires only while the state is below 20, at most 20 times, so no press lands on the
        // language menu itself.
        for (int i = 0; i < 20 && screen.state < 20; i++)
        {
            key(53, 1);
        }
        waitState(21);
        select(n);
        waitState(31);
    }

    /** Moves down to item n of the menu screen and fires. */
    public void select(int n) throws Exception
    {
        // If ten down presses do not reach item n, fire selects whatever item is current.
        for (int i = 0; i < 10 && screen.selectedItem != n; i++)
        {
            key(56, 1);
        }
        key(53, 1);
    }

    /** Presses and releases a key, holding it for the given number of frames. */
    public void key(int code, int frames) throws Exception
    {
        screen.keyPressed(code);
        // one more, since the frame running at the press may have read the keys already
        frames(frames + 1);
        screen.keyReleased(code);
        // The frame after the release lets the game see the key go up before any next press.
        frames(1);
    }

    public void frames(int n) throws Exception
    {
        // The deadline grows with n: 2 s plus 200 ms a frame, so key(53, 1) waits at most 2.4 s
        // for its two frames. Reaching it returns without failing.
        int end = screen.frameCount + n;
        long deadline = System.currentTimeMillis() + 2000 + n * 200L;
        // frameCount rises as a paint starts; waiting for that paint to end lets it see the keys
        while ((screen.frameCount < end || main.framePending) && System.currentTimeMillis() < deadline)
        {
            Thread.sleep(5);
        }
    }

    /** Waits until the view has followed the player, so that what is near takes part. */
    public void settle() throws Exception
    {
        // Stops once the camera holds still across one frame, after at most 150 frames. The -1
        // start forces a first frame unless the camera sits at -1.
        for (int i = 0, x = -1, y = -1; i < 150 && (screen.camX != x || screen.camY != y); i++)
        {
            x = screen.camX;
            y = screen.camY;
            frames(1);
        }
    }

    /** Puts the player on the ground at map point (mx, my) of the current level. */
    public void place(int mx, int my)
    {
        // Solves mapX = x - z and mapY = (x + z) / 2 + mapHeightPx with y 0. For mx 100, my 450
        // and mapHeightPx 400, this gives x = 100 and z = 0. An odd mx loses a half here, and mapY
        // then returns one less than my.
        int x = (mx + 2 * (my - screen.mapHeightPx)) / 2;
        int p = screen.playerSlot;
        screen.entityX[p] = x;
        screen.entityY[p] = 0;
        screen.entityZ[p] = x - mx;
    }

    /** The player's map point. */
    public int mapX()
    {
        int p = screen.playerSlot;
        return screen.entityX[p] - screen.entityZ[p];
    }

    public int mapY()
    {
        int p = screen.playerSlot;
        // The shift applies after the addition, so x + z is halved before entityY and the map
        // height are added. A negative entityY, as on the raised part, moves the point up the map.
        return (screen.entityX[p] + screen.entityZ[p] >> 1) + screen.entityY[p] + screen.mapHeightPx;
    }

    /** The map cell's block id at (cx, cy). */
    public int cell(int cx, int cy)
    {
        // Row-major: cell (cx, cy) is index cy * mapCols + cx.
        return screen.tileGrid[cy * screen.mapCols + cx];
    }
}
