package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.ibomber.Mid;

public final class GameCanvas extends Canvas {

    // ---------------------------------------------------------------
    // GAME STATE SYSTEM
    // ---------------------------------------------------------------

    // scrolls the visible part of the map
    public static TileMap2 camera = null;

    // places the enemies of the current level
    public static WaveSpawner spawner = null;

    // the ground tile map of the current level
    public static TileMap tileMap = null;

    // the player's craft
    public static Tank craft = null;

    public static SpriteSheet[] bombSheets = null;
    public static SpriteSheet[] unitSheets = null;
    // medals shown in the achievements list
    public static SpriteSheet medalSheet = null;
    // icons shown in the power-up list
    public static SpriteSheet powerUpSheet = null;
    public static SpriteSheet buildingSheet = null;
    public static SpriteSheet hudSheet = null;
    public static SpriteSheet craftSheet = null;
    public static SpriteSheet checkboxSheet = null;
    public static SpriteSheet effectSheet = null;

    // pictures of the tutorial pages
    public static Image[] tutorialImages = null;
    public static int tutorialPage = 0;

    // ---------------------------------------------------------------
    //  list of moving objects
    // ---------------------------------------------------------------

    // every active unit, projectile and effect; draw order follows the slot order
    public static Entity[] entities = new Entity[150];

    // highest occupied slot seen in the last update
    public static int lastEntityIndex = 0;

    // ---------------------------------------------------------------
    //  UI LAYER
    // ---------------------------------------------------------------

    public static DialogBox overlay = null;
    public static DialogBox dialog = null;
    public static DialogBox menu = null;

    public static final char[][] cheatCodes = {{'1', '1', '1'}, {'3', '3', '3'}, {'7', '7', '7'}};
    public static final int cheatCount = cheatCodes.length;

    // current position in the cheat sequence
    public static byte cheatIndex = -1;
    public static byte cheatPos = 0;

    public static boolean[] cheatDone = new boolean[cheatCount];

    // active screen (0 intro, 1 splash, 2 menu, 3 gameplay, 4 mission complete, 5 game over, 6 win, 7 tutorial)
    public static byte state = -1;

    // screen to switch to on the next update
    public static byte nextState = -1;

    // which menu is shown while in the menu screen
    public static byte menuId = 0;

    // set when no language was chosen yet
    public static boolean askLanguage = false;

    // gameplay sub-state: 0 waiting for start, 1 playing, 2 paused, 3 level cleared
    public static byte subState = 0;

    // sub-state before the game was paused
    public static byte previousSubState = -1;

    // when the splash screen was entered
    public static long splashStartTime = 0L;

    // radii of the rings drawn around the intro logo
    private int[] ringRadii = new int[2];
    private int[] secondRingRadii = new int[2];
    public static int ringColor = 0xFF00FF00;

    // ring animation pixel buffers for the intro logo
    public static int[][] ringPixels = new int[2][];

    public static int[] logoOverlay;
    // the 2 logos used in the intro
    public static Image zedImage;
    public static Image cobraImage;

    // position, size and centre of the logo
    public static int logoX;
    public static int logoY;
    public static int logoHeight;
    public static int logoWidth;
    public static int logoHalfWidth;
    public static int logoHalfHeight;

    // when the current intro phase started
    public static long ringStartTime;
    public static int introPhase = 0;

    public static int introColor = 0xFF000000;

    public static int introAccentColor = 0xFF95ED03;

    public static String[] strings;

    // cleared once the browser request failed
    public static boolean platformRequestOk = true;

    // ---------------------------------------------------------------
    //  GAME STATS AND TIMING
    // ---------------------------------------------------------------

    public static int currentLevel = 0;

    public static int unlockedLevels = 0;
    // set after the tutorial has been seen
    public static boolean bonusUnlocked = false;

    public static int score = 0;
    public static int kills = 0;
    public static int accuracy = 0;
    public static int misses = 0;
    public static int hits = 0;

    public static long elapsedMs = 0L;
    public static long lastTickTime = 0L;

    public static final int[] levelPoints = {50, 75, 100, 50, 75, 100, 50, 75, 100, 25};

    // bonus points for completing a level within time thresholds
    public static int[] timeBonuses = {500, 300, 150, 0};

    // bonus points for accuracy
    public static int[] accuracyBonuses = {500, 300, 150, 0};

    public static int[] stats = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    // per achievement: done flag, progress, goal, medal frame
    public static int[][] achievements = {{0, 0, 20, 9}, {0, 0, 1, 13}, {0, 0, 200, 5}, {0, 0, 15, 1}, {0, 0, 10, 2},
            {0, 0, 50, 10}, {0, 0, 50, 6}, {0, 0, 8, 14}, {0, 0, 5000, 11}, {0, 0, 10, 7}, {0, 0, 50, 3},
            {0, 0, 8, 15}};

    // ---------------------------------------------------------------
    //  MUSIC SETUP
    // ---------------------------------------------------------------

    public static byte currentMusic = -1;
    public static byte menuMusic;
    public static byte gameMusic;

    // tracks that should be playing
    public static boolean[] musicRequested = new boolean[2];

    // ---------------------------------------------------------------
    // IMAGE AND FONTS
    // ---------------------------------------------------------------

    // mission images shown in the level select screen
    public static Image[] missionImages = null;

    // the highlight drawn behind the selected menu item
    public static Image selectorImage;

    // background used for most menus
    public static Image backgroundImage;

    // names of the bitmap font files
    public static final String[] fontNames = {"bigfont", "smallfont", "dial_numbers"};

    // indices into fonts
    public static int headerFont = 1;
    public static int titleFont = 0;
    public static int numberFont = 0;
    public static int labelFont = 1;
    public static int dialogHeaderFont = 0;
    public static int textFont = 1;
    public static int hudFont = 2;

    public static BitmapFont[] fonts = null;

    // top scores per level
    public static int[][] highScores = null;

    // classic phone multi tap keypad
    public static MultiTapKeypad keypad = new MultiTapKeypad("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");

    public static boolean inputEnabled = true;

    // order in which the direction keys are held; 1 is the most recent, 0 is released
    public static int[] pressOrder = {0, 0, 0, 0, 0};

    // whether the menu assets are loaded
    private boolean assetsLoaded;

    // bitmask telling which soft key labels the current menu shows
    public static byte softKeyFlags = 0;
    public static boolean isLeftSoftEnabled;
    public static boolean isRightSoftEnabled;
    // title string per menu
    public static short[] menuTitles = {0, 6, 8, 7, 16, 10, 5, 21, 39, 96, 122, 97, 107, 35};
    // item strings per menu
    public static short[][] menuItemLists = {{5, 6, 96, 11, 16, 19}, {7, 8, 94}, Mid.languageIds, {25, 26},
            {17, 18, 122}, new short[0], new short[0], {22, 65, 7, 23}, new short[0], {10, 97, 107},
            new short[0], new short[0], new short[0]};
    public static short[] menuItems;
    // stack of up to four saved menus, ten bytes each
    public static byte[] menuStack = new byte[40];
    public static int menuStackTop = -1;
    public static Image splashImage = null;

    // x, y, width and height of the menu list
    public static int[] layoutBounds = new int[4];
    // loading bar progress
    public static int loadStep = 0;
    public static int loadTotal = 0;
    public static boolean loading = false;
    public static byte[] dataBuffer = null;
    public static int[][] pathBounds = null;
    public static final String[] recordNames = {"hs189", "gd189", "st189"};
    public static int hideCount = 0;
    public static int showCount = 0;
    public boolean drawReady;
    /**
     * TIME AND PAUSE SYSTEM
     */
    public static long gameTime = 0L;
    public static long inputCooldownTime = 0L;
    // when the level was cleared
    public static long clearedTime = 0L;
    public static long clearedDelay = 3000L;
    // set when the canvas was hidden during play
    public static boolean pauseNoticePending = false;
    private static PageScroller menuList;
    public static boolean debugMode = false;
    public static boolean showFps = false;
    public static boolean quitRequested = false;
    public static boolean running = false;
    // true when at least one update ran this frame
    public static boolean updating = false;
    // true while an update is running
    public static boolean processing = false;
    // the total time the app has been running
    public static long totalTimeMs = 0L;
    // the time of the previous call to updateDeltaTime()
    public static long lastFrameTime;
    public static int frameAccumulator;

    public static void advanceAchievement(int index) {
        if (index == 11 && state == 5) {
            achievements[index][0] = -1;
            saveRecords(1);
            return;
        }
        if (achievements[index][0] == 0) {
            int step = index == 8 ? score : 1;
            achievements[index][1] = Math.min(achievements[index][1] + step, achievements[index][2]);
            if (achievements[index][1] == achievements[index][2]) {
                achievements[index][0] = 1;
            }
        }
    }

    public GameCanvas() {
        drawReady = false;
        setFullScreen(true);
        clearPressOrder();
        requestState((byte) 0);
        applyPendingState();
    }

    private void setFullScreen(boolean full) {
        super.setFullScreenMode(full);
    }

    private static void matchCheatCode(char key) {
        if (cheatIndex != -1 && key == cheatCodes[cheatIndex][cheatPos]) {
            if (cheatIndex != -1 && ++cheatPos == cheatCodes[cheatIndex].length) {
                cheatDone[cheatIndex] = true;
                Mid.cheatsEnabled = true;
                cheatIndex = -1;
            }
            return;
        }

        cheatIndex = -1;
        for (byte b = 0; b < cheatCount; b++) {
            if (key == cheatCodes[b][0]) {
                cheatIndex = b;
                cheatPos = 1;
            }
        }
    }

    public final static void clearPressOrder() {
        for (int k = 0; k < pressOrder.length; ++k) {
            pressOrder[k] = 0;
        }
    }

    private static void markPressed(byte b) {
        for (int i = 0; i < pressOrder.length; ++i) {
            if (pressOrder[i] > 0) {
                ++pressOrder[i];
            }
        }
        pressOrder[b] = 1;
    }

    private static void releasePressed(byte b) {
        int press = pressOrder[b];
        pressOrder[b] = 0;
        for (int i = 0; i < pressOrder.length; ++i) {
            if (pressOrder[i] > press) {
                --pressOrder[i];
            }
        }
    }

    // advances the loading bar and redraws it
    private void tickLoad() {
        if (loading) {
            loadStep++;
            repaint();
            serviceRepaints();
        }
    }

