/*
 * Writes a 9-byte record 1 into store GA with first byte 1, then restarts the MIDlet. The title
 * must show no high score, and the record must be rewritten as 71 followed by eight zeros.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveDataIT
{
  @Test
  public void resetsSaveDataWithoutItsMarkOnTheNextStart() throws Exception
  {
    EmulatedMidlet game = EmulatedMidlet.startOnTitle();
    RecordStore store = RecordStore.openRecordStore("GA", true);
    byte[] unmarked = {1, 1, 0, 0, 0x30, 0x39, 0, 7, 0};
    store.setRecord(1, unmarked, 0, unmarked.length);
    store.closeRecordStore();

    EmulatedMidlet again = EmulatedMidlet.restart(game);
    assertEquals("no high score from unmarked data", 0, again.vars()[41]);
    store = RecordStore.openRecordStore("GA", false);
    assertArrayEquals(new byte[] {71, 0, 0, 0, 0, 0, 0, 0, 0}, store.getRecord(1));
    store.closeRecordStore();
  }
}
