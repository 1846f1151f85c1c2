/*
 * Unit tests of SfxPlayer on a new Galaxian. Before each test they set a Platform with no MIDlet
 * and clear the Emulator's memory and stage counter. They check which request is kept, that
 * playPending moves a request into channel 0, and which loop playStateSound picks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;

import com.spl.core.Platform;

public class SfxPlayerTest
{
  private final Galaxian game = new Galaxian();
  private final SfxPlayer sfx = new SfxPlayer(game);

  @Before
  public void clearTheMachine()
  {
    Platform.instance = new Platform(null);
    Emulator.memory = new byte[Emulator.memory.length];
    Emulator.stageCounter = 0;
  }

  @Test
  public void keepsTheRequestOfHigherPriority()
  {
    // Request 6 after 2 is refused, a forced 0 replaces 2, and 1 after 0 is refused, so in these
    // cases the smaller number stays.
    sfx.requestSound(2, 0, false);
    sfx.requestSound(6, 0, false);
    assertEquals(2, sfx.requested[0]);
    sfx.requestSound(0, 0, true);
    assertEquals(0, sfx.requested[0]);
    sfx.requestSound(1, 0, false);
    assertEquals(0, sfx.requested[0]);
  }

  @Test
  public void playPendingStartsTheRequestedPlayer()
  {
    sfx.loadSfx();
    sfx.setEnabled(true);
    sfx.requestSound(3, 0, false);
    sfx.playPending();
    assertSame(sfx.sfxPlayers[3], sfx.channelPlayers[0]);
    // Once sound 3 plays, the priority is 2 and the request slot is emptied to -1.
    assertEquals(2, sfx.currentPriority);
    assertEquals(-1, sfx.requested[0]);
  }

  @Test
  public void picksTheStateLoopFromTheModeMemoryAndStage()
  {
    game.gameMode = 16;
    sfx.playStateSound();
    assertEquals(7, sfx.requested[0]);

    sfx.requested[0] = -1;
    // With memory byte 16934 at 1, stage 30 gives loop 10 and stage 100 gives loop 11. Mode 15
    // requests nothing.
    Emulator.memory[16934] = 1;
    Emulator.stageCounter = 30;
    sfx.playStateSound();
    assertEquals(10, sfx.requested[0]);

    sfx.requested[0] = -1;
    Emulator.stageCounter = 100;
    sfx.playStateSound();
    assertEquals(11, sfx.requested[0]);

    sfx.requested[0] = -1;
    game.gameMode = 15;
    sfx.playStateSound();
    assertEquals(-1, sfx.requested[0]);
  }
}
