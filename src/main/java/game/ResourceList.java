/*
 * Holds fixed name lists and number tables that other game code reads by index. Several tables
 * share lengths: nine unit entries and four bomb entries.
 */
package game;

public final class ResourceList
{

    /**
     * Nine unit sheets, the same count as in reloadTimes and unitSizes.
     */
    public static final String[] unitSheetNames = 
    {
        "aircraft_small", "aircraft_medium", "aircraft_big", "ship_small", "ship_medium", "ship_big", "gun_small", "gun_medium", "gun_big"
    };

    /**
     * Four bomb sheets, the same count as in bombDelays.
     */
    public static final String[] bombSheetNames = 
    {
        "bomb1", "megabomb", "triplebomb", "fastbomb"
    };

    /**
     * A 24-step cycle falling from 3 to 0 and back, with most values held for two steps.
     */
    public static final int[] bobOffsets = 
    {
        3, 2, 2, 1, 1, 0, 0, 1, 1, 2, 2, 3, 3, 2, 2, 
        1, 1, 0, 0, 1, 1, 2, 2, 3
    };

    public static final int[] reloadTimes = 
    {
        4, 4, 4, 8, 8, 8, 5, 6, 5
    };

    /**
     * A 48-step cycle sweeping between 7 and 1 and back, mostly in pairs.
     */
    public static final int[] turretFrames = 
    {
        7, 6, 6, 5, 5, 4, 4, 3, 3, 2, 2, 1, 1, 2, 2, 
        3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 6, 6, 5, 5, 4, 
        4, 3, 3, 2, 2, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 
        6, 6, 7
    };

    public static final int[] scorePos = 
    {
        66, -25
    };

    public static final int[] ammoPos = 
    {
        -148, -59
    };

    public static final int[] radarPos = 
    {
        -52, -50
    };

    public static final int[] unitSizes = 
    {
        30, 48, 96, 54, 108, 198, 24, 36, 60
    };

    public static final int[] dropIntervals = 
    {
        24, 15, 12
    };

    public static final int[] bombDelays = 
    {
        18, 36, 12, 18
    };

    /**
     * The only non-final table here, so other code can change it at run time.
     */
    public static long timeLimit = 35000L;

}
