package game;

import javax.microedition.lcdui.Graphics;

/**
 * Anything on the map besides the craft. kind tells what it is: 0 target (subtype 0..8 the unit
 * type, 9 a building), 1 flak burst, 2 debris, 3 the craft's bomb (subtype the weapon), 4 a gun
 * set round a target, 5 explosion, 6 smoke, 7 power-up (subtype 0..2 the weapons 1..3, 3 repair).
 */
public final class Entity
{
  // draw order of the target types: lower ones are drawn first, under the others
  public static final byte[] drawOrder = {2, 2, 2, 0, 0, 0, 1, 1, 1, 0};

  // distance of a ship's guns from its centre: 0..2 the mirrored pair, 3..5 the bow gun, by size
  public static final int[] flakOffsets = {18, 30, 50, 20, 40, 80};

  // per weapon: blast radius past a target's half size, and damage
  public static final int[] blastRadius = {24, 64, 20, 32};
  /**
   * Both tables are indexed by the bomb's subtype, the weapon 0..3.
   */
  public static final int[] blastDamage = {100, 300, 100, 200};

  // achievements counted per destroyed aircraft, ship, gun and building
  private static final int[] killAchievements = {0, 3, 5, 6};

  // how near the craft must be for a gun to fire, or to take a power-up
  public static final int fireRange = 160;
  private static final int pickupRange = 24;
  private static final int flakDamage = 30;

  public byte kind;
  public byte subtype;
  public boolean alive = true;
  public boolean onRadar = false;
  public long spawnTime;

  // position in 10-bit fixed point
  private int x;
  private int y;
  private int dir;
  private int hull;
  private int guns;
  private int speed;
  private int timer;
  private long nextShot;
  private Entity owner;

  /**
   * x and y hold pixels shifted left by 10: 100 px is stored as 102400.
   */
  public int getX()
  { return x >> 10; }

  public int getY()
  { return y >> 10; }

  public void setPosition(int x, int y, int dir)
  {
    this.x = x << 10;
    this.y = y << 10;
    this.dir = dir;
  }

  public void setType(byte kind, byte subtype)
  {
    this.kind = kind;
    this.subtype = subtype;
    // a bomb keeps half the craft's speed while it falls
    if (kind == 3)
      speed = GameCanvas.craft.speed / 2;
    if (kind == 4)
    {
      hull = 1;
      // The gun binds to the live target nearest its own position, so setPosition must come before
      // setType and the gun must be spawned after its ship.
      owner = nearestTarget();
    }
  }

  /** guns: damage of each shot, 0 for none; destroyed: starts as a wreck. */
  public void setStats(int hull, int guns, boolean destroyed)
  {
    this.hull = hull;
    this.guns = guns;
    alive = !destroyed;
    onRadar = alive;
  }

  public void update()
  {
    switch (kind)
    {
      case 0:
        if (alive)
          shoot(guns, subtype);
        else if (timer++ < 250 && timer % ResourceList.dropIntervals[subtype % 3] == 1)
          GameCanvas.spawnSmoke(getX(), getY());
        break;
      case 1:
      case 5:
        // Bursts and explosions last 9 updates.
        if (++timer > 8)
          alive = false;
        break;
      case 3:
        if (alive)
        {
          // speed is in 1/1024 px per update: speed 2048 at heading 0 moves 2 px right. y is
          // subtracted because 90 points up the screen while screen y grows downwards.
          x += (speed * Trig.cos(dir)) >> 10;
          y -= (speed * Trig.sin(dir)) >> 10;
          if (++timer >= ResourceList.bombDelays[subtype])
            explode();
        }
        break;
      case 4:
        if (owner == null || !owner.alive)
          alive = false;
        else if (alive)
          shoot(flakDamage, owner.subtype);
        break;
      case 6:
        if (GameCanvas.gameTime - spawnTime > 1500)
          alive = false;
        break;
      case 7:
        // distanceTo is squared, so it is compared with 24 * 24 = 576.
        if (alive && distanceTo(GameCanvas.craft.getX(), GameCanvas.craft.getY()) < pickupRange * pickupRange)
          pickUp();
        break;
    }
  }

