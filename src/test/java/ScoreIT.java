/*
 * Plays from the start, keeps its own score total and compares it with vars[39] on every frame. A
 * sprite whose state turns to -2 adds its type's frameTable entry, from column 2 if it was diving
 * and column 1 otherwise; a diving type 1 also adds 800 per sprite[24]. The sprite at vars[37] is
 * skipped. The ship steers under the lowest-numbered boss present and shoots only within 3 pixels
 * of it, until a boss is shot after an earlier hit and two types have been shot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.BitSet;

import org.junit.Test;

public class ScoreIT
{
  @Test
  public void eachShotEnemyScoresByItsTypeAndTheBossTakesTwoHits()
  {
    EmulatedMidlet game = EmulatedMidlet.startGame();
    short[][] scores = (short[][]) EmulatedMidlet.field(game.canvas, "frameTable");
    int[] expected = {0};
    int[][] before = new int[64][2]; // state, type
    BitSet typesShot = new BitSet();
    BitSet bossesHitOnce = new BitSet();
    boolean[] bossShotTwice = {false};

    boolean done = game.eachFrame(200000, () -> {
      int[] vars = game.vars();
      int[][] sprites = game.sprites();
      for (int i = 0; i < 64; i++)
      {
        int[] sprite = sprites[i];
        if ((vars[37] <= 0 || i != vars[37]) && sprite[2] == -2 && before[i][0] != -2)
        {
          boolean diving = sprite[16] != 0 && sprite[16] != 8;
          // For example, a diving type 1 with sprite[24] at 2 adds its column 2 entry plus 1600.
          expected[0] += scores[sprite[0]][diving ? 2 : 1] + (diving && sprite[0] == 1 ? 800 * sprite[24] : 0);
          typesShot.set(sprite[0]);
          bossShotTwice[0] |= bossesHitOnce.get(i);
        }
        // A boss slot that stays present while its type changes from 0 to 1 counts as hit once.
        if (i < 4 && sprite[2] >= 0 && before[i][0] >= 0 && before[i][1] == 0 && sprite[0] == 1)
        {
          bossesHitOnce.set(i);
        }
        before[i][0] = sprite[2];
        before[i][1] = sprite[0];
      }
      assertEquals("score", expected[0], vars[39]);

      // stand below a boss and shoot
      int target = -1;
      // Counting down means the last match is the lowest index, so slot 0 is chosen over slot 3.
      for (int i = 3; i >= 0; i--)
      {
        if (sprites[i][2] >= 0)
        {
          target = sprites[i][3] + 1;
        }
      }
      game.steer(target >= 0 ? target : vars[25], target < 0 || Math.abs(vars[25] - target) <= 3);
      return bossShotTwice[0] && typesShot.cardinality() >= 2;
    });
    assertTrue("types shot " + typesShot + ", bosses hit once " + bossesHitOnce, done);
  }
}
