import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TractorIT
{
  @Test
  public void theBeamCapturesTheShipAndShootingItsBossFreesItIntoADualFighter()
  {
    EmulatedMidlet game = EmulatedMidlet.startGame();
    int[] boss = {-1};
    int[] step = {8};
    boolean[] seen = new boolean[3]; // pulled up, held by the boss, rescued

    boolean done = game.eachFrame(600000, () -> {
      int[] vars = game.vars();
      int[][] sprites = game.sprites();
      vars[42] = Math.max(vars[42], 2); // ships enough for this simple player to meet the beam
      if (vars[27] == 13 && boss[0] < 0)
      {
        boss[0] = vars[51] - 40;
        seen[0] = true;
      }
      int[] held = boss[0] < 0 ? null : sprites[boss[0]];
      int[] ship = boss[0] < 0 ? null : sprites[boss[0] + 40];
      if (held != null && ship[0] == 5 && vars[27] != 13)
      {
        seen[1] = true;
      }
      if (seen[1] && vars[37] == boss[0] + 40)
      {
        seen[2] = true;
      }
      else if (seen[1] && !seen[2] && (ship[2] < 0 || held[2] < 0) || seen[2] && vars[37] == 0)
      {
        // shot down without a rescue, or the ship lost before the two flew side by side: wait for the beam again
        boss[0] = -1;
        seen[1] = false;
        seen[2] = false;
      }

      // before the capture keep moving and shoot all but the bosses until one comes down with its beam;
      // after it hit that boss with a single shot in the formation, and again when it dives with the ship
      int target = vars[25] + step[0];
      if (target < 8 || target > vars[15] - 40)
      {
        step[0] = -step[0];
      }
      boolean fire = vars[27] == 0;
      for (int i = 0; i < 4; i++)
      {
        int[] sprite = sprites[i];
        fire &= sprite[2] < 0 || Math.abs(sprite[3] - vars[25]) > 20;
        if (boss[0] < 0 && sprite[2] > 0 && sprite[19] == 1)
        {
          target = sprite[3];
        }
      }
      if (seen[1] && held[2] == 0 && held[0] == 0)
      {
        target = held[3] + 1;
        fire = vars[27] == 0 && vars[33] < 0 && vars[36] < 0 && Math.abs(vars[25] - target) <= 3;
      }
      else if (seen[1] && held[2] > 0 && ship[2] > 0)
      {
        // under the diving boss while it is high, out of its way when it comes down
        boolean low = held[4] > vars[26] - 64;
        target = held[3] + 1 + (low ? (held[3] < vars[15] / 2 ? 48 : -48) : 0);
        fire = !low && vars[27] == 0 && (Math.abs(ship[3] - held[3]) > 10 || ship[4] < held[4]);
      }
      game.steer(target, fire);
      return seen[2] && vars[27] == 0 && vars[38] == 30;
    });
    assertTrue("pulled up, held by the boss, rescued: " + seen[0] + " " + seen[1] + " " + seen[2], done);
    assertEquals("the freed ship flies beside the new one", game.vars()[25] + 15, game.sprites()[game.vars()[37]][3]);
  }
}
