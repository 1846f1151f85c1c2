import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Starts on stage 57 and checks the stage icons. It then sets old and new score values and lets
 * two frames pass to see whether an extra ship was given.
 */
public class RulesIT
{
  @Test
  public void stageIconsCountTheStageAndExtraShipsComeAt20000AndEach70000()
  {
    EmulatedMidlet game = EmulatedMidlet.startOnStage(57);
    EmulatedMidlet.waitUntil("the stage icons are up", () -> game.vars()[66] == 57 && game.vars()[68] >= 5);
    // 57 = 50 + 5 + 1 + 1; the icons for 50 and over take two places
    assertArrayEquals(new int[] {36, 0, 32, 31, 31}, (int[]) EmulatedMidlet.field(game.canvas, "stageIcons"));

    // Each row holds an old score for vars[40], a new score for vars[39] and the ships expected.
    // Crossing 20000, 70000 or 140000 gives one ship; 21000 to 22000 and 80000 to 90000 give none.
    int[][] scores = {{19990, 20000, 1}, {21000, 22000, 0}, {69990, 70000, 1}, {80000, 90000, 0}, {139000, 140000, 1}};
    for (int[] score : scores)
    {
      int lives;
      // The scores are set, and the ship count read, under the canvas lock that eachFrame also
      // takes.
      synchronized (game.canvas)
      {
        game.vars()[40] = score[0];
        game.vars()[39] = score[1];
        lives = game.vars()[42];
      }
      int frame = game.vars()[1];
      EmulatedMidlet.waitUntil("two frames are painted", () -> game.vars()[1] > frame + 1);
      assertEquals("ships after " + score[0] + " to " + score[1], lives + score[2], game.vars()[42]);
    }
  }
}
