/*
 * Starts the jar on the device in samesize/device.xml, then checks that the canvas is 176 by 220
 * once state 6 is reached.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.device.DeviceFactory;

public class SameSizeScreenIT
{
  @Test
  public void loadsOnAPhoneWhereFullScreenModeKeepsTheCanvasSize()
  {
    EmulatedMidlet game = EmulatedMidlet.start("--device", "samesize/device.xml", EmulatedMidlet.MIDLET_JAR);
    assertEquals("Same size device", DeviceFactory.getDevice().getName());
    game.waitForState(6);
    assertEquals(176, game.canvas.getWidth());
    assertEquals(220, game.canvas.getHeight());
  }
}
