/*
 * Checks combat and mission rules by starting a mission with Game.play, advancing it a step at a
 * time with Game.step, and reading the static state of GameCanvas and its entities directly. The
 * rules covered are blast reach and hit counting, ship gun range and reload, objective completion,
 * how the craft turns, and target placement in every mission. The entity list and the counters are
 * shared static state, so each test begins with Game.play and does not depend on what an earlier
 * test left behind.
 */
package game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

public class GameRulesTest
{
  /**
   * Returns the living kind-0 entity of the given subtype with the smallest x, or null if there is
   * none; the strict comparison keeps the earlier slot on a tie.
   */
  private static Entity leftmost(int type)
  {
    Entity found = null;
    for (int i = 0; i < GameCanvas.entities.length; i++)
    {
      Entity e = GameCanvas.entities[i];
      if (e != null && e.kind == 0 && e.alive && e.subtype == type && (found == null || e.getX() < found.getX()))
        found = e;
    }
    return found;
  }

  /** Drops a bomb flying west that lands at x, y, and lets it fall. */
  private static void bombLandingAt(int x, int y, int weapon) throws Exception
  {
    // The bomb drifts at half the craft's speed, shifted down by 10 bits to whole pixels a step,
    // for its weapon's delay. For example, an 18-step delay at 3 pixels a step gives a travel of
    // 54.
    int travel = ResourceList.bombDelays[weapon] * (GameCanvas.craft.speed / 2 >> 10);
    // It is spawned east of the target and heads 180 (west), so that it drifts back onto x by the
    // time it lands.
    GameCanvas.spawnProjectile(x + travel, y, 180, (byte) weapon);
    // One step past the delay lets the landing and its blast be resolved before the caller checks
    // the result.
    Game.step(ResourceList.bombDelays[weapon] + 1);
  }

  @Test
  public void aBlastReachesHalfATargetsSizePlusItsRadiusAndEachBombCountsOnce() throws Exception
  {
    Game.play(1);
    Entity plane = leftmost(0);
    // At exactly this distance the plane survives and the bomb counts as a miss, while one pixel
    // closer kills it. A blast therefore reaches strictly less than half the target's size plus
    // the weapon's radius.
    int reach = ResourceList.unitSizes[0] / 2 + Entity.blastRadius[0];
    bombLandingAt(plane.getX() - reach, plane.getY(), 0);
    assertTrue(plane.alive);
    assertEquals(0, GameCanvas.hits);
    assertEquals(1, GameCanvas.misses);
    bombLandingAt(plane.getX() - reach + 1, plane.getY(), 0);
    assertFalse(plane.alive);
    assertEquals(1, GameCanvas.hits);
    // a mega bomb between the next two aircraft destroys both and counts one hit
    Entity second = leftmost(0);
    Entity third = null;
    for (int i = 0; i < GameCanvas.entities.length; i++)
    {
      Entity e = GameCanvas.entities[i];
      if (e != null && e.kind == 0 && e.alive && e.subtype == 0 && e != second && (third == null || e.getX() < third.getX()))
        third = e;
    }
    // Aiming at the midpoint puts both planes within the larger weapon's reach, yet the hit count
    // rises by only one.
    bombLandingAt((second.getX() + third.getX()) / 2, second.getY(), 1);
    assertFalse(second.alive);
    assertFalse(third.alive);
    assertEquals(2, GameCanvas.hits);
    assertEquals(2, GameCanvas.achievements[10][1]);
  }

  @Test
  public void gunsFireOnlyAtACraftInRangeAndThenReload() throws Exception
  {
    Game.play(0);
    Tank craft = GameCanvas.craft;
    Entity ship = Game.target(3);
    // Placing the craft 40 pixels beyond fireRange keeps it out of range, so its health stays at
    // the full 1000.
    craft.placeAt(ship.getX(), ship.getY() + Entity.fireRange + 40, 270);
    Game.step(2);
    assertEquals(1000, craft.health);
    // Placing the craft 20 pixels from the ship puts it in range, and one step is enough for a
    // shot to land.
    craft.placeAt(ship.getX(), ship.getY() + 20, 90);
    Game.step(1);
    int hit = craft.health;
    assertTrue(hit < 1000);
    // ships reload for eight seconds: 200 steps
    for (int i = 0; i < 190; i++)
    {
      craft.placeAt(ship.getX(), ship.getY() + 20, 90);
      Game.step(1);
    }
    assertEquals(hit, craft.health);
    for (int i = 0; i < 20; i++)
    {
      craft.placeAt(ship.getX(), ship.getY() + 20, 90);
      Game.step(1);
    }
    assertTrue(craft.health < hit);
  }

