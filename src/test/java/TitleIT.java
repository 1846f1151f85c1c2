/*
 * Starts an emulated MIDlet on its title screen and checks that the canvas softkeys carry the end
 * and menu labels from the loaded texts, and that pressing fire starts a game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class TitleIT
{
  @Test
  public void offersEndAndMenuAndStartsAGameOnFire()
  {
    EmulatedMidlet game = EmulatedMidlet.startOnTitle();
    Object strings = EmulatedMidlet.field(game.midlet, "strings");
    Vector<?> softkeys = (Vector<?>) EmulatedMidlet.field(game.canvas, "softkeys");
    assertEquals(EmulatedMidlet.field(strings, "endLabel"), ((Command) softkeys.firstElement()).getLabel());
    assertEquals(EmulatedMidlet.field(strings, "menuLabel"), ((Command) softkeys.lastElement()).getLabel());

    game.press(EmulatedMidlet.FIRE);
    // The emulated state turns negative once play begins.
    EmulatedMidlet.waitUntil("a game starts", () -> game.state() < 0);
    assertEquals(1, game.vars()[66]);
    assertTrue(game.vars()[42] > 0);
  }
}
