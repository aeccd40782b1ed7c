package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one picture, each with an anchor offset: the frame's top-left corner lies at the
 * drawing point plus the offset, so HUD frames can hang off a screen corner and the craft's body
 * quarter off its centre. A mirroring transform turns the offset with the frame.
 * <p>
 * Data layout (version 1): short frame count, then per frame x, y, width, height and the anchor
 * offset dx, dy as shorts, then the picture as PNG bytes up to the end.
 */
public final class SpriteSheet
{
  private Image image;
  private short[] frames;

  /**
   * @param version  the data layout; 1 is the only one
   * @param anchored false draws every frame from its top-left corner, ignoring the offsets
   */
  public SpriteSheet(byte[] data, int offset, int version, boolean anchored)
  {
    try
    {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
      int count = in.readShort();
      frames = new short[count * 6];
      for (int i = 0; i < frames.length; i++)
        frames[i] = in.readShort();
      if (!anchored)
        for (int f = 0; f < count; f++)
          frames[f * 6 + 4] = frames[f * 6 + 5] = 0;
      // 2 bytes of count plus 12 per frame: with 10 frames the PNG starts 122 bytes after offset.
      int start = offset + 2 + frames.length * 2;
      image = Image.createImage(data, start, data.length - start);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Draws a frame at x, y with a MIDP Sprite transform: 0 none, 1 mirrored upside down, 2
   * mirrored, 3 turned half round.
   */
  public void draw(Graphics g, int frame, int x, int y, int transform)
  {
    int i = frame * 6;
    int w = frames[i + 2], h = frames[i + 3];
    int left = x + frames[i + 4], top = y + frames[i + 5];
    if (transform == 2 || transform == 3)
      left = x - frames[i + 4] - w;
    if (transform == 1 || transform == 3)
      top = y - frames[i + 5] - h;
    g.drawRegion(image, frames[i], frames[i + 1], w, h, transform, left, top, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * The frame index is not checked against the count.
   */
  public int frameWidth(int frame)
  { return frames[frame * 6 + 2]; }

  public int frameHeight(int frame)
  { return frames[frame * 6 + 3]; }
}
