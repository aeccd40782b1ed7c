/*
 * Drives the front-end menus by key presses and checks the resulting menu ids, focus, texts and
 * GameCanvas flags. The areas covered are focus wrapping, the options (sound, language, data
 * reset), the extras lists, help, the external link, credits, exit, the notice shown after hiding
 * the canvas, music, text entry, cheat keys and the language tables. Dialogs take their keys from
 * the queue that Game.answer fills, so the answers are set before the press that opens the dialog.
 * The texts the dialogs showed are then read back from Game.texts, Game.offsets and Game.buffers.
 * Static flags that a test changes, such as running or cheatsEnabled, are set back before it ends.
 */
package game;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Method;

import org.junit.Test;

import z.playw.ibomber.Mid;

public class MenuTest
{
  /**
   * Sends the same key the given number of times, one press after another.
   */
  private static void keys(int key, int times) throws Exception
  {
    for (int i = 0; i < times; i++)
      Game.press(key);
  }

  @Test
  public void mainMenuMovesWrapsOpensAndGoesBackToTheSameItem() throws Exception
  {
    Game.mainMenu();
    assertEquals(0, Game.panel().focusIndex);
    // UP from item 0 wraps to the last of the six items, and two DOWNs from 5 wrap round to 1.
    Game.press(Game.UP);
    assertEquals(5, Game.panel().focusIndex);
    keys(Game.DOWN, 2);
    assertEquals(1, Game.panel().focusIndex);
    Game.press(Game.SELECT);
    assertEquals(1, GameCanvas.menuId);
    // Going back restores focus to the item that opened the submenu instead of resetting it to 0.
    Game.press(Game.RIGHT_SOFT);
    assertEquals(0, GameCanvas.menuId);
    assertEquals(1, Game.panel().focusIndex);
  }

  @Test
  public void optionsSetSoundAndLanguageAndResetTheData() throws Exception
  {
    Game.mainMenu();
    keys(Game.DOWN, 1);
    Game.press(Game.SELECT);
    // Sound: No, then Yes
    Game.press(Game.SELECT);
    assertEquals(3, GameCanvas.menuId);
    Game.press(Game.DOWN);
    Game.press(Game.SELECT);
    assertFalse(Mid.soundEnabled);
    assertEquals(1, GameCanvas.menuId);
    Game.press(Game.SELECT);
    Game.press(Game.SELECT);
    assertTrue(Mid.soundEnabled);
    // Language: German is kept in the settings record
    Game.press(Game.DOWN);
    Game.press(Game.SELECT);
    // The third language, index 2, replaces the text tables at once, and its index is the first
    // int of the settings record.
    keys(Game.DOWN, 2);
    Game.press(Game.SELECT);
    assertEquals("Ton", GameCanvas.strings[7]);
    DataInputStream settings = Mid.openRecord("settings189");
    assertEquals(2, settings.readInt());
    assertEquals(1, GameCanvas.menuId);
    Game.press(Game.SELECT);
    Game.press(Game.SELECT);
    assertEquals("Sound", GameCanvas.strings[7]);
    // Reset data: No keeps the records, Yes clears them and says so
    GameCanvas.highScores[2][0] = 77;
    GameCanvas.stats[1] = 5;
    Game.press(Game.DOWN);
    // The first reset question is declined, which leaves the planted high score and statistic
    // untouched.
    Game.answer(new int[] {Game.RIGHT_SOFT});
    Game.press(Game.SELECT);
    assertEquals(GameCanvas.strings[31], Game.texts.elementAt(0));
    assertEquals(77, GameCanvas.highScores[2][0]);
    // The two SELECTs answer yes and then dismiss the notice that follows, which is the second
    // text shown.
    Game.answer(new int[] {Game.SELECT, Game.SELECT});
    Game.press(Game.SELECT);
    assertEquals(GameCanvas.strings[95], Game.texts.elementAt(1));
    assertEquals(0, GameCanvas.highScores[2][0]);
    assertEquals(0, GameCanvas.stats[1]);
  }

