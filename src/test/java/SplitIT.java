import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SplitIT
{
  @Test
  public void fromStageFourADivingEnemySplitsIntoThreeWorthABonusWhenAllAreShot()
  {
    EmulatedMidlet game = EmulatedMidlet.startOnStage(4);
    int[][] stageData = (int[][]) EmulatedMidlet.field(game.canvas, "stageData");
    int[] lastX = new int[46];
    int[] last = {0, 0, 0}; // score and hits of the three on the frame before, the score the third hit added
    boolean[] seen = new boolean[2]; // split into three, all three shot
    boolean done = game.eachFrame(600000, () -> {
      int[] vars = game.vars();
      int[][] sprites = game.sprites();
      vars[42] = Math.max(vars[42], 2); // ships enough for this simple player
      int parent = sprites[44][33];
      seen[0] |= parent > 0 && sprites[45][33] == parent && sprites[44][2] > 0 && sprites[45][2] > 0 && sprites[parent][2] > 0;
      if (seen[0] && vars[98] == 2 && last[1] == 2 && vars[84] == 3)
      {
        seen[1] = true;
        last[2] = vars[39] - last[0];
      }
      last[0] = vars[39];
      last[1] = vars[84];

      // before the split shoot all but the kind that splits until few enough are left, then keep away;
      // wait under the one about to split, then shoot the three where each will be when a shot gets there
      boolean[] three = new boolean[46];
      boolean flying = false;
      for (int i = 0; i < 46; i++)
      {
        three[i] = sprites[i][2] > 0 && (i < 44 ? sprites[i][30] >= 0 : sprites[i][33] != 0);
        flying |= three[i];
      }
      int target = -1;
      int aim = vars[25];
      boolean shoot = true;
      for (int i = 0; i < 46; i++)
      {
        int[] sprite = sprites[i];
        boolean wanted = vars[98] == 2 && flying ? three[i]
            : vars[98] == 2 || vars[98] == 0 && vars[97] > 14 + stageData[vars[66] - 1][12] && sprite[0] != 2;
        if (vars[98] == 1 && three[i])
        {
          target = i;
          aim = sprite[3] + 1;
          shoot = false;
        }
        int x = sprite[3] + (sprite[3] - lastX[i]) * Math.max(1, (vars[26] - 16 - sprite[4]) / 20 + 1);
        if (wanted && sprite[2] >= 0 && sprite[0] != 4 && sprite[0] != 5 && sprite[4] < vars[26] - 16
            && (target < 0 || Math.abs(x - vars[25]) < Math.abs(aim - vars[25])))
        {
          target = i;
          aim = x + 1;
        }
        lastX[i] = sprite[3];
      }
      short[][] bullets = (short[][]) EmulatedMidlet.field(game.canvas, "bullets");
      for (int x = 8, room = -1; target < 0 && x <= vars[15] - 40; x += 4)
      {
        int away = 1000 - Math.abs(x - vars[25]) / 8;
        for (int[] sprite : sprites)
        {
          if (sprite[2] > 0 && sprite[0] != 4 && sprite[0] != 5 && sprite[4] > vars[26] - 120)
          {
            away = Math.min(away, Math.abs(sprite[3] - x) * 4);
          }
        }
        for (short[] bullet : bullets)
        {
          if (bullet[1] > vars[26] - 100)
          {
            away = Math.min(away, Math.abs(bullet[0] - 8 - x) * 4);
          }
        }
        if (away > room)
        {
          room = away;
          aim = x;
        }
      }
      game.steer(aim, false);
      if (shoot && target >= 0 && Math.abs(vars[25] - aim) <= 4 && (vars[33] < 0 || vars[36] < 0) && vars[27] == 0)
      {
        game.hold(EmulatedMidlet.FIRE);
        game.release(EmulatedMidlet.FIRE);
      }
      return seen[1];
    });
    assertTrue("split into three, all three shot: " + seen[0] + " " + seen[1], done);
    assertTrue("the third one shot adds the bonus of 1000: " + last[2], last[2] >= 1000);
  }
}
