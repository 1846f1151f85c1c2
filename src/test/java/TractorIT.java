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

    boolean done = game.eachFrame(400000, () -> {
      int[] vars = game.vars();
      int[][] sprites = game.sprites();
      vars[42] = Math.max(vars[42], 2); // ships enough for this simple player to meet the beam
      if (vars[27] == 13 && boss[0] < 0)
      {
        boss[0] = vars[51] - 40;
        seen[0] = true;
      }
      if (boss[0] >= 0 && sprites[boss[0] + 40][0] == 5 && vars[27] != 13)
      {
        seen[1] = true;
      }
      if (seen[1] && vars[37] == boss[0] + 40)
      {
        seen[2] = true;
      }
      else if (seen[1] && !seen[2] && sprites[boss[0] + 40][0] != 5)
      {
        // the boss was shot down without the ship: wait for the beam again
        boss[0] = -1;
        seen[1] = false;
      }

      // before the capture keep moving and shoot all but the bosses until one comes down with its beam;
      // after it hit that boss once in the formation and again when it flies out with the ship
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
      int[] held = seen[1] ? sprites[boss[0]] : null;
      if (held != null && (held[2] == 0 && held[0] == 0 || held[2] > 0 && sprites[boss[0] + 40][2] > 0))
      {
        target = held[3] + 1;
        fire = true;
      }
      game.release(EmulatedMidlet.LEFT);
      game.release(EmulatedMidlet.RIGHT);
      if (vars[25] < target - 3)
      {
        game.hold(EmulatedMidlet.RIGHT);
      }
      else if (vars[25] > target + 3)
      {
        game.hold(EmulatedMidlet.LEFT);
      }
      if (fire && vars[1] % 3 == 0)
      {
        game.hold(EmulatedMidlet.FIRE);
        game.release(EmulatedMidlet.FIRE);
      }
      return seen[2] && vars[27] == 0 && vars[38] == 30;
    });
    assertTrue("pulled up, held by the boss, rescued: " + seen[0] + " " + seen[1] + " " + seen[2], done);
    assertEquals("the freed ship flies beside the new one", game.vars()[25] + 15, game.sprites()[game.vars()[37]][3]);
  }
}
