/*
 * Fires every 700 ms without steering until the results screen, state 2, shows, keeping the lowest
 * ship count seen so that every ship is proven lost. Once the title returns, it reads the high
 * score big-endian from bytes 2 to 5 of the MIDlet's saveData. It expects that value on the title
 * both now and after a restart of the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameOverIT
{
  @Test
  public void losesEachShipThenShowsTheResultsAndKeepsTheHighScoreForTheNextStart()
  {
    EmulatedMidlet game = EmulatedMidlet.startGame();
    int lives = game.vars()[42];
    long end = System.currentTimeMillis() + 240000;
    while (game.state() != 2 && System.currentTimeMillis() < end)
    {
      lives = Math.min(lives, game.vars()[42]);
      game.press(EmulatedMidlet.FIRE);
      EmulatedMidlet.sleep(700);
    }
    assertEquals("the results show", 2, game.state());
    assertEquals("every ship lost", -1, lives);
    int[] vars = game.vars();
    assertTrue(vars[43] > 0 && vars[44] > 0 && vars[44] <= vars[43]);

    game.waitForState(1);
    byte[] saved = (byte[]) EmulatedMidlet.field(game.midlet, "saveData");
    int high = (saved[2] & 0xFF) << 24 | (saved[3] & 0xFF) << 16 | (saved[4] & 0xFF) << 8 | saved[5] & 0xFF;
    assertTrue(high > 0);
    assertEquals(high, game.vars()[41]);

    EmulatedMidlet again = EmulatedMidlet.restart(game);
    assertTrue("a new start of the MIDlet", again.midlet != game.midlet);
    assertEquals("the high score shown on the title", high, again.vars()[41]);
  }
}
