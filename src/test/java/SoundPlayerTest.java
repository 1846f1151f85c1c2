/*
 * Unit tests of SoundPlayer over three MIDI resources, read from the jar through a Platform with
 * no MIDlet. loaded() sets names, types, priorities and a zero for each sound, then calls
 * initNextSound until it returns 0 before any test plays. The tests cover arrays of unequal
 * length, sounds dropped by type, priority cutting, and stopping and restarting the current sound.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

import com.spl.core.Platform;

public class SoundPlayerTest
{
  @BeforeClass
  public static void readTheJarResources()
  {
    Platform.instance = new Platform(null);
  }

  private static SoundPlayer loaded(int[] types, int[] priorities) throws Exception
  {
    SoundPlayer player = new SoundPlayer(true, true);
    player.initSoundSettings(new String[] {"s0.mid", "s1.mid", "s2.mid"}, types, priorities, new int[] {0, 0, 0});
    // The body is empty; the calls repeat until the return value is 0.
    while (player.initNextSound() != 0)
    {
    }
    return player;
  }

  @Test(expected = IllegalArgumentException.class)
  public void refusesArraysOfOtherLengths()
  {
    // Two names with one priority differ in length, which must throw IllegalArgumentException.
    new SoundPlayer(true, false).initSoundSettings(new String[] {"s0.mid", "s1.mid"}, null, new int[] {1}, null);
  }

  @Test
  public void dropsTheSoundsOfOtherTypes() throws Exception
  {
    // Sound 1, of type 3, gets no player, while sound 2, of type 0, does.
    SoundPlayer player = loaded(new int[] {0, 3, 0}, null);
    assertNull(player.players[1]);
    assertTrue(player.players[2] != null);
  }

  @Test
  public void aLowerPrioritySoundDoesNotCutAHigherOne() throws Exception
  {
    // With priorities 5, 1 and 9, sound 1 cannot cut sound 0 but sound 2 can, so here the larger
    // number cuts the smaller.
    SoundPlayer player = loaded(null, new int[] {5, 1, 9});
    player.playSound(0, false);
    assertEquals(Player.STARTED, player.players[0].getState());
    player.playSound(1, false);
    assertEquals(0, player.currentIndex);
    player.playSound(2, false);
    assertEquals(2, player.currentIndex);
    assertEquals(Player.STARTED, player.players[2].getState());
    player.stopAll();
  }

  @Test
  public void pausingAndDisablingStopTheLoopUntilResumedOrEnabled() throws Exception
  {
    SoundPlayer player = loaded(null, null);
    player.playSound(0, false);
    player.pause();
    assertTrue(player.players[0].getState() != Player.STARTED);
    // A play request while paused leaves the current index at 0, and resume starts sound 0 again.
    player.playSound(1, false);
    assertEquals(0, player.currentIndex);
    player.resume();
    assertEquals(Player.STARTED, player.players[0].getState());
    player.disable();
    assertTrue(player.players[0].getState() != Player.STARTED);
    player.enable();
    assertEquals(Player.STARTED, player.players[0].getState());
    player.stopAll();
  }
}
