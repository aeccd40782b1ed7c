package game;

import static org.junit.Assert.*;

import org.junit.Test;

import z.playw.ibomber.Mid;

public class StartTest
{
  @Test
  public void firstRunGoesFromTheIntroThroughLanguageAndSoundToTheMainMenu() throws Exception
  {
    Game.boot();
    assertTrue(Game.waitFor(2, 2));
    assertEquals(0, GameCanvas.introPhase == 9 ? 0 : 1);
    assertEquals("Language", GameCanvas.strings[8]);
    Game.press(Game.DOWN);
    Game.press(Game.SELECT);
    assertEquals(1, Mid.language);
    assertEquals("Son", GameCanvas.strings[7]);
    assertTrue(Game.waitFor(2, 3));
    Game.press(Game.SELECT);
    assertTrue(Game.waitFor(1, -1));
    Game.press('5');
    assertTrue(Game.waitFor(2, 0));
    assertEquals("1.0.0", Mid.version);
  }
}
