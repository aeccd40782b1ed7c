/*
 * Plays through whole scenarios by key input: mission select and the tutorial, flying and the map
 * edge, compacting the entity list, bombing a ship, power-ups, losing and retrying, the pause
 * menu, and winning missions. Game.press sends one key, Game.answer queues keys for a dialog
 * before the press that opens it, and Game.waitFor runs the game until a given state and sub-state
 * are reached. Rendering is checked by reading pixels back from Game.screen. The tests read and
 * write GameCanvas statics directly, so they set up any flags they depend on themselves, for
 * example the locked levels.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

import z.playw.ibomber.Mid;

public class GameplayTest
{
  /**
   * Returns the first entity in the list with this kind and subtype, whether it is alive or not,
   * or null if there is none.
   */
  private static Entity find(int kind, int subtype)
  {
    for (int i = 0; i < GameCanvas.entities.length; i++)
    {
      Entity e = GameCanvas.entities[i];
      if (e != null && e.kind == kind && e.subtype == subtype)
        return e;
    }
    return null;
  }

  private static int pixel(int x, int y)
  {
    int[] rgb = new int[1];
    Game.screen.getRGB(rgb, 0, 1, x, y, 1, 1);
    // Masking off the alpha byte leaves 24-bit RGB, so black reads as 0 whatever the alpha value.
    return rgb[0] & 0xFFFFFF;
  }

  @Test
  public void missionSelectKeepsLockedMissionsShutAndTheFirstStartShowsTheTutorial() throws Exception
  {
    Game.mainMenu();
    // Only the first mission is left open, and the bonus is locked, so that the first start can be
    // seen to unlock it.
    GameCanvas.bonusUnlocked = false;
    GameCanvas.unlockedLevels = 0;
    Game.press(Game.SELECT);
    assertEquals(8, GameCanvas.menuId);
    // The second mission is locked, so SELECT leaves the game in state 2 with the left soft key
    // disabled.
    Game.press(Game.DOWN);
    Game.press(Game.SELECT);
    assertFalse(GameCanvas.isLeftSoftEnabled);
    assertEquals(2, GameCanvas.state);
    Game.press(Game.UP);
    Game.press(Game.SELECT);
    // Starting the first mission opens the tutorial in state 7 instead of going straight into
    // play.
    assertTrue(Game.waitFor(7, -1));
    for (int i = 0; i < 6; i++)
      Game.press(Game.SELECT);
    assertEquals(6, GameCanvas.tutorialPage);
    // Six SELECTs reach page 6, and the right soft key steps back one page; two more SELECTs then
    // finish the tutorial and start play in state 3.
    Game.press(Game.RIGHT_SOFT);
    assertEquals(5, GameCanvas.tutorialPage);
    Game.press(Game.SELECT);
    Game.press(Game.SELECT);
    assertTrue(Game.waitFor(3, -1));
    assertTrue(GameCanvas.bonusUnlocked);
    assertEquals(0, GameCanvas.currentLevel);
  }

  @Test
  public void theCraftWaitsForFiveThenTurnsChangesSpeedAndStaysOnTheMap() throws Exception
  {
    Game.play(0);
    Tank craft = GameCanvas.craft;
    // every target is on the radar
    int targets = 0;
    for (int i = 0; i < GameCanvas.entities.length; i++)
      if (GameCanvas.entities[i] != null && GameCanvas.entities[i].onRadar)
        targets++;
    assertEquals(4, targets);
    int x = craft.getX(), y = craft.getY();
    // Before any key is pressed the craft flies straight up the screen, with y falling and x
    // unchanged.
    Game.step(3);
    assertEquals(x, craft.getX());
    assertTrue(craft.getY() < y);
    Game.canvas.keyPressed(Game.LEFT);
    Game.step(10);
    Game.canvas.keyReleased(Game.LEFT);
    Game.step(3);
    assertTrue(craft.getX() < x);
    Game.press(Game.UP);
    Game.step(30);
    assertEquals(Tank.speedSteps[2], craft.speed);
    // Three presses from speed step 2 end at step 0, so the lowest step holds instead of wrapping.
    for (int i = 0; i < 3; i++)
      Game.press('8');
    Game.step(60);
    assertEquals(Tank.speedSteps[0], craft.speed);
    // flying off the top left corner the craft stops at the edge; past it the ground is black
    craft.placeAt(30, 30, 135);
    Game.step(20);
    assertEquals(0, craft.getX());
    assertEquals(0, craft.getY());
    // Screen pixel 60,60 lies past the map's corner and stays black, while 250,300 lies over the
    // map.
    assertEquals(0, pixel(60, 60));
    assertTrue(pixel(250, 300) != 0);
    // a view one whole tile past the left edge starts on a tile's edge
    craft.placeAt(152, 300, 90);
    Game.step(1);
    assertEquals(-24, TileMap2.getViewX());
    assertEquals(0, TileMap2.pixelOffsetX());
    // a redraw asked for paints the whole map buffer again
    TileMap2.buffer.getGraphics().fillRect(0, 0, TileMap2.buffer.getWidth(), TileMap2.buffer.getHeight());
    TileMap2.needsRedraw = true;
    Game.step(1);
    assertTrue(pixel(250, 300) != 0);
  }

  @Test
  public void anAlmostFullEntityListClosesItsGapsAndHoldsEachEntityOnce() throws Exception
  {
    Game.play(0);
    // gaps below slot 20, then debris to the end of the list
    GameCanvas.entities[18] = GameCanvas.entities[19] = null;
    for (int i = 20; i < 150; i++)
    {
      GameCanvas.entities[i] = new Entity();
      GameCanvas.entities[i].setType((byte) 2, (byte) 0);
    }
    Game.step(1);
    assertNull(GameCanvas.entities[149]);
    // Checks every pair of slots, so that no entity is held in two slots after the shift.
    for (int i = 0; i < 150; i++)
      for (int j = i + 1; j < 150; j++)
        assertTrue(GameCanvas.entities[i] == null || GameCanvas.entities[i] != GameCanvas.entities[j]);
  }

  @Test
  public void aBombOnAShipSinksItForPointsAndLeavesDebrisAndSmoke() throws Exception
  {
    Game.play(0);
    Entity ship = Game.target(3);
    // a bomb falls for 18 steps at half the craft's speed, 3 pixels a step
    GameCanvas.craft.placeAt(ship.getX(), ship.getY() + 54, 90);
    Game.press('5');
    assertEquals(1, GameCanvas.stats[1]);
    // Exactly one bomb entity, of kind 3, is in the list right after the drop.
    assertEquals(1, Game.count(3));
    Game.step(15);
    // what lay in the two slots below the bomb has burnt out when it lands: the debris it leaves
    // moves the list up, the explosion fills the lower gap and the bomb's own slot stays empty
    for (int i = 2; i < GameCanvas.entities.length; i++)
      if (GameCanvas.entities[i] != null && GameCanvas.entities[i].kind == 3)
        GameCanvas.entities[i - 1] = GameCanvas.entities[i - 2] = null;
    Game.step(5);
    assertFalse(ship.alive);
    assertFalse(ship.onRadar);
    assertEquals(1, GameCanvas.hits);
    assertEquals(50, GameCanvas.score);
    assertEquals(1, GameCanvas.kills);
    assertEquals(1, GameCanvas.stats[4]);
    assertEquals(1, GameCanvas.achievements[3][1]);
    // Game.count(2) and Game.count(6) are at least 1, per the test name debris and smoke, and
    // Game.count(5) is exactly 1.
    assertTrue(Game.count(2) >= 1);
    assertTrue(Game.count(6) >= 1);
    assertEquals(1, Game.count(5));
  }

  @Test
  public void flyingOverPowerUpsGivesBombsOrRepairs() throws Exception
  {
    Game.play(0);
    Tank craft = GameCanvas.craft;
    Entity mega = find(7, 0);
    // Four pixels below a power-up, one step is close enough to collect it.
    craft.placeAt(mega.getX(), mega.getY() + 4, 90);
    Game.step(1);
    assertFalse(mega.alive);
    assertEquals(1, GameCanvas.stats[7]);
    Game.press('5');
    // After the pickup, the next drop is a subtype-1 bomb, the larger weapon.
    assertNotNull(find(3, 1));
    craft.setHealth(300);
    Game.step(2);
    Entity repair = find(7, 3);
    craft.placeAt(repair.getX(), repair.getY() + 4, 90);
    Game.step(1);
    // A repair fills both the health value and the displayed health to 1000 at once, with no
    // easing up from 300.
    assertEquals(1000, craft.health);
    assertEquals(1000, craft.displayHealth);
  }

  @Test
  public void gunsShootTheCraftDownAndTheLostMissionIsRetriedOrLeft() throws Exception
  {
    Game.play(0);
    Tank craft = GameCanvas.craft;
    Entity ship = Game.target(4);
    // Forty pixels from the subtype-4 ship is within its guns' range, so the craft takes damage
    // and shots appear as kind-1 entities.
    craft.placeAt(ship.getX(), ship.getY() + 40, 90);
    Game.step(2);
    assertTrue(craft.health < 1000);
    assertTrue(Game.count(1) >= 1);
    craft.setHealth(0);
    assertTrue(Game.waitFor(5, -1));
    assertEquals(0, craft.displayHealth);
    // The left soft key on the lost screen (state 5) retries the mission, starting it over in
    // sub-state 0 with full health.
    Game.press(Game.LEFT_SOFT);
    assertTrue(Game.waitFor(3, -1));
    assertEquals(0, GameCanvas.subState);
    assertEquals(1000, GameCanvas.craft.displayHealth);
    assertEquals(-1, GameCanvas.achievements[11][0]);
    Game.press('5');
    GameCanvas.craft.setHealth(0);
    assertTrue(Game.waitFor(5, -1));
    // Losing again and pressing the right soft key leaves the mission and returns to state 2 with
    // sub-state 0.
    Game.press(Game.RIGHT_SOFT);
    assertTrue(Game.waitFor(2, 0));
  }

  @Test
  public void pauseResumesTogglesSoundAndQuitsAfterAsking() throws Exception
  {
    Game.play(0);
    Game.press(Game.RIGHT_SOFT);
    assertEquals(7, GameCanvas.menuId);
    // While menu 7 is open, gameTime must not advance during the five steps.
    long time = GameCanvas.gameTime;
    Game.step(5);
    assertEquals(time, GameCanvas.gameTime);
    Game.press(Game.SELECT);
    // Resuming returns to play in sub-state 1.
    assertTrue(Game.waitFor(3, -1));
    assertEquals(1, GameCanvas.subState);
    Game.press(Game.RIGHT_SOFT);
    Game.press(Game.DOWN);
    Game.press(Game.DOWN);
    Game.press(Game.SELECT);
    assertFalse(Mid.soundEnabled);
    Game.press(Game.SELECT);
    assertTrue(Mid.soundEnabled);
    Game.press(Game.DOWN);
    // The right soft key answers no to the quit question, so the map is kept.
    Game.answer(new int[] {Game.RIGHT_SOFT});
    Game.press(Game.SELECT);
    assertEquals(GameCanvas.strings[32], Game.texts.elementAt(0));
    assertNotNull(GameCanvas.tileMap);
    // Answering yes goes back to menu 0, releases the tile map and loads the mission images.
    Game.answer(new int[] {Game.SELECT});
    Game.press(Game.SELECT);
    assertEquals(0, GameCanvas.menuId);
    assertNull(GameCanvas.tileMap);
    assertNotNull(GameCanvas.missionImages);
  }

  @Test
  public void clearingTheObjectivesWinsTheMissionAndTheEighthWinsTheGame() throws Exception
  {
    Mid.cheatsEnabled = true;
    Game.play(0);
    Game.press(Game.RIGHT_SOFT);
    Game.press(Game.DOWN);
    Game.press(Game.SELECT);
    // Menu 14 lists the objectives, and mission 0 has a single one.
    assertEquals(14, GameCanvas.menuId);
    assertEquals(1, PageScroller.itemSizes.length);
    assertFalse(GameCanvas.spawner.objectives[0].isDone());
    Game.press(Game.RIGHT_SOFT);
    Game.press(Game.UP);
    Game.press(Game.SELECT);
    assertTrue(Game.waitFor(3, -1));
    // cheat 0 destroys every target as bombs would
    Game.press('0');
    assertEquals(4, GameCanvas.kills);
    assertTrue(GameCanvas.spawner.objectives[0].isDone());
    assertEquals(3, GameCanvas.subState);
    assertTrue(Game.waitFor(4, -1));
    int score = GameCanvas.score;
    Game.press(Game.LEFT_SOFT);
    // Leaving the win screen with the left soft key unlocks the next mission and stores the score
    // as the top high score for mission 0.
    assertTrue(Game.waitFor(2, 8));
    assertEquals(1, GameCanvas.unlockedLevels);
    assertEquals(score, GameCanvas.highScores[0][0]);
    assertEquals(1, GameCanvas.stats[2]);
    assertEquals(1, GameCanvas.achievements[7][1]);
    GameCanvas.unlockedLevels = 7;
    Game.play(7);
    assertEquals(4, GameCanvas.spawner.objectives.length);
    Game.press('0');
    assertTrue(Game.waitFor(4, -1));
    Game.press(Game.LEFT_SOFT);
    // Winning the last mission passes through state 6 before the game returns to state 2.
    assertTrue(Game.waitFor(6, -1));
    Game.press(Game.LEFT_SOFT);
    assertTrue(Game.waitFor(2, 0));
    Mid.cheatsEnabled = false;
  }
}
