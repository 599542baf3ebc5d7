package z;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet headless as the host does and drives its Screen with keys.
 */
public class Game
{
    public Main main;
    public Screen screen;

    public static Game start() throws Exception
    {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "z.Main"});
        Game game = new Game();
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
        for (int state = 1; state <= 3; state++)
        {
            g.waitState(state);
            g.key(53, 1);
        }
        g.waitState(21);
        g.key(53, 1);
        g.waitState(31);
        return g;
    }

    /** From the main menu: Play, New game, and the left soft key on the name; waits for play. */
    public void newGame() throws Exception
    {
        key(53, 1);
        key(53, 1);
        key(-6, 1);
        waitState(60);
        key(53, 1);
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

    /** Presses and releases a key, holding it for the given number of frames. */
    public void key(int code, int frames) throws Exception
    {
        screen.keyPressed(code);
        frames(frames);
        screen.keyReleased(code);
        frames(1);
    }

    public void frames(int n) throws Exception
    {
        int end = screen.frameCount + n;
        long deadline = System.currentTimeMillis() + 2000 + n * 200L;
        // frameCount rises as a paint starts; waiting for that paint to end lets it see the keys
        while ((screen.frameCount < end || main.framePending) && System.currentTimeMillis() < deadline)
        {
            Thread.sleep(5);
        }
    }

    /** Puts the player on the ground at map point (mx, my) of the current level. */
    public void place(int mx, int my)
    {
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
        return (screen.entityX[p] + screen.entityZ[p] >> 1) + screen.entityY[p] + screen.mapHeightPx;
    }

    /** The map cell's block id at (cx, cy). */
    public int cell(int cx, int cy)
    {
        return screen.tileGrid[cy * screen.mapCols + cx];
    }
}