    private static void loadLogo() {
        loading = true;
        loadTotal = 2;
        loadStep = 0;
        zedImage = ResourceLoader.loadImage("zed.png");
        cobraImage = ResourceLoader.loadImage("cobra_logo.png");
        logoHeight = zedImage.getHeight();
        logoWidth = zedImage.getWidth();
        logoHalfWidth = logoWidth >> 1;
        logoHalfHeight = logoHeight >> 1;
        logoX = 176 - (logoWidth >> 1);
        logoY = 208 - (logoHeight >> 1);
        loading = false;
    }

    private static void unloadLogo() {
        zedImage = null;
        cobraImage = null;
    }

    private void loadGameAssets() {
        if (assetsLoaded) {
            return;
        }

        loading = true;
        loadTotal = 5;
        loadTotal += 9;
        loadStep = 0;
        tickLoad();

        missionImages = new Image[9];
        for (int i = 0; i < 8; i++) {
            missionImages[i] = ResourceLoader.loadImage("mission" + i + ".png");
            tickLoad();
        }
        missionImages[8] = ResourceLoader.loadImage("mission_blocked.png");
        tickLoad();

        medalSheet = new SpriteSheet(ResourceLoader.getInstance().loadBytes("medals", false), 0, 1, true);
        tickLoad();

        selectorImage = ResourceLoader.loadImage("sel.png");
        tickLoad();

        if (backgroundImage == null) {
            backgroundImage = ResourceLoader.loadImage("mbg.png");
        }
        tickLoad();

        powerUpSheet = new SpriteSheet(ResourceLoader.getInstance().loadBytes("power_ups", false), 0, 1, true);
        tickLoad();

        assetsLoaded = true;
        loading = false;
    }

    private void unloadGameAssets() {
        if (!assetsLoaded) {
            return;
        }

        missionImages = null;
        medalSheet = null;
        System.gc();

        assetsLoaded = false;
    }

    private void loadFonts() {
        fonts = new BitmapFont[3];
        for (int i = 0; i < fonts.length; i++) {
            fonts[i] = new BitmapFont(ResourceLoader.getInstance().loadBytes(fontNames[i], false), 0);
            tickLoad();
        }
    }

    private void loadLevelAssets() {
        loading = true;
        loadTotal = 8 + ResourceList.bombSheetNames.length + ResourceList.unitSheetNames.length;
        loadStep = 0;
        tickLoad();

        tileMap = new TileMap((byte) 2, (byte) 1);
        tileMap.loadMap("map", currentLevel);
        tickLoad();

        tileMap.loadTileset(0, "tileset.png");
        tickLoad();

        if (camera == null) {
            camera = new TileMap2();
        }
        camera.render();
        tickLoad();

        bombSheets = new SpriteSheet[ResourceList.bombSheetNames.length];
        for (int i = 0; i < bombSheets.length; i++) {
            if (ResourceList.bombSheetNames[i] != null) {
                bombSheets[i] = new SpriteSheet(
                        ResourceLoader.getInstance().loadBytes(ResourceList.bombSheetNames[i], false), 0, 1, true);
            }
            tickLoad();
        }

        unitSheets = new SpriteSheet[ResourceList.unitSheetNames.length];
        for (int i = 0; i < unitSheets.length; i++) {
            unitSheets[i] = new SpriteSheet(
                    ResourceLoader.getInstance().loadBytes(ResourceList.unitSheetNames[i], false), 0, 1, true);
            tickLoad();
        }

        if (backgroundImage == null) {
            backgroundImage = ResourceLoader.loadImage("mbg.png");
        }

        buildingSheet = new SpriteSheet(ResourceLoader.getInstance().loadBytes("buildings", false), 0, 1, true);
        tickLoad();

        checkboxSheet = new SpriteSheet(ResourceLoader.getInstance().loadBytes("checkbox", false), 0, 1, true);
        tickLoad();

        effectSheet = new SpriteSheet(ResourceLoader.getInstance().loadBytes("fx", false), 0, 1, true);
        tickLoad();

        craftSheet = new SpriteSheet(ResourceLoader.getInstance().loadBytes("crosshair", false), 0, 1, true);
        tickLoad();

        loading = false;
    }

    private static void unloadLevelAssets() {
        tileMap = null;
        for (int i = 0; i < bombSheets.length; i++) {
            bombSheets[i] = null;
        }
        bombSheets = null;
        for (int i = 0; i < unitSheets.length; i++) {
            unitSheets[i] = null;
        }
        unitSheets = null;
        buildingSheet = null;
        checkboxSheet = null;
        craftSheet = null;
        entities = null;
        craft = null;
        camera = null;
        effectSheet = null;
        TileMap2.buffer = null;

        menuId = -1;
        System.gc();
    }

    private final void startMission() {
        requestState((byte) 3);
    }

    public final Object newSnapshot() {
        class Snapshot {
            public byte type;
            public int value;
            public int first;
            public int second;
            public int third;
        }
        return new Snapshot();
    }

    private void startNewGame() {
        score = 0;
        kills = 0;
        misses = 0;
        hits = 0;
        accuracy = 0;
        elapsedMs = 0;

        if (craft == null) {
            craft = new Tank();
        }
        craft.reset();

        entities = new Entity[150];

        tileMap.reset();
        camera.follow();

        if (spawner == null) {
            spawner = new WaveSpawner();
        }
        spawner.loadLevel(currentLevel, entities);

        loadRecords(2);

        setSubState((byte) 0);

        keypad.clear();
        clearPressOrder();
    }

    // loads the shared and the game strings of a language
    private static void loadLanguage(int lang, boolean save) {
        String[] gen = null;
        String[] lit = null;
        if (save) {
            Mid.language = lang;
            Mid.saveSettings();
        }
        gen = readLines("gen_lang" + Mid.languageSuffixes[Mid.language] + ".dat");
        lit = readLines("lang" + Mid.languageSuffixes[Mid.language] + ".dat");

        strings = new String[gen.length + lit.length];
        int i = 0;
        for (i = 0; i < gen.length; i++) {
            strings[i] = gen[i];
        }
        for (int j = 0; j < lit.length; j++) {
            strings[i + j] = lit[j];
        }
    }

    private static String replaceText(String str, String from, String to) {
        if (str.length() == 0) {
            return str;
        }

        int fromLength = from.length();
        if (fromLength == 0) {
            return str;
        }

        StringBuffer output = new StringBuffer();
        int index;
        while ((index = str.indexOf(from)) != -1) {
            if (index != 0) {
                output.append(str.substring(0, index)).append(to);
            } else {
                output.append(to);
            }
            str = str.substring(index + fromLength);
        }
        output.append(str);
        return output.toString();
    }

