/*
 * Scrolls the tile map behind a 352x416 view using an off-screen ring buffer of tiles that is one
 * or two tiles larger than the view on each axis. render must run first: it creates the buffer,
 * places the view and fills every slot. follow then centers the view on GameCanvas.craft. When the
 * view crosses tile edges, it rotates the ring origin (topRow, leftCol) and repaints only the
 * newly exposed rows and columns. drawMap copies the buffer in four pieces, so the wrapped origin
 * shows at the top left. Most state is static and shared.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap2
{
  public static int edgeGap = 0;
  /**
   * Consumed and cleared inside computeScroll, which then repaints the whole buffer.
   */
  public static boolean needsRedraw = false;
  public static Image buffer;
  public static Graphics bufferGraphics;
  public static int tilesAcross, tilesDown;
  /**
   * Buffer slots holding the top-left visible tile; the ring origin.
   */
  private static int topRow;
  private static int leftCol;
  /**
   * View limits in pixels, widened by half a view on each side, so map edges can scroll to the
   * view center.
   */
  private static int minX = 0, minY = 0, maxX = 0, maxY = 0;
  /**
   * Tile index of the view's top-left corner as of the last fill; scroll deltas are measured from
   * it.
   */
  public static int viewTileX, viewTileY;
  public static int viewX, viewY;
  public static int viewWidth, viewHeight;
  private static int halfWidth, halfHeight;
  private static int centerX, centerY;

  public final void drawMap(Graphics graphics, int x, int y) {
    drawWrappedTiles(graphics, x, y);
    graphics.setColor(0xffff00);
  }

  /**
   * setViewport(0,0) centers on 0,0, so clampView receives -176,-208, which equal minX and minY.
   * The map origin therefore starts at the view center.
   */
  public final void render()
  {
    if (buffer == null)
      createBuffer(352, 416, (byte) 24, (byte) 24);

    setViewport(0, 0, 352, 416);
    redrawAll();
  }

  public final void follow()
  { centerOn(GameCanvas.craft.getX(), GameCanvas.craft.getY()); applyScroll(); }

  /**
   * halfWidth and halfHeight must be set before setBounds, which uses them.
   */
  private static void setViewport(int newViewX, int newViewY, int width, int height)
  {
    viewWidth = width;
    viewHeight = height;
    centerX = (halfWidth = viewWidth >> 1);
    centerY = (halfHeight = viewHeight >> 1);

    setBounds(0, 0, GameCanvas.tileMap.getWidth() - 1, GameCanvas.tileMap.getHeight() - 1);
    centerOn(newViewX, newViewY);
    viewTileX = computeTileX();
    viewTileY = computeTileY();
  }

  /**
   * For a map W pixels wide, minX is -176 and maxX is W-1+176. clampView then keeps viewX between
   * -176 and W-177.
   */
  private static void setBounds(int minx, int miny, int maxx, int maxy)
  {
    minX = minx - halfWidth;
    minY = miny - halfHeight;
    maxX = maxx + halfWidth;
    maxY = maxy + halfHeight;
  }

  private static void centerOn(int x, int y)
  { clampView(x - centerX, y - centerY); }

  private static void clampView(int x, int y)
  { viewX = Math.min(Math.max(x, minX), maxX - viewWidth); viewY = Math.min(Math.max(y, minY), maxY - viewHeight); }

  public static final int getViewX()
  { return viewX; }

  public static final int getViewY()
  { return viewY; }

  public static final int getScrollLimit()
  { return viewHeight - edgeGap; }

  // Tile index that rounds towards negative infinity
  private static int computeTileX()
  {
    int offset = 0;

    // Java division truncates toward zero, so -5/24 gives 0; taking one off gives -1. An exact
    // multiple such as -24 divides evenly and keeps -1.
    if (getViewX() < 0 && getViewX() % 24 != 0)
      offset = 1;

    return getViewX() / 24 - offset;
  }

  private static int computeTileY()
  {
    int offset = 0;

    // Same floor rule as computeTileX, applied to Y.
    if (getViewY() < 0 && getViewY() % 24 != 0)
      offset = 1;

    return getViewY() / 24 - offset;
  }

  /**
   * Pixel offset into the first visible tile, from 0 to 23. For example, viewX -5 is in tile -1,
   * giving an offset of 19.
   */
  public static int pixelOffsetX()
  { return getViewX() - viewTileX * 24; }

  public static int pixelOffsetY()
  { return getViewY() - viewTileY * 24; }

  private static final void drawTile(Graphics gfx, int bufferRow, int bufferCol, int mapRow, int mapCol)
  {
    // The clip is reset to the whole buffer before every tile, so an earlier clip cannot cut it.
    gfx.setClip(0, 0, buffer.getWidth(), buffer.getHeight());
    GameCanvas.tileMap.paintTile(gfx, 0, bufferCol * 24, bufferRow * 24, mapRow, mapCol);
  }

  private final void fillColumnsLeft(byte columnsMoved)
  {
    // Called with a negative count after applyScroll has set leftCol to newLeftCol. It fills
    // |count| columns from the new left edge rightward, using the already-rotated topRow.
    int firstMapRow = computeTileY();
    int bufferCol = newLeftCol;
    int mapCol = computeTileX();

    for(int i = 0; i < Math.abs(columnsMoved); ++i) {
      int mapRow = firstMapRow;
      int bufferRow = topRow;
      for(int tile = 0; tile < tilesDown; ++tile) {
        drawTile(bufferGraphics, bufferRow, bufferCol, mapRow, mapCol);

        ++mapRow;
        bufferRow = (bufferRow + 1) % tilesDown;
      }

      ++mapCol;
      bufferCol = (bufferCol + 1) % tilesAcross;
    }
  }

  public int newLeftCol;

  private final void fillColumnsRight(byte columnsMoved)
  {
    int firstMapRow = computeTileY();
    int bufferCol = prevLeftCol;
    // The slots that scrolled off the left now hold the new right edge. For example, with 16
    // columns, a move of 1 and new tile X 10, map column 25 goes into the old leftCol slot.
    int mapCol = computeTileX() + tilesAcross - columnsMoved;
    for(int i = 0; i < columnsMoved; ++i) {
      int mapRow = firstMapRow;
      int bufferRow = topRow;
      for(int tile = 0; tile < tilesDown; ++tile) {
        drawTile(bufferGraphics, bufferRow, bufferCol, mapRow, mapCol);

        ++mapRow;
        bufferRow = (bufferRow + 1) % tilesDown;
      }

      ++mapCol;
      bufferCol = (bufferCol + 1) % tilesAcross;
    }
  }

  public int newTopRow;

  private final void fillRowsAbove(byte rowsMoved)
  {
    // Rows are written starting at the new top slot, using map rows from the new top tile
    // downward.
    int firstMapCol = computeTileX();
    int bufferRow = newTopRow;
    int mapRow = computeTileY();

    for(int i = 0; i < Math.abs(rowsMoved); ++i) {
      int mapCol = firstMapCol;
      int bufferCol = leftCol;

      for(int tile = 0; tile < tilesAcross; ++tile) {
        drawTile(bufferGraphics, bufferRow, bufferCol, mapRow, mapCol);

        ++mapCol;
        bufferCol = (bufferCol + 1) % tilesAcross;
      }

      ++mapRow;
      bufferRow = (bufferRow + 1) % tilesDown;
    }
  }

  public static int prevTopRow;
  private static void fillRowsBelow(byte rowsMoved) {
    int firstMapCol = computeTileX();
    int bufferRow = prevTopRow;
    // With 19 rows, topRow 18 and a move of 2, the new rows go into slots 18 and 0. These hold map
    // rows Y+17 and Y+18, where Y is the new top tile.
    int mapRow = computeTileY() + tilesDown - rowsMoved;
    for(int i = 0; i < rowsMoved; ++i) {
      int mapCol = firstMapCol;
      int bufferCol = leftCol;
      for(int tile = 0; tile < tilesAcross; ++tile) {
        drawTile(bufferGraphics, bufferRow, bufferCol, mapRow, mapCol);

        ++mapCol;
        bufferCol = (bufferCol + 1) % tilesAcross;
      }

      ++mapRow;
      bufferRow = (bufferRow + 1) % tilesDown;
    }
  }

  // The buffer wraps around, so it is drawn as four quadrants
  private static void drawWrappedTiles(Graphics gfx, final int x, final int y) {
    int columnsToEdge,
        rowsToEdge,
        originX,
        widthToEdge,
        originY,
        heightToEdge,

        leftX,
        topY,
        rightX,
        bottomY;

    // Example: leftCol 3 gives originX 72 and widthToEdge 312. The first copy at x-72 shows slots
    // 3..15 from x, and the copy at x+312 shows slots 0..2 after them; rows work the same way.
    columnsToEdge = tilesAcross - leftCol;
    rowsToEdge = tilesDown - topRow;

    originX = leftCol * 24;
    widthToEdge = columnsToEdge * 24;

    originY = topRow * 24;
    heightToEdge = rowsToEdge * 24;

    leftX = x - originX;
    topY = y - originY;

    rightX = x + widthToEdge;

    // Parts of the four copies falling outside the 352x416 clip are discarded.
    gfx.setClip(0, 0, 352, 416);
    gfx.drawImage(buffer, leftX, topY, Graphics.TOP | Graphics.LEFT);

    gfx.drawImage(buffer, rightX, topY, Graphics.TOP | Graphics.LEFT);

    bottomY = y + heightToEdge;

    gfx.drawImage(buffer, leftX, bottomY, Graphics.TOP | Graphics.LEFT);

    gfx.drawImage(buffer, rightX, bottomY, Graphics.TOP | Graphics.LEFT);
  }

  private static void createBuffer(int width, int height, byte tileWidth, byte tileHeight)
  {
    // One spare tile when the view size divides evenly, two otherwise. 352/24 leaves 16 and 416/24
    // leaves 8, which gives 16 by 19 tiles, a 384x456 image.
    tilesAcross = width / tileWidth + (width % tileWidth == 0 ? 1 : 2);
    tilesDown = height / tileHeight + (height % tileHeight == 0 ? 1 : 2);

    buffer = Image.createImage(tilesAcross * tileWidth, tilesDown * tileHeight);
    bufferGraphics = buffer.getGraphics();
  }

  private static void redrawAll()
  {
    int tileX, tileY;
    int columnsDrawn = 0, rowsDrawn = 0;

    // The ring origin resets to 0, so slot (r,c) holds map tile (firstY+r, firstX+c).
    leftCol = 0;
    topRow = 0;
    int firstTileY = computeTileY();
    int firstTileX = computeTileX();

    for (rowsDrawn = 0, tileY = firstTileY; rowsDrawn < tilesDown; tileY += 1)
    {
      for (columnsDrawn = 0, tileX = firstTileX; columnsDrawn < tilesAcross; tileX += 1)
      { drawTile(bufferGraphics, rowsDrawn, columnsDrawn, tileY, tileX); columnsDrawn += 1; }

      rowsDrawn += 1;
    }
  }
  /**
   * Tile change per axis since the last fill, stored as bytes.
   */
  public byte[] scrollDelta = new byte[2];

  private int computeScroll() {
    // Bit 0 or 1 marks a left or right move; bit 2 or 3 marks an up or down move. A result of 0
    // means the view is still on the same tiles.
    int directions = 0;
    int newTileX = computeTileX();
    int newTileY = computeTileY();

    scrollDelta[0] = (byte)(newTileX - viewTileX);
    scrollDelta[1] = (byte)(newTileY - viewTileY);

    switch(scrollDelta[0]) {
      case 0:
        break;
      default:
        directions = scrollDelta[0] > 0 ? 1 << 1 : 1;
        break;
    }

    switch(scrollDelta[1]) {
      case 0:
        break;
      default:
        directions |= scrollDelta[1] > 0 ? 1 << 3 : 1 << 2;
        break;
    }

    // A pending redraw request repaints the whole buffer from the current view, so no rows or
    // columns are left to fill.
    if (needsRedraw) {
      redrawAll();
      viewTileX = newTileX;
      viewTileY = newTileY;
      scrollDelta[0] = scrollDelta[1] = 0;
      // Sets the result nonzero even though both deltas are now zero.
      directions |= 2;
      needsRedraw = false;
    }

    return directions;
  }

  public int prevLeftCol;

  /**
   * Both origins are rotated before any fill. Column fills therefore use the new topRow, and row
   * fills use the new leftCol with the new view's tiles.
   */
  private void applyScroll() {
    if (computeScroll() == 0)
      return;

    if (scrollDelta[1] != 0)
    {
      if (scrollDelta[1] > 0)
        newTopRow = (topRow + scrollDelta[1]) % tilesDown;
      else if ((newTopRow = topRow + scrollDelta[1]) < 0)
        newTopRow += tilesDown;

      // The previous origin is kept because fillRowsBelow starts writing at the old slot, which now
      // holds the newly exposed row.
      prevTopRow = topRow;
      topRow = newTopRow;
    }

    if (scrollDelta[0] != 0)
    {
      if (scrollDelta[0] > 0)
        newLeftCol = (leftCol + scrollDelta[0]) % tilesAcross;
      else if ((newLeftCol = leftCol + scrollDelta[0]) < 0)
        newLeftCol += tilesAcross;

      prevLeftCol = leftCol;
      leftCol = newLeftCol;
    }

    if (scrollDelta[1] != 0)
    {
      if (scrollDelta[1] > 0)
        fillRowsBelow(scrollDelta[1]);
      else
        fillRowsAbove(scrollDelta[1]);

      // The tile index is updated only after the fill, so the next computeScroll measures from
      // what the buffer now holds.
      viewTileY = computeTileY();
    }

    if (scrollDelta[0] != 0)
    {
      if (scrollDelta[0] > 0)
        fillColumnsRight(scrollDelta[0]);
      else
        fillColumnsLeft(scrollDelta[0]);

      viewTileX = computeTileX();
    }
  }
}
