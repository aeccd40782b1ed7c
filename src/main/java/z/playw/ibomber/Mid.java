package z.playw.ibomber;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import game.GameCanvas;

/**
 * The MIDlet: starts the game loop on its own thread and keeps the settings and the game's
 * records in the record store.
 */
public class Mid extends MIDlet implements Runnable
{
  public static Mid instance;
  public static GameCanvas canvas;

  // menu items of the language menu, each the index handed to GameCanvas.loadLanguage
  public static final short[] languageIds = {0, 1, 2, 3, 4};
  public static final String[] languageNames = {"English", "Fran\u00e7ais", "Deutsch", "Espa\u00f1ol", "Italiano"};
  public static final String[] languageSuffixes = {"_en", "_fr", "_de", "_es", "_it"};

  // -1 until the player picked a language
  public static int language = -1;
  public static boolean soundEnabled = true;
  // set by a cheat code typed on the intro
  public static boolean cheatsEnabled = false;

  // the "visit the site?" text
  public static final int updateTextIndex = 2;
  public static String version;
  public static String updateUrl;

  private static final String SETTINGS = "settings189";

  protected void startApp()
  {
    // startApp runs again after a pause; returning here keeps the running game.
    if (canvas != null)
      return;
    instance = this;
    version = getAppProperty("MIDlet-Version");
    updateUrl = getAppProperty("MIDlet-Info-URL");
    DataInputStream in = openRecord(SETTINGS);
    if (in != null)
    {
      try
      {
        language = in.readInt();
        soundEnabled = in.readBoolean();
      }
      catch (Exception e)
      {
        // An unreadable record resets only language, so the player is asked again; soundEnabled
        // keeps whatever was read, else its default.
        language = -1;
      }
    }
    canvas = new GameCanvas();
    Display.getDisplay(this).setCurrent(canvas);
    new Thread(this).start();
  }

  public void run()
  {
    canvas.gameLoop();
    quit();
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
    // This only clears the flag, and the loop ends on its own thread.
    GameCanvas.running = false;
  }

  public void quit()
  {
    destroyApp(true);
    notifyDestroyed();
  }

  public static void saveSettings()
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(language);
      out.writeBoolean(soundEnabled);
      writeRecord(SETTINGS, bytes);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /** The stored record, or null when there is none. */
  public static DataInputStream openRecord(String name)
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore(name, false);
      try
      {
        // Settings always live in record 1. The bytes are read before the store is closed.
        return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      }
      finally
      {
        store.closeRecordStore();
      }
    }
    catch (RecordStoreException e)
    {
      // A store that does not exist also ends here, as null.
      return null;
    }
  }

  public static void writeRecord(String name, ByteArrayOutputStream bytes) throws RecordStoreException
  {
    byte[] data = bytes.toByteArray();
    RecordStore store = RecordStore.openRecordStore(name, true);
    try
    {
      // The first write adds record 1; every later write overwrites it.
      if (store.getNumRecords() == 0)
        store.addRecord(data, 0, data.length);
      else
        store.setRecord(1, data, 0, data.length);
    }
    finally
    {
      store.closeRecordStore();
    }
  }
}
