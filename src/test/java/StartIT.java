import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class StartIT
{
  @Test(timeout = 120000)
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

    // the help texts are wrapped to the screen: %C% kept on centred lines, %I% turned into an indent
    String[][] help = (String[][]) EmulatedMidlet.field(strings, "helpTexts");
    assertEquals("%C%CONTROLS", help[0][0]);
    assertTrue(help[1].length > 9);
    assertTrue(Arrays.asList(help[1]).contains(" The boss takes two hits."));
    for (String[] page : help)
    {
      for (String line : page)
      {
        assertTrue(line, Font.getDefaultFont().stringWidth(line.replace("%C%", "")) <= game.canvas.getWidth() - 4
            || line.indexOf(' ', 1) < 0);
      }
    }

    // an indented paragraph whose first word is wider than the screen breaks after that word
    TextResources indented = new TextResources("en");
    indented.helpTexts = new String[][] {{"%I%Unbreakable words"}, {}, {}};
    indented.wrapText(Font.getDefaultFont(), 30);
    assertArrayEquals(new String[] {" Unbreakable", " words"}, indented.helpTexts[0]);
  }
}
