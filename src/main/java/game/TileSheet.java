package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Grid-based sprite sheet renderer.
 * <p>
 * A sprite sheet is a single image divided into a grid of equal-sized cells.
 * Each cell contains one sprite/tile frame. Cells are numbered left-to-right,
 * top-to-bottom starting from 0.
 * </p>
 *
 * <pre>
 *   Example 168×120 sheet with 24×24 cells (7 columns, 5 rows = 35 cells):
 *   +---+---+---+---+---+---+---+
 *   | 0 | 1 | 2 | 3 | 4 | 5 | 6 |
 *   +---+---+---+---+---+---+---+
 *   | 7 | 8 | 9 |10 |11 |12 |13 |
 *   +---+---+---+---+---+---+---+
 *   |14 |15 |16 |17 |18 |19 |20 |
 *   ...
 * </pre>
 *
 * Index -1 draws a cell filled with black.
 */
public final class TileSheet {

    // ── Indices of the last three cells of the sheet ────────
    public static int firstSpecial  = 0;
    /**
     * Set by each TileSheet construction to the last three cells of that sheet; the most recently
     * loaded sheet wins.
     */
    public static int secondSpecial = 1;
    public static int thirdSpecial  = 2;

    // ── Instance data ───────────────────────────────────────
    private Image sheet;        // Sprite sheet image
    private int   cellWidth  = 24;
    private int   cellHeight = 24;
    private int   columns;
    private int   rows;
    private int   cellCount;

    // ── Constructor ─────────────────────────────────────────

    /**
     * Loads and parses a sprite sheet image.
     *
     * @param filename image filename
     */
    public TileSheet(String filename) {
        this.sheet = ResourceLoader.loadImage(filename);

        // Partial cells at the right and bottom edges are ignored by integer division. A 170×50
        // image gives 7 columns, 2 rows.
        this.columns   = this.sheet.getWidth()  / cellWidth;
        this.rows      = this.sheet.getHeight() / cellHeight;
        this.cellCount = this.columns * this.rows;

        firstSpecial  = cellCount - 3;
        secondSpecial = cellCount - 2;
        thirdSpecial  = cellCount - 1;
    }

    // ── Drawing ─────────────────────────────────────────────

    /**
     * Draws a cell at the given screen position with optional transformation.
     *
     * @param g      Graphics context
     * @param screenX screen x position
     * @param screenY screen y position
     * @param cellIndex cell index (0 to cellCount-1), or -1 for a black cell
     * @param flags  transformation flags (see Sprite class)
     */
    public final void draw(Graphics g, int screenX, int screenY, int cellIndex, int flags) {
        drawCell(g, screenX, screenY, cellIndex, flags);
    }

    /**
     * Draws one cell with optional flip / rotate transformation.
     *
     * @param g        Graphics context
     * @param screenX  screen x
     * @param screenY  screen y
     * @param cellIdx  cell index, or -1 for a black cell
     * @param transform transformation flags
     */
    private final void drawCell(Graphics g, int screenX, int screenY,
                                int cellIdx, int transform) {
        // Index -1 fills the cell with black
        if (cellIdx == -1) {
            g.setColor(0x000000);
            g.fillRect(screenX, screenY, cellWidth, cellHeight);
            return;
        }

        // Row-major index: with 7 columns, cell 9 is col 2, row 1, source (48, 24).
        int col   = cellIdx % columns;
        int srcX  = col * cellWidth;
        int row   = cellIdx / columns;
        int srcY  = row * cellHeight;

        if (transform != 0) {           // Transformed draw of the cell region
            // Resets the clip because the previous untransformed draw may have left it set to a
            // single cell.
            g.setClip(0, 0, 1000, 1000);
            try {
                g.drawRegion(sheet, srcX, srcY, cellWidth, cellHeight,
                             transform, screenX, screenY, Graphics.TOP | Graphics.LEFT);
            } catch (Exception e) {
                // Errors from drawRegion are swallowed, so the cell is simply not drawn.
                System.out.println("error");
            }
        } else {                   // Whole sheet drawn, clipped to the cell
            // Draws the entire sheet shifted so the wanted cell lands at screenX/screenY; the clip
            // hides the rest. The clip is left narrowed afterwards.
            g.setClip(screenX, screenY, cellWidth, cellHeight);
            g.drawImage(sheet, screenX - col * cellWidth,
                               screenY - row * cellHeight, Graphics.TOP | Graphics.LEFT);
        }
    }
}
