import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.device.DeviceFactory;

public class SameSizeScreenIT
{
  @Test
  public void loadsOnAPhoneWhereFullScreenModeKeepsTheCanvasSize()
  {
    EmulatedMidlet game = EmulatedMidlet.start("--device", "samesize/device.xml",
        System.getProperty("midlet.jar", "target/arcade-midlet-1.0.0.jar"));
    assertEquals("Same size device", DeviceFactory.getDevice().getName());
    game.waitForState(6);
    assertEquals(176, game.canvas.getWidth());
    assertEquals(220, game.canvas.getHeight());
  }
}
