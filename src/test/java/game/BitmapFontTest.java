/*
 * Checks BitmapFont.wrapText on the "smallfont" resource: lines fit the width, breaks at spaces
 * drop the space, newlines always break, and a word wider than the line is split without losing
 * characters.
 */
package game;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class BitmapFontTest
{
  private static BitmapFont font;

  @BeforeClass
  public static void load() throws Exception
  {
    // Boots the headless emulator first, so Image.createImage in the font's constructor has a MIDP
    // display to work with.
    Game.boot();
    font = new BitmapFont(ResourceLoader.getInstance().loadBytes("smallfont", false), 0);
  }

  private static String[] lines(String text, int width)
  {
    short[][] lines = font.wrapText(text.toCharArray(), width);
    String[] result = new String[lines.length];
    for (int i = 0; i < lines.length; i++)
      result[i] = text.substring(lines[i][0], lines[i][1]);
    return result;
  }

  @Test
  public void wrapsAtSpacesWithinTheWidthAndBreaksAtNewLines()
  {
    assertTrue(font.lineHeight > 10);
    String[] one = lines("Sink all the ships", 1000);
    assertEquals(1, one.length);
    String[] narrow = lines("Sink all the ships", 80);
    assertTrue(narrow.length > 1);
    StringBuffer joined = new StringBuffer();
    for (int i = 0; i < narrow.length; i++)
    {
      // A break at a space ends the line at the space and starts the next line after it, so no
      // line keeps the space.
      assertFalse(narrow[i].startsWith(" ") || narrow[i].endsWith(" "));
      assertEquals(1, lines(narrow[i], 80).length);
      joined.append(i == 0 ? "" : " ").append(narrow[i]);
    }
    assertEquals("Sink all the ships", joined.toString());
    // For "Score\n\n42" the lines are {0,5}, {6,6} and {7,9}; the middle one is empty because the
    // second '\n' breaks at once.
    assertArrayEquals(new String[] {"Score", "", "42"}, lines("Score\n\n42", 1000));
    // Empty text still gives one line, {0,0}, because the loop runs while start <= length.
    assertArrayEquals(new String[] {""}, lines("", 100));
  }

  @Test
  public void aWordWiderThanTheLineIsSplit()
  {
    // "Demolisher" has no space, so the break falls inside the word.
    String[] parts = lines("Demolisher", 30);
    assertTrue(parts.length > 1);
    StringBuffer joined = new StringBuffer();
    for (int i = 0; i < parts.length; i++)
      joined.append(parts[i]);
    assertEquals("Demolisher", joined.toString());
  }
}
