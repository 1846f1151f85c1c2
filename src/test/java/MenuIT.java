/*
 * Walks the menu opened from the title with the right soft key, which must list five items. Each
 * of the first three items opens a page in state 5 that starts unscrolled, and the second page is
 * scrolled down and back. Each page's left soft key returns with index 0, so page + 1 presses of
 * down reach the next item. After the third page, one more down and fire on the fifth item end the
 * MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuIT
{
  @Test
  public void opensEachHelpPageScrollsItAndQuits()
  {
    EmulatedMidlet game = EmulatedMidlet.startOnTitle();
    game.press(EmulatedMidlet.RIGHT_SOFTKEY);
    game.waitForState(6);
    assertEquals(5, ((String[][]) EmulatedMidlet.field(game.midlet, "menuItems"))[0].length);

    for (int page = 0; page < 3; page++)
    {
      game.press(EmulatedMidlet.FIRE);
      game.waitForState(5);
      assertEquals(page, EmulatedMidlet.field(game.canvas, "selectedPage"));
      if (page == 1)
      {
        // the rules are longer than the screen
        game.press(EmulatedMidlet.DOWN);
        assertEquals(1, EmulatedMidlet.field(game.canvas, "scrollOffset"));
        game.press(EmulatedMidlet.UP);
      }
      assertEquals(0, EmulatedMidlet.field(game.canvas, "scrollOffset"));
      game.press(EmulatedMidlet.LEFT_SOFTKEY);
      game.waitForState(6);
      assertEquals(0, EmulatedMidlet.field(game.midlet, "menuIndex"));
      for (int i = 0; i <= page; i++)
      {
        game.press(EmulatedMidlet.DOWN);
      }
    }

    game.press(EmulatedMidlet.DOWN);
    game.press(EmulatedMidlet.FIRE);
    EmulatedMidlet.waitUntil("the MIDlet ends", game::ended);
    assertTrue(game.ended());
  }
}