  @Test
  public void anObjectiveIsDoneOnlyWhenItsLastTargetIsDestroyed() throws Exception
  {
    Game.play(1);
    WaveSpawner.Objective[] objectives = GameCanvas.spawner.objectives;
    assertEquals(2, objectives.length);
    // Subtypes 0 and 1 both divide by 3 to group 0, so destroying every target of both types
    // completes the first objective.
    for (int type = 0; type < 2; type++)
      for (Entity e = Game.target(type); e != null; e = Game.target(type))
        e.destroy(0);
    assertTrue(objectives[0].isDone());
    assertFalse(objectives[1].isDone());
    assertFalse(GameCanvas.spawner.isCleared());
    assertEquals(GameCanvas.strings[66], objectives[0].getLabel());
    // Two subtype-9 targets make up the second objective, and the mission only counts as cleared
    // after the second of them is destroyed.
    Game.target(9).destroy(0);
    assertFalse(GameCanvas.spawner.isCleared());
    Game.target(9).destroy(0);
    assertTrue(GameCanvas.spawner.isCleared());
    // The cleared mission only shows in subState 3 after the next step.
    Game.step(1);
    assertEquals(3, GameCanvas.subState);
  }

  @Test
  public void theCraftTurnsTheShortWayEasingInAndOut() throws Exception
  {
    Game.play(0);
    // The heading field is private, so it is read through reflection.
    Field field = Tank.class.getDeclaredField("heading");
    field.setAccessible(true);
    Tank craft = GameCanvas.craft;
    craft.placeAt(500, 500, 2);
    int last = 2, lastTurn = 0;
    Game.canvas.keyPressed(Game.RIGHT);
    for (int i = 0; i < 8; i++)
    {
      Game.step(1);
      int heading = field.getInt(craft);
      // A right turn lowers the heading, and the +360 keeps the wrap positive. For example, going
      // from 2 to 359 is a turn of (2 - 359 + 360) % 360 = 3.
      int turn = (last - heading + 360) % 360;
      // The turn per step never shrinks while the key is held and never exceeds 5, so the craft
      // eases in up to a cap.
      assertTrue(turn >= lastTurn && turn <= 5);
      last = heading;
      lastTurn = turn;
    }
    // A heading above 300 after eight steps shows that the craft went down through 0, the short
    // way, rather than up through 180.
    assertTrue(last > 300);
    Game.canvas.keyReleased(Game.RIGHT);
    // Ten steps after the key is released let the craft ease out; the heading must then hold still
    // for three more steps.
    Game.step(10);
    int stopped = field.getInt(craft);
    Game.step(3);
    assertEquals(stopped, field.getInt(craft));
  }

  @Test
  public void everyMissionPlacesItsTargetsOnTheMapWithAnObjectiveForEachKind() throws Exception
  {
    for (int level = 0; level < 8; level++)
    {
      Game.play(level);
      boolean[] kinds = new boolean[4];
      for (int i = 0; i < GameCanvas.entities.length; i++)
      {
        Entity e = GameCanvas.entities[i];
        if (e != null && e.kind == 0)
        {
          // The bounds are strict, so no target may sit on the map's edge at 0 or at its width or
          // height.
          assertTrue(e.getX() > 0 && e.getX() < GameCanvas.tileMap.getWidth());
          assertTrue(e.getY() > 0 && e.getY() < GameCanvas.tileMap.getHeight());
          // Targets are grouped by subtype / 3 into four kinds; for example, subtype 9 goes to
          // kind 3.
          kinds[e.subtype / 3] = true;
        }
      }
      int expected = 0;
      for (int k = 0; k < 4; k++)
        expected += kinds[k] ? 1 : 0;
      // Each mission must have exactly one objective for each kind of target it contains.
      assertEquals(expected, GameCanvas.spawner.objectives.length);
    }
  }
}
