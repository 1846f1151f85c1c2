/*
 * Plays a game from its start with no input and watches each painted frame until four things have
 * been seen: an escorted dive, an aimed enemy shot from well to one side of the ship, a lost ship,
 * and the next ship back at its start position. The check reads the canvas's sprites, bullets and
 * vars by reflection. A bullet is checked only on the frame after it appears, and the test fails
 * at once on an aim that no nearby enemy position could explain.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AttackIT
{
  @Test
  public void enemiesDiveWithEscortsAndShootAtTheShipUntilItIsLostAndTheNextOneStarts()
  {
    EmulatedMidlet game = EmulatedMidlet.startGame();
    short[][] bullets = (short[][]) EmulatedMidlet.field(game.canvas, "bullets");
    int height = game.vars()[16];
    int lives = game.vars()[42];
    boolean[] flying = new boolean[bullets.length];
    boolean[] seen = new boolean[4]; // escorted dive, shot aimed from aside, life lost, next ship

    boolean done = game.eachFrame(240000, () -> {
      int[] vars = game.vars();
      int[][] sprites = game.sprites();
      boolean leader = false;
      boolean escort = false;
      for (int i = 0; i < 44; i++)
      {
        leader |= sprites[i][2] > 0 && sprites[i][19] == 3 && i < 4;
        escort |= sprites[i][2] > 0 && sprites[i][19] == 4;
      }
      seen[0] |= leader && escort;

      for (int b = 0; b < bullets.length; b++)
      {
        int x = bullets[b][0];
        int y = bullets[b][1];
        int enemyY = y - 21;
        // A bullet is new when it was off screen (y below 0) on the frame before. Its third field
        // must equal the number of steps of 5 from the enemy's y, 21 above the bullet, down to the
        // screen height, less one; for example height 220 and bullet y 121 give enemy y 100 and
        // 120 / 5 - 1 = 23.
        if (!flying[b] && y >= 0 && vars[27] == 0 && bullets[b][2] == (height - enemyY) / 5 - 1)
        {
          // one step after the shot: the enemy stood 8 left of it, give or take one sideways step
          boolean aimed = false;
          for (int enemyX = x - 13; enemyX <= x - 3; enemyX++)
          {
            // The fourth field must be the ship's x carried on along the line from the enemy
            // through the ship down to the screen height; for example ship 80,200, enemy 70,100
            // and height 220 give 80 + 20 * 10 / 100 = 82.
            aimed |= bullets[b][4] == vars[25] + (height - vars[26]) * (vars[25] - enemyX) / (vars[26] - enemyY);
          }
          assertTrue("shot at " + x + "," + y + " aimed at " + bullets[b][4] + " with the ship at " + vars[25], aimed);
          // The enemy stood 8 left of the bullet, so aside means at least 32 pixels across from
          // the ship.
          seen[1] |= Math.abs(x - 8 - vars[25]) >= 32;
        }
        flying[b] = y >= 0;
      }

      if (vars[42] < lives)
      {
        seen[2] = true;
        assertEquals(lives - 1, vars[42]);
      }
      // This is set afresh on each frame, so it holds only on a frame after a loss where the
      // ship's position equals the one in vars[23] and vars[24].
      seen[3] = seen[2] && vars[27] == 0 && vars[25] == vars[23] && vars[26] == vars[24];
      return seen[0] && seen[1] && seen[3];
    });
    assertTrue("escorted dive, aimed shot, life lost, next ship: " + seen[0] + " " + seen[1] + " " + seen[2] + " "
        + seen[3], done);
  }
}
