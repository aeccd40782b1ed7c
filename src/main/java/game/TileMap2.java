package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap2
{
  public static int edgeGap = 0;
  public static boolean needsRedraw = false;
  public static Image buffer;
  public static Graphics bufferGraphics;
  public static int tilesAcross, tilesDown;
  private static int topRow;
  private static int leftCol;
  private static int minX = 0, minY = 0, maxX = 0, maxY = 0;
  public static int viewTileX, viewTileY;
  public static int viewX, viewY;
  public static int viewWidth, viewHeight;
  private static int halfWidth, halfHeight;
  private static int centerX, centerY;

  public final void drawMap(Graphics graphics, int arg1, int arg2) {
    drawWrappedTiles(graphics, arg1, arg2 + 0);
    graphics.setColor(0xffff00);
  }

  public final void render()
  {
    if (buffer == null)
      createBuffer(352, 416, (byte) 24, (byte) 24);

    setViewport(0, 0, 352, 416);
    redrawAll();
  }

  public final void follow()
  { centerOn(GameCanvas.craft.getX(), GameCanvas.craft.getY()); applyScroll(); }

  private static void setViewport(int newViewX, int newViewY, int width, int height)
  {
    viewWidth = width;
    viewHeight = height;
    // The view center is half the viewport, so a 352 by 416 view uses 176 and 208.
    centerX = (halfWidth = viewWidth >> 1);
    centerY = (halfHeight = viewHeight >> 1);

    setBounds(0, 0, GameCanvas.tileMap.getWidth() - 1, GameCanvas.tileMap.getHeight() - 1);
    centerOn(newViewX, newViewY);
    viewTileX = computeTileX();
    viewTileY = computeTileY();
  }

  private static void setBounds(int minx, int miny, int maxx, int maxy)
  {
    // Bounds reach half a screen past each map edge, so the view can center on corner tiles.
    minX = minx - halfWidth;
    minY = miny - halfHeight;
    maxX = maxx + halfWidth;
    maxY = maxy + halfHeight;
  }

  private static void centerOn(int x, int y)
  { clampView(x - centerX, y - centerY); }

  /**
   * Keeps the view inside the extended bounds; the max check runs last and wins if the map is
   * smaller than the view.
   */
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

    if (getViewY() < 0 && getViewY() % 24 != 0)
      offset = 1;

    return getViewY() / 24 - offset;
  }

  /**
   * Sub-tile pixel offset of the view, 0..23 when viewTileX matches the current view.
   */
  public static int pixelOffsetX()
  { return getViewX() - viewTileX * 24; }

  public static int pixelOffsetY()
  { return getViewY() - viewTileY * 24; }

  private static final void drawTile(Graphics gfx, int tx, int ty, int px, int py)
  {
    gfx.setClip(0, 0, buffer.getWidth(), buffer.getHeight());
    GameCanvas.tileMap.paintTile(gfx, 0, ty * 24, tx * 24, px, py);
  }

  private final void fillRightColumns(byte columnsMoved)
  {
    int tileY = computeTileY();
    int columnNumber = computeTileX();
    int tile_x = newLeftCol;
    int tilex = columnNumber;

    for(int i = 0; i < Math.abs(columnsMoved); ++i) {
      int tiley = tileY;
      int tile_y = topRow;
      for(int tile = 0; tile < TileMap2.tilesDown; ++tile) {
        drawTile(bufferGraphics, tile_y, tile_x, tiley, tilex);

        ++tiley;
        tile_y = (tile_y + 1) % TileMap2.tilesDown;
      }

      ++tilex;
      tile_x = (tile_x + 1) % TileMap2.tilesAcross;
    }
  }

  public int newLeftCol;

  private final void fillLeftColumns(byte x)
  {
    int tileY = computeTileY();
    int totalColumns = computeTileX() + tilesAcross;
    int tile_x = this.prevLeftCol;
    int tilex = totalColumns - x;
    for(int i = 0; i < x; ++i) {
      int tiley = tileY;
      int tile_y = topRow;
      for(int tile = 0; tile < TileMap2.tilesDown; ++tile) {
        drawTile(bufferGraphics, tile_y, tile_x, tiley, tilex);

        ++tiley;
        tile_y = (tile_y + 1) % TileMap2.tilesDown;
      }

      ++tilex;
      tile_x = (tile_x + 1) % TileMap2.tilesAcross;
    }
  }

  public int newTopRow;

  private final void fillBottomRows(byte rowsMoved)
  {
    int tileY = computeTileY();
    int columnNumber = computeTileX();
    int tile_y = newTopRow;
    int tiley = tileY;

    for(int i = 0; i < Math.abs(rowsMoved); ++i) {
      int tilex = columnNumber;
      int tile_x = leftCol;

      for(int tile = 0; tile < TileMap2.tilesAcross; ++tile) {
        drawTile(bufferGraphics, tile_y, tile_x, tiley, tilex);

        ++tilex;
        tile_x = (tile_x + 1) % TileMap2.tilesAcross;
      }

      ++tiley;
      tile_y = (tile_y + 1) % TileMap2.tilesDown;
    }
  }

  public static int prevTopRow;
  private static void fillTopRows(byte y) {
    int rowNumber = computeTileY() + tilesDown;
    int tileX = computeTileX();
    int tile_y = prevTopRow;
    int tiley = rowNumber - y;
    for(int i = 0; i < y; ++i) {
      int tilex = tileX;
      int tile_x = leftCol;
      for(int tile = 0; tile < TileMap2.tilesAcross; ++tile) {
        drawTile(bufferGraphics, tile_y, tile_x, tiley, tilex);

        ++tilex;
        tile_x = (tile_x + 1) % TileMap2.tilesAcross;
      }

      ++tiley;
      tile_y = (tile_y + 1) % TileMap2.tilesDown;
    }
  }

  // The buffer wraps around, so it is drawn as four quadrants
  private static void drawWrappedTiles(Graphics gfx, final int x_offset, final int y_offset) {
    int left_x,
        left_y,
        right_x,
        right_y,

        up_x,
        up_y,
        down_x,
        down_y,

        buffer_x,
        buffer_y,
        clip_x,
        clip_y,
        clip_width,
        clip_height;

    // Splits the wrapped buffer at the origin column and row; the four drawImage calls place each
    // quadrant so the tiles appear in map order.
    left_x = tilesAcross - leftCol;
    left_y = tilesDown - topRow;

    right_x = leftCol * 24;
    right_y = left_x * 24;

    up_x = topRow * 24;
    up_y = left_y * 24;

    buffer_x = x_offset - right_x;
    buffer_y = y_offset - up_x;

    clip_x = x_offset + right_y;
    clip_y = y_offset - up_x;

    clip_width = 352;
    clip_height = 416;

    gfx.setClip(0, 0, clip_width, clip_height);
    gfx.drawImage(buffer, buffer_x, buffer_y, Graphics.TOP | Graphics.LEFT);

    gfx.drawImage(buffer, clip_x, clip_y, Graphics.TOP | Graphics.LEFT);

    down_x = x_offset - right_x;
    down_y = y_offset + up_y;

    gfx.drawImage(buffer, down_x, down_y, Graphics.TOP | Graphics.LEFT);

    left_x = x_offset + right_y;
    left_y = y_offset + up_y;

    gfx.drawImage(buffer, left_x, left_y, Graphics.TOP | Graphics.LEFT);
  }

  private static void createBuffer(int width, int height, byte tileColumns, byte tileRows)
  {
    // One or two spare tiles past the screen size let a partly scrolled view stay covered; 352/24
    // leaves a remainder, giving 16 columns, and 416/24 gives 19 rows.
    tilesAcross = width / tileColumns + (width % tileColumns == 0 ? 1 : 2);
    tilesDown = height / tileRows + (height % tileRows == 0 ? 1 : 2);

    buffer = Image.createImage(tilesAcross * tileColumns, tilesDown * tileRows);
    bufferGraphics = buffer.getGraphics();
  }

  private static void redrawAll()
  {
    int tileX, tileY;
    int columnsDrawn = 0, rowsDrawn = 0;

    leftCol = 0;
    topRow = 0;
    int firstTileY = computeTileY();
    int firstTileX = computeTileX();

    // A full redraw resets the wrap origin to 0,0 and paints every buffer cell from the current
    // top-left tile.
    for (rowsDrawn = 0, tileY = firstTileY; rowsDrawn < tilesDown; tileY += 1)
    {
      for (columnsDrawn = 0, tileX = firstTileX; columnsDrawn < tilesAcross; tileX += 1)
      { drawTile(bufferGraphics, rowsDrawn, columnsDrawn, tileY, tileX); columnsDrawn += 1; }

      rowsDrawn += 1;
    }
  }
  public byte[] scrollDelta = new byte[2];

  private int computeScroll() {
    int dirX = 0;
    int newTileX = computeTileX();
    int newTileY = computeTileY();

    // Tile movement since the last scroll, cast to byte, so moves above 127 tiles in one frame
    // wrap around.
    scrollDelta[0] = (byte)(newTileX - viewTileX);
    scrollDelta[1] = (byte)(newTileY - viewTileY);

    switch(scrollDelta[0]) {
      case 0:
        break;
      default:
        dirX = scrollDelta[0] > 0 ? 1 << 1 : 1;
        break;
    }

    switch(scrollDelta[1]) {
      case 0:
        break;
      default:
        dirX |= scrollDelta[1] > 0 ? 1 << 3 : 1 << 2;
        break;
    }

    // A pending redraw request repaints the whole buffer from the current view, so no rows or
    // columns are left to fill.
    if (needsRedraw) {
      redrawAll();
      viewTileX = newTileX;
      viewTileY = newTileY;
      scrollDelta[0] = scrollDelta[1] = 0;
      dirX |= 2;
      needsRedraw = false;
    }

    return dirX;
  }

  public int prevLeftCol;

  private void applyScroll() {
    int dir = 0;
    if ((dir = computeScroll()) == 0)
      return;

    if (scrollDelta[1] != 0)
    {
      // Moves the wrap origin row modulo tilesDown; a negative result is brought back into
      // 0..tilesDown-1.
      if (scrollDelta[1] > 0)
        newTopRow = (topRow + scrollDelta[1]) % tilesDown;
      else if ((newTopRow = topRow + scrollDelta[1]) < 0)
        newTopRow += tilesDown;

      // The previous origin is kept because fillTopRows starts writing at the old slot, which now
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

    // Rows are filled after both origins are updated, so the row loops already use the new
    // leftCol.
    if (scrollDelta[1] != 0)
    {
      if (scrollDelta[1] > 0)
        fillTopRows(scrollDelta[1]);
      else
        fillBottomRows(scrollDelta[1]);

      // The view tile is only updated after filling, since the fill methods compare it with the
      // tile index before the move.
      viewTileY = computeTileY();
    }

    if (scrollDelta[0] != 0)
    {
      if (scrollDelta[0] > 0)
        fillLeftColumns(scrollDelta[0]);
      else
        fillRightColumns(scrollDelta[0]);

      viewTileX = computeTileX();
    }
  }
}