  @Test
  public void extrasListHighScoresStatisticsAndAchievements() throws Exception
  {
    Game.mainMenu();
    keys(Game.DOWN, 2);
    Game.press(Game.SELECT);
    assertEquals(9, GameCanvas.menuId);
    Game.press(Game.SELECT);
    // The first extras list has eight entries; opening its second entry sets currentLevel to 1 and
    // shows a five-entry list in mode 3.
    assertEquals(8, PageScroller.itemSizes.length);
    Game.press(Game.DOWN);
    Game.press(Game.SELECT);
    assertEquals(1, GameCanvas.currentLevel);
    assertEquals(3, PageScroller.mode);
    assertEquals(5, PageScroller.itemSizes.length);
    keys(Game.RIGHT_SOFT, 2);
    Game.press(Game.DOWN);
    Game.press(Game.SELECT);
    assertEquals(11, GameCanvas.menuId);
    assertEquals(9, PageScroller.itemSizes.length);
    Game.press(Game.RIGHT_SOFT);
    Game.press(Game.DOWN);
    // Achievement 3 is marked as earned before its list is built, so the 12-entry list includes an
    // earned entry; two steps then draw it.
    GameCanvas.achievements[3][0] = 1;
    Game.press(Game.SELECT);
    assertEquals(12, GameCanvas.menuId);
    assertEquals(12, PageScroller.itemSizes.length);
    Game.step(2);
  }

  @Test
  public void helpScrollsHowToPlayAndListsThePowerUps() throws Exception
  {
    Game.mainMenu();
    keys(Game.DOWN, 4);
    Game.press(Game.SELECT);
    // The queued DOWN scrolls the how-to-play text once before RIGHT_SOFT closes it, so the second
    // recorded offset is past 0.
    Game.answer(new int[] {Game.DOWN, Game.RIGHT_SOFT});
    Game.press(Game.SELECT);
    assertEquals(GameCanvas.strings[127], Game.texts.elementAt(0));
    assertEquals(new Integer(0), Game.offsets.elementAt(0));
    assertTrue(((Integer) Game.offsets.elementAt(1)).intValue() > 0);
    assertNull(GameCanvas.overlay);
    Game.press(Game.DOWN);
    Game.answer(new int[] {Game.RIGHT_SOFT});
    Game.press(Game.SELECT);
    assertEquals(GameCanvas.strings[120], Game.texts.elementAt(0));
    Game.press(Game.DOWN);
    Game.press(Game.SELECT);
    // The fourth help entry opens menu 10, a four-item list.
    assertEquals(10, GameCanvas.menuId);
    assertEquals(4, PageScroller.itemSizes.length);
  }

  @Test
  public void moreGamesHandsTheAddressToTheBrowserOrSaysItFailed() throws Exception
  {
    Game.mainMenu();
    keys(Game.DOWN, 3);
    Game.answer(new int[] {Game.RIGHT_SOFT});
    Game.press(Game.SELECT);
    assertEquals(GameCanvas.strings[2], Game.texts.elementAt(0));
    assertTrue(GameCanvas.running);
    // With the platform request set to fail, answering yes leads to the failure notice as a second
    // dialog, and the game keeps running.
    GameCanvas.platformRequestOk = false;
    Game.answer(new int[] {Game.SELECT, Game.SELECT});
    Game.press(Game.SELECT);
    assertEquals(GameCanvas.strings[15], Game.texts.elementAt(1));
    assertTrue(GameCanvas.running);
    GameCanvas.platformRequestOk = true;
    Game.answer(new int[] {Game.SELECT});
    Game.press(Game.SELECT);
    // the game closes so that the browser can open
    assertFalse(GameCanvas.running);
    assertTrue(GameCanvas.quitRequested);
    assertEquals("http://localhost:8080/games", Mid.updateUrl);
    // Both flags are static, so they are set back here for the tests that follow.
    GameCanvas.running = true;
    GameCanvas.quitRequested = false;
  }

  @Test
  public void creditsShowTheVersionAndCountTheirAchievement() throws Exception
  {
    Game.mainMenu();
    // UP from the first item wraps to the credits item at the end of the menu.
    Game.press(Game.UP);
    Game.answer(new int[] {Game.RIGHT_SOFT});
    Game.press(Game.SELECT);
    assertTrue(((String) Game.texts.elementAt(0)).startsWith(GameCanvas.strings[0] + "\nV 1.0.0"));
    assertEquals(1, GameCanvas.achievements[1][0]);
  }

  @Test
  public void exitAsksAndYesEndsTheGame() throws Exception
  {
    Game.mainMenu();
    Game.answer(new int[] {Game.RIGHT_SOFT});
    // On the main menu the right soft key asks whether to exit; answering no keeps menu 0 and the
    // game running.
    Game.press(Game.RIGHT_SOFT);
    assertEquals(GameCanvas.strings[33], Game.texts.elementAt(0));
    assertTrue(GameCanvas.running);
    assertEquals(0, GameCanvas.menuId);
    Game.answer(new int[] {Game.SELECT});
    Game.press(Game.RIGHT_SOFT);
    assertFalse(GameCanvas.running);
    GameCanvas.running = true;
  }

