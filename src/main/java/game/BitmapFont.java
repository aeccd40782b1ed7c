package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Proportional font drawn from one strip of glyph pictures.
 * <p>
 * Data layout: byte line height, byte line gap, short glyph count, then per glyph its char (short),
 * x in the strip (short) and width (byte), then the strip as PNG bytes up to the end.
 * Anchors are the MIDP Graphics bits; a box of width and height 0 places text at a point.
 */
public final class BitmapFont
{
  public int lineHeight;
  public int lineGap;

  private Image strip;
  // per char 0..255: its glyph, or -1
  private final short[] glyphOf = new short[256];
  private short[] glyphX;
  private byte[] glyphWidth;

  public BitmapFont(byte[] data, int offset)
  {
    try
    {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
      lineHeight = in.readByte();
      lineGap = in.readByte();
      int count = in.readShort();
      glyphX = new short[count];
      glyphWidth = new byte[count];
      for (int i = 0; i < 256; i++)
        glyphOf[i] = -1;
      for (int i = 0; i < count; i++)
      {
        // Only the low byte of the char is kept, so codes above 255 land on 0..255, and a later
        // glyph with the same low byte replaces the earlier one.
        glyphOf[in.readShort() & 0xFF] = (short) i;
        glyphX[i] = in.readShort();
        glyphWidth[i] = in.readByte();
      }
      // The header takes 4 bytes and each glyph 5 (short char, short x, byte width), so with 96
      // glyphs the PNG starts 484 bytes after offset.
      int start = offset + 4 + count * 5;
      strip = Image.createImage(data, start, data.length - start);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  private int glyph(char c)
  { return c < 256 ? glyphOf[c] : -1; }

  private int charWidth(char c)
  {
    int g = glyph(c);
    // A char without a glyph takes the width of the space glyph, or 0 if the font has no space.
    return g < 0 ? (glyph(' ') < 0 ? 0 : glyphWidth[glyph(' ')]) : glyphWidth[g];
  }

  private int width(char[] text, int start, int end)
  {
    int w = 0;
    for (int i = start; i < end; i++)
      w += charWidth(text[i]);
    return w;
  }

  /**
   * Splits text into lines no wider than width, at spaces where it can and inside a word where a
   * word alone is wider; '\n' always breaks. Each line is {start, end}, end exclusive.
   */
  public short[][] wrapText(char[] text, int width)
  {
    // Every line but the last consumes at least one char, so text.length + 1 slots always suffice.
    short[][] lines = new short[text.length + 1][];
    int count = 0;
    int start = 0;
    // The <= lets text ending in '\n' get a trailing empty line, and lets empty text come out as
    // the single line {0, 0}.
    while (start <= text.length)
    {
      int end = start;
      int lastSpace = -1;
      int w = 0;
      while (end < text.length && text[end] != '\n')
      {
        w += charWidth(text[end]);
        // The end > start check puts at least one char on every line even when that char is wider
        // than width, so the loop always moves on.
        if (w > width && end > start)
          break;
        if (text[end] == ' ')
          lastSpace = end;
        end++;
      }
      int next = end + 1;
      // When the line stops on a space or a '\n', that char ends the line and next skips it.
      if (end < text.length && text[end] != '\n' && text[end] != ' ')
      {
        // the line is full: break at the last space, else inside the word
        if (lastSpace > start)
        {
          end = lastSpace;
          next = lastSpace + 1;
        }
        else
          next = end;
      }
      // The short casts limit text to 32767 chars.
      lines[count++] = new short[] {(short) start, (short) end};
      start = next;
    }
    short[][] result = new short[count][];
    System.arraycopy(lines, 0, result, 0, count);
    return result;
  }

  /** Draws count lines from firstLine on, the first one's top at y, each placed in x..x+width. */
  public void drawLines(Graphics g, char[] text, short[][] lines, int x, int y, int width, int anchor, int firstLine, int count)
  {
    for (int i = firstLine; i < firstLine + count && i < lines.length; i++)
    {
      // A negative line index draws nothing but still moves y down, leaving a blank row.
      if (i >= 0)
        drawLine(g, text, lines[i][0], lines[i][1], x, y, width, anchor);
      y += lineHeight + lineGap;
    }
  }

  /** Wraps text to w and places the block in the box. */
  public void drawText(Graphics g, char[] text, int x, int y, int w, int h, int anchor)
  { drawBlock(g, text, wrapText(text, w), x, y, w, h, anchor); }

  public void drawText(Graphics g, String text, int x, int y, int w, int h, int anchor)
  { drawText(g, text.toCharArray(), x, y, w, h, anchor); }

  /** One line, not wrapped, placed in the box. */
  public void drawString(Graphics g, String text, int x, int y, int w, int h, int anchor)
  { drawBlock(g, text.toCharArray(), new short[][] {{0, (short) text.length()}}, x, y, w, h, anchor); }

  public void drawString(Graphics g, String text, int x, int y, int anchor)
  { drawString(g, text, x, y, 0, 0, anchor); }

  private void drawBlock(Graphics g, char[] text, short[][] lines, int x, int y, int w, int h, int anchor)
  {
    // Gaps fall only between lines: 3 lines of height 12 with gap 2 make 3 * 14 - 2 = 40.
    int blockHeight = lines.length * (lineHeight + lineGap) - lineGap;
    if ((anchor & Graphics.VCENTER) != 0)
      y += (h - blockHeight) / 2;
    else if ((anchor & Graphics.BOTTOM) != 0)
      y += h - blockHeight;
    drawLines(g, text, lines, x, y, w, anchor, 0, lines.length);
  }

  private void drawLine(Graphics g, char[] text, int start, int end, int x, int y, int width, int anchor)
  {
    // With a point box (width 0), centring shifts the line left by half its own width.
    if ((anchor & Graphics.HCENTER) != 0)
      x += (width - width(text, start, end)) / 2;
    else if ((anchor & Graphics.RIGHT) != 0)
      x += width - width(text, start, end);
    for (int i = start; i < end; i++)
    {
      int glyph = glyph(text[i]);
      // Zero-width glyphs only advance x, by their width of 0.
      if (glyph >= 0 && glyphWidth[glyph] > 0)
        g.drawRegion(strip, glyphX[glyph], 0, glyphWidth[glyph], lineHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
      x += charWidth(text[i]);
    }
  }
}
