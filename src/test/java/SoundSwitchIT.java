/*
 * On the title the star key turns the sound off. After a restart it is still off and byte 1 of
 * record 1 in store GA is 1; a second press turns it on again. Whether sound is on is read from
 * the enabled field of the MIDlet's sound object.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SoundSwitchIT
{
  @Test
  public void starSwitchesTheSoundOffAndOnAndTheChoiceOutlastsARestart() throws Exception
  {
    EmulatedMidlet game = EmulatedMidlet.startOnTitle();
    assertEquals(true, enabled(game));
    game.press('*');
    assertEquals("off", false, enabled(game));

    EmulatedMidlet again = EmulatedMidlet.restart(game);
    assertEquals("still off after a restart", false, enabled(again));
    RecordStore store = RecordStore.openRecordStore("GA", false);
    assertEquals("the sound off flag is saved", 1, store.getRecord(1)[1]);
    store.closeRecordStore();
    again.press('*');
    assertEquals("on again", true, enabled(again));
  }

  private static Object enabled(EmulatedMidlet game)
  {
    return EmulatedMidlet.field(EmulatedMidlet.field(game.midlet, "sound"), "enabled");
  }
}
