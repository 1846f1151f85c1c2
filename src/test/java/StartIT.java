import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartIT
{
  @Test
  public void loadsInTheChosenLanguageUpToTheTitle()
  {
    EmulatedMidlet game = EmulatedMidlet.start();
    game.waitForState(6);
    assertArrayEquals(new String[] {"English", "Deutsch"},
        ((String[][]) EmulatedMidlet.field(game.midlet, "menuItems"))[3]);

    game.press(EmulatedMidlet.DOWN);
    game.press(EmulatedMidlet.FIRE);
    Object strings = EmulatedMidlet.field(game.midlet, "strings");
    assertEquals("Laden...", EmulatedMidlet.field(strings, "loadingText"));
    game.waitForState(1);
    assertEquals(100, game.vars()[11]);
    assertEquals(0, game.vars()[5]);
  }
}
