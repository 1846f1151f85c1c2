/*
 * Starts on stage 3 and, on each frame, steers the ship under the enemy closest to it across and
 * fires. This goes on until the stage results show and vars[95] reaches 1. The test then checks
 * that no bullet was ever on screen while vars[2] was negative, and that one frame's score rose by
 * at least 100 times value 16 of the third stageData row. It also checks that the result follows
 * the hit count, then waits for the result to be added to the score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChallengeIT
{
  @Test
  public void stageThreeGroupsFlyThroughWithoutShootingAndEndOnTheirHitsAndBonus()
  {
    EmulatedMidlet game = EmulatedMidlet.startOnStage(3);
    int groupBonus = 100 * ((int[][]) EmulatedMidlet.field(game.canvas, "stageData"))[2][16];
    int[] score = {0};
    boolean[] seen = new boolean[2]; // an enemy bullet, a group bonus
    boolean ended = game.eachFrame(120000, () -> {
      int[] vars = game.vars();
      int[][] sprites = game.sprites();
      for (short[] bullet : (short[][]) EmulatedMidlet.field(game.canvas, "bullets"))
      {
        seen[0] |= vars[2] < 0 && bullet[1] >= 0;
      }
      // A one-frame rise of at least the group bonus while vars[85] is still 0 counts as a group
      // bonus paid.
      seen[1] |= vars[85] == 0 && vars[39] - score[0] >= groupBonus;
      score[0] = vars[39];

      // stand under the enemy nearest to the ship's line and keep shooting
      int target = -1;
      for (int i = 0; i < sprites.length; i++)
      {
        int[] sprite = sprites[i];
        // Only sprites of type below 4 qualify, and only while they are present, below the top and
        // more than 16 above the ship's y.
        if (sprite[2] > 0 && sprite[0] < 4 && sprite[4] > 0 && sprite[4] < vars[26] - 16
            && (target < 0 || Math.abs(sprite[3] - vars[25]) < Math.abs(sprites[target][3] - vars[25])))
        {
          target = i;
        }
      }
      game.steer(target >= 0 ? sprites[target][3] : vars[25], true);
      return vars[2] == -10 && vars[95] >= 1;
    });
    int[] vars = game.vars();
    assertTrue("the results of the challenging stage", ended);
    assertEquals(3, vars[66]);
    assertTrue("no enemy shoots", !seen[0]);
    assertTrue("a whole group shot scores its bonus", seen[1]);
    assertTrue(vars[84] > 0);
    // All 40 hits give 10000; otherwise each hit gives 100, so 25 hits give 2500.
    assertEquals("100 for each hit, 10000 for all 40", vars[84] == 40 ? 10000 : 100 * vars[84], vars[85]);
    int before = vars[39];
    assertTrue(game.eachFrame(30000, () -> vars[95] >= 3));
    assertEquals("the bonus is added to the score", before + vars[85], vars[39]);
  }
}
