/*
 * The player's tank. Each update reads the shared GameCanvas.pressOrder key flags, moves a
 * fixed-point position kept inside the tile map, eases the heading toward a target, ramps speed
 * toward a chosen level, fires limited-burst weapons at most once per 500 game-time units, and
 * moves the shown health toward the real value. draw renders the body, an offset turret and then
 * the HUD: radar markers, ammo, score and a clipped health bar. The constructor calls reset, which
 * reads GameCanvas.tileMap, so the map must exist before a Tank is built.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Tank
{
  // Positions are fixed point with 10 fractional bits
  private int posX;
  private int posY;
  /**
   * Upper clamp bounds in fixed point, set by reset to one below the map size shifted by 10 bits,
   * so getX stays below the map width.
   */
  private int maxX;
  private int maxY;
  /**
   * Degrees in 0..359. turnDirection is +1 or -1, turnRemaining counts degrees still to turn, and
   * turnStep is the per-frame turn rate, which ramps between 0 and 5.
   */
  private int heading;
  private int targetHeading;
  private int turnDirection;
  private int turnRemaining;
  private int turnStep;
  /**
   * displayHealth trails health by at most 5 per update. setHealth keeps health within 0..1000.
   */
  public int displayHealth;
  public int health;

  public Tank()
  { reset(); }

  /**
   * Whole pixels become fixed point. The target heading is set equal to the heading, so no turn is
   * pending toward an old target.
   */
  public final void placeAt(int x, int y, int heading)
  {
    posX = x << 10;
    posY = y << 10;
    targetHeading = heading;
    this.heading = heading;
  }

  public final int getX()
  { return posX >> 10; }

  public final int getY()
  { return posY >> 10; }

  public final void reset()
  {
    placeAt(0, 0, 0);
    maxX = (GameCanvas.tileMap.getWidth() << 10) - 1;
    maxY = (GameCanvas.tileMap.getHeight() << 10) - 1;
    lastFireTime = 0L;
    weaponType = 0;
    burstCount = 0;
    speedLevel = 1;
    // Level 1 starts at 6<<10, the middle of the three speeds.
    speed = targetSpeed = speedSteps[speedLevel];
    canFire = true;
    displayHealth = health = 1000;
    turnDirection = turnRemaining = turnStep = 0;
  }

  /**
   * fire() checks the canFire value set at the end of the previous update. The 500-unit gap is
   * therefore seen one frame late, and a shot is allowed on the first frame after reset.
   */
  public final void update()
  {
    handleInput();
    move();
    updateCanFire();
    animateDisplayHealth();
  }
  /**
   * Fixed-point distances per frame: 3, 6 and 9 whole units.
   */
  public static final int[] speedSteps = { 3 << 10, 6 << 10, 9 << 10 };
  private int speedLevel;
  public int speed;
  private int targetSpeed;
  private boolean canFire;
  private long lastFireTime;
  private byte weaponType;
  private int burstCount;
  /**
   * Shots per pickup, indexed by weapon type, so setWeapon needs a value from 0 to 3. Weapon 0 is
   * never counted down.
   */
  public static final int[] burstCounts = {0, 10, 3, 10};

  /**
   * Selecting weapon 0 leaves burstCount as it was; only other weapons reload it from burstCounts.
   */
  public final void setWeapon(byte weapon)
  {
    weaponType = weapon;

    if(weaponType != 0)
      burstCount = burstCounts[weaponType];
  }

  public final void resetHealth()
  { displayHealth = health = 1000; }

  /**
   * For example, -20 becomes 0 and 1500 becomes 1000.
   */
  public final void setHealth(int health)
  { this.health = Math.max(0, Math.min(1000, health)); }

  private final void animateDisplayHealth()
  {
    // Moves 5 per call without passing the target; a drop from 1000 to 900 shows over 20 updates.
    if(displayHealth > health) displayHealth = Math.max(health, displayHealth - 5);
    else if(displayHealth < health) displayHealth = Math.min(health, displayHealth + 5);
  }

  private void updateCanFire()
  { canFire = GameCanvas.gameTime - lastFireTime >= 500L; }

  private void fire()
  {
    if (!canFire)
      return;

    ++GameCanvas.stats[1];
    GameCanvas.advanceAchievement(2);

    GameCanvas.spawnProjectile(getX(), getY(), heading, weaponType);

    // Weapon 2 adds two shots 45 degrees to either side. For heading 10 the three shots go at 10,
    // 55 and 325.
    if(weaponType == 2)
    {
      GameCanvas.spawnProjectile(getX(), getY(), (heading + 45) % 360, weaponType);
      GameCanvas.spawnProjectile(getX(), getY(), (heading + 360 - 45) % 360, weaponType);
    }

    // One burst count is used per call, even when three projectiles leave. At zero the tank goes
    // back to weapon 0.
    if(weaponType != 0)
    {
      --burstCount;

      if(burstCount <= 0)
        setWeapon((byte) 0);
    }

    lastFireTime = GameCanvas.gameTime;
  }

  private void move()
  {
    // Movement uses the heading from before this frame's turn step.
    drive();
    stepTurn();
  }

  // Picks the shorter way round towards the target heading
  private final void chooseTurn()
  {
    // Example: heading 350, target 10. greater is the heading and diff is 340; 360-340=20 is
    // shorter, so it turns 20 degrees with direction +1. When diff is exactly 180, the turn goes
    // toward the larger angle's side as the first branch of each pair decides.
    int greater = Math.max(targetHeading, heading), lesser = Math.min(targetHeading, heading);
    int diff = greater - lesser;

    if (greater == targetHeading)
    {
      if(diff <= 360 - diff)
      {
        turnRemaining = diff;
        turnDirection = 1;
      }
      else
      {
        turnRemaining = 360 - diff;
        turnDirection = -1;
      }
    }
    else
    {
      if(diff <= 360 - diff)
      {
        turnRemaining = diff;
        turnDirection = -1;
      }
      else
      {
        turnRemaining = 360 - diff;
        turnDirection = 1;
      }
    }
  }

  /**
   * Adding 360 before % keeps the heading non-negative, because Java's remainder keeps the sign.
   * Once turnRemaining reaches 0, the last branch keeps rotating by a shrinking turnStep. Arriving
   * at rate 5 therefore coasts a further 5+4+3+2+1=15 degrees.
   */
  private void stepTurn()
  {
    if (turnRemaining > turnStep)
    {
      heading = (heading + turnDirection * turnStep + 360) % 360;
      turnRemaining -= turnStep;
      turnStep = Math.min(turnStep + 1, 5);
    }
    else if(turnRemaining > 0)
    {
      heading = (heading + turnDirection * turnRemaining + 360) % 360;
      turnRemaining = 0;
      turnStep = Math.min(turnStep + 1, 5);
    }
    else
    {
      heading = (heading + turnDirection * turnStep + 360) % 360;
      turnStep = Math.max(turnStep - 1, 0);
    }
  }

  private void drive()
  {
    // The product is shifted down 10 bits back into fixed point. Each axis is clamped to 0..max,
    // so the tank slides along an edge rather than leaving the map.
    posX = Math.min(Math.max(posX + ((speed * Trig.cos(heading)) >> 10), 0), maxX);
    posY = Math.min(Math.max(posY - ((speed * Trig.sin(heading)) >> 10), 0), maxY);

    // Speed moves 128 per frame toward its target. Speed steps differ by 3072, which is 24 times
    // 128, so speed lands exactly on each level.
    if(speed > targetSpeed)
      speed -= 128;
    else if(speed < targetSpeed)
      speed += 128;
  }

  private void setSpeedLevel(int level)
  {
    speedLevel = level;
    targetSpeed = speedSteps[speedLevel];
  }

  private void handleInput()
  {
    // Turn keys are not cleared, so holding one sets a new target 5 degrees past the current
    // heading every frame. Speed keys are reset to 0 after use, so each press changes the level
    // once, clamped to 0..2.
    if(GameCanvas.pressOrder[3] == 1)
    {
      targetHeading = (heading + 360 - 5) % 360;
      chooseTurn();
    }
    else if(GameCanvas.pressOrder[2] == 1)
    {
      targetHeading = (heading + 360 + 5) % 360;
      chooseTurn();
    }

    if (GameCanvas.pressOrder[0] == 1) {
      setSpeedLevel(Math.min(speedSteps.length - 1, speedLevel + 1));
      GameCanvas.pressOrder[0] = 0;
    } else if (GameCanvas.pressOrder[1] == 1) {
      setSpeedLevel(Math.max(0, speedLevel - 1));
      GameCanvas.pressOrder[1] = 0;
    }

    if (GameCanvas.pressOrder[4] == 1)
      fire();
  }

  // Integer square root, one bit per step
  private static long sqrt(long square) {
    long val = 0, stepSize;
    for(long i = 15, j = 1 << 15; j > 0; --i, j >>= 1) {
      if(square >= (stepSize = (((val << 1) + j) << (int) i))) {
        val += j;
        square -= stepSize;
      }
    }

    return val;
  }

  /**
   * Points beyond limit are scaled onto the circle edge. Example: (60,80) with limit 31 gives
   * r=100, which becomes (18,24). The marker is then placed relative to the radar at 352,416 plus
   * radarPos.
   */
  private static void drawMarker(Graphics gfx, int x, int y, int limit, int markerSize)
  {
    if (x * x + y * y > limit * limit) {
      int r = (int) sqrt(x * x + y * y);
      x = x * limit / r;
      y = y * limit / r;
    }

    x = 352 + ResourceList.radarPos[0] + x;
    y = 416 + ResourceList.radarPos[1] + y;
    gfx.fillRect(x - markerSize / 2, y - markerSize / 2, markerSize, markerSize);
  }

  private void drawTargets(Graphics gfx) {
    // The parity of gameTime/320 makes markers alternate between 2 and 4 pixels.
    int dotSize = (int)(GameCanvas.gameTime / 320L);

    gfx.setColor(0xff0000);

    // The 150 entity slots are scanned. World offsets are divided by 24 before plotting.
    for(int i = 0; i < 150; ++i)
      if(GameCanvas.entities[i] != null && GameCanvas.entities[i].onRadar)
        drawMarker(gfx, (GameCanvas.entities[i].getX() - getX()) / 24, (GameCanvas.entities[i].getY() - getY()) / 24, 31, 2 + 2 * (dotSize % 2));
  }

  /**
   * Left-pads with zeros to at least decimals digits and never truncates. (7,2) gives "07", while
   * (1234,2) gives "1234" because the first division yields 123.
   */
  public static String formatFixed(int num, int decimals) {
    String value = "";
    int exp = 1;

    for (int i = 1; i < decimals; ++i)
      exp *= 10;

    while (exp > 1)
    {
      value += num / exp;
      num %= exp;
      exp /= 10;
    }

    value += num;

    return value;
  }

  public final void draw(Graphics gfx) {
    int viewX = getX() - TileMap2.getViewX();
    int viewY = getY() - TileMap2.getViewY();

    // Heading is bucketed into 7.5-degree steps. Heading 359 gives index 47, so the table needs at
    // least 48 entries.
    int turretFrame = ResourceList.turretFrames[(heading * 10) / 75];
    int turretX = 0, turretY = 0;
    int frameSet = 0;

    // While shown health is still falling toward real health, frames from set 8 are used.
    if (health < displayHealth)
      frameSet = 8;

    GameCanvas.craftSheet.draw(gfx, frameSet, viewX, viewY, Sprite.TRANS_NONE);
    GameCanvas.craftSheet.draw(gfx, frameSet, viewX, viewY, Sprite.TRANS_MIRROR);
    GameCanvas.craftSheet.draw(gfx, frameSet, viewX, viewY, Sprite.TRANS_MIRROR_ROT180);
    GameCanvas.craftSheet.draw(gfx, frameSet, viewX, viewY, Sprite.TRANS_ROT180);

    // The turret is drawn offset from the body in the facing direction, by the width of the body
    // frame.
    turretX = (GameCanvas.craftSheet.frameWidth(frameSet) * Trig.cos(heading)) >> 10;
    // Negating sin points the turret the same way drive moves, which subtracts sin from Y.
    turretY = (GameCanvas.craftSheet.frameWidth(frameSet) * -Trig.sin(heading)) >> 10;
    int transform = Sprite.TRANS_NONE;

    // The turret's transform is chosen by the heading's 90-degree quadrant.
    if (heading < 90)
      transform = Sprite.TRANS_NONE;
    else if (heading >= 90 && heading < 180)
      transform = Sprite.TRANS_MIRROR;
    else if (heading >= 180 && heading < 270)
      transform = Sprite.TRANS_ROT180;
    else if (heading >= 270 && heading < 360)
      transform = Sprite.TRANS_MIRROR_ROT180;

    GameCanvas.craftSheet.draw(gfx, frameSet + turretFrame, viewX + turretX, viewY + turretY, transform);
    drawHud(gfx);
  }

  private final void drawHud(Graphics gfx) {
    // The HUD sits below the 352x416 play area, starting at y=416.
    GameCanvas.hudSheet.draw(gfx, 0,  0, 416, 0);
    GameCanvas.hudSheet.draw(gfx, 1,  352, 416, 0);
    GameCanvas.hudSheet.draw(gfx, 3 + speedLevel, 0, 416, 0);

    drawTargets(gfx);

    String countString = "()";
    int x = 352 + ResourceList.ammoPos[0];
    int y = 416 + ResourceList.ammoPos[1];

    GameCanvas.hudSheet.draw(gfx, 6 + weaponType, 352, 416, 0);

    if (weaponType != 0)
      countString = formatFixed(burstCount, 2);

    GameCanvas.fonts[GameCanvas.hudFont].drawString(gfx, countString, x, y, Graphics.TOP | Graphics.LEFT);

    // Example: score 12 becomes 12000, which shows as "0012000".
    String scoreString = formatFixed(GameCanvas.score * 1000, 7);
    x = ResourceList.scorePos[0];
    y = 416 + ResourceList.scorePos[1];

    GameCanvas.fonts[GameCanvas.hudFont].drawString(gfx, scoreString, x, y, Graphics.TOP | Graphics.LEFT);

    // Example: displayHealth 500 and slotWidth 200 give a 100-pixel clip from x=60, so half the
    // bar shows. The clip is then left at the 352x416 play area for whatever draws next.
    int percentage = displayHealth * 100 / 1000;
    int slotWidth = GameCanvas.hudSheet.frameWidth(2);
    int width = slotWidth * percentage / 100;

    gfx.setClip(60, 0, width, 416);
    GameCanvas.hudSheet.draw(gfx, 2, 0, 416, 0);
    gfx.setClip(0, 0, 352, 416);
  }
}
