package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The ground of a mission: layers of tile indices over 24x24 cells of a TileSheet.
 * <p>
 * Map data (NAME + level): unsigned byte columns, unsigned byte rows, the craft's start x, y in
 * pixels and heading in degrees as shorts, then the tiles of layer 0 row by row, one byte each.
 * The other layers start empty.
 */
public final class TileMap
{
  private final byte[][] layers;
  private final TileSheet[] tilesets;
  private int columns;
  private int rows;
  private int startX;
  private int startY;
  private int startHeading;

  public TileMap(byte layerCount, byte tilesetCount)
  {
    layers = new byte[layerCount][];
    tilesets = new TileSheet[tilesetCount];
  }

  public void loadMap(String name, int level)
  {
    try
    {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(
          ResourceLoader.getInstance().loadBytes(name + level, false)));
      // Read as unsigned, so a map can have up to 255 columns and 255 rows.
      columns = in.readUnsignedByte();
      rows = in.readUnsignedByte();
      startX = in.readShort();
      startY = in.readShort();
      startHeading = in.readShort();
      for (int i = 0; i < layers.length; i++)
        layers[i] = new byte[columns * rows];
      in.readFully(layers[0]);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  public void loadTileset(int index, String file)
  { tilesets[index] = new TileSheet(file); }

  /** Paints the cell at row, col with its top-left at x, y; cells off the map are black. */
  public void paintTile(Graphics g, int layer, int x, int y, int row, int col)
  {
    int tile = -1;
    if (row >= 0 && row < rows && col >= 0 && col < columns)
      tile = layers[layer][row * columns + col];
    // Cells off the map pass tile -1.
    tilesets[0].draw(g, x, y, tile, 0);
  }

  public int getWidth()
  { return columns * 24; }

  public int getHeight()
  { return rows * 24; }

  /** Puts the craft at the map's start point and heading. */
  public void reset()
  { GameCanvas.craft.placeAt(startX, startY, startHeading); }
}
