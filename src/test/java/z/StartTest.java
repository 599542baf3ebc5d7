/*
 * Runs the game from its start through states 1, 2 and 3, pressing key 53 at each, to state 21,
 * whose screen must hold six items; keys 56 and 53 and three frames later, save byte 4 must be 1.
 */
package z;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
    @Test
    public void splashesLeadToTheLanguageChoice() throws Exception
    {
        Game g = Game.start();
        g.waitState(1);
        g.key(53, 1);
        g.waitState(2);
        g.key(53, 1);
        g.waitState(3);
        g.key(53, 1);
        g.waitState(21);
        // five languages and the "Ok" soft key
        assertEquals(6, g.screen.itemCount);
        g.key(56, 1);
        g.key(53, 1);
        g.frames(3);
        assertEquals(1, g.screen.getSaveByte(4));
    }
}
