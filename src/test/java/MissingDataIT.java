/*
 * Copies the packed jar with each entry whose name ends in .dat left out, then starts that copy.
 * After the first fire, vars[5] must become 10400 and the state 3, and the canvas's errorText is
 * shown if the first check fails.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class MissingDataIT
{
  @Test
  public void showsTheErrorScreenWithoutTheDataFile() throws Exception
  {
    File jar = new File(EmulatedMidlet.MIDLET_JAR);
    File copy = new File(jar.getParentFile(), "no-data.jar");
    try (ZipFile in = new ZipFile(jar); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(copy)))
    {
      for (Enumeration<? extends ZipEntry> entries = in.entries(); entries.hasMoreElements();)
      {
        ZipEntry entry = entries.nextElement();
        if (!entry.getName().endsWith(".dat"))
        {
          // Each entry is rebuilt from its name alone, so the copy takes none of the old entry's
          // sizes or times.
          out.putNextEntry(new ZipEntry(entry.getName()));
          in.getInputStream(entry).transferTo(out);
        }
      }
    }

    EmulatedMidlet game = EmulatedMidlet.start(copy.getPath());
    game.waitForState(6);
    // As in onTitle, fire on state 6 chooses the first language, which here leads to the loading
    // that stops.
    game.press(EmulatedMidlet.FIRE);
    EmulatedMidlet.waitUntil("the loading stops", () -> game.vars()[5] != 0);
    assertEquals(String.valueOf(EmulatedMidlet.field(game.canvas, "errorText")), 10400, game.vars()[5]);
    assertEquals(3, game.state());
  }
}
