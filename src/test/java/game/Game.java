package game;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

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
    // The private emulator field of Headless gives the Common that holds the settings.
    Field emulator = Headless.class.getDeclaredField("emulator");
    emulator.setAccessible(true);
    Common common = (Common) emulator.get(headless);
    // With "--rms memory", records live in memory, so each run starts without settings and is
    // asked for the language. The device size matches the screen image below.
    common.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--resizableDevice", "352", "416"})),
        new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    // the application properties, read from the JAD as --propertiesjad does when it starts a MIDlet
    Field jad = Common.class.getDeclaredField("jad");
    // Properties come from game.jad in the working directory, so tests must run from the project
    // root.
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
    // Set as the loop would have it, so that the steps run.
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
    // One step after the press and one after the release let the game drain each event.
    step(1);
    canvas.keyReleased(key);
    step(1);
  }

  // what the open dialog showed at each answered key: its text, scroll offset and the keypad's buffer
  public static final Vector texts = new Vector(), offsets = new Vector(), buffers = new Vector();
  public static DialogBox lastDialog;

  /**
   * Presses the keys one by one from another thread, for a dialog that blocks the game thread;
   * before each key the screen is painted and what the dialog shows is noted.
   */
  public static void answer(final int[] keys)
  {
    texts.removeAllElements();
    offsets.removeAllElements();
    buffers.removeAllElements();
    new Thread()
    {
      public void run()
      {
        try
        {
          for (int i = 0; i < keys.length; i++)
          {
            // The waits give the blocking dialog time to open and the game time to take the press
            // before the release.
            Thread.sleep(300);
            // An overlay is looked at before the menu.
            DialogBox box = GameCanvas.overlay != null ? GameCanvas.overlay : GameCanvas.menu;
            if (box != null)
            {
              canvas.paint(screen.getGraphics());
              lastDialog = box;
            }
            texts.addElement(box == null ? "" : new String(box.message));
            offsets.addElement(new Integer(box == null ? -1 : box.scrollOffset));
            buffers.addElement(GameCanvas.keypad.buffer.toString());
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

  /** Calls one of GameCanvas's own methods by name. */
  public static Object call(String name, Object[] args) throws Exception
  {
    Method[] methods = GameCanvas.class.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++)
      if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length)
      {
        methods[i].setAccessible(true);
        return methods[i].invoke(canvas, args);
      }
    throw new NoSuchMethodException(name);
  }

  public static PageScroller panel() throws Exception
  {
    Field panel = GameCanvas.class.getDeclaredField("menuList");
    panel.setAccessible(true);
    return (PageScroller) panel.get(null);
  }

  /** Steps until the given screen and menu show (menuId -1: any), at most ten seconds of game time. */
  public static boolean waitFor(int state, int menuId) throws Exception
  {
    // 250 steps of 40 ms make ten seconds.
    for (int i = 0; i < 250; i++)
    {
      if (GameCanvas.state == state && (menuId < 0 || GameCanvas.menuId == menuId) && !GameCanvas.loading)
        return true;
      step(1);
    }
    return false;
  }

  /**
   * Boots on the first call and brings the game to the main menu: from the start the way a new
   * player does, else the way the game itself does after a mission.
   */
  public static void mainMenu() throws Exception
  {
    boot();
    if (GameCanvas.state == 0)
    {
      waitFor(2, -1);
      // the first run asks for the language, then every run asks about sound; then the splash
      if (GameCanvas.menuId == 2)
        press(SELECT);
      waitFor(2, 3);
      press(SELECT);
      waitFor(1, -1);
      // '5' leaves the splash.
      press('5');
    }
    else if (GameCanvas.state == 3 && GameCanvas.subState != 3)
    {
      // out of a mission through the pause menu's Quit mission
      if (GameCanvas.subState == 0)
        press('5');
      press(RIGHT_SOFT);
      press(UP);
      // The answering thread must start before the SELECT that opens the blocking confirmation.
      answer(new int[] {SELECT});
      press(SELECT);
    }
    else
    {
      waitFor(4, -1);
      // After a mission the menu is opened directly rather than through key presses.
      call("requestState", new Object[] {new Byte((byte) 2)});
      call("openMenu", new Object[] {new Byte((byte) 0), new Byte((byte) 65), new Integer(0), Boolean.FALSE});
    }
    waitFor(2, 0);
  }

  /** From the main menu into a mission, tutorial seen, started with 5. */
  public static void play(int level) throws Exception
  {
    mainMenu();
    // Unlocking first lets the level list reach the level asked for.
    GameCanvas.bonusUnlocked = true;
    GameCanvas.unlockedLevels = Math.max(GameCanvas.unlockedLevels, level);
    press(SELECT);
    // Moves up from the focused entry, so focus must start at or below the level.
    while (panel().focusIndex > level)
      press(UP);
    press(SELECT);
    waitFor(3, -1);
    press('5');
  }

  /** The first live target of a unit type, or null. */
  public static Entity target(int type)
  {
    for (int i = 0; i < GameCanvas.entities.length; i++)
    {
      Entity e = GameCanvas.entities[i];
      if (e != null && e.kind == 0 && e.alive && e.subtype == type)
        return e;
    }
    return null;
  }

  public static int count(int kind)
  {
    int n = 0;
    for (int i = 0; i < GameCanvas.entities.length; i++)
      if (GameCanvas.entities[i] != null && GameCanvas.entities[i].kind == kind)
        n++;
    return n;
  }
}
