package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Places a mission's targets and power-ups, and tells when its objectives are done.
 * <p>
 * Level data (level + number): unsigned byte count, then per item its type (byte: 0..8 a unit,
 * 9 a building, 10..13 a power-up), x and y in pixels and heading in degrees (shorts). Ships get
 * their guns set round them.
 */
public final class WaveSpawner
{
  // one per kind of target the mission holds: aircraft, ships, guns, buildings
  public Objective[] objectives = new Objective[0];

  public void loadLevel(int level, Entity[] entities)
  {
    boolean[] present = new boolean[4];
    int count = 0;
    try
    {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(
          ResourceLoader.getInstance().loadBytes("level" + level, false)));
      // Entities are spawned while they are read, so if the data ends early the items read so far
      // stay placed.
      for (int items = in.readUnsignedByte(); items > 0; items--)
      {
        byte type = in.readByte();
        int x = in.readShort(), y = in.readShort(), dir = in.readShort();
        if (type >= 10)
        {
          placePowerUp(entities, x, y, (byte) (type - 10));
          continue;
        }
        // small, medium and big units take one, two and three bombs; buildings two and never fire
        GameCanvas.spawnUnit(x, y, type, dir, type == 9 ? 200 : 100 * (type % 3 + 1), type == 9 ? 0 : 20 + 10 * (type % 3));
        if (type >= 3 && type <= 5)
        {
          // The first call sets the mirrored pair at flakOffsets 0..2 and the second the bow gun
          // at 3..5.
          GameCanvas.spawnFlak(x, y, dir, type - 3);
          GameCanvas.spawnFlak(x, y, dir, type);
        }
        // type / 3 gives the category: 0 aircraft, 1 ships, 2 guns, 3 the building.
        if (!present[type / 3])
          count++;
        present[type / 3] = true;
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    // Objectives follow category order, not the order in the data.
    objectives = new Objective[count];
    count = 0;
    for (int category = 0; category < 4; category++)
      if (present[category])
        objectives[count++] = new Objective(category);
  }

  private static void placePowerUp(Entity[] entities, int x, int y, byte kind)
  {
    // A power-up is left out when no slot is free.
    for (int i = 0; i < entities.length; i++)
      if (entities[i] == null)
      {
        entities[i] = new Entity();
        entities[i].setPosition(x, y, 0);
        entities[i].setType((byte) 7, kind);
        return;
      }
  }

  public boolean isCleared()
  {
    for (int i = 0; i < objectives.length; i++)
      if (!objectives[i].isDone())
        return false;
    return true;
  }

  /** Destroys every target left, as bombs would. */
  public void destroyAll()
  {
    for (int i = 0; i < GameCanvas.entities.length; i++)
    {
      Entity e = GameCanvas.entities[i];
      // Weapon 0 adds no achievement 10.
      if (e != null && e.kind == 0 && e.alive)
        e.destroy(0);
    }
  }

  /** Destroy every target of one kind: 0 aircraft, 1 ships, 2 guns, 3 buildings. */
  public static final class Objective
  {
    private final int category;

    Objective(int category)
    { this.category = category; }

    public boolean isDone()
    {
      for (int i = 0; i < GameCanvas.entities.length; i++)
      {
        Entity e = GameCanvas.entities[i];
        if (e != null && e.kind == 0 && e.alive && e.subtype / 3 == category)
          return false;
      }
      return true;
    }

    public String getLabel()
    { return GameCanvas.strings[66 + category]; }
  }
}
