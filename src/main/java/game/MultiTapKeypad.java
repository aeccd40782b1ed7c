package game;

import java.util.Vector;

/**
 * Key queue between the UI thread, which reports presses and releases, and the game thread, which
 * drains them. Key codes become chars: left soft 0, right soft 1, select 2, left 3, right 4, up 5,
 * down 6, clear 9, and the digits, '*' and '#' themselves. Digit presses also type letters into
 * buffer the way a phone keypad does: the same key again soon picks the next letter of its group.
 */
public final class MultiTapKeypad
{
  // a second press of the same key within this many ms changes the last letter
  private static final long TAP_TIMEOUT = 1000L;

  public StringBuffer buffer = new StringBuffer();
  public boolean pending = false;
  // 0 pressed, 1 released; callers write -100 after handling the event
  public int eventType = -100;

  private final String[] groups;
  private final Vector events = new Vector();
  private char lastTapKey = 0;
  private int tapIndex = 0;
  private long lastTapTime = 0L;

  /**
   * @param layout letter groups for the keys 0..9, '*' and '#', split at '^'; the last char of a
   *               group is the key's own
   */
  public MultiTapKeypad(String layout)
  { groups = GameCanvas.splitString(layout, '^'); }

  public void keyDown(int keyCode)
  {
    char key = toChar(keyCode);
    // 0xFFFF marks keys without a mapping; they are dropped.
    if (key == 0xFFFF) return;
    // Letters are typed on the calling thread when the key is pressed, before the key is queued.
    if (key >= '0' && key <= '9') type(key);
    push(0, key);
  }

  public void keyUp(int keyCode)
  {
    char key = toChar(keyCode);
    if (key != 0xFFFF) push(1, key);
  }

  /** Takes the oldest queued key and sets eventType to its kind. */
  public synchronized char nextKey()
  {
    // Call only while pending is true; elementAt(0) throws on an empty queue.
    int event = ((Integer) events.elementAt(0)).intValue();
    events.removeElementAt(0);
    pending = !events.isEmpty();
    eventType = event >> 16;
    return (char) (event & 0xFFFF);
  }

  /** Drops the queued keys and ends the current multi-tap. */
  public synchronized void reset()
  {
    events.removeAllElements();
    pending = false;
    eventType = -100;
    // Clearing lastTapKey makes the next digit start a new letter.
    lastTapKey = 0;
  }

  /** reset, and an empty buffer. */
  public void clear()
  {
    reset();
    buffer = new StringBuffer();
  }

  private synchronized void push(int type, char key)
  {
    // Type sits in the high 16 bits and the char in the low: a release of '5' is 1 << 16 | 0x35 =
    // 65589.
    events.addElement(new Integer(type << 16 | key));
    pending = true;
  }

  private void type(char key)
  {
    String group = groups[key - '0'];
    long now = System.currentTimeMillis();
    // The length check keeps a repeat tap after clear from writing into an empty buffer.
    if (key == lastTapKey && now - lastTapTime < TAP_TIMEOUT && buffer.length() > 0)
    {
      // With group "abc2", taps give a, b, c, 2, then a again.
      tapIndex = (tapIndex + 1) % group.length();
      buffer.setCharAt(buffer.length() - 1, group.charAt(tapIndex));
    }
    else
    {
      tapIndex = 0;
      buffer.append(group.charAt(0));
    }
    lastTapKey = key;
    lastTapTime = now;
  }

  private static char toChar(int keyCode)
  {
    switch (keyCode)
    {
      case -6: return 0;
      case -7: return 1;
      case -5: return 2;
      case -3: return 3;
      case -4: return 4;
      case -1: return 5;
      case -2: return 6;
      case -8: return 9;
      case '*':
      case '#':
        return (char) keyCode;
      default:
        return keyCode >= '0' && keyCode <= '9' ? (char) keyCode : 0xFFFF;
    }
  }
}