    // reads the newline terminated UTF-8 lines of a resource; '^' becomes a line break
    private static String[] readLines(String file) {
        try {
            byte[] tmp = ResourceLoader.getInstance().loadBytes(file, true);
            Vector vector = new Vector();

            ByteArrayInputStream in = new ByteArrayInputStream(tmp);

            ByteArrayOutputStream stm = new ByteArrayOutputStream();

            int tempInt;
            while ((tempInt = in.read()) != -1) {
                stm.write(tempInt);
                if (tempInt == '\n') {
                    vector.addElement(new String(stm.toByteArray(), "UTF-8"));
                    stm.reset();
                }
            }

            String[] lines = new String[vector.size()];
            for (int i = 0; i < vector.size(); i++) {
                lines[i] = (String) vector.elementAt(i);
                if (lines[i].endsWith("\r\n")) {
                    lines[i] = lines[i].substring(0, lines[i].length() - 2);
                }
                lines[i] = replaceText(lines[i], "^", "\n");
            }
            return lines;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean loadRecords(int index) {
        DataInputStream stream;

        if ((stream = Mid.openRecord(recordNames[index])) == null) {
            resetRecords(index);
            return false;
        }

        try {
            switch (index) {
                case 0: {
                    if (highScores == null) {
                        highScores = new int[8][5];
                    }
                    for (int i = 0; i < 8; i++) {
                        for (int j = 0; j < highScores[i].length; j++) {
                            highScores[i][j] = stream.readInt();
                        }
                    }
                }
                break;

                case 1: {
                    unlockedLevels = stream.readInt();
                    bonusUnlocked = stream.readBoolean();
                    for (int i = 0; i < 12; i++) {
                        achievements[i][0] = stream.readInt();
                        achievements[i][1] = stream.readInt();
                    }
                }
                break;
                case 2: {
                    for (int i = 0; i < 10; i++) {
                        stats[i] = stream.readInt();
                    }
                }
                break;
                default:
                    break;
            }
            return true;
        } catch (IOException e) {
            resetRecords(index);
            return false;
        }
    }

    private static void resetRecords(int index) {
        switch (index) {
            case 0: {
                if (highScores == null) {
                    highScores = new int[8][5];
                }
                for (int i = 0; i < 8; i++) {
                    for (int j = 0; j < highScores[i].length; j++) {
                        highScores[i][j] = 0;
                    }
                }
            }
            break;

            case 1: {
                unlockedLevels = 0;
                bonusUnlocked = false;
                for (int i = 0; i < 12; i++) {
                    achievements[i][0] = 0;
                    achievements[i][1] = 0;
                }
            }
            break;
            case 2: {
                for (int i = 0; i < 10; i++) {
                    stats[i] = 0;
                }
            }
            break;
            default:
                break;
        }
        saveRecords(index);
    }

    private static void saveRecords(int index) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            switch (index) {
                case 0: {
                    for (int i = 0; i < 8; i++) {
                        for (int j = 0; j < highScores[i].length; j++) {
                            out.writeInt(highScores[i][j]);
                        }
                    }
                }
                break;

                case 1: {
                    out.writeInt(unlockedLevels);
                    out.writeBoolean(bonusUnlocked);
                    for (int i = 0; i < 12; i++) {
                        out.writeInt(achievements[i][0]);
                        out.writeInt(achievements[i][1]);
                    }
                }
                break;

                case 2: {
                    for (int j = 0; j < 10; j++) {
                        out.writeInt(stats[j]);
                    }
                }
                break;
                default:
                    break;
            }

            Mid.writeRecord(recordNames[index], stream);

            out.close();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showNotify() {
        showCount++;
        updatePauseState();
    }

    public final void hideNotify() {
        hideCount++;
        updatePauseState();
    }

    private void updatePauseState() {
        if (menu == null && dialog == null
                && strings != null && !pauseNoticePending) {
            MusicPlayer.getInstance().stopAll();
            keypad.clear();
            pauseNoticePending = true;
        }
        if (quitRequested) {
            stopGame();
            Mid.instance.quit();
        }
    }

    public final void paint(Graphics graphics) {
        paintScreen(graphics);
    }

    private void paintScreen(Graphics graphics) {
        if (!running) {
            fillRect(graphics, 0, 0, 352, 416, 0xFF000000);
            return;
        }

        if (loading) {
            if (loadTotal > 0 && loadStep <= loadTotal && loadStep >= 0) {
                paintProgressBar(graphics);
            }
            return;
        }

        if (menu != null) {
            menu.paint(graphics);
            return;
        }
        if (overlay != null) {
            overlay.paint(graphics);
            return;
        }

        if (processing) {
            return;
        }

        switch (state) {
            case 0:
                paintIntro(graphics);
                break;
            case 1:
                paintSplash(graphics);
                break;
            case 2:
                paintMenu(graphics);
                break;
            case 3:
                paintGameplay(graphics);
                break;
            case 4:
                paintMissionComplete(graphics);
                break;
            case 5:
                paintGameOver(graphics);
                break;
            case 6:
                paintWin(graphics);
                break;
            case 7:
                paintTutorial(graphics);
                break;
            default:
                break;
        }
    }

    private static void paintSplash(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 352, 416);
        graphics.drawImage(splashImage, 176, 208, Graphics.HCENTER | Graphics.VCENTER);
        fonts[titleFont].drawText(graphics, strings[1], 0, 312, 352, 416, Graphics.TOP | Graphics.HCENTER);
    }

    private final void paintMenu(Graphics graphics) {
        paintBackground(graphics);
        graphics.setClip(0, 0, 352, 416);
        if (menuId == 14) {
            fonts[titleFont].drawText(graphics, strings[41 + currentLevel * 3 + 0], 0, 0, 352, 83, Graphics.HCENTER | Graphics.VCENTER);
        } else if (PageScroller.mode == 3) {
            fonts[titleFont].drawText(graphics, strings[41 + currentLevel * 3 + 1], 0, 0, 352, 83, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            fonts[titleFont].drawText(graphics, strings[menuTitles[menuId]], 0, 0, 352, 83, Graphics.HCENTER | Graphics.VCENTER);
        }

        paintMenuList(graphics, menuList);

        paintHints(graphics, softKeyFlags);
    }

    private void paintGameplay(Graphics graphics) {
        switch (subState) {
            case 0:
                // waiting for the player to start
                paintBlackScreen(graphics);
                fonts[titleFont].drawString(graphics, strings[1], 176, 208, Graphics.HCENTER | Graphics.VCENTER);
                return;
            case 1:
            case 2:
            case 3:
                fillRect(graphics, 0, 0, 352, 416, 0xFF0000);
                camera.drawMap(graphics, -TileMap2.pixelOffsetX(), -TileMap2.pixelOffsetY());
                if (entities != null) {
                    for (int b = 0; b < 150; b++) {
                        if (entities[b] != null) {
                            entities[b].draw(graphics);
                        }
                    }
                }

                graphics.setClip(0, 0, 352, 416);

                // blinking message after the level was cleared
                if (subState == 3 && (gameTime / 200) % 2 == 0) {
                    fonts[titleFont].drawText(graphics, strings[79], 0, 0, 352, 103, Graphics.HCENTER | Graphics.VCENTER);
                }
                // HUD
                craft.draw(graphics);
                break;
            default:
                break;
        }
    }

    public static void fillRect(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    private void paintIntro(Graphics graphics) {
        drawReady = false;
        fillRect(graphics, 0, 0, 352, 416, 0);
        switch (introPhase) {
            case 1:
            case 5:
                graphics.drawImage(zedImage, 176, 208, Graphics.HCENTER | Graphics.VCENTER);
                // fading overlay over the logo
                graphics.drawRGB(logoOverlay, 0, logoWidth, logoX, logoY, logoWidth, logoHeight, true);
                break;
            case 2:
            case 4:
                graphics.drawImage(zedImage, 176, 208, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 3:
                graphics.drawImage(zedImage, 176, 208, Graphics.HCENTER | Graphics.VCENTER);

                drawRingPulse(graphics, 0, gameTime, 0);
                if ((gameTime - ringStartTime) < 150) {
                    graphics.drawRGB(ringPixels[0], 0, 70, logoX + logoHalfWidth - 35, logoY + logoHalfHeight - 35, 70, 70, true);
                }
                // second ring starts 150 ms later
                if (gameTime - ringStartTime > 150) {
                    drawRingPulse(graphics, 1, gameTime - 150, (-10));
                    if (((gameTime - 150) - ringStartTime) < 100) {
                        graphics.drawRGB(ringPixels[1], 0, 70, logoX + logoHalfWidth - 35, logoY + logoHalfHeight - 35, 70, 70, true);
                    }
                }
                break;
            case 7:
                graphics.drawImage(cobraImage, 176, 208, Graphics.HCENTER | Graphics.VCENTER);
                break;
            default:
                break;
        }

        drawReady = true;
    }

    private void paintMenuList(Graphics graphics, PageScroller scroller) {
        int yOffset = scroller.computeOffset();

        graphics.setClip(0, PageScroller.areaTop, 352, PageScroller.areaHeight);
        for (int i = scroller.firstVisible; i <= scroller.lastVisible; i++) {
            boolean selected = scroller.scrollable ? i == scroller.focusIndex : false;
            paintMenuRow(graphics, i, yOffset, selected);
            yOffset += PageScroller.itemSpan(i);
        }
        if (menuId == 7) {
            graphics.setClip(0, 0, 352, 416);
        }

        if (scroller.overflows) {
            scroller.paint(graphics, 0xFFFFFF);
        }
    }

    private void paintMenuRow(Graphics graphics, int itemIndex, int yOffset, boolean selected) {
        switch (PageScroller.mode) {
            case 0:
                paintMenuItem(graphics, itemIndex, yOffset, selected);
                return;
            case 3:
                paintHighScoreRow(graphics, itemIndex, yOffset);
                break;
            case 4:
                paintMissionInfo(graphics, itemIndex, selected);
                return;
            case 6:
                if (menuId == 14) {
                    paintObjectiveRow(graphics, itemIndex, yOffset);
                    return;
                }
                paintAchievementRow(graphics, itemIndex, yOffset);
                return;
            case 7:
                // statistics
                paintStatRow(graphics, itemIndex, yOffset);
                return;
            case 8:
                paintPowerUpRow(graphics, itemIndex, yOffset);
                return;
            default:
                break;
        }
    }

    private static void paintMenuItem(Graphics graphics, int itemIndex, int yOffset, boolean selected) {
        String label = null;
        if (menuId == 2) {
            label = Mid.languageNames[itemIndex];
        } else if (menuItems[itemIndex] == 7 && menuId == 7) {
            // sound entry shows its current setting
            label = strings[menuItems[itemIndex]] + " ";

            if (Mid.soundEnabled) {
                label += strings[25];
            } else {
                label += strings[26];
            }
        } else {
            label = strings[menuItems[itemIndex]];
        }

        if (selected) {
            graphics.drawImage(selectorImage, 176, yOffset, Graphics.TOP | Graphics.HCENTER);
        }
        fonts[numberFont].drawString(graphics, label, 52, yOffset, Graphics.TOP | Graphics.LEFT);
    }

    private static void paintStatRow(Graphics graphics, int itemIndex, int yOffset) {
        String str = strings[menuItems[itemIndex]];
        if (itemIndex == 0) {
            // total play time as hh:mm:ss
            int seconds = stats[0];
            str += ": ";
            str += Tank.formatFixed(seconds / 3600, 2);
            seconds = seconds % 3600;
            str += ":";
            str += Tank.formatFixed(seconds / 60, 2);
            str += ":";
            str += Tank.formatFixed(seconds % 60, 2);
        } else if (itemIndex == 8) {
            // average accuracy
            str += ": ";
            str += stats[itemIndex] + "%";
        } else {
            str += ": ";
            str += stats[itemIndex];
        }
        fonts[labelFont].drawString(graphics, str, 176, yOffset, Graphics.HCENTER | Graphics.VCENTER);
    }

    private static void paintAchievementRow(Graphics graphics, int itemIndex, int yOffset) {
        if (achievements[itemIndex][0] == 1) {
            medalSheet.draw(graphics, achievements[itemIndex][3], 17, yOffset, 0);
        } else {
            medalSheet.draw(graphics, achievements[itemIndex][3] / 4 * 4, 17, yOffset, 0);
        }
        fonts[labelFont].drawText(graphics, strings[menuItems[itemIndex]],
                70, yOffset, 264, PageScroller.itemSizes[itemIndex], Graphics.TOP | Graphics.LEFT);
    }

    private static void paintObjectiveRow(Graphics graphics, int itemIndex, int yOffset) {
        if (spawner.objectives[itemIndex].isDone()) {
            checkboxSheet.draw(graphics, 1, 17, yOffset, 0);
        } else {
            checkboxSheet.draw(graphics, 0, 17, yOffset, 0);
        }

        fonts[labelFont].drawText(graphics, spawner.objectives[itemIndex].getLabel(),
                52, yOffset, 281, 62, Graphics.TOP | Graphics.LEFT);
    }

    private static void paintPowerUpRow(Graphics graphics, int itemIndex, int yOffset) {
        int iconYOffset = yOffset + (powerUpSheet.frameHeight(itemIndex) >> 1);
        powerUpSheet.draw(graphics, itemIndex, 176, iconYOffset, 0);
        fonts[labelFont].drawText(graphics, strings[menuItems[itemIndex]],
                0, iconYOffset, 352, PageScroller.itemSizes[itemIndex], Graphics.HCENTER | Graphics.VCENTER);
    }

    private static void paintMissionInfo(Graphics graphics, int index, boolean selected) {
        if (!selected) {
            return;
        }

        int missionStringStart = 41 + index * 3;

        String cutscene = strings[40];
        if (index <= unlockedLevels) {
            cutscene = strings[missionStringStart + 2];
        }

        graphics.drawImage(missionImages[index], 176, 187, Graphics.HCENTER | Graphics.VCENTER);

        // locked missions get the blocked overlay
        if (index > unlockedLevels) {
            graphics.drawImage(missionImages[8], 176, 187, Graphics.HCENTER | Graphics.VCENTER);
        }

        String briefing = strings[0 + missionStringStart] + "\n" + strings[1 + missionStringStart];
        fonts[textFont].drawText(graphics, briefing, 17, 62 + fonts[textFont].lineHeight, 318, 62, Graphics.HCENTER | Graphics.VCENTER);
        fonts[textFont].drawText(graphics, cutscene, 17, 249, 318, 104, Graphics.HCENTER | Graphics.VCENTER);
    }

    private static void paintHighScoreRow(Graphics graphics, int index, int yOffset) {
        fonts[numberFont].drawString(graphics, (index + 1) + ".", 44, yOffset, Graphics.TOP | Graphics.LEFT);
        fonts[numberFont].drawString(graphics, (highScores[currentLevel][index] * 1000) + "", 117, yOffset, Graphics.TOP | Graphics.LEFT);
    }

    private static void paintBackground(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 352, 416);
        if (menuId != 8) {
            graphics.drawImage(backgroundImage, 176, 208, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    // draws the soft key labels selected by indicatorCode
    public static void paintHints(Graphics graphics, int indicatorCode) {
        graphics.setClip(0, 0, 352, 416);

        if (menu != null || dialog != null) {
            if (dialog == null) {
                fonts[titleFont].drawString(graphics, strings[27], 17, 416, Graphics.BOTTOM | Graphics.LEFT);
            }
            return;
        }
        if (state == 5) {
            fonts[titleFont].drawString(graphics, strings[25], 17, 416, Graphics.BOTTOM | Graphics.LEFT);
            fonts[titleFont].drawString(graphics, strings[26], 335, 416, Graphics.BOTTOM | Graphics.RIGHT);
            return;
        }
        if (state == 7) {
            if (tutorialPage > 0) {
                fonts[titleFont].drawString(graphics, strings[29], 335, 416, Graphics.BOTTOM | Graphics.RIGHT);
            }
            if (tutorialPage < 6) {
                fonts[titleFont].drawString(graphics, strings[131], 17, 416, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                fonts[titleFont].drawString(graphics, strings[5], 17, 416, Graphics.BOTTOM | Graphics.LEFT);
            }
            return;
        }
        if (state == 4 || state == 6) {
            fonts[titleFont].drawString(graphics, strings[27], 17, 416, Graphics.BOTTOM | Graphics.LEFT);
            return;
        }

        if (isLeftSoftEnabled) {
            if ((indicatorCode & 1) == 1) {
                fonts[titleFont].drawString(graphics, strings[27], 17, 416, Graphics.BOTTOM | Graphics.LEFT);
            } else if ((indicatorCode & 16) == 16) {
                fonts[titleFont].drawString(graphics, strings[25], 17, 416, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        if (isRightSoftEnabled) {
            if ((indicatorCode & 32) == 32) {
                fonts[titleFont].drawString(graphics, strings[26], 335, 416, Graphics.BOTTOM | Graphics.RIGHT);
            } else if ((indicatorCode & 2) == 2) {
                fonts[titleFont].drawString(graphics, strings[28], 335, 416, Graphics.BOTTOM | Graphics.RIGHT);
            } else if ((indicatorCode & 4) == 4) {
                fonts[titleFont].drawString(graphics, strings[29], 335, 416, Graphics.BOTTOM | Graphics.RIGHT);
            } else if ((indicatorCode & 8) == 8) {
                fonts[titleFont].drawString(graphics, strings[24], 335, 416, Graphics.BOTTOM | Graphics.RIGHT);
            } else if ((indicatorCode & 64) == 64) {
                fonts[titleFont].drawString(graphics, strings[30], 335, 416, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    private static void paintBlackScreen(Graphics graphics) {
        fillRect(graphics, 0, 0, 352, 416, 0);
    }

    private void paintProgressBar(Graphics graphics) {
        paintBlackScreen(graphics);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(5, 398, 341, 12);
        graphics.fillRect(7, 400, (338 * loadStep) / loadTotal, 9);
    }

    private void paintGameOver(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        fonts[titleFont].drawString(graphics, strings[80], 176, 104, Graphics.HCENTER | Graphics.VCENTER);
        fonts[titleFont].drawString(graphics, strings[81], 176, 208, Graphics.HCENTER | Graphics.VCENTER);
        paintHints(graphics, softKeyFlags);
    }

    private void paintTutorial(Graphics graphics) {
        fillRect(graphics, 0, 0, 352, 416, 0);
        fonts[titleFont].drawText(graphics, strings[130], 0, 0, 352, 83, Graphics.HCENTER | Graphics.VCENTER);
        graphics.drawImage(tutorialImages[tutorialPage], 176, 138, Graphics.HCENTER | Graphics.VCENTER);
        int stringIndex = 132 + tutorialPage;
        fonts[textFont].drawText(graphics, strings[stringIndex], 17, 187, 318, 166, Graphics.HCENTER | Graphics.VCENTER);
        paintHints(graphics, softKeyFlags);
    }

    private void paintMissionComplete(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        int yOffset = fonts[headerFont].lineHeight;
        fonts[titleFont].drawText(graphics, strings[79], 0, 0, 352, 103, Graphics.HCENTER | Graphics.VCENTER);
        fonts[headerFont].drawText(graphics, strings[84], 0, 90, 352, yOffset, Graphics.HCENTER | Graphics.VCENTER);
        fonts[headerFont].drawText(graphics, kills + "", 0, 120, 352, yOffset, Graphics.HCENTER | Graphics.VCENTER);
        fonts[headerFont].drawText(graphics, strings[85], 0, 165, 352, yOffset, Graphics.HCENTER | Graphics.VCENTER);
        long seconds = elapsedMs / 1000;
        int hours = (int) (seconds / 3600);
        int mins = (int) ((seconds % 3600) / 60);
        int secs = (int) ((seconds % 3600) % 60);

        String str = "";
        str += hours < 10 ? "0" + hours : hours + "";
        str += ":";
        str += mins < 10 ? "0" + mins : mins + "";
        str += ":";
        str += secs < 10 ? "0" + secs : secs + "";
        fonts[headerFont].drawText(graphics, str, 0, 195, 352, yOffset, Graphics.HCENTER | Graphics.VCENTER);
        fonts[headerFont].drawText(graphics, strings[86], 0, 240, 352, yOffset, Graphics.HCENTER | Graphics.VCENTER);
        fonts[headerFont].drawText(graphics, accuracy + " %", 0, 270, 352, yOffset, Graphics.HCENTER | Graphics.VCENTER);
        fonts[headerFont].drawText(graphics, strings[83], 0, 315, 352, yOffset, Graphics.HCENTER | Graphics.VCENTER);
        fonts[headerFont].drawText(graphics, (score * 1000) + "", 0, 345, 352, yOffset, Graphics.HCENTER | Graphics.VCENTER);
        paintHints(graphics, softKeyFlags);
    }

    private void paintWin(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        fonts[titleFont].drawText(graphics, strings[82] + "\n" + strings[93], 0, 0, 352, 416, Graphics.HCENTER | Graphics.VCENTER);
        paintHints(graphics, softKeyFlags);
    }

    // one 40 ms game tick
    private void updateFrame() {
        applyPendingState();

        if (state != 2 || menuId != 7) {
            gameTime += 40;
        }

        handleKeys();
        if (pauseNoticePending) {
            elapsedMs += gameTime - lastTickTime;
            DialogBox.showAndRun(1, 3, strings[21].toCharArray(), null, fonts[titleFont], Mid.canvas, 1);
            pauseNoticePending = false;
            lastTickTime = gameTime;
            return;
        }

        switch (state) {
            case 0:
                updateIntro();
                break;
            case 1:
                // splash screen times out after 5 seconds
                if (gameTime - splashStartTime > 5000) {
                    requestState((byte) 2);
                    openMenu((byte) 0, (byte) 65, 0, false);
                }
                break;
            case 2:
                if (menuId == 8) {
                    isLeftSoftEnabled = (menuList.focusIndex <= unlockedLevels);
                    menuList.clearKey();
                }
                break;
            case 3:
                updateGameplay();
                break;
            default:
                break;
        }
    }

    private void pauseGame() {
        elapsedMs += gameTime - lastTickTime;
        stopMusic();
        if (subState != 2) {
            setSubState((byte) 2);
        }
        clearPressOrder();
        requestState((byte) 2);
        openMenu((byte) 7, (byte) 1, 0, false);
    }

    private static void setSubState(byte ss) {
        if (ss == 2) {
            // Pause
            previousSubState = subState;
        } else if (ss == 3) {
            // level cleared
            clearedTime = gameTime;
            clearPressOrder();
        } else if (ss == 1) {
            // gameplay
            MusicPlayer.getInstance().stopAll();
            playMusic(gameMusic, true, true, false);
        }
        subState = ss;
    }

    private static void requestState(byte newState) {
        nextState = newState;
    }

    private void applyPendingState() {
        if (state == nextState) {
            return;
        }

        exitState();
        enterState(nextState);
    }

    private void exitState() {
        keypad.clear();
        switch (state) {
            case 0:
                unloadLogo();
                break;
            case 1:
                unloadSplash();
                break;
            case 2:
                // menu 7 is the pause menu, which keeps the level loaded
                if (menuId != 7) {
                    unloadGameAssets();
                }
                break;
            case 3:
                if (subState != 2) {
                    unloadLevelAssets();
                }
                break;
            case 4:
                unloadMissionComplete();
                break;
            case 5:
                unloadGameOver();
                break;
            case 6:
                unloadWin();
                break;
            case 7:
                unloadTutorial();
                bonusUnlocked = true;
                saveRecords(1);
                break;
            default:
                break;
        }
    }

    private void enterState(byte newState) {
        switch (newState) {
            case 0:
                loadLogo();
                break;
            case 1:
                loadSplashAssets();
                splashStartTime = gameTime;
                playMusic(menuMusic, true, true, false);
                break;
            case 2:
                if (menuId != 7) {
                    loadGameAssets();
                    playMusic(menuMusic, false, true, false);
                }
                break;
            case 3:
                if (menuId != 7) {
                    loadLevelAssets();
                    startNewGame();
                }
                break;
            case 4:
                // mission complete
                loadMissionComplete();
                break;
            case 5:
                // game over
                stopMusic();
                loadGameOver();
                break;
            case 6:
                // all missions won
                loadWinImage();
                break;
            case 7:
                loadTutorial();
                tutorialPage = 0;
                isLeftSoftEnabled = true;
                isRightSoftEnabled = true;
                break;
            default:
                break;
        }
        state = newState;
    }

    private static void nextIntroPhase(int phase) {
        ringStartTime = gameTime;
        introPhase += phase;
    }

    private void drawRingPulse(Graphics graphics, int whichRing, long gameTime, int fadeRate) {
        int pulseFade = (int) ((320 * (gameTime - ringStartTime) / 400) + 10 + fadeRate);
        graphics.setColor(blendColor(introAccentColor, -pulseFade));
        for (int i = 0; i < 1; i++) {
            graphics.drawArc(logoX + logoHalfWidth - (ringRadii[whichRing] >> 1) - (1 - i),
                    logoY + logoHalfHeight - (ringRadii[whichRing] >> 1) - (1 - i),
                    ringRadii[whichRing] + ((1 - i) << 1),
                    ringRadii[whichRing] + ((1 - i) << 1),
                    0,
                    360);
        }

        if (secondRingRadii[whichRing] > 0) {
            pulseFade = (int) ((350 * (gameTime - ringStartTime - 150) / 200) + 50 + fadeRate);
            graphics.setColor(blendColor(introAccentColor, -pulseFade));
            for (int i = 0; i < 1; i++) {
                graphics.drawArc(logoX + logoHalfWidth - (secondRingRadii[whichRing] >> 1) - (1 - i),
                        logoY + logoHalfHeight - (secondRingRadii[whichRing] >> 1) - (1 - i),
                        secondRingRadii[whichRing] + ((1 - i) << 1),
                        secondRingRadii[whichRing] + ((1 - i) << 1),
                        0,
                        360);
            }
        }
    }

    // adds step to each colour channel, clamped to 0..255
    private static int blendColor(int color, int step) {
        int blue = (0xFF & color) + step;
        int green = ((0xFF00 & color) >> 8) + step;
        int red = ((0xFF0000 & color) >> 16) + step;
        int alpha = (0xFF000000 & color) >> 24;
        if (blue > 255) {
            blue = 255;
        }
        if (blue < 0) {
            blue = 0;
        }
        if (green > 255) {
            green = 255;
        }
        if (green < 0) {
            green = 0;
        }
        if (red > 255) {
            red = 255;
        }
        if (red < 0) {
            red = 0;
        }
        return ((0xFF & alpha) << 24) | ((0xFF & red) << 16) | ((0xFF & green) << 8)
                | (0xFF & blue);
    }

    // fills a 70x70 radial glow that grows with time
    private static void buildRingTexture(int ringType, long gameTime) {
        int maxCover = (int) (150 * (gameTime - ringStartTime) / 150);
        int centerRemoval = (int) (35 * (gameTime - ringStartTime) / 150);
        if (maxCover > 255) {
            maxCover = 255;
        }
        int blendedColor = blendColor(ringColor, maxCover);
        int baseAlpha = 200 - maxCover;
        for (int y = 0; y < 70; y++) {
            for (int x = 0; x < 70; x++) {
                int distance = ((x - 35) * (x - 35)) + ((y - 35) * (y - 35));
                if (distance < (centerRemoval * centerRemoval)) {
                    int alpha = 255 - (255 * (distance) / (centerRemoval * centerRemoval));
                    alpha = (alpha + baseAlpha) / 2;
                    if (alpha > 255) {
                        alpha = 255;
                    }
                    ringPixels[ringType][(y * 70) + x] = (alpha << 24) | (blendedColor & 0xFFFFFF);
                }
            }
        }
    }

    private void allocateLogoOverlay() {
        logoOverlay = new int[logoHeight * logoWidth];
        fillLogoOverlay(introColor);
    }

    private static void fillLogoOverlay(int color) {
        for (int x = 0; x < logoWidth; x++) {
            // top row
            logoOverlay[x] = color;
        }
        for (int y = 1; y < logoHeight; y++) {
            // copy the top row to the other rows
            System.arraycopy(logoOverlay, 0, logoOverlay, y * logoWidth, logoWidth);
        }
    }

    private static void allocateRingPixels() {
        ringPixels[0] = new int[4900];
        ringPixels[1] = new int[4900];
    }

    private void updateIntro() {
        switch (introPhase) {
            case 0:
                loadMenuAssets();
                allocateLogoOverlay();
                allocateRingPixels();
                ringRadii[0] = 4;
                ringRadii[1] = 4;
                nextIntroPhase(1);
                break;
            case 1:
                // fade the logo in over one second
                if (drawReady && (gameTime - ringStartTime) < 1000) {
                    int draw = (int) (255 * (gameTime - ringStartTime) / 1000);
                    if (draw > 255) {
                        draw = 255;
                    }
                    fillLogoOverlay(255 - draw << 24 | introColor & 0xFFFFFF);
                } else if (drawReady && (gameTime - ringStartTime) > 1000) {
                    nextIntroPhase(1);
                }
                break;
            case 2:
                if (drawReady && (gameTime - ringStartTime) > 100) {
                    nextIntroPhase(1);
                }
                break;
            case 3:
                // two expanding rings, the second one 150 ms behind the first
                if (drawReady && (gameTime - ringStartTime) < 550) {
                    if (drawReady && (gameTime - ringStartTime) < 400) {
                        ringRadii[0] = 4 + (int) (342 * (gameTime - ringStartTime) / 400);
                        if ((gameTime - ringStartTime) > 150) {
                            secondRingRadii[0] = 4 + (int) (352 * (gameTime - ringStartTime - 150) / 250);
                        } else {
                            buildRingTexture(0, gameTime);
                        }
                    }

                    if (drawReady && (gameTime - ringStartTime) > 150) {
                        ringRadii[1] = 4 + (int) (342 * (gameTime - ringStartTime - 150) / 400);

                        if (((gameTime - 150) - ringStartTime) > 150) {
                            secondRingRadii[1] = 4 + (int) (352 * (gameTime - ringStartTime - 150 - 150) / 250);
                        } else {
                            buildRingTexture(1, gameTime - 150);
                        }
                    }

                } else if (drawReady && (gameTime - ringStartTime) > 400) {
                    nextIntroPhase(1);
                }
                break;
            case 4:
                if (drawReady && (gameTime - ringStartTime) > 1000) {
                    nextIntroPhase(1);
                }
                break;
            case 5:
                // fade the logo out
                if (drawReady && (gameTime - ringStartTime) < 100) {
                    int draw = (int) (255 * (gameTime - ringStartTime) / 100);
                    if (draw > 255) {
                        draw = 255;
                    }
                    fillLogoOverlay(draw << 24 | introColor & 0xFFFFFF);
                } else if (drawReady && (gameTime - ringStartTime) > 100) {
                    nextIntroPhase(1);
                }
                break;
            case 6:
            case 8:
                if (drawReady && (gameTime - ringStartTime) > 1000) {
                    nextIntroPhase(1);
                }
                break;
            case 7:
                // cobra logo for 2 secs
                if (drawReady && (gameTime - ringStartTime) > 2000) {
                    nextIntroPhase(1);
                }
                break;
            case 9:
                leaveIntro();
                break;
            default:
                break;
        }
    }

    private void updateGameplay() {
        switch (subState) {
            case 0:
                return;

            case 1:
                checkMissionEnd();

                craft.update();
                // update and drop finished entities; an update that leaves debris moves the list up a slot
                if (entities != null) {
                    for (int b = 0; b < 150; b++) {
                        if (entities[b] != null) {
                            entities[b].update();
                            if (entities[b] != null && !entities[b].alive && entities[b].kind != 0) {
                                entities[b] = null;
                            }
                            lastEntityIndex = b;
                        }
                    }
                    // close the first gap when the list is almost full
                    if (150 - lastEntityIndex < 10) {
                        for (int a = 0; a < 150; a++) {
                            if (entities[a] == null) {
                                int delta = 1;
                                for (int b = a; b + delta < 150; b++) {
                                    if (entities[b + delta] != null) {
                                        entities[b] = entities[b + delta];
                                        entities[b + delta] = null;
                                    } else if ((b + delta) < 150 - 10) {
                                        delta++;
                                        b--;
                                    } else {
                                        b = 150 - 1;
                                    }
                                }
                                a = 150;
                            }
                        }
                    }
                }

                camera.follow();
                return;

            case 3:
                // level cleared: keep the world running for a while
                if (gameTime - clearedTime < clearedDelay) {
                    craft.update();
                    if (entities != null) {
                        for (int b = 0; b < 150; b++) {
                            if (entities[b] != null) {
                                entities[b].update();
                                if (entities[b] != null && !entities[b].alive) {
                                    entities[b] = null;
                                }
                            }
                        }
                    }
                    camera.follow();
                    return;
                }
                requestState((byte) 4);
                break;

            default:
                break;
        }
    }

    private void checkMissionEnd() {
        accuracy = ((hits + misses) != 0 ? (hits * 100) / (hits + misses) : 0);
        if (spawner.isCleared()) {
            elapsedMs += gameTime - lastTickTime;
            awardScore();
            saveRecords(0);
            stopMusic();
            setSubState((byte) 3);
            return;
        }
        if (craft.displayHealth <= 0) {
            elapsedMs += gameTime - lastTickTime;
            requestState((byte) 5);
        }
    }

    private static void awardScore() {
        // Accuracy.
        if (accuracy < 50) {
            score += accuracyBonuses[3];
        } else if (accuracy < 70) {
            score += accuracyBonuses[2];
        } else if (accuracy < 90) {
            score += accuracyBonuses[1];
        } else {
            score += accuracyBonuses[0];
        }
        // Time bonus.
        long seconds = elapsedMs / 1000;
        if (seconds <= 60) {
            score += timeBonuses[0];
        } else if (seconds <= 120) {
            score += timeBonuses[1];
        } else if (seconds <= 180) {
            score += timeBonuses[2];
        } else {
            score += timeBonuses[3];
        }

        // Check for new high score
        boolean isHighScore = false;
        int i = 0;
        for (i = 0; !isHighScore && i < highScores[currentLevel].length; i++) {
            isHighScore = highScores[currentLevel][i] < score;
        }
        if (isHighScore) {
            i--;
            // insert new highscore
            for (int j = highScores[currentLevel].length - 1; j > i; j--) {
                highScores[currentLevel][j] = highScores[currentLevel][j - 1];
            }
            highScores[currentLevel][i] = score;
        }
    }

    // picks the slot for a new entity; slot order is the draw order
    private static int findEntitySlot(byte entityType, byte subtype) {
        int index = 0;
        if (entityType == 2) {
            for (int b = 0; b < 150; b++) {
                if (entities[b] == null || entities[b].kind != 2) {
                    index = b;
                    b = 150;
                }
            }
            for (int b = 150 - 1; b > index; b--) {
                entities[b] = entities[b - 1];
            }
        } else if (entityType == 0) {
            byte newOrder = Entity.drawOrder[subtype];
            index = 0;
            for (int b = 0; b < 150; b++) {
                if (entities[b] == null
                        || (entities[b].kind == 0 && Entity.drawOrder[entities[b].subtype] > newOrder)) {
                    index = b;
                    b = 150;
                }
            }
            for (int b = 150 - 1; b > index; b--) {
                entities[b] = entities[b - 1];
            }
        } else {
            index = 0;
            while (index < 150 && entities[index] != null) {
                index++;
            }
        }
        return index;
    }

    public static void spawnProjectile(int x, int y, int dir, byte subtype) {
        if (entities == null) {
            return;
        }
        int index = findEntitySlot((byte) 3, subtype);
        if (index < 150) {
            entities[index] = new Entity();
            entities[index].setPosition(x, y, dir);
            entities[index].setType((byte) 3, subtype);
        }
    }

    public static void spawnExplosion(int x, int y, byte subtype) {
        if (entities == null) {
            return;
        }
        int index = findEntitySlot((byte) 5, subtype);
        if (index < 150) {
            entities[index] = new Entity();
            entities[index].setPosition(x, y, 0);
            entities[index].setType((byte) 5, subtype);
        }
    }

    public static void spawnSmoke(int x, int y) {
        if (entities == null) {
            return;
        }
        int index = findEntitySlot((byte) 6, (byte) 0);
        if (index < 150) {
            entities[index] = new Entity();
            entities[index].setPosition(x, y, 0);
            entities[index].setType((byte) 6, (byte) 0);
            entities[index].spawnTime = gameTime;
        }
    }

    public static void spawnDebris(int x, int y, byte subtype) {
        if (entities == null) {
            return;
        }
        int index = findEntitySlot((byte) 2, subtype);
        if (index < 150) {
            entities[index] = new Entity();
            entities[index].setPosition(x, y, 0);
            entities[index].setType((byte) 2, subtype);
        }
    }

    public static void spawnUnit(int x, int y, byte type, int dir, int hull, int guns) {
        if (entities == null) {
            return;
        }

        int index = findEntitySlot((byte) 0, type);
        if (index < 150) {
            entities[index] = new Entity();
            entities[index].setPosition(x, y, dir);
            entities[index].setType((byte) 0, type);
            entities[index].setStats(hull, guns, false);
        }
    }

    // places a flak barrel around a centre point; offsets 0 to 2 place a second mirrored one
    public static void spawnFlak(int x, int y, int dir, int offset) {
        if (entities == null) {
            return;
        }

        int index = findEntitySlot((byte) 4, (byte) -1);
        int tDir = (((dir / 15) + 1) % 24) / 2 * 30;
        if (offset == 0 || offset == 1 || offset == 2) {
            tDir = (tDir + 45) % 360;
        }
        int sX = x + ((Entity.flakOffsets[offset] * Trig.cos(tDir)) >> 10);
        int sY = y - ((Entity.flakOffsets[offset] * Trig.sin(tDir)) >> 10);
        if (index < 150) {
            entities[index] = new Entity();
            entities[index].setPosition(sX, sY, dir);
            entities[index].setType((byte) 4, (byte) -1);
        }

        if (offset == 0 || offset == 1 || offset == 2) {
            int index2 = findEntitySlot((byte) 4, (byte) -1);
            // Mirror.
            int tDir2 = (((dir / 15) + 1) % 24) / 2 * 30;
            tDir2 = (tDir2 + (360 - 45)) % 360;
            int sX2 = x + ((Entity.flakOffsets[offset] * Trig.cos(tDir2)) >> 10);
            int sY2 = y - ((Entity.flakOffsets[offset] * Trig.sin(tDir2)) >> 10);
            if (index2 < 150) {
                entities[index2] = new Entity();
                entities[index2].setPosition(sX2, sY2, dir);
                entities[index2].setType((byte) 4, (byte) -1);
            }
        }
    }

    public static void spawnSpark(int x, int y, int dir) {
        if (entities == null) {
            return;
        }

        int index = findEntitySlot((byte) 1, (byte) -1);
        if (index < 150) {
            entities[index] = new Entity();
            entities[index].setPosition(x, y, 0);
            entities[index].setType((byte) 1, (byte) dir);
        }
    }

    private void completeLevel() {
        // Stats
        stats[2]++;
        stats[8] = (stats[8] * stats[9] + accuracy) / (stats[9] + 1);
        stats[9]++;
        stats[0] += (int) (elapsedMs / 1000);
        advanceAchievement(8);

        // Unlock the next mission.
        if (currentLevel == unlockedLevels) {
            advanceAchievement(7);
            advanceAchievement(11);
            unlockedLevels++;
        }
        saveRecords(1);
        saveRecords(2);

        // all missions completed
        if (unlockedLevels == 8) {
            unlockedLevels = 7;
            requestState((byte) 6);
            return;
        }
        requestState((byte) 2);
        openMenu((byte) 0, (byte) 65, 0, false);
        openMenu((byte) 8, (byte) 5, 4, true);
    }

    private void leaveIntro() {
        byte nextMenuId;
        if (askLanguage) {
            // no language chosen yet: open the language menu
            requestState((byte) 2);
            nextMenuId = 2;
        } else {
            requestState((byte) 2);
            nextMenuId = 3;
        }
        openMenu(nextMenuId, (byte) 1, 0, false);
        askLanguage = false;
    }

    private void loadMenuAssets() {
        loading = true;
        loadTotal = 7;
        loadStep = 0;
        tickLoad();

        loadFonts();
        loadMusic();

        if (Mid.language == -1) {
            Mid.language = 0;
            askLanguage = true;
        }
        loadLanguage(Mid.language, true);
        loadStep = loadTotal;
        tickLoad();

        hudSheet = new SpriteSheet(ResourceLoader.getInstance().loadBytes("hud", false), 0, 1, true);
        tickLoad();

        menuList = new PageScroller();

        loading = false;
    }

    private static void unloadMenuAssets() {
        backgroundImage = null;
        fonts = null;
        powerUpSheet = null;
        hudSheet = null;
        System.gc();
    }

    private final void loadMusic() {
        menuMusic = MusicPlayer.getInstance().indexOfSong("menu.mid");
        tickLoad();

        gameMusic = MusicPlayer.getInstance().indexOfSong("game.mid");
        tickLoad();
    }

    private void loadSplashAssets() {
        loading = true;
        loadStep = 0;
        loadTotal = 4;
        tickLoad();

        loadRecords(1);
        tickLoad();

        loadRecords(0);
        tickLoad();

        loadRecords(2);
        tickLoad();

        splashImage = ResourceLoader.loadImage("splash.png");
        tickLoad();

        loading = false;
    }

    private static void unloadSplash() {
        splashImage = null;
    }

    private void loadMissionComplete() {
        loading = true;
        loadStep = 0;
        loadTotal = 2;
        tickLoad();

        backgroundImage = ResourceLoader.loadImage("mcbg.png");
        tickLoad();

        loading = false;
    }

    private static void unloadMissionComplete() {
        backgroundImage = null;
    }

    private void loadWinImage() {
        loading = true;
        loadStep = 0;
        loadTotal = 2;
        tickLoad();

        backgroundImage = ResourceLoader.loadImage("youwin.png");
        tickLoad();

        loading = false;
    }

    private static void unloadWin() {
        backgroundImage = null;
    }

    private void loadTutorial() {
        loading = true;
        loadStep = 0;
        loadTotal = 7;
        tickLoad();

        tutorialImages = new Image[7];
        for (int b = 0; b < 7; b++) {
            tutorialImages[b] = ResourceLoader.loadImage("tuto_" + b + ".png");
            tickLoad();
        }

        loading = false;
    }

    private static void unloadTutorial() {
        if (tutorialImages != null) {
            for (int b = 0; b < 7; b++) {
                tutorialImages[b] = null;
            }
        }
        tutorialImages = null;
    }

    private void loadGameOver() {
        loading = true;
        loadStep = 0;
        loadTotal = 2;
        tickLoad();

        backgroundImage = ResourceLoader.loadImage("gameover.png");
        tickLoad();

        loading = false;
    }

    private static void unloadGameOver() {
        backgroundImage = null;
    }

    // shows a menu; savePrevious pushes the current one so it can be restored
    private static void openMenu(byte nextMenuId, byte flags, int mode, boolean savePrevious) {
        keypad.clear();
        clearPressOrder();

        if (savePrevious) {
            pushMenu();
        } else {
            menuStackTop = -1;
        }

        menuId = nextMenuId;
        softKeyFlags = flags;

        setupLayout(mode);

        if (mode == 5) {
            menuItems = null;
            PageScroller.mode = mode;
            return;
        }
        int[] sizes;
        if (mode == 7) {
            // statistics
            sizes = new int[menuItems.length];
            for (int i = 0; i < sizes.length; i++) {
                sizes[i] = fonts[labelFont].lineHeight;
            }
            menuList.init(mode, layoutBounds, sizes, 8, true, 0, false);
        } else if (mode == 6) {
            if (nextMenuId == 14) {
                sizes = new int[spawner.objectives.length];
                for (int i = 0; i < sizes.length; i++) {
                    sizes[i] = 62;
                }
            } else {
                sizes = new int[menuItems.length];
                for (int i = 0; i < sizes.length; i++) {
                    sizes[i] = fonts[labelFont].lineHeight * 3;
                }
            }
            menuList.init(mode, layoutBounds, sizes, 8, false, 1, true);
        } else if (mode == 8) {
            sizes = new int[menuItems.length];
            for (int i = 0; i < sizes.length; i++) {
                sizes[i] = fonts[labelFont].lineHeight << 3;
            }
            menuList.init(mode, layoutBounds, sizes, 8, false, 1, true);
        } else if (nextMenuId == 8) {
            // mission selection
            sizes = new int[menuItems.length];
            for (int i = 0; i < sizes.length; i++) {
                sizes[i] = 274;
            }
            menuList.init(mode, layoutBounds, sizes, 8, true, 0, false);
            if (unlockedLevels == 8) {
                unlockedLevels--;
            }
            menuList.scrollTo(unlockedLevels, true);
        } else {
            sizes = new int[menuItems.length];
            for (int i = 0; i < sizes.length; i++) {
                sizes[i] = fonts[numberFont].lineHeight;
            }
            menuList.init(mode, layoutBounds, sizes, 8, true, 0, false);
        }
    }

    private static void setupLayout(int mode) {
        if (mode == 3) {
            menuItems = new short[highScores[currentLevel].length];
        } else if (mode == 6 && menuId == 14) {
            menuItems = new short[highScores[currentLevel].length];
        } else if (menuId == 8 || menuId == 5) {
            // Mission selection.
            menuItems = new short[8];
            for (int i = 0; i < 8; i++) {
                menuItems[i] = (short) (41 + i * 3);
            }
        } else if (menuId == 10) {
            menuItems = new short[4];
            for (int i = 0; i < 4; i++) {
                menuItems[i] = (short) (123 + i);
            }
        } else if (menuId == 11) {
            menuItems = new short[9];
            for (int i = 0; i < 9; i++) {
                menuItems[i] = (short) (98 + i);
            }
        } else if (menuId == 12) {
            menuItems = new short[12];
            for (int i = 0; i < 12; i++) {
                menuItems[i] = (short) (108 + i);
            }
        } else {
            menuItems = menuItemLists[menuId];
        }

        switch (menuId) {
            case 8:
                layoutBounds[0] = 0;
                layoutBounds[1] = 62;
                layoutBounds[2] = 352;
                layoutBounds[3] = 291 + ((fonts[textFont].lineHeight) << 1);
                break;
            case 10:
            case 14:
                layoutBounds[0] = 0;
                layoutBounds[1] = 63;
                layoutBounds[2] = 352;
                layoutBounds[3] = 290;
                break;
            default:
                layoutBounds[0] = 52;
                layoutBounds[1] = 63;
                layoutBounds[2] = 300;
                layoutBounds[3] = 290;
                break;
        }

        isLeftSoftEnabled = ((softKeyFlags & 1) == 1 || (softKeyFlags & 16) == 16);
        isRightSoftEnabled = ((softKeyFlags & 32) == 32 || (softKeyFlags & 2) == 2
                || (softKeyFlags & 4) == 4 || (softKeyFlags & 8) == 8
                || (softKeyFlags & 64) == 64);
    }

    // pushes the current menu and its selection
    private static void pushMenu() {
        if (menuStackTop >= 3) {
            return;
        }
        menuStackTop++;
        int pos = (menuStackTop) * 10;
        menuStack[pos] = menuId;
        pos++;
        menuStack[pos] = softKeyFlags;
        pos++;
        writeInt(menuStack, pos, menuList.focusIndex);
        writeInt(menuStack, pos + 4, menuList.offset);
    }

    private static void writeInt(byte[] array, int pos, int value) {
        array[pos] = (byte) ((value & 0xFF000000) >> 24);
        array[pos + 1] = (byte) ((value & 0xFF0000) >> 16);
        array[pos + 2] = (byte) ((value & 0xFF00) >> 8);
        array[pos + 3] = (byte) (value & 0xFF);
    }

    private static int readInt(byte[] array, int pos) {
        return ((array[pos] & 0xFF) << 24) | ((array[pos + 1] & 0xFF) << 16)
                | ((array[pos + 2] & 0xFF) << 8) | (array[pos + 3] & 0xFF);
    }

    // pops the last saved menu
    private void popMenu(int mode) {
        int pos = (menuStackTop) * 10;
        menuId = menuStack[pos];
        pos++;
        softKeyFlags = menuStack[pos];
        pos++;
        menuList.focusIndex = readInt(menuStack, pos);
        menuList.offset = readInt(menuStack, pos + 4);

        menuStackTop--;
        setupLayout(mode);

        menuList.initFilled(mode, layoutBounds, menuItems.length,
                fonts[numberFont].lineHeight, 8, true, 0, false,
                menuList.focusIndex, menuList.offset);

        clearPressOrder();
    }

    private static void requestMusic(byte id) {
        musicRequested[id] = true;
    }

    private static void stopMusic() {
        MusicPlayer.getInstance().stopAll();
        for (int i = 0; i < musicRequested.length; i++) {
            musicRequested[i] = false;
        }
    }

    public static void resumeMusic() {
        if (Mid.soundEnabled) {
            MusicPlayer.getInstance().stopAll();
            for (int i = 0; i < musicRequested.length; i++) {
                if (musicRequested[i]) {
                    MusicPlayer.getInstance().play(i, true);
                }
            }
        }
    }

    private static void playMusic(byte id, boolean stopOthers, boolean setRequest, boolean prepareFirst) {
        if (Mid.soundEnabled && id != currentMusic) {
            if (setRequest) {
                requestMusic(id);
            }
            if (stopOthers) {
                MusicPlayer.getInstance().stopAll();
            }
            if (prepareFirst) {
                MusicPlayer.getInstance().prepare(id);
            }
            MusicPlayer.getInstance().play(id, setRequest);
        }
    }

    public final void keyPressed(int keyCode) {
        if (!loading && inputEnabled) {
            keypad.keyDown(keyCode);
        }
    }

    public final void keyReleased(int keyCode) {
        if (!loading && inputEnabled) {
            keypad.keyUp(keyCode);
        }
    }

    private void handleKeys() {
        if (keypad != null && inputEnabled && !loading) {
            repeatHeldKey();

            while (keypad.pending) {
                char c = keypad.nextKey();
                switch (keypad.eventType) {
                    case 0:
                        // key pressed
                        cheatKey(c);
                        handleKeyPress(c);
                        break;
                    case 1:
                        // key released
                        handleKeyRelease(c);
                        break;
                    default:
                        continue;
                }
                keypad.eventType = -100;
            }
        }
    }

    // repeats the held up or down key in menus
    private static void repeatHeldKey() {
        switch (state) {
            case 2:
                if (gameTime > inputCooldownTime) {
                    if (pressOrder[0] == 1) {
                        menuList.onKey('\u0005', gameTime);
                    } else if (pressOrder[1] == 1) {
                        menuList.onKey('\u0006', gameTime);
                    }
                    inputCooldownTime = gameTime + (menuList.style == 1 ? 0 : 320);
                }
                break;
            default:
                break;
        }
    }

    public final void cheatKey(char key) {
        if (Mid.cheatsEnabled) {
            switch (key) {
                case '*':
                    // complete all achievements
                    for (int i = 0; i < 12; i++) {
                        achievements[i][0] = 1;
                    }
                    saveRecords(1);
                    break;
                case '0':
                    if (state == 3 || (state == 2 && menuId == 7)) {
                        spawner.destroyAll();
                    }
                    break;
                case '1':
                    showFps = !showFps;
                    break;
                case '3':
                    // cycle through the languages
                    Mid.language = (Mid.language == 4 ? 0 : Mid.language + 1);
                    loadLanguage(Mid.language, false);
                    break;
                case '9':
                    debugMode = !debugMode;
                    break;
                default:
                    break;
            }
        }
    }

    public final void handleKeyRelease(char key) {
        switch (state) {
            case 2:
                handleMenuRelease(key);
                return;
            case 3:
                handleGameplayRelease(key);
                break;
            default:
                break;
        }
    }

    // key released during play
    private static void handleGameplayRelease(char key) {
        if (subState == 3) {
            return;
        }
        byte direction;
        switch (key) {
            case '\u0002':
            case '5':
                direction = 4;
                break;
            case '\u0003':
            case '4':
                direction = 2;
                break;
            case '\u0004':
            case '6':
                direction = 3;
                break;
            case '\u0005':
            case '2':
                direction = 0;
                break;
            case '\u0006':
            case '8':
                direction = 1;
                break;
            default:
                return;
        }
        releasePressed(direction);
    }

    // key released in a menu
    private static void handleMenuRelease(char key) {
        menuList.clearKey();
        if (menuList.holdToScroll) {
            switch (key) {
                case '\u0002':
                case '\u0003':
                case '\u0004':
                case '\u0005':
                case '\u0006':
                case '2':
                case '4':
                case '5':
                case '6':
                case '8':
                    releasePressed((byte) 2);
                    releasePressed((byte) 3);
                    releasePressed((byte) 0);
                    releasePressed((byte) 1);
                    break;
                default:
                    break;
            }
        }
    }

    //==========================================================
    // STATE MACHINE INPUT HANDLERS
    //==========================================================
    private void handleKeyPress(char key) {
        switch (state) {
            case 0:
                handleIntroKey(key);
                return;
            case 1:
                // pressing fire on the splash screen opens the main menu
                if (key == '5') {
                    requestState((byte) 2);
                    openMenu((byte) 0, (byte) 65, 0, false);
                    return;
                }
                break;
            case 2:
                handleMenuPress(key);
                return;
            case 3:
                handleGameplayPress(key);
                return;
            case 4:
                if (key == '\0') {
                    completeLevel();
                    return;
                }
                break;
            case 5:
                // game over: retry or back to the menu
                if (key != '\0' && key != '\u0001') {
                    break;
                }
                inputEnabled = false;
                advanceAchievement(11);
                saveRecords(1);

                if (key == '\0') {
                    stats[0] += (int) (elapsedMs / 1000);
                    stats[8] = (stats[8] * stats[9] + accuracy) / (stats[9] + 1);
                    stats[9]++;
                    saveRecords(2);
                    requestState((byte) 3);
                } else {
                    stats[0] += (int) (elapsedMs / 1000);
                    stats[8] = (stats[8] * stats[9] + accuracy) / (stats[9] + 1);
                    stats[9]++;
                    saveRecords(2);
                    requestState((byte) 2);
                    openMenu((byte) 0, (byte) 65, 0, false);
                }
                inputEnabled = true;
                return;
            case 6:
                if (key == '\0') {
                    requestState((byte) 2);
                    openMenu((byte) 0, (byte) 65, 0, false);
                    return;
                }
                break;
            case 7: {
                int newPage;
                if (key == '5' || key == '\0' || key == '\u0002') {
                    if (tutorialPage == 6) {
                        requestState((byte) 3);
                        return;
                    }
                    newPage = Math.min(6, tutorialPage + 1);
                } else if (key == '\u0001') {
                    newPage = Math.max(0, tutorialPage - 1);
                } else {
                    break;
                }
                tutorialPage = newPage;
                break;
            }
            default:
                break;
        }
    }

    private void handleIntroKey(char key) {
        matchCheatCode(key);
    }

    // key pressed in a menu
    private void handleMenuPress(char key) {
        menuList.onKey(key, gameTime);
        inputCooldownTime = gameTime + (menuList.style == 1 ? 0 : 320);
        switch (key) {
            case '\0':
            case '\u0002':
            case '5':
                if (isLeftSoftEnabled) {
                    selectMenuItem(menuItems[menuList.focusIndex]);
                }
                return;
            case '\u0001':
                if (isRightSoftEnabled) {
                    if (menuStackTop >= 0) {
                        popMenu(0);
                        return;
                    }
                    if (menuId == 0) {
                        selectMenuItem(30);
                    }
                }
                return;
            case '\u0003':
            case '4':
                if (menuList.holdToScroll) {
                    markPressed((byte) 2);
                }
                return;
            case '\u0004':
            case '6':
                if (menuList.holdToScroll) {
                    markPressed((byte) 3);
                }
                return;
            case '\u0005':
            case '2':
                if (menuList.holdToScroll) {
                    markPressed((byte) 0);
                }
                return;
            case '\u0006':
            case '8':
                if (menuList.holdToScroll) {
                    markPressed((byte) 1);
                }
                return;
            default:
                return;
        }
    }

    // runs the menu item with the given string index
    private void selectMenuItem(int code) {
        switch (menuId) {
            case 2:
                // language chosen
                inputEnabled = false;
                loading = true;
                loadTotal = 2;
                loadStep = 0;
                tickLoad();
                loadLanguage(Mid.languageIds[menuList.focusIndex], true);
                tickLoad();
                loading = false;
                if (menuStackTop < 0) {
                    leaveIntro();
                } else {
                    popMenu(0);
                }
                inputEnabled = true;
                return;
            case 5:
                currentLevel = menuList.focusIndex;
                openMenu((byte) 15, (byte) 4, 3, true);
                return;
            case 8:
                currentLevel = menuList.focusIndex;
                stopMusic();
                if (bonusUnlocked) {
                    startMission();
                    return;
                }
                requestState((byte) 7);
                return;
            default:
                switch (code) {
                    case 5:
                        openMenu((byte) 8, (byte) 5, 4, true);
                        return;
                    case 6:
                        openMenu((byte) 1, (byte) 5, 0, true);
                        return;
                    case 7:
                        if (menuId == 7) {
                            toggleSoundFlag();
                            return;
                        }
                        openMenu((byte) 3, (byte) 5, 0, true);
                        return;
                    case 8:
                        openMenu((byte) 2, (byte) 5, 0, true);
                        return;
                    case 10:
                        openMenu((byte) 5, (byte) 5, 0, true);
                        return;
                    case 11:
                        checkUpdate();
                        return;
                    case 16:
                        openMenu((byte) 4, (byte) 5, 0, true);
                        return;
                    case 17:
                        showHelp();
                        return;
                    case 18:
                        showAbout();
                        return;
                    case 19:
                        showCredits();
                        return;
                    case 22:
                        resumeFromPause();
                        return;
                    case 23: {
                        // quit the level after confirmation
                        int choice = DialogBox.showResult(1, 1, strings[32].toCharArray(), strings[23].toCharArray(),
                                fonts[labelFont], this, 48);
                        if (choice == 1) {
                            unloadLevelAssets();
                            loadGameAssets();
                            openMenu((byte) 0, (byte) 65, 0, false);
                            if (Mid.soundEnabled) {
                                playMusic(menuMusic, true, true, false);
                            }
                            return;
                        }
                        isRightSoftEnabled = false;
                        return;
                    }
                    case 25:
                        soundOn();
                        return;
                    case 26:
                        soundOff();
                        return;
                    case 30:
                        showQuitPrompt();
                        return;
                    case 35:
                        openMenu((byte) 13, (byte) 5, 0, true);
                        return;
                    case 65:
                        openMenu((byte) 14, (byte) 4, 6, true);
                        return;
                    case 94: {
                        // reset all saved data after confirmation
                        int choice = DialogBox.showResult(1, 1, strings[31].toCharArray(), strings[34].toCharArray(),
                                fonts[labelFont], this, 48);
                        if (choice == 1) {
                            resetRecords(1);
                            resetRecords(0);
                            resetRecords(2);
                            DialogBox.showResult(0, 1, strings[95].toCharArray(), strings[94].toCharArray(),
                                    fonts[labelFont], this, 1);
                        }
                        return;
                    }
                    case 96:
                        openMenu((byte) 9, (byte) 5, 0, true);
                        return;
                    case 97:
                        loadRecords(2);
                        openMenu((byte) 11, (byte) 4, 7, true);
                        return;
                    case 107:
                        openMenu((byte) 12, (byte) 4, 6, true);
                        return;
                    case 122:
                        openMenu((byte) 10, (byte) 4, 8, true);
                        return;
                    default:
                        return;
                }
        }
    }

    private void resumeFromPause() {
        inputEnabled = false;
        lastTickTime = gameTime;
        requestState((byte) 3);
        setSubState(previousSubState);
        inputEnabled = true;
    }

    private void showHelp() {
        DialogBox.showResult(0, 1, strings[127].toCharArray(), strings[17].toCharArray(),
                fonts[textFont], this, 4);
    }

    private void showAbout() {
        DialogBox.showResult(0, 1, strings[120].toCharArray(), strings[18].toCharArray(),
                fonts[textFont], this, 4);
    }

    // offers to open the download page in the browser
    private void checkUpdate() {
        pushMenu();
        try {
            int choice = DialogBox.showResult(1, 1, strings[Mid.updateTextIndex].toCharArray(),
                    strings[11].toCharArray(), fonts[textFont], this, 3);
            if (choice == 1) {
                if (!platformRequestOk) {
                    DialogBox.showResult(0, 1, strings[15].toCharArray(), strings[11].toCharArray(),
                            fonts[textFont], this, 1);
                    popMenu(0);
                    return;
                }
                openDownloadPage();
                return;
            }
            popMenu(0);
        } catch (Exception e) {
            platformRequestOk = false;
            popMenu(0);
        }
    }

    private void showQuitPrompt() {
        pushMenu();
        int choice = DialogBox.showResult(1, 1, strings[33].toCharArray(), null,
                fonts[textFont], this, 48);
        if (choice == 1) {
            running = false;
            return;
        }
        popMenu(0);
    }

    private void showCredits() {
        advanceAchievement(1);
        saveRecords(1);
        DialogBox.showResult(0, 1,
                (strings[0] + "\nV " + Mid.version + strings[20]).toCharArray(),
                strings[19].toCharArray(), fonts[textFont], this, 4);
    }

    // turns the sound off
    private void soundOff() {
        Mid.soundEnabled = false;
        MusicPlayer.getInstance().stopAll();
        if (menuStackTop >= 0) {
            popMenu(0);
            return;
        }
        requestState((byte) 1);
    }

    // turns the sound on
    private void soundOn() {
        if (!Mid.soundEnabled) {
            Mid.soundEnabled = true;
            if (menuStackTop >= 0) {
                playMusic(menuMusic, true, true, false);
            }
        }
        if (menuStackTop >= 0) {
            popMenu(0);
            return;
        }
        requestState((byte) 1);
    }

    private static void toggleSoundFlag() {
        Mid.soundEnabled = !Mid.soundEnabled;
    }

    // key pressed during play
    private void handleGameplayPress(char key) {
        if (subState == 3) {
            return;
        }

        if (subState == 0) {
            // fire starts the level
            if (key == '5') {
                setSubState((byte) 1);
                lastTickTime = gameTime;
            }
            return;
        }
        switch (key) {
            case '\u0001':
                pauseGame();
                break;
            case '\u0002':
            case '5':
                markPressed((byte) 4);
                return;
            case '\u0003':
            case '4':
                markPressed((byte) 2);
                return;
            case '\u0004':
            case '6':
                markPressed((byte) 3);
                return;
            case '\u0005':
            case '2':
                markPressed((byte) 0);
                return;
            case '\u0006':
            case '8':
                markPressed((byte) 1);
                return;
            default:
                break;
        }
    }

    // ==============================
    //  GAME LOOP AND UPDATE
    // ==============================

    /**
     * Runs fixed 40 ms updates until the game stops.
     */
    public final void gameLoop() {
        keypad.clear();
        lastFrameTime = System.currentTimeMillis();
        frameAccumulator = 0;
        running = true;

        while (running) {
            updating = false;
            frameAccumulator += updateDeltaTime();
            while (frameAccumulator >= 40 && running) {
                updating = true;
                try {
                    processing = true;
                    updateFrame();
                } catch (Exception e) {
                    System.out.println("Exception in process function: " + e);
                    processing = false;
                }
                processing = false;
                frameAccumulator -= 40;
            }
            if (updating) {
                repaint();
                serviceRepaints();
            }

            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        stopGame();
    }

    public final void stopGame() {
        keypad.clear();
        MusicPlayer.getInstance().stopAll();
        unloadMenuAssets();

        requestState((byte) -1);
        applyPendingState();
    }

    // time since the previous call, at most 160 ms
    public static final long updateDeltaTime() {
        long curTimeMs = System.currentTimeMillis();
        final long dt = curTimeMs - lastFrameTime;
        lastFrameTime = curTimeMs;
        totalTimeMs += dt;
        return dt < 160 ? dt : 160;
    }

    // splits at every delimiter; empty parts become null
    public static String[] splitString(String text, char delimiter) {
        String[] result = null;
        Vector words = new Vector();
        int start = 0;
        String word = "";

        int i = 0;
        while (i >= 0) {
            i = text.indexOf(delimiter, start);
            if (i >= 0) {
                word = text.substring(start, i);
                if (word.equals("")) {
                    word = null;
                }
                words.addElement(word);
                start = i + 1;
            }
        }
        word = text.substring(start, text.length());
        if (word.equals("")) {
            word = null;
        }
        words.addElement(word);
        result = new String[words.size()];
        for (i = 0; i < result.length; i++) {
            result[i] = (String) words.elementAt(i);
        }
        return result;
    }

    private static void openDownloadPage() throws Exception {
        Mid.instance.platformRequest(Mid.updateUrl);
        running = false;
        updating = false;
        quitRequested = true;
    }
}
