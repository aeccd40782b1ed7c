package game;

/**
 * Whole-degree sine and cosine scaled by 1024, so callers shift products right by 10. Angles grow
 * counter-clockwise: 90 points up the screen.
 */
public final class Trig
{
  // sin(0..90) * 1024, rounded
  private static final short[] QUARTER = new short[91];

  static
  {
    // CLDC 1.1 has Math.sin; the table is filled once
    for (int d = 0; d <= 90; d++)
      QUARTER[d] = (short) Math.floor(Math.sin(Math.toRadians(d)) * 1024 + 0.5);
  }

  public static int sin(int deg)
  {
    // Brings any angle, negative ones included, into 0..359: -30 becomes 330.
    deg = ((deg % 360) + 360) % 360;
    if (deg <= 90) return QUARTER[deg];
    if (deg <= 180) return QUARTER[180 - deg];
    if (deg <= 270) return -QUARTER[deg - 180];
    return -QUARTER[360 - deg];
  }

  public static int cos(int deg)
  { return sin(deg + 90); }
}