  public void draw(Graphics g)
  {
    int sx = getX() - TileMap2.getViewX();
    int sy = getY() - TileMap2.getViewY();
    switch (kind)
    {
      case 0:
        // ships bob on the water
        if (alive && subtype >= 3 && subtype <= 5)
          sy += ResourceList.bobOffsets[(int) (GameCanvas.gameTime / 40 % 24)];
        (subtype == 9 ? GameCanvas.buildingSheet : GameCanvas.unitSheets[subtype])
            .draw(g, alive ? 0 : 1, sx, sy, dir > 90 && dir < 270 ? 2 : 0);
        break;
      case 1:
        GameCanvas.effectSheet.draw(g, 5, sx, sy, 0);
        break;
      case 2:
        GameCanvas.effectSheet.draw(g, 6, sx, sy, 0);
        break;
      case 3:
        // The bomb steps through frames 0, 1, 2 over its fall and stays on 2 until it explodes.
        GameCanvas.bombSheets[subtype].draw(g, Math.min(2, timer * 3 / ResourceList.bombDelays[subtype]), sx, sy, 0);
        break;
      case 4:
        GameCanvas.unitSheets[6].draw(g, 0, sx, sy, 0);
        break;
      case 5:
        GameCanvas.effectSheet.draw(g, Math.min(3, timer / 2), sx, sy, 0);
        break;
      case 6:
        // smoke rises as it fades
        GameCanvas.effectSheet.draw(g, 4, sx, sy - (int) ((GameCanvas.gameTime - spawnTime) / 100), 0);
        break;
      case 7:
        GameCanvas.powerUpSheet.draw(g, subtype, sx, sy, 0);
        break;
    }
  }

  /** A bomb's end: every target and gun within reach takes its damage; it counts as a hit or a miss. */
  private void explode()
  {
    alive = false;
    boolean hit = false;
    for (int i = 0; i < GameCanvas.entities.length; i++)
    {
      Entity e = GameCanvas.entities[i];
      if (e != null && e.alive && (e.kind == 0 || e.kind == 4) && e.inReach(getX(), getY(), blastRadius[subtype]))
      {
        hit = true;
        // A gun's hull is 1 from setType, so any blast that reaches it destroys it.
        e.hull -= blastDamage[subtype];
        if (e.hull <= 0)
          e.destroy(subtype);
      }
    }
    if (hit)
      GameCanvas.hits++;
    else
      GameCanvas.misses++;
    GameCanvas.spawnExplosion(getX(), getY(), subtype);
  }

  private boolean inReach(int bx, int by, int blast)
  {
    // Reach is measured from the target's centre: a 40 px target and blast 24 are hit within 44
    // px.
    int reach = size() / 2 + blast;
    return distanceTo(bx, by) < reach * reach;
  }

  /** Destroys this target or gun; a target scores, counts and leaves debris and smoke. */
  public void destroy(int weapon)
  {
    alive = false;
    onRadar = false;
    timer = 0;
    // Guns score nothing and leave no debris.
    if (kind != 0)
      return;
    int category = subtype / 3;
    GameCanvas.score += GameCanvas.levelPoints[subtype];
    GameCanvas.kills++;
    GameCanvas.stats[3 + category]++;
    GameCanvas.advanceAchievement(killAchievements[category]);
    // subtype % 3 == 2 is the big size of each unit type.
    if (subtype < 9 && subtype % 3 == 2)
      GameCanvas.advanceAchievement(9);
    if (weapon != 0)
      GameCanvas.advanceAchievement(10);
    GameCanvas.spawnDebris(getX(), getY(), subtype);
  }

  private void pickUp()
  {
    alive = false;
    if (subtype == 3)
      GameCanvas.craft.resetHealth();
    else
      GameCanvas.craft.setWeapon((byte) (subtype + 1));
    GameCanvas.stats[7]++;
    GameCanvas.advanceAchievement(4);
  }

  /** Fires at the craft when it is near and the gun has reloaded. */
  private void shoot(int damage, int type)
  {
    Tank craft = GameCanvas.craft;
    if (damage > 0 && GameCanvas.gameTime >= nextShot
        && distanceTo(craft.getX(), craft.getY()) < fireRange * fireRange)
    {
      // reloadTimes is in seconds. For a gun, type is its owner's subtype.
      nextShot = GameCanvas.gameTime + ResourceList.reloadTimes[type] * 1000L;
      craft.setHealth(craft.health - damage);
      GameCanvas.spawnSpark(craft.getX(), craft.getY(), 0);
    }
  }

  private int size()
  {
    if (subtype == 9)
      return GameCanvas.buildingSheet.frameWidth(0);
    return ResourceList.unitSizes[subtype < 0 ? 6 : subtype];
  }

  private int distanceTo(int px, int py)
  {
    int dx = px - getX(), dy = py - getY();
    return dx * dx + dy * dy;
  }

  private Entity nearestTarget()
  {
    Entity nearest = null;
    for (int i = 0; i < GameCanvas.entities.length; i++)
    {
      Entity e = GameCanvas.entities[i];
      if (e != null && e.kind == 0 && e.alive
          && (nearest == null || distanceTo(e.getX(), e.getY()) < distanceTo(nearest.getX(), nearest.getY())))
        nearest = e;
    }
    return nearest;
  }
}