  @Test
  public void hidingTheCanvasShowsThePausedNoticeUntilSelect() throws Exception
  {
    Game.mainMenu();
    // Hiding and then showing the canvas queues a paused notice, which the next step shows and the
    // queued SELECT dismisses.
    Game.canvas.hideNotify();
    Game.canvas.showNotify();
    Game.answer(new int[] {Game.SELECT});
    Game.step(1);
    assertEquals(GameCanvas.strings[21], Game.texts.elementAt(0));
    assertNull(GameCanvas.menu);
    assertFalse(GameCanvas.pauseNoticePending);
  }

  @Test
  public void musicFollowsTheScreensAndTheSoundSetting() throws Exception
  {
    Game.mainMenu();
    assertTrue(GameCanvas.musicRequested[GameCanvas.menuMusic]);
    Game.play(0);
    assertTrue(GameCanvas.musicRequested[GameCanvas.gameMusic]);
    assertFalse(GameCanvas.musicRequested[GameCanvas.menuMusic]);
    Mid.soundEnabled = false;
    // With sound off, starting a mission requests no game music.
    Game.play(0);
    assertFalse(GameCanvas.musicRequested[GameCanvas.gameMusic]);
    Mid.soundEnabled = true;
  }

  @Test(timeout = 60000)
  public void textEntryTypesByMultiTapDeletesAndChecksTheMinimumLength() throws Exception
  {
    Game.mainMenu();
    BitmapFont font = GameCanvas.fonts[GameCanvas.textFont];
    // mode 3: 2 2 types B, 3 types D; clear deletes; deleting from an empty field closes
    Game.answer(new int[] {'2', '2', '3', Game.CLEAR, Game.RIGHT_SOFT, Game.CLEAR});
    DialogBox.showResult(3, 2, "Name?".toCharArray(), null, font, Game.canvas, 4);
    assertEquals("BD", Game.buffers.elementAt(3));
    assertEquals("B", Game.buffers.elementAt(4));
    assertEquals("", Game.buffers.elementAt(5));
    // three letters let select confirm
    Game.answer(new int[] {'2', '3', '4', Game.SELECT});
    assertEquals(1, DialogBox.showResult(3, 2, "Name?".toCharArray(), null, font, Game.canvas, 4));
    assertEquals("ADG", GameCanvas.keypad.buffer.toString());
    // mode 4: the first field needs two letters, the second four, shown as X
    Game.answer(new int[] {'2', Game.SELECT, '4', Game.SELECT, '6', '7', '8', '9', Game.SELECT});
    assertEquals(1, DialogBox.showResult(4, 2, "Name".toCharArray(), null, font, Game.canvas, 4));
    assertEquals("AG", Game.lastDialog.nameInput.toString());
    assertEquals("MPTW", Game.lastDialog.maskedInput.toString());
  }

  @Test
  public void cheatKeysCompleteTheAchievementsAndStepTheLanguage() throws Exception
  {
    Game.mainMenu();
    Mid.cheatsEnabled = true;
    int language = Mid.language;
    // Each '3' moves the language on modulo 5, so the five presses in this test bring it back to
    // where it started.
    Game.press('3');
    assertEquals((language + 1) % 5, Mid.language);
    Game.press('*');
    for (int i = 0; i < 12; i++)
      assertEquals(1, GameCanvas.achievements[i][0]);
    Game.press('3');
    Game.press('3');
    Game.press('3');
    Game.press('3');
    Mid.cheatsEnabled = false;
  }

  @Test
  public void everyLanguageHasATextForEveryIndexTheGameReads() throws Exception
  {
    Game.mainMenu();
    // loadLanguage is private and static, so it is called through reflection with a null receiver.
    Method load = GameCanvas.class.getDeclaredMethod("loadLanguage", new Class[] {int.class, boolean.class});
    load.setAccessible(true);
    for (int language = 0; language < 5; language++)
    {
      Mid.language = language;
      load.invoke(null, new Object[] {new Integer(language), Boolean.FALSE});
      assertEquals(139, GameCanvas.strings.length);
      for (int i = 0; i < 139; i++)
        assertFalse(GameCanvas.strings[i].endsWith("\r"));
      assertTrue(GameCanvas.strings[127].indexOf('\n') > 0);
      assertTrue(GameCanvas.strings[66].length() > 0);
    }
    // Language 0 is restored so that later tests see the first language's texts.
    Mid.language = 0;
    load.invoke(null, new Object[] {new Integer(0), Boolean.FALSE});
  }
}
