/*
 * Checks how TextResources picks each text for a language tag. It prefers a key suffixed with the
 * language and variant, then the language alone, then the plain key. Before each test a new
 * Platform is installed as the shared instance. The second test swaps in one whose openStream
 * returns a fixed key list for any name, so it can test variant lookup.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;

import com.spl.core.Platform;

public class TextResourcesTest
{
  @Before
  public void readTheJarResources()
  {
    // Platform.instance is static and shared, so resetting it here stops the second test's
    // override from leaking into later tests, whatever order they run in.
    Platform.instance = new Platform(null);
  }

  @Test
  public void takesTheLanguageKeyAndFallsBackToThePlainOne()
  {
    TextResources german = new TextResources("de");
    assertEquals("Laden...", german.loadingText);
    assertArrayEquals(new String[] {"Zur\u00fcck zum Titel?", "Das Spiel endet."}, german.titleConfirmLines);
    // no German help texts: the plain keys stand in
    assertEquals(new TextResources("en").helpTexts[2][0], german.helpTexts[2][0]);
    // a variant of a language with no variant keys takes the language's keys
    assertEquals("Laden...", new TextResources("de-AT").loadingText);
    // A language with no keys of its own, such as fr, gets the plain key's text.
    assertEquals("Loading...", new TextResources("fr").loadingText);
  }

  @Test
  public void takesTheKeyOfTheLanguageAndItsVariant()
  {
    Platform.instance = new Platform(null)
    {
      public InputStream openStream(String name, int mode)
      {
        // Tracing: de-AT finds Loading_de_AT and gets A; de-CH has no Loading_de_CH line, so it
        // falls back to Loading_de and gets D.
        return new ByteArrayInputStream("Loading=L\nLoading_de=D\nLoading_de_AT=A\n".getBytes());
      }
    };
    assertEquals("A", new TextResources("de-AT").loadingText);
    assertEquals("D", new TextResources("de-CH").loadingText);
  }
}
