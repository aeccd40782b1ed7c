/*
 * Checks that scores, game progress and statistics survive a save and load through the record
 * store, and that a damaged or missing record loads as zeros. Game.call runs GameCanvas's load and
 * save actions by name with a record index from 0 to 2 and returns what the action returned.
 */
package game;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import z.playw.ibomber.Mid;

public class RecordsTest
{
  private static void records(String action, int index) throws Exception
  {
    Game.call(action, new Object[] {new Integer(index)});
  }

  @Test
  public void scoresProgressAndStatisticsGoRoundTheRecordStore() throws Exception
  {
    Game.boot();
    records("loadRecords", 0);
    // One value in each group is set, saved, cleared and then loaded again, so each index must
    // restore its own group.
    GameCanvas.highScores[3][1] = 420;
    GameCanvas.unlockedLevels = 2;
    GameCanvas.achievements[5][1] = 17;
    GameCanvas.stats[4] = 9;
    for (int i = 0; i < 3; i++)
      records("saveRecords", i);
    GameCanvas.highScores[3][1] = 0;
    GameCanvas.unlockedLevels = 0;
    GameCanvas.achievements[5][1] = 0;
    GameCanvas.stats[4] = 0;
    for (int i = 0; i < 3; i++)
      assertEquals(Boolean.TRUE, Game.call("loadRecords", new Object[] {new Integer(i)}));
    assertEquals(420, GameCanvas.highScores[3][1]);
    assertEquals(2, GameCanvas.unlockedLevels);
    assertEquals(17, GameCanvas.achievements[5][1]);
    assertEquals(9, GameCanvas.stats[4]);
  }

  @Test
  public void aBrokenOrMissingRecordStartsFromZero() throws Exception
  {
    Game.boot();
    GameCanvas.stats[4] = 9;
    ByteArrayOutputStream broken = new ByteArrayOutputStream();
    // Three bytes are too short to read, so loading fails, the statistics fall back to zero and
    // the record is written back at 40 bytes.
    broken.write(new byte[] {0, 0, 1});
    Mid.writeRecord("st189", broken);
    assertEquals(Boolean.FALSE, Game.call("loadRecords", new Object[] {new Integer(2)}));
    assertEquals(0, GameCanvas.stats[4]);
    assertEquals(40, Mid.openRecord("st189").available());
    // With the store for index 1 deleted, loading it fails and resets unlockedLevels to 0.
    javax.microedition.rms.RecordStore.deleteRecordStore("gd189");
    GameCanvas.unlockedLevels = 3;
    assertEquals(Boolean.FALSE, Game.call("loadRecords", new Object[] {new Integer(1)}));
    assertEquals(0, GameCanvas.unlockedLevels);
  }
}
