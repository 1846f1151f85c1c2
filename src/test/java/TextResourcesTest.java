import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import com.spl.core.Platform;

public class TextResourcesTest
{
  @BeforeClass
  public static void readTheJarResources()
  {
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
    assertEquals("Loading...", new TextResources("fr").loadingText);
  }
}
