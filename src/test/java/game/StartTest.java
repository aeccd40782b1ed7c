/*
 * Boots the game and walks it through the intro, a language prompt, a second prompt, the splash
 * image and the menu, pressing keys and checking the static state on GameCanvas and Mid after each
 * step.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

import z.playw.ibomber.Mid;

public class StartTest
{
  @Test
  public void firstRunPlaysTheIntroThenAsksLanguageAndSoundThenShowsSplashAndMenu() throws Exception
  {
    Game.boot();
    int lastPhase = 0;
    // a cheat code typed on the intro turns the cheat keys on
    for (int i = 0; i < 3; i++)
      Game.press('7');
    // Steps one frame at a time while state is 0, requiring introPhase never to decrease.
    while (GameCanvas.state == 0)
    {
      assertTrue(GameCanvas.introPhase >= lastPhase);
      lastPhase = GameCanvas.introPhase;
      Game.step(1);
    }
    assertEquals(9, lastPhase);
    assertTrue(Mid.cheatsEnabled);
    assertTrue(Game.waitFor(2, 2));
    assertEquals("Language", GameCanvas.strings[8]);
    Game.press(Game.DOWN);
    Game.press(Game.SELECT);
    // One DOWN before SELECT picks language index 1, after which entry 7 of strings reads "Son".
    assertEquals(1, Mid.language);
    assertEquals("Son", GameCanvas.strings[7]);
    assertTrue(Game.waitFor(2, 3));
    Game.press(Game.SELECT);
    assertTrue(Game.waitFor(1, -1));
    assertNotNull(GameCanvas.splashImage);
    Game.press('5');
    assertTrue(Game.waitFor(2, 0));
    assertEquals("1.0.0", Mid.version);
  }
}
