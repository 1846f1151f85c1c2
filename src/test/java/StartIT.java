import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartIT
{
  @Test
  public void startsOnTheLanguageMenu()
  {
    EmulatedMidlet game = EmulatedMidlet.start();
    game.waitForState(6);
    assertArrayEquals(new String[] {"English", "Deutsch"},
        ((String[][]) EmulatedMidlet.field(game.midlet, "menuItems"))[3]);

    game.press(EmulatedMidlet.DOWN);
    game.press(EmulatedMidlet.FIRE);
    EmulatedMidlet.waitUntil("the loading ends", () -> game.state() == 1 || game.vars()[5] != 0);
    Object strings = EmulatedMidlet.field(game.midlet, "strings");
    assertEquals("Laden...", EmulatedMidlet.field(strings, "loadingText"));
    assertEquals(10400, game.vars()[5]);
  }
}
