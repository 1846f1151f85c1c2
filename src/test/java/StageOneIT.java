/*
 * Watches the first stage until the formation has swayed and then breathed up to step 29. On each
 * frame, an enemy in state 1 that stayed on the same path and moved on must sit at its last
 * position plus each move of that path since then. An enemy in state 0 on two frames running must
 * sit at its enemyPaths home for step vars[91], shifted across by vars[93].
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageOneIT
{
  @Test
  public void enemiesFlyInAlongTheirPathsIntoAFormationThatSwaysThenBreathes()
  {
    EmulatedMidlet game = EmulatedMidlet.startGame();
    short[][][] moves = (short[][][]) EmulatedMidlet.field(game.canvas, "moves");
    short[][] homes = (short[][]) EmulatedMidlet.field(game.canvas, "enemyPaths");
    int[][] before = new int[64][];
    boolean[] seen = new boolean[3]; // flown steps, swaying, breathing after swaying

    boolean done = game.eachFrame(90000, () -> {
      int[] vars = game.vars();
      int[][] sprites = game.sprites();
      for (int i = 0; i < 44; i++)
      {
        int[] sprite = sprites[i];
        int[] last = before[i];
        if (last != null && last[2] == 1 && sprite[2] == 1 && sprite[9] == last[3] && sprite[10] > last[4])
        {
          int x = last[0];
          int y = last[1];
          // The steps start at the last step index, or at 0 if that was negative; going from step
          // 3 to 5 adds the moves of steps 3 and 4.
          for (int step = Math.max(last[4], 0); step < sprite[10]; step++)
          {
            x += moves[sprite[9]][step][0];
            y += moves[sprite[9]][step][1];
          }
          assertEquals("x along path " + sprite[9], x, sprite[3]);
          assertEquals("y along path " + sprite[9], y, sprite[4]);
          seen[0] = true;
        }
        if (last != null && last[2] == 0 && sprite[2] == 0)
        {
          // A home row holds x,y pairs after its first value, so step s reads columns 1 + 2s and 2
          // + 2s.
          assertEquals("x in the formation", homes[i][1 + 2 * vars[91]] + vars[93], sprite[3]);
          assertEquals("y in the formation", homes[i][2 + 2 * vars[91]], sprite[4]);
        }
        before[i] = new int[] {sprite[3], sprite[4], sprite[2], sprite[9], sprite[10]};
      }
      // Swaying is vars[94] at -2 with a nonzero shift. Breathing counts only after swaying, with
      // vars[94] at -1 and a step above 0.
      seen[1] |= vars[94] == -2 && vars[93] != 0;
      seen[2] |= seen[1] && vars[94] == -1 && vars[91] > 0;
      return seen[0] && seen[2] && vars[91] == 29;
    });
    assertTrue("flown in, swayed then breathed out: " + seen[0] + " " + seen[1] + " " + seen[2], done);
  }
}
