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
        while (screen.frameCount < end && System.currentTimeMillis() < deadline)
        {
            Thread.sleep(5);
        }
    }
}
