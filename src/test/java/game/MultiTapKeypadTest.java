/*
 * Tests MultiTapKeypad on its own, built from a '^'-separated table of the letters each key cycles
 * through. It checks how key codes are turned into queued chars with event types, how taps cycle
 * letters and time out, and how reset differs from clear. JUnit makes a new instance for each test
 * method, so each test starts with a fresh keypad.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class MultiTapKeypadTest
{
  private final MultiTapKeypad keypad = new MultiTapKeypad("0^1^ABC2^DEF3^GHI4^JKL5^MNO6^PQRS7^TUV8^WXYZ9^*^#");

  @Test
  public void keyCodesBecomeCharsQueuedInOrderWithTheirEventType()
  {
    // Each code is paired with the char it becomes. Every keyDown and keyUp pair queues two
    // events, read back as type 0 and then type 1.
    int[] codes = {-6, -7, -5, -3, -4, -1, -2, -8, '*', '#', '0'};
    char[] chars = {0, 1, 2, 3, 4, 5, 6, 9, '*', '#', '0'};
    for (int i = 0; i < codes.length; i++)
    {
      keypad.keyDown(codes[i]);
      keypad.keyUp(codes[i]);
    }
    // Code -10 has no mapping, so it queues nothing and nothing is left pending once the events
    // above have been drained.
    keypad.keyDown(-10);
    for (int i = 0; i < codes.length; i++)
    {
      assertEquals(chars[i], keypad.nextKey());
      assertEquals(0, keypad.eventType);
      assertEquals(chars[i], keypad.nextKey());
      assertEquals(1, keypad.eventType);
    }
    assertFalse(keypad.pending);
  }

  @Test
  public void digitsTypeLettersByMultiTapAndResetKeepsTheBufferButClearEmptiesIt() throws Exception
  {
    // P Q R S 7, then round again
    for (int i = 0; i < 5; i++)
      keypad.keyDown('7');
    assertEquals("7", keypad.buffer.toString());
    keypad.keyDown('7');
    assertEquals("P", keypad.buffer.toString());
    keypad.keyDown('2');
    assertEquals("PA", keypad.buffer.toString());
    // Waiting past the tap timeout commits A, so the next '2' starts a new letter.
    Thread.sleep(1100);
    keypad.keyDown('2');
    assertEquals("PAA", keypad.buffer.toString());
    keypad.keyDown('1');
    // Group 1 holds the single char 1, so a second tap leaves it as it is.
    keypad.keyDown('1');
    assertEquals("PAA1", keypad.buffer.toString());
    keypad.reset();
    assertFalse(keypad.pending);
    assertEquals("PAA1", keypad.buffer.toString());
    keypad.keyDown('5');
    keypad.clear();
    assertFalse(keypad.pending);
    assertEquals("", keypad.buffer.toString());
  }
}
