package game;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.JadProperties;

import z.playw.ibomber.Mid;

/**
 * Runs the game headless in MicroEmulator, started by Mid as on a phone, except that the test
 * thread runs the game loop's steps itself: updateFrame then paint, 40 ms of game time each.
 */
public final class Game
{
  public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, CLEAR = -8;

  public static GameCanvas canvas;
  public static Image screen;
  private static Method updateFrame;

  public static synchronized void boot() throws Exception
  {
    if (canvas != null)
      return;
    Headless headless = new Headless();
    Field emulator = Headless.class.getDeclaredField("emulator");
    emulator.setAccessible(true);
    Common common = (Common) emulator.get(headless);
    common.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--resizableDevice", "352", "416"})),
        new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    // the application properties, read from the JAD as --propertiesjad does when it starts a MIDlet
    Field jad = Common.class.getDeclaredField("jad");
    jad.setAccessible(true);
    ((JadProperties) jad.get(common)).read(new FileInputStream("game.jad"));
    // the game loop's thread does nothing: the tests step the loop
    Mid mid = new Mid()
    {
      public void run()
      {
      }
    };
    Method startApp = Mid.class.getDeclaredMethod("startApp");
    startApp.setAccessible(true);
    startApp.invoke(mid);
    canvas = Mid.canvas;
    screen = Image.createImage(352, 416);
    updateFrame = GameCanvas.class.getDeclaredMethod("updateFrame");
    updateFrame.setAccessible(true);
    GameCanvas.running = true;
  }

  /** n steps of the game loop. */
  public static void step(int n) throws Exception
  {
    for (int i = 0; i < n; i++)
    {
      updateFrame.invoke(canvas);
      canvas.paint(screen.getGraphics());
    }
  }

  public static void press(int key) throws Exception
  {
    canvas.keyPressed(key);
    step(1);
    canvas.keyReleased(key);
    step(1);
  }

  /** Presses the keys one by one from another thread, for a dialog that blocks the game thread. */
  public static void answer(final int[] keys)
  {
    new Thread()
    {
      public void run()
      {
        try
        {
          for (int i = 0; i < keys.length; i++)
          {
            Thread.sleep(300);
            canvas.keyPressed(keys[i]);
            Thread.sleep(60);
            canvas.keyReleased(keys[i]);
          }
        }
        catch (InterruptedException e)
        {
        }
      }
    }.start();
  }

  /** Boots if needed, then steps until the given screen and menu show, at most ten seconds of game time. */
  public static boolean waitFor(int state, int stage) throws Exception
  {
    for (int i = 0; i < 250; i++)
    {
      if (GameCanvas.state == state && (stage < 0 || GameCanvas.stage == stage) && !GameCanvas.loading)
        return true;
      step(1);
    }
    return false;
  }

  /** Boots on the first call and brings the game from the start to the main menu. */
  public static void mainMenu() throws Exception
  {
    boot();
    if (GameCanvas.state == 0)
    {
      waitFor(2, -1);
      // the first run asks for the language, then every run asks about sound; then the splash
      if (GameCanvas.stage == 2)
        press(SELECT);
      waitFor(2, 3);
      press(SELECT);
      waitFor(1, -1);
      press('5');
    }
    waitFor(2, 0);
  }
}
