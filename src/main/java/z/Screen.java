package z;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Screen extends FullCanvas 
{
    /**
     * Several states advance with state++, so INIT to SPLASH_3, LANGUAGE to LANGUAGE_SET, MENU_MAIN
     * to MENU_START and BUILD to START_LEVEL must stay consecutive. The paused screen also
     * compares states numerically.
     */
    private static final int STATE_INIT					= 0;
    private static final int STATE_SPLASH_1				= 1;
    private static final int STATE_SPLASH_2				= 2;
    private static final int STATE_SPLASH_3				= 3;
    private static final int STATE_LANGUAGE				= 20;
    private static final int STATE_LANGUAGE_P			= 21;
    private static final int STATE_LANGUAGE_SET			= 22;
    private static final int STATE_MENU_MAIN			= 30;
    private static final int STATE_MENU_MAIN_P			= 31;
    private static final int STATE_MENU_START			= 32;
    /**
     * STATE_BUILD to STATE_START_LEVEL load a level over several frames, one step per paint call,
     * so the progress bar can be drawn between the steps and the work is spread out.
     */
    private static final int STATE_BUILD				= 50;
    private static final int STATE_LOADING				= 51;
    private static final int STATE_LOAD_RESOURCES		= 52;
    private static final int STATE_CONSTRUCT			= 53;
    private static final int STATE_INIT_ENTITIES		= 54;
    private static final int STATE_START_LEVEL			= 55;
    /**
     * STATE_MAIN runs one gameplay frame per paint; STATE_EXIT frees the level and rebuilds for
     * the level a door chose; STATE_LEAVE_GAME frees it and returns to the main menu.
     */
    private static final int STATE_MAIN					= 60;
    private static final int STATE_EXIT					= 70;
    private static final int STATE_LEAVE_GAME			= 80;

    /**
     * Modes are only compared with ==, never combined as bits; STATE_MAIN draws the one overlay
     * that matches and processInput moves between them. After the result screen mode is set to -1,
     * which matches none.
     */
    private static final int MODE_GAMEPLAY = 0;
    private static final int MODE_SUMMARY = 1;
    private static final int MODE_QUIT = 2;
    private static final int MODE_RESULT = 4;
    private static final int MODE_PAUSED = 8;
    private static final int MODE_GAME_OVER = 16;

    /**
     * Owner MIDlet: its display gives the colour count, its framePending flag is cleared when a
     * frame ends, and stop() is called from the main menu's quit choice.
     */
    private Main midlet;

    public int state = STATE_INIT;

    /**
     * Incremented on every paint, paused or not. Tests of (frameCount & 4) make text and arrows
     * blink four frames on and four off; other bits throttle slow movement. It is reset when a
     * level starts loading and when it starts.
     */
    public int frameCount = 0;

    public Random random;

    /**
     * Overlay shown in STATE_MAIN, one of the MODE_ constants. hideNotify saves it in prevMode
     * before pausing, and the # key on the paused screen restores it.
     */
    public int mode = 0;
    public int prevMode;		
    /**
     * Mirror of record 1 in the record store "kao"; writeSave always writes all 1000 bytes. Byte
     * layout used by this class: 1 volume, 2 vibration, 3 difficulty, 4 language, 5-7 player name,
     * 8-9 own score, 10+level progress bits, 18+level collected value, 26+level item count, 34 key
     * bits, 35, 36, 37 and 38+slot quest stages, 46 gate key bits, 47 bonus, 49 weapon upgrade, 50
     * current level (99 means no game to continue), 51 health, 52-53 total score, 54/56/58
     * checkpoint, 60-61 removed count, 62 onward removed entries, 970+5*i and 973+5*i high score
     * names and scores.
     */
    public byte[] saveData;
    /**
     * Option values cached from save bytes 1 to 4; setOption writes both the field and the byte,
     * so the two stay equal.
     */
    public int volumeLevel;
    public int difficulty;
    public int vibrationOn;
    public int language;
    /**
     * Indexed by levelIndex and drawn by drawLevelSummary as the total next to save byte 18+level.
     */
    public static final byte[] levelValueTotals = 
    {
        0x28, 0x4a, 0x49, 0x48, 
        0x4e, 0x49, 0x50, 0x0a
    };
    /**
     * Indexed by levelIndex and drawn by drawLevelSummary as the total next to save byte 26+level.
     */
    public static final byte[] levelNpcCounts = 
    {
        0, 1, 1, 1, 1, 2, 1, 0
    };
    /**
     * Three-letter name taken from save bytes 5 to 7; it is shown on the summary and result
     * screens and handed to insertScore.
     */
    public StringBuffer playerName;
    /**
     * Reused: the end time of the current splash in milliseconds during the intro, the level's
     * start time from STATE_START_LEVEL, and the seconds played once STATE_EXIT converts it.
     */
    public long timerDeadline;	
    /**
     * Nonzero keeps sound 0 going: paint restarts it whenever it has stopped. hideNotify parks the
     * value in prevMenuMusic and the paused screen puts it back.
     */
    public int menuMusic;
    public int prevMenuMusic;
    public int subState;
    public DirectGraphics directGraphics;
    public Graphics graphics;
    public Sound sound;
    /**
     * Gain for each volumeLevel 0 to 3. Level 0 gives gain 0, which playSound and setSoundGain
     * treat as silence by not starting play at all.
     */
    public static final int[] gainLevels = 
    {
        0, 1, 127, 0xff
    };
    /**
     * Id of the data last passed to Sound.init, so playing the same id again skips
     * re-initialising; initSound sets -1 so the next play always initialises.
     */
    public byte currentSoundId;
    public byte[][] soundData;
    public int soundChannels = -1;
    /**
     * soundSlots bounds the ids readSoundChunk accepts; soundLoops keeps the loop count of the
     * last playSound so setSoundGain can restart with it.
     */
    public int soundSlots = 0;
    public int soundLoops = 1;
    /**
     * Deadline and running flag let checkVibration, called every frame, stop the motor once the
     * requested duration has passed.
     */
    public long vibrateDeadline;
    public int vibrating = 0;
    /**
     * Projected position produced by centerCamera and handed to setViewCenter at level start and
     * after a door within the same level.
     */
    public int scrollX;
    public int scrollY;
    /**
     * Position and size of the last string drawn by drawCenteredText; menu building copies them
     * into item bounds.
     */
    public int textX;
    public int textY;
    public int textWidth;
    public int textHeight;
    public int screenWidth;
    public int screenHeight;
    public int colorCount;
    /**
     * The centred box of at most 128 by 128 from setupViewport, used to place splash images and
     * the progress bar; halfWidth and halfHeight are the canvas centre.
     */
    public int areaTop;
    public int areaRight;
    public int areaBottom;
    public int areaLeft;
    public int areaWidth;
    public int areaHeight;
    public int halfWidth;
    public int halfHeight;
    /**
     * Size of the last image loaded by loadImage or loadShortPixels; callers read it straight
     * after the call, before another load replaces it.
     */
    public int imageWidth;
    public int imageHeight;
    /**
     * Top-left of the 128 by 128 view in projected map pixels; clampAndScroll keeps it inside the
     * map and moves it at most 8 pixels per call.
     */
    public int camX;
    public int camY;
    /**
     * The tile buffer is 17 by 17 tiles of 8 pixels, so mapTileW and mapTileH are 136: one tile
     * more than the view, which leaves room for partly shown tiles at both edges.
     */
    public int tilesPerRow;
    public int tilesPerCol;
    public int mapTileW;
    public int mapTileH;
    /**
     * Map size in cells, each cell a block of 4 by 2 tiles; mapWidthPx is mapCols times 32,
     * mapHeightPx mapRows times 16, and cellCount their product.
     */
    public int mapCols;
    public int mapRows;
    public int mapWidthPx;	
    public int mapHeightPx;	
    public int cellCount;	
    /**
     * View rectangle grown by 24 pixels on every side; findTargetsInView only lists entities whose
     * projected position falls inside, unless flag 0x80 forces them in.
     */
    public int cullLeft;
    public int cullRight;
    public int cullTop;
    public int cullBottom;	
    /**
     * Eight tile ids per block, four across then four below. tileGrid holds one block id per map
     * cell and tileCollision 16 codes per tile, indexed by corner times 4 plus direction.
     */
    public byte[] blockTiles;
    public byte[] tileGrid;
    public byte[] tileCollision;
    /**
     * collectTimer counts the frames left to reach the next coin cell (block 71); coinsLeft counts
     * down from totalCoins, and reaching 0 completes the level's coin set.
     */
    public int collectTimer;
    public int totalCoins;
    public int coinsLeft;
    /**
     * Selects tile sheet t1, t2 or t3 from the level index.
     */
    public int themeId;
    /**
     * Screen position of the 128 by 128 view, centring it on the canvas; every map and sprite draw
     * adds it.
     */
    public int viewOffsetX;
    public int viewOffsetY;
    /**
     * Point updateBird flies towards; it is chosen again each time the bird's timer runs out.
     */
    public int chaseTargetX;
    public int chaseTargetY;
    public int chaseTargetZ;
    /**
     * Title and text of the banner drawn by drawHint; hintScroll is the x of the text inside the
     * view and hintPos the index of its first character still on screen.
     */
    public String hintTitle;
    public String hintText;
    public int hintScroll;
    /**
     * tileSheetRaw holds the PNG's pixels in row order only during loadLevelGraphics; tileSheet
     * holds the same pixels as one 64-short block per tile; mapPixels is the 136 by 136 ring
     * buffer drawTiles copies to the screen.
     */
    public short[] tileSheet;
    public short[] mapPixels;
    public short[] tileSheetRaw;
    /**
     * Strides in mapPixels: one row of tiles is 17 times 64, 1088 shorts, and one pixel row 136
     * shorts.
     */
    public int mapRowStride;
    public int tileRowStride;
    /**
     * Working values of checkTileCollision: the player's projected position and the pending step,
     * filled by updatePlayer before each check and changed by it.
     */
    public int playerMapX;
    public int playerMapY;
    public int stepX;
    public int stepY;
    public int stepZ;
    /**
     * blockedDelta is the height change a slope adds to stepY, hitType the last collision code,
     * and curTile the tile id found under the player.
     */
    public int blockedDelta;
    public int hitType;
    public int curTile;
    public short[] entityPixels;
    /**
     * Animation data: a frame table of 7 bytes per frame at frameTableOffset, a table of 2-byte
     * script start addresses at animTableOffset, and the scripts themselves.
     */
    public byte[] dataBlob;
    public int frameTableOffset;
    public int animTableOffset;
    public int extraCount;
    /**
     * Sprite sheet pixels in 4444 format for frames of kind 2; spriteIndexData and paletteData
     * supply frames whose kind byte is 128 or more.
     */
    public short[] spriteSheet;
    public int spriteSheetWidth;
    public int spriteSheetHeight;
    public byte[] spriteIndexData;
    public short[] paletteData;
    /**
     * Parallel per-entity arrays of 95 slots. Slots 0 to 4 are reserved: slot 3 is the thrown
     * weapon (weaponSlot) and slot 4 the type 17 entity run by updateBird (birdSlot). Records
     * from the level file start at slot 5.
     */
    public byte[] entityType;
    /**
     * Bits in use: 1 inactive, 2 hidden, 4 mirrored and moving towards smaller x, 8 touched or hit
     * and waiting for its type's update, 0x10 draws a shadow, 0x20 moving towards smaller z, 0x80
     * listed for drawing even outside the cull area.
     */
    public byte[] entityFlags;
    /**
     * World position. A larger y is lower on screen, and updatePlayer keeps the player's y at 0 or
     * below.
     */
    public int[] entityX;
    public int[] entityY;
    public int[] entityZ;
    /**
     * Projected position from findTargetsInView plus the script's per-frame offsets; entityDepth
     * is (x + z) / 2 and orders the drawing.
     */
    public int[] entityScreenX;
    public int[] entityScreenY;
    public int[] entityDepth;
    /**
     * Address in dataBlob of the entity's next 4-byte script step.
     */
    public int[] entityScriptPos;
    public byte[] entityAnim;
    public byte[] entityFrame;
    /**
     * Meaning depends on the type: x extent of an area or door, x speed of the weapon or a shot,
     * the next slot of a boss segment, the bird's chosen slot, a shooter's countdown, a charger's
     * stored direction, or an item's value.
     */
    public byte[] entityTarget;
    /**
     * Also depends on the type: the slot of a moving enemy's bounding area, a door's y extent, the
     * door slot of a marker, or a countdown.
     */
    public byte[] entityTimer;
    /**
     * Hit points of enemies, z speed of the weapon or a shot, z extent of an area, a type 3 NPC's
     * quest slot, or a bounce count.
     */
    public byte[] entityParamB;
    /**
     * Frames of immunity to damage; drawEntities counts it down and blinks the entity while it
     * runs.
     */
    public byte[] entityCooldown;
    /**
     * Slots in view sorted by depth, the largest depth first; drawCount is how many are in use.
     */
    public byte[] drawOrder;
    public byte drawCount;
    /**
     * Slots read from the level file plus the five reserved ones; loops over all entities stop
     * here.
     */
    public int entityCount;
    /**
     * Slot that blocked the player while standing still; the next collision with it lets the move
     * through, so an overlap can be walked out of.
     */
    public int lastBlocker;
    public int playerSlot;
    public int birdSlot;
    /**
     * Axes the bird moved in its last update; initLevel starts it at 1 so nothing counts as
     * reached before the bird has moved.
     */
    public int movedCount;
    public int weaponSlot;
    /**
     * Weapon damage and throw speed in pixels per frame: save byte 49 plus 1.
     */
    public int hitPower;
    /**
     * Byte 3 of the player's current script step; bit 1 keeps the old slideOffset and bit 2 allows
     * the airborne key 5 action.
     */
    public byte moveFlags;
    /**
     * The player's sprite is drawn walkCount pixels above its position; walkCount minus
     * slideOffset equal to 0 is treated as standing on the ground.
     */
    public int slideOffset;
    public int walkCount;
    /**
     * Falling speed in pixels per frame, raised by one each frame up to 4.
     */
    public int speedStep;
    /**
     * Key bit of the last direction walked: 2 for +x, 8 for -x, 1 for -z, 4 for +z. Because it is
     * a key bit, an attack with no key held can replay it as input.
     */
    public int facingDir;
    /**
     * Slot of the door in use. It is -1 after the level starts or a respawn and becomes 0 only
     * once the player stands in no door box, so a door fires only when entered from outside.
     */
    public int interactTarget;
    /**
     * Frames left of the attack started by key 1; while nonzero walking uses the attack animations
     * and checkTileCollision breaks code 8 cells.
     */
    public int attackTimer;
    /**
     * Position of the arrival marker of a same-level door, applied by updatePlayer when it reaches
     * animation 52.
     */
    public int savedX;
    public int savedY;
    public int savedZ;
    /**
     * Set on a fatal tile; updatePlayer waits until the player's cooldown is over and then
     * respawns at the checkpoint.
     */
    public int deathFlag;
    public int levelIndex;
    /**
     * Which kind 40 marker the player arrives at: -1 for none, the level index for a door inside
     * the level, or the marker's param after a door to another level.
     */
    public int arrivalMarker;
    /**
     * Nonzero allows the airborne key 5 action; loaded from save byte 47 on level 6 or set by the
     * slot 4 NPC.
     */
    public int bonusCount;
    /**
     * 0 when no banner is up, playerSlot for a hint from showHint, a speaker's slot during a
     * dialog, and -1 after a dialog is closed until the speaker's update finishes it.
     */
    public int focusIndex;
    /**
     * Focus applied after the next gameplay frame, so a hint raised by loadLevelGraphics survives
     * initLevel resetting focusIndex to 0.
     */
    public int pendingFocus;
    /**
     * Slot of the type 25 entity from the level file; segment hits are marked on it.
     */
    public int bossSlot;
    public int eventTimer;
    public int randomFlags;
    /**
     * Code passed to showHint: a key bit above 0, 0 for the special pickup, -1 for a map change
     * that leaves the game running.
     */
    public int hintCode;
    public int hintPos;
    /**
     * Each bubble slides in to y 10 while its timer is 0 or more, slides out to -20 afterwards,
     * and stops being drawn at timer -99; setting a timer to 60 shows it again.
     */
    public int scoreBubbleY;
    public int scoreBubbleTimer;
    public int hurtBubbleY;
    public int hurtBubbleTimer;
    public int keyBubbleTimer;
    public int keyBubbleY;
    public Image splashImage1;
    public Image splashImage2;
    public Image splashImage3;
    public Font titleFont;
    public Font textFont;
    /**
     * Area of the canvas through which the list image is shown, below the header and title and
     * above the soft keys.
     */
    public int listLeft;
    public int listTop;
    public int listWidth;
    public int listBottom;
    /**
     * Text file of the current language: a table of 2-byte little-endian offsets, indexed by text
     * id and by layout id alike, followed by the strings and layouts.
     */
    public byte[] textData;	
    /**
     * Up to ten items per layout: bounds in the list image (soft keys use canvas positions), the
     * command and param run on activation, the command fired while selected, and the opcode type.
     */
    public int[] itemX;
    public int[] itemY;
    public int[] itemWidth;
    public int[] itemHeight;
    public int[] itemCommand;
    public int[] itemParam;
    public int[] itemSelectCommand;
    public int[] itemSelectParam;
    public int[] itemType;
    /**
     * Stack for 0xee submenus: the menu id and selection to return to, menuDepth entries deep.
     */
    public int[] savedSelection;
    public int[] savedMenuId;
    public int menuDepth;
    public int selectFlags;
    public int itemCount;
    public int selectedItem;
    public int backCommand;
    public int backParam;
    public int menuId;
    public int scrollPixels;
    public int listOffsetY;
    public int cursorPos;
    public int saveDirty;
    public Image headerImage;
    public int headerHeight;
    public Image listImage;
    public Graphics listGraphics;
    public int lineSpacing;
    public StringBuffer nameBuffer;
    public int softKeyCount;
    public int panelX;
    public int panelY;
    public int panelWidth;
    public int panelHeight;
    public String titleText;
    public String leftText;
    public String centerText;
    public String rightText;
    public int leftItem;
    public int centerItem;
    public int rightItem;
    public int swapSides;
    public int cursorTimer;
    public int keyState = 0;
    public int lastKey = 0;

    public Screen(Main m)
    {
        saveData = new byte[1000];
        loadResources();
        midlet = m;
        loadSave("sav", 0);
        volumeLevel = getSaveByte(1);
        difficulty = getSaveByte(3);
        vibrationOn = getSaveByte(2);
        language = getSaveByte(4);
        playerName = new StringBuffer();
        setupViewport(128, 128);
        menuMusic = 0;
        softKeyCount = 0;
    }

    public void loadResources()
    {
        initSound(2, 2);
        try
        {
            InputStream fin = getClass().getResourceAsStream("ott");
            readSoundChunk(0, fin, 155);
            readSoundChunk(1, fin, 35);
            fin.close();
        }
        catch (IOException e)
        {
        }
    }

    public void initSound(int channels, int slots)
    {
        if ((channels * slots) <= 0)
        {
            return;
        }

        if (sound == null)
        {
            sound = new Sound(0x64, 0x64L);
        }

        if (soundData == null)
        {
            soundData = new byte[slots][];
        }

        soundChannels = channels;
        soundSlots = slots;
        currentSoundId = -1;
    }

    public void unloadSound(int soundId)
    {
        soundData[soundId] = null;
        System.gc();
    }

    public void readSoundChunk(int soundId, InputStream fin, int size)
            throws IOException
    {
        if (soundId >= soundSlots)
        {
            return;
        }

        if (soundData[soundId] != null)
        {
            unloadSound(soundId);
        }

        soundData[soundId] = new byte[size];
        fin.read(soundData[soundId], 0, size);
    }

    public void playSound(byte soundId, int channel, int volume, int loop)
    {
        if (soundId > soundSlots)
        {
            return;
        }

        if (soundData[soundId] == null)
        {
            return;
        }

        if (sound == null)
        {
            return;
        }

        sound.stop();

        if (currentSoundId != soundId)
        {
            sound.init(soundData[soundId], 1);
        }

        if (volume != 0)
        {
            sound.setGain(volume);
            sound.play(loop);
        }

        currentSoundId = soundId;
        soundLoops = loop;
    }

    public void setSoundGain(int channel, int volume)
    {
        if (sound != null)
        {
            if (volume == 0)
            {
                sound.stop();
            }
            else
            {
                sound.setGain(volume);
                sound.play(soundLoops);
            }
        }
    }

    /**
     * Without a Sound object this returns SOUND_UNINITIALIZED. paint restarts sound 0 whenever it
     * is not playing while menuMusic is set.
     */
    public int getSoundState(int channel)
    {
        if (sound != null)
        {
            return sound.getState();
        }

        return Sound.SOUND_UNINITIALIZED;
    }

    public void stopSoundAt(int channel)
    {
        if (sound != null)
        {
            setSoundGain(channel, 0);
            sound.stop();
        }
    }

    public void vibrate(int intensity, long duration)
    {
        if (vibrationOn == 0)
        {
            return;
        }

        try
        {
            DeviceControl.startVibra(intensity, duration);
        }
        catch (IllegalStateException e)
        {
        }

        vibrateDeadline = duration + System.currentTimeMillis();
        vibrating = 1;
    }

    public void stopVibration()
    {
        try
        {
            DeviceControl.stopVibra();
        }
        catch (IllegalStateException e)
        {
        }

        vibrating = 0;
    }

    public void checkVibration()
    {
        if (vibrating == 1 && System.currentTimeMillis() > vibrateDeadline)
        {
            stopVibration();
        }
    }

    public void hideNotify()
    {
        if (mode != MODE_PAUSED)
        {
            prevMode = mode;
            mode = MODE_PAUSED;
            prevMenuMusic = menuMusic;
            menuMusic = 0;
            setSoundGain(0, 0);
            stopSoundAt(0);
            stopVibration();
        }
    }

    public void showNotify()
    {
        midlet.framePending = false;
        repaint();
        if (isShown())
        {
            serviceRepaints();
        }
    }

    protected void keyPressed(int keyCode)
    {
        keyDown(keyCode);
    }

    protected void keyRepeated(int keyCode)
    {
        keyDown(keyCode);
    }

    protected void keyReleased(int keyCode)
    {
        keyUp(keyCode);
    }

    public void paint(Graphics g)
    {
        directGraphics = DirectUtils.getDirectGraphics(g);
        graphics = g;
        frameCount++;

        if (mode == MODE_PAUSED)
        {
            clearScreen(0xffde07);
            int centY = screenHeight / 2;
            int centX = screenWidth / 2;
            Font hintFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
            if ((frameCount & 4) != 0)
            {
                if (state < STATE_MENU_MAIN_P)
                {
                    drawCenteredText(graphics, "Press #", centX, centY, 0xce6b00, hintFont);
                }
                else
                {
                    drawCenteredText(graphics, getText(18).toString(), centX, centY, 0xce6b00, hintFont);
                }
            }
            hintFont = null;
            System.gc();
            // Resuming restores the mode and menuMusic saved by hideNotify and clears the key so it
            // does not act in the game.
            if (getLastKey() == KEY_POUND)
            {
                mode = prevMode;
                menuMusic = prevMenuMusic;
                clearKeyPressed();
                clearKeyState();
            }
            midlet.framePending = false;
            return;
        }

        // While menuMusic is set, sound 0 is started again whenever it is not playing.
        if (menuMusic != 0 && getSoundState(0) != Sound.SOUND_PLAYING)
        {
            playSound((byte) 0, 0, gainLevels[volumeLevel], 0);
        }

        checkVibration();

        switch (state)
        {
        case STATE_INIT:
            swapKeyState(0);
            random = new Random();
            splashImage1 = loadImage("s1");
            splashImage2 = loadImage("s2");
            splashImage3 = loadImage("s3");
            menuMusic = 1;
            timerDeadline = System.currentTimeMillis() + 3000L;
            state++;
            break;

        case STATE_SPLASH_1:
            if (drawSplash(timerDeadline, 1))
            {
                timerDeadline = System.currentTimeMillis() + 3000L;
                state++;
            }
            break;

        case STATE_SPLASH_2:
            if (drawSplash(timerDeadline, 2))
            {
                timerDeadline = System.currentTimeMillis() + 3000L;
                state++;
            }
            break;

        case STATE_SPLASH_3:
            if (drawSplash(timerDeadline, 3))
            {
                releaseIntro();
                state = STATE_LANGUAGE;
            }
            break;

        case STATE_LANGUAGE:
            swapKeyState(0);
            subState = 0;
            initUi("ch");
            // softKeyCount 1 gives the choice screen a single "Ok" soft key.
            softKeyCount = 1;
            loadScreenLayout(0);
            state++;
            break;

        case STATE_LANGUAGE_P:
        {
            int langChoice = runMenu();
            if (langChoice >= 0)
            {
                // Stored minus one and read back plus one in STATE_MENU_MAIN, so choices 1 to 5
                // select the en, es, fr, de and it text files. Save byte 4 is also the byte the
                // constructor reads into language.
                setSaveByte(4, langChoice - 1);
                language = langChoice - 1;
                state++;
            }
            break;
        }

        case STATE_LANGUAGE_SET:
            textData = null;
            releaseUi();
            state = STATE_MENU_MAIN;
            break;

        case STATE_MENU_MAIN:
            swapKeyState(0);
            subState = 1;
            menuMusic = 1;
            softKeyCount = 2;
            switch (getSaveByte(4) + 1)
            {
            case 1:
                initUi("en");
                break;
            case 2:
                initUi("es");
                break;
            case 3:
                initUi("fr");
                break;
            case 4:
                initUi("de");
                break;
            case 5:
                initUi("it");
                break;
            }
            loadScreenLayout(0);
            state++;
            break;

        case STATE_MENU_MAIN_P:
            switch (runMenu())
            {
            case -99:
                releaseUi();
                state = STATE_INIT;
                break;

            case 6:
                writeSave("sav");
                midlet.stop();
                break;

            case 8:
                loadSave("sav", 0);
                levelIndex = getSaveByte(50);
                arrivalMarker = -1;
                playerName = readNameAt(-1);
                state++;
                break;

            case 14:
                loadSave("sav", 1);
                setSaveByte(51, 100);
                setSaveShort(52, 0);
                levelIndex = 0;
                setSaveByte(50, -1);
                arrivalMarker = -1;
                writeName(-1, nameBuffer);
                playerName = nameBuffer;
                writeSave("sav");
                state++;
                break;
            }
            break;

        case STATE_MENU_START:
            releaseUi();
            state = STATE_BUILD;
            playerName = readNameAt(-1);
            menuMusic = 0;
            setSoundGain(0, 0);
            stopSoundAt(0);
            break;

        // Loops until loadAssets has produced both dataBlob and the sprite sheet, two frames,
        // because drawLevelSummary in the next state draws sprite frames that need both.
        case STATE_BUILD:
            System.gc();
            clearKeyState();
            pendingFocus = 0;
            loadAssets("a1.anm", "a1.spr", "a1.pal", "a3n");
            if (dataBlob != null && spriteSheet != null)
            {
                state++;
            }
            break;

        case STATE_LOADING:
            System.gc();
            frameCount = 0;
            drawLevelSummary();
            drawProgressBar(10);
            state++;
            break;

        case STATE_LOAD_RESOURCES:
        {
            int totalLoaded = loadAssets("a1.anm", "a1.spr", "a1.pal", "a3n");
            drawProgressBar(totalLoaded * 50 / 100);
            System.gc();
            if (totalLoaded == 100)
            {
                state++;
            }
            break;
        }

        case STATE_CONSTRUCT:
            loadLevelGraphics(levelIndex);
            drawProgressBar(70);
            System.gc();
            state++;
            break;

        case STATE_INIT_ENTITIES:
            initLevel(levelIndex);
            drawProgressBar(90);
            System.gc();
            state++;
            break;

        case STATE_START_LEVEL:
            setSaveByte(50, levelIndex);
            writeSave("sav");
            centerCamera(entityX[playerSlot], entityY[playerSlot], entityZ[playerSlot]);
            setViewCenter(scrollX, scrollY);
            findTargetsInView();
            drawProgressBar(100);
            frameCount = 0;
            mode = MODE_SUMMARY;
            timerDeadline = System.currentTimeMillis();
            random.setSeed(timerDeadline);
            System.gc();
            state = STATE_MAIN;
            break;

        case STATE_MAIN:
            processInput();
            if (mode == MODE_GAMEPLAY)
            {
                if (focusIndex != playerSlot || hintCode == -1)
                {
                    processEntities();
                    findTargetsInView();
                    scrollToTile(entityScreenX[playerSlot], entityScreenY[playerSlot] - walkCount + slideOffset);
                    drawTiles();
                    drawEntities();
                    updateBubbles();
                    if (collectTimer > 0)
                    {
                        drawCoinTimer();
                    }
                    if (pendingFocus != 0)
                    {
                        focusIndex = pendingFocus;
                        pendingFocus = 0;
                    }
                }
                if (focusIndex == playerSlot)
                {
                    drawHintIcons();
                }
                drawHint();
            }
            if (mode == MODE_SUMMARY)
            {
                drawLevelSummary();
            }
            if (mode == MODE_QUIT)
            {
                drawQuitDialog();
            }
            if (mode == MODE_RESULT)
            {
                drawResultScreen();
            }
            if (mode == MODE_GAME_OVER)
            {
                drawGameOver();
            }
            if (getSaveByte(34) == 0x0f && focusIndex == 0)
            {
                setSaveByte(50, 99);
                insertScore(100, playerName);
                state = STATE_LEAVE_GAME;
            }
            break;

        case STATE_EXIT:
            timerDeadline = (System.currentTimeMillis() - timerDeadline) / 1000L;
            releaseLevel();
            releaseLevelData();
            releaseAssets();
            releaseEntities();
            writeSave("sav");
            // levelIndex and arrivalMarker were already set by the door, so rebuilding from
            // STATE_BUILD loads the new level.
            state = STATE_BUILD;
            clearKeyState();
            clearKeyPressed();
            break;

        case STATE_LEAVE_GAME:
            releaseLevel();
            releaseLevelData();
            releaseAssets();
            releaseEntities();
            state = STATE_MENU_MAIN;
            break;
        }
        midlet.framePending = false;
    }

    public void centerCamera(int worldX, int worldY, int worldZ)
    {
        scrollX = worldX - worldZ;
        scrollY = (worldX + worldZ >> 1) + worldY + mapHeightPx;
    }

    public void drawProgressBar(int percentage)
    {
        int barWidth = areaWidth * 90 / 100;
        int barHeight = 9;
        int barX = areaLeft + areaWidth * 5 / 100;
        int barY = screenHeight - 9 - 5;
        graphics.setColor(0xffffff);
        graphics.fillRect(barX, barY, barWidth, barHeight);
        graphics.setColor(0);
        graphics.drawRect(barX, barY, barWidth, barHeight);
        graphics.setColor(0xff);
        graphics.fillRect(barX + 2, barY + 2, (barWidth - 3) * percentage / 100, barHeight - 3);
    }

    public int toUnsigned(byte signedByte)
    {
        if (signedByte < 0)
        {
            return signedByte + 0x100;
        }
        else
        {
            return signedByte;
        }
    }

    public byte toSignedByte(int unsigned)
    {
        if (unsigned < 0x80)
        {
            return (byte) unsigned;
        }
        else
        {
            return (byte) (unsigned - 0x100);
        }
    }

    /**
     * Besides drawing, this stores the string's position and size in textX, textY, textWidth and
     * textHeight, which loadScreenLayout and drawHighScores read as item bounds.
     */
    public void drawCenteredText(Graphics g, String text, int centerX, int y, int color, Font font)
    {
        g.setFont(font);
        g.setColor(color);
        textWidth = font.stringWidth(text);
        int x = centerX - textWidth / 2;
        textX = x;
        g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
        textY = y;
        textHeight = font.getHeight();
    }

    public void clearScreen(int color)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    public InputStream getResource(String file)
    {
        return getClass().getResourceAsStream(file);
    }

    public void closeStream(InputStream stream)
    {
        try
        {
            stream.close();
        }
        catch (Exception e)
        {
        }
    }

    public byte readByte(InputStream stream)
    {
        try
        {
            return (byte) stream.read();
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    public int readShort(InputStream stream)
    {
        return toUnsigned(readByte(stream)) + 256 * readByte(stream);
    }

    public int readBytes(InputStream stream, byte[] dest, int offset, int count)
    {
        try
        {
            for (int i = 0;
                    i < count;
                    i++)
            {
                dest[offset + i] = readByte(stream);
            }

            return -1;
        }
        catch (Exception e)
        {
        }

        return -1;
    }

    public int readShorts(InputStream stream, short[] dest, int offset, int count)
    {
        int total = count >> 1;
        try
        {
            for (int i = 0;
                    i < total;
                    i++)
            {
                dest[i] = (short) toUnsigned(readByte(stream));
                dest[i] += (short) (toUnsigned(readByte(stream)) << 8);
            }

            return -1;
        }
        catch (Exception e)
        {
        }

        return -1;
    }

    public int skipBytes(InputStream stream, int count)
    {
        try
        {
            return (int) stream.skip(count);
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    public void setupViewport(int width, int height)
    {
        colorCount = midlet.display.numColors();
        screenWidth = getWidth();
        screenHeight = getHeight();

        if (screenWidth < width)
        {
            width = screenWidth;
        }

        if (screenHeight < height)
        {
            height = screenHeight;
        }

        areaLeft = (screenWidth - width) / 2;
        areaRight = areaLeft + width - 1;
        areaTop = (screenHeight - height) / 2;
        areaBottom = areaTop + height - 1;
        areaWidth = width;
        areaHeight = height;
        halfWidth = screenWidth / 2;
        halfHeight = screenHeight / 2;
    }

    public Image loadImage(String filename)
    {
        try
        {
            Image img = Image.createImage("/z/" + filename + ".png");
            imageWidth = img.getWidth();
            imageHeight = img.getHeight();
            return img;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public short[] loadShortPixels(String filename, short transparentColor, int col, int row)
    {
        short[] pixels = null;
        try
        {
            Image img = Image.createImage("/z/" + filename + ".png");
            imageWidth = img.getWidth();
            imageHeight = img.getHeight();
            Graphics g = Image.createImage(imageWidth, imageHeight).getGraphics();
            g.drawImage(img, 0, 0, Graphics.LEFT | Graphics.TOP);
            img = null;
            System.gc();
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            pixels = new short[imageWidth * imageHeight];
            dg.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight, 444);
            g = null;
            System.gc();
            if (transparentColor != -1)
            {
                int total = imageWidth * imageHeight;
                for (int i = 0; i < total; i++)
                {
                    if (pixels[i] != transparentColor)
                    {
                        pixels[i] |= 0xf000;
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
        System.gc();

        return pixels;
    }

    public void drawNumber(int number, int x, int y)
    {
        boolean digitShown = false;
        int digit = number / 100;
        if (digit != 0)
        {
            drawSprite(98 + digit, x, y, 0);
            digitShown = true;
        }
        digit = (number - digit * 100) / 10;
        if (digit != 0 || digitShown)
        {
            drawSprite(98 + digit, x + 7, y, 0);
        }
        drawSprite(98 + number % 10, x + 7 + 7, y, 0);
    }

    public void drawLevelSummary()
    {
        clearScreen(0x80ffffff);
        int centerX = screenWidth / 2;
        textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int y = screenHeight * 5 / 100;
        drawCenteredText(graphics, getText(17) + " : " + getText(52 + levelIndex), centerX, y, 0xce6b00, textFont);
        drawCenteredText(graphics, playerName.toString(), centerX, y + 9 + 1 + 1, 0xce6b00, textFont);
        if ((frameCount & 4) != 0)
        {
            drawCenteredText(graphics, getText(18), centerX, screenHeight - 9 - 5, 0xce6b00, textFont);
        }
        // Rows start at 2/6, 3/6, 4/6 and 5/6 of the 128-pixel view's height, inside the view
        // that drawSprite clips to; x centres a row 56 pixels wide.
        y = viewOffsetY + 5 + 128 / 6 * 2;
        int x = (screenWidth - 56) / 2;
        drawSprite(1, x, y, 0);
        x += 15;
        drawNumber(getSaveByte(18 + levelIndex), x, y);
        x += 21;
        drawSprite(97, x, y, 0);
        x += 7;
        drawNumber(levelValueTotals[levelIndex], x, y);
        y = viewOffsetY + 5 + 128 / 6 * 3;
        x = (screenWidth - 56) / 2;
        drawSprite(1, x, y, 0);
        x += 15;
        drawNumber(getSaveShort(52), x, y);
        x += 21;
        drawSprite(97, x, y, 0);
        x += 7;
        drawNumber(500, x, y);
        y = viewOffsetY + 5 + 128 / 6 * 4;
        x = (screenWidth - 56) / 2;
        drawSprite(23, x, y, 0);
        x += 15;
        drawNumber(getSaveByte(26 + levelIndex), x, y);
        x += 21;
        drawSprite(97, x, y, 0);
        x += 7;
        drawNumber(levelNpcCounts[levelIndex], x, y);
        y = viewOffsetY + 5 + 128 / 6 * 5;
        x = (screenWidth - 56) / 2;
        drawSprite(49, x, y, 0);
        x += 15;
        int keyCount = 0;
        int bits = getSaveByte(34);
        if ((bits & 1) != 0)
        {
            keyCount++;
        }
        if ((bits & 2) != 0)
        {
            keyCount++;
        }
        if ((bits & 4) != 0)
        {
            keyCount++;
        }
        if ((bits & 8) != 0)
        {
            keyCount++;
        }
        drawNumber(keyCount, x, y);
        x += 21;
        drawSprite(97, x, y, 0);
        x += 7;
        drawNumber(4, x, y);

        textFont = null;
        System.gc();
    }

    public void drawResultScreen()
    {
        clearScreen(0xffde07);
        textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int centerX = screenWidth / 2;
        int y = screenHeight * 5 / 100;
        drawCenteredText(graphics, getText(22), centerX, y, 0xce6b00, textFont);
        y = screenHeight / 4 * 2;
        drawCenteredText(graphics, getText(16) + " " + playerName, centerX, y, 0x63089c, textFont);
        y = screenHeight / 4 * 3;
        int completion = getSaveShort(52) * 100 / 500;
        drawCenteredText(graphics, completion + "%", centerX, y, 0x63089c, textFont);
        textFont = null;
        System.gc();
    }

    public void drawHintIcons()
    {
        if (hintCode >= 0)
        {
            clearScreen(0xffde07);
        }

        if ((getSaveByte(34) & 0x0f) == 0xf)
        {
            textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
            int centerX = screenWidth / 2;
            int y = screenHeight * 5 / 100;
            // getText resets the hint scroll position, keep it
            int savedHintPos = hintPos;
            drawCenteredText(graphics, getText(23), centerX, y, 0xce6b00, textFont);
            hintPos = savedHintPos;
            textFont = null;
            System.gc();
        }

        int x = viewOffsetX + 64;
        int y = viewOffsetY + 64;

        if (hintCode > 0)
        {
            int keyMask = getSaveByte(34);
            if ((keyMask & 1) != 0)
            {
                drawSprite(13, x - 4, y - 10, 0);
            }
            if ((keyMask & 2) != 0)
            {
                drawSprite(14, x + 5, y - 10, 0);
            }
            if ((keyMask & 4) != 0)
            {
                drawSprite(15, x - 3, y, 0);
            }
            if ((keyMask & 8) != 0)
            {
                drawSprite(16, x + 4, y, 0);
            }
        }

        if (hintCode == 0)
        {
            drawSprite(12, x, y, 0);
        }
    }

    public void drawQuitDialog()
    {
        clearScreen(0xffde07);
        textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int centerX = screenWidth / 2;
        int y = screenHeight * 5 / 100;
        drawCenteredText(graphics, getText(19), centerX, y, 0xce6b00, textFont);
        y = screenHeight / 3 * 1;
        String text = getText(20);
        if (selectedItem == 0)
        {
            text = "> " + text + " <";
        }
        drawCenteredText(graphics, text, centerX, y, 0x63089c, textFont);
        y = screenHeight / 3 * 2;
        String text2 = getText(21);
        if (selectedItem == 1)
        {
            text2 = "> " + text2 + " <";
        }
        drawCenteredText(graphics, text2, centerX, y, 0x63089c, textFont);
        textFont = null;
        System.gc();

        // Up or down (bits 1 and 4) toggles between the two choices. processInput acts on the
        // selection: 0 leaves through STATE_LEAVE_GAME, 1 returns to play.
        if ((getKeyState() & 5) != 0)
        {
            selectedItem ^= 1;
            clearKeyState();
        }
    }

    public void drawGameOver()
    {
        clearScreen(0xffde07);
        textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int centerX = screenWidth / 2;
        int y = screenHeight / 3 * 1;
        drawCenteredText(graphics, getText(23), centerX, y, 0xce6b00, textFont);
        textFont = null;
        System.gc();
    }

    public void loadLevelGraphics(int level)
    {
        themeId = 3;
        if (level != 1 && level != 2)
        {
            if (level == 3 || level == 4)
            {
                themeId = 2;
            }
        }
        else
        {
            themeId = 1;
        }
        tileSheetRaw = loadShortPixels("t" + themeId, (short) 3855, 0, 0);
        int tilesAcross = imageWidth / 8;
        int tilesDown = imageHeight / 8;
        tileSheet = new short[tileSheetRaw.length];
        // reorder the sheet so that each 8x8 tile is stored as one contiguous block
        for (int ty = 0; ty < tilesDown; ty++)
        {
            for (int tx = 0; tx < tilesAcross; tx++)
            {
                for (int line = 0; line < 8; line++)
                {
                    System.arraycopy(tileSheetRaw, ty * tilesAcross * 8 * 8 + tx * 8 + line * tilesAcross * 8, tileSheet, (ty * tilesAcross + tx) * 8 * 8 + line * 8,
                            8);
                }
            }
        }
        tileSheetRaw = null;
        System.gc();
        tileCollision = new byte[tilesAcross * tilesDown * 16];
        InputStream stream = getResource("t0");
        readBytes(stream, tileCollision, 0, tilesAcross * tilesDown * 16);
        closeStream(stream);
        InputStream blockStream = getResource("m0");
        byte blockCount = readByte(blockStream);
        blockTiles = new byte[blockCount * 4 * 2];
        for (int n = 0; n < blockCount; n++)
        {
            skipBytes(blockStream, 2);
            readByte(blockStream);
            readBytes(blockStream, blockTiles, n * 4 * 2, 8);
        }
        closeStream(blockStream);
        InputStream levelStream = getResource("l");
        for (int n = 0; n <= level; n++)
        {
            skipBytes(levelStream, 1);
            mapCols = readByte(levelStream);
            mapRows = readByte(levelStream);
            cellCount = mapCols * mapRows;
            readByte(levelStream);
            if (n < level)
            {
                skipBytes(levelStream, cellCount);
            }
            else
            {
                tileGrid = new byte[cellCount];
                readBytes(levelStream, tileGrid, 0, cellCount);
            }
        }
        closeStream(levelStream);
        tilesPerRow = 17;
        mapTileW = tilesPerRow * 8;
        viewOffsetX = (screenWidth - 128) / 2;
        tilesPerCol = 17;
        mapTileH = tilesPerCol * 8;
        viewOffsetY = (screenHeight - 128) / 2;
        mapPixels = new short[tilesPerRow * 8 * tilesPerCol * 8];
        mapWidthPx = mapCols * 4 * 8;
        mapHeightPx = mapRows * 2 * 8;
        camX = 0;
        camY = 0;
        mapRowStride = tilesPerRow << 6;
        tileRowStride = tilesPerRow << 3;
        totalCoins = 0;
        if (levelIndex == 0)
        {
            int doors = getSaveByte(10);
            if (arrivalMarker == 41)
            {
                doors |= 1;
            }
            if (arrivalMarker == 61)
            {
                doors |= 8;
            }
            if (arrivalMarker == 71)
            {
                doors |= 4;
            }
            if (doors != getSaveByte(10))
            {
                showHint(-1);
                pendingFocus = focusIndex;
            }
            setSaveByte(10, doors);
        }
        applyMapPatches();
        for (int n = 0; n < mapCols * mapRows; n++)
        {
            if (tileGrid[n] == 71)
            {
                totalCoins++;
            }
        }
        coinsLeft = totalCoins;
        collectTimer = 0;
        System.gc();
    }

    public void drawTiles()
    {
        int offsetX = camX % mapTileW;	
        int offsetY = camY % mapTileH;	
        int clip = 0;
        int srcX = offsetX;
        int srcRow = offsetY * mapTileW;

        int availW = mapTileW - offsetX;
        if (availW > 128)
        {
            availW = 128;
        }

        int availH = mapTileH - offsetY;
        if (availH > 128)
        {
            availH = 128;
        }

        directGraphics.drawPixels(mapPixels, true, srcX + srcRow, mapTileW, viewOffsetX, viewOffsetY, availW, availH, 0, 4444);

        if (availW < 128)
        {
            clip = 128 - availW;
            directGraphics.drawPixels(mapPixels, true, srcRow, mapTileW, viewOffsetX + availW, viewOffsetY, clip, availH, 0, 4444);
        }

        if (availH < 128)
        {
            int clipY = 128 - availH;
            directGraphics.drawPixels(mapPixels, true, srcX, mapTileW, viewOffsetX, viewOffsetY + availH, availW, clipY, 0, 4444);
            if (availW < 128)
            {
                directGraphics.drawPixels(mapPixels, true, 0, mapTileW, viewOffsetX + availW, viewOffsetY + availH, clip, clipY, 0, 4444);
            }
        }
    }

    public void releaseLevelData()
    {
        blockTiles = null;
        tileGrid = null;
        tileSheet = null;
        tileCollision = null;
        mapPixels = null;

        System.gc();
    }

    public void setViewCenter(int x, int y)
    {
        camX = x - 64;
        camY = y - 64 - 5;

        clampAndScroll(camX, camY);
        redrawRows();
    }

    public void scrollToTile(int x, int y)
    {
        clampAndScroll(x - 64, y - 64 - 5);
    }

    public void clampAndScroll(int tx, int ty)
    {
        boolean directionX;
        boolean directionY;

        if (tx < 0)
        {
            tx = 0;
        }

        if (ty < 0)
        {
            ty = 0;
        }

        if (tx > mapWidthPx - 128)
        {
            tx = mapWidthPx - 128;
        }

        if (ty > mapHeightPx - 128)
        {
            ty = mapHeightPx - 128;
        }

        if (camX <= tx)
        {
            directionX = true;

            if ((camX + 8) < tx)
            {
                tx = camX + 8;
            }
        }
        else
        {
            directionX = false;

            if ((camX - 8) > tx)
            {
                tx = camX - 8;
            }
        }

        camX = tx;

        if (camY <= ty)
        {
            directionY = true;

            if ((camY + 8) < ty)
            {
                ty = camY + 8;
            }
        }
        else
        {
            directionY = false;

            if ((camY - 8) > ty)
            {
                ty = camY - 8;
            }
        }

        camY = ty;

        // Draws the strip that has just scrolled into view: at camX when moving left, at camX +
        // 128 when moving right. drawTileColumn fills a vertical strip and drawTileRow a
        // horizontal one.
        if (directionX == false)
        {
            drawTileColumn(camX, camY);
        }
        else
        {
            drawTileColumn(camX + 128, camY);
        }

        if (directionY == false)
        {
            drawTileRow(camX, camY);
        }
        else
        {
            drawTileRow(camX, camY + 128);
        }

        cullLeft = camX - 24;
        cullTop = camY - 24;
        cullRight = camX + 128 + 24;
        cullBottom = camY + 128 + 24;
    }

    public void redrawRows()
    {
        for (int i = 0; i < tilesPerCol; i++)
        {
            drawTileRow(camX, camY + (i << 3));
        }
    }

    public void drawTileColumn(int tx, int ty)
    {
        if (tx < 0)
        {
            tx = -tx;
        }

        if (ty < 0)
        {
            ty = -ty;
        }

        if (tx >= mapWidthPx)
        {
            tx = mapWidthPx - 1;
        }

        int column = tx >> 3;
        int bufferX = column % tilesPerRow;

        int row = ty >> 3;
        int bufferY = row % tilesPerCol;

        int blockX = column & 3;
        int blockY = row & 1;

        // Map cell of the tile and its tile id: tile (9, 5) is in cell (2, 2) at column 1 and row
        // 1, so it uses blockTiles[cell * 8 + 1 + 4].
        int cell = (column >> 2) + (row >> 1) * mapCols;
        int tileIndex = (tileGrid[cell] << 3) + blockX + (blockY << 2);

        int h = mapHeightPx - 1 - ty >> 3;

        if (h >= tilesPerCol)
        {
            h = tilesPerCol;
        }

        for (int i = 0; i < h; i++)
        {
            drawTileBlock(bufferX, bufferY, blockTiles[tileIndex]);
            bufferY++;

            if (bufferY == tilesPerCol)
            {
                bufferY = 0;
            }

            blockY++;

            if (blockY == 2)
            {
                cell += mapCols;
                blockY = 0;

                tileIndex = (tileGrid[cell] << 3) + blockX + (blockY << 2);
            }
            else
            {
                tileIndex += 4;
            }
        }
    }

    /**
     * Horizontal counterpart of drawTileColumn: fills tiles from tx to the right map edge, at most
     * 17, and moves to the next cell after four tiles.
     */
    public void drawTileRow(int tx, int ty)
    {
        if (tx < 0)
        {
            tx = -tx;
        }

        if (ty < 0)
        {
            ty = -ty;
        }

        if (ty >= mapHeightPx)
        {
            ty = mapHeightPx - 1;
        }

        int column = tx >> 3;
        int bufferX = column % tilesPerRow;

        int row = ty >> 3;
        int bufferY = row % tilesPerCol;

        int blockX = column & 3;
        int blockY = row & 1;

        int cell = (column >> 2) + (row >> 1) * mapCols;
        int tileIndex = (tileGrid[cell] << 3) + blockX + (blockY << 2);

        int w = mapWidthPx - 1 - tx >> 3;

        if (w >= tilesPerRow)
        {
            w = tilesPerRow;
        }

        for (int i = 0; i < w; i++)
        {
            drawTileBlock(bufferX, bufferY, blockTiles[tileIndex]);
            bufferX++;

            if (bufferX == tilesPerRow)
            {
                bufferX = 0;
            }

            blockX++;

            if (blockX == 4)
            {
                cell++;
                blockX = 0;

                tileIndex = (tileGrid[cell] << 3) + blockX + (blockY << 2);
            }
            else
            {
                tileIndex++;
            }
        }
    }

    public void drawTileBlock(int tx, int ty, int tileID)
    {
        if (tileID < 0)
        {
            tileID += 256;
        }

        int index = tileID << 6;
        int drawPos = (tx << 3) + ty * mapRowStride;

        System.arraycopy(tileSheet, index, mapPixels, drawPos, 8);
        index += 8;
        drawPos += tileRowStride;

        System.arraycopy(tileSheet, index, mapPixels, drawPos, 8);
        index += 8;
        drawPos += tileRowStride;

        System.arraycopy(tileSheet, index, mapPixels, drawPos, 8);
        index += 8;
        drawPos += tileRowStride;

        System.arraycopy(tileSheet, index, mapPixels, drawPos, 8);
        index += 8;
        drawPos += tileRowStride;

        System.arraycopy(tileSheet, index, mapPixels, drawPos, 8);
        index += 8;
        drawPos += tileRowStride;

        System.arraycopy(tileSheet, index, mapPixels, drawPos, 8);
        index += 8;
        drawPos += tileRowStride;

        System.arraycopy(tileSheet, index, mapPixels, drawPos, 8);
        index += 8;
        drawPos += tileRowStride;

        System.arraycopy(tileSheet, index, mapPixels, drawPos, 8);
    }

    public void drawCoinTimer()
    {
        int barWidth = 64;
        int startX = barWidth - (barWidth >> 1);
        int leftWidth = collectTimer * barWidth / 400;
        int usedWidth = barWidth - leftWidth;
        int barY = 123;
        int barHeight = 3;

        graphics.setClip(viewOffsetX, viewOffsetY, 128, 128);
        graphics.setColor(0xff00);
        graphics.fillRect(viewOffsetX + startX, viewOffsetY + barY, leftWidth, barHeight);
        graphics.setColor(0xff0000);
        graphics.fillRect(viewOffsetX + startX + leftWidth, viewOffsetY + barY, usedWidth, barHeight);
        collectTimer--;

        if (collectTimer == 0)
        {
            onCoinCollected(-1);
        }
    }

    // copies patch number 'patch' from "dl" into the map grid at cell (x, y)
    public void patchMap(int patch, int x, int y)
    {
        InputStream stream = getResource("dl");
        for (int n = 0; n <= patch; n++)
        {
            skipBytes(stream, 1);
            byte width = readByte(stream);
            byte height = readByte(stream);
            int size = width * height;
            skipBytes(stream, 1);
            if (n >= patch)
            {
                int pos = y * mapCols + x;
                for (int row = 0; row < height; row++)
                {
                    for (int col = 0; col < width; col++)
                    {
                        tileGrid[pos + col] = readByte(stream);
                    }
                    pos += mapCols;
                }
            }
            else
            {
                skipBytes(stream, size);
            }
        }
        closeStream(stream);
        System.gc();
    }

    public void applyMapPatches()
    {
        int lockCoins = 0;
        int progress = getSaveByte(10 + levelIndex);
        if (levelIndex == 0)
        {
            if ((progress & 1) != 0)
            {
                patchMap(0, 8, 24);
            }
            if ((progress & 8) != 0)
            {
                patchMap(1, 9, 16);
            }
            if ((progress & 4) != 0)
            {
                patchMap(2, 9, 6);
            }
            if ((progress & 2) != 0)
            {
                patchMap(3, 21, 20);
            }
        }
        if (levelIndex == 1 && progress != 0)
        {
            patchMap(4, 18, 23);
            patchMap(5, 32, 31);
            lockCoins++;
        }
        if (levelIndex == 3 && (progress & 1) != 0)
        {
            patchMap(6, 16, 15);
            lockCoins++;
        }
        if (levelIndex == 3 && (progress & 2) != 0)
        {
            patchMap(7, 9, 23);
        }
        if (levelIndex == 5 && progress != 0)
        {
            patchMap(8, 25, 22);
            lockCoins++;
        }
        if (levelIndex == 7 && progress != 0)
        {
            patchMap(9, 10, 23);
            lockCoins++;
        }
        if (lockCoins != 0)
        {
            for (int n = 0; n < mapCols * mapRows; n++)
            {
                if (tileGrid[n] == 71)
                {
                    tileGrid[n] = 72;
                }
            }
        }
    }

    public void onCoinCollected(int cell)
    {
        if (cell <= 0)
        {
            for (int n = 0; n < mapCols * mapRows; n++)
            {
                if (tileGrid[n] == 72)
                {
                    tileGrid[n] = 71;
                }
            }
            coinsLeft = totalCoins;
            collectTimer = 0;
        }
        else
        {
            tileGrid[cell] = 72;
            collectTimer = 400;
            coinsLeft--;
            if (coinsLeft == 0)
            {
                collectTimer = 0;
                // The last coin stops the timer, sets bit 1 of the level's progress byte and
                // applies its map patch.
                orSaveByte(10 + levelIndex, 1);
                applyMapPatches();
                showHint(-1);
            }
        }
        redrawRows();
    }

    /**
     * Moves the player's projected map position by the pending step and looks up the collision
     * code for the tile under it. It returns -999 when the move is blocked, 0 for a level move, or
     * a height change in pixels for steps and slopes. stepX, stepY and stepZ are the pending steps
     * along x, height and z.
     */
    public int checkTileCollision()
    {
        blockedDelta = 0;
        int nextX = playerMapX + stepX - stepZ;
        int nextY = playerMapY + stepY + (stepX + stepZ >> 1);
        if (nextX < 0 || nextX >= mapWidthPx || nextY < 0 || nextY >= mapHeightPx)
        {
            stepZ = 0;
            stepY = 0;
            stepX = 0;
        }
        playerMapX += stepX - stepZ;
        playerMapY += stepY + (stepX + stepZ >> 1);
        int column = playerMapX >> 3;
        int row = playerMapY >> 3;
        int blockX = column & 3;
        int blockY = row & 1;
        int cellX = column >> 2;
        int cellY = row >> 1;
        int cell = cellX + cellY * mapCols;
        int direction = 0;
        if (stepX > 0)
        {
            direction = 3;
        }
        if (stepX < 0)
        {
            direction = 0;
        }
        if (stepZ > 0)
        {
            direction = 2;
        }
        if (stepZ < 0)
        {
            direction = 1;
        }
        int tileIndex = (tileGrid[cell] << 3) + blockX + (blockY << 2);
        byte tile = blockTiles[tileIndex];
        curTile = tile;
        int corner = 0;
        if ((playerMapX & 7) > 4)
        {
            corner = 1;
        }
        if ((playerMapY & 7) > 4)
        {
            corner += 2;
        }
        byte hit = tileCollision[(tile << 4) + (corner << 2) + direction];
        if (hit == 3)
        {
            onCoinCollected(cell);
        }
        if (hit == 8 && attackTimer != 0)
        {
            tileGrid[cell] = 5;
            redrawRows();
            hit = 0;
        }
        hitType = hit;
        if (hit >= 5 && hit != 10)
        {
            if (hit == 8)
            {
                return -999;
            }
            if (hit == 9)
            {
                return 0;
            }
            if (hit != 7 && hit != 6)
            {
                if (hit != 13 && hit != 12)
                {
                    int climb = 0;
                    int steps = 0;
                    do
                    {
                        if (hit == 15)
                        {
                            climb += 4;
                            if ((corner & 2) != 0)
                            {
                                if (++blockY >= 2)
                                {
                                    cellY++;
                                    if (cellY >= mapRows)
                                    {
                                        stepZ = 0;
                                        stepY = 0;
                                        stepX = 0;
                                        return -999;
                                    }
                                    cell += mapCols;
                                    blockY = 0;
                                    tileIndex = (tileGrid[cell] << 3) + blockX + (blockY << 2);
                                }
                                else
                                {
                                    tileIndex += 4;
                                }
                                tile = blockTiles[tileIndex];
                            }
                        }
                        else
                        {
                            if (++steps > 30)
                            {
                                stepZ = 0;
                                stepY = 0;
                                stepX = 0;
                                return -999;
                            }
                            climb -= 4;
                            if ((corner & 2) == 0)
                            {
                                if (--blockY < 0)
                                {
                                    if (--cellY < 0)
                                    {
                                        stepZ = 0;
                                        stepY = 0;
                                        stepX = 0;
                                        return -999;
                                    }
                                    cell -= mapCols;
                                    blockY = 1;
                                    tileIndex = (tileGrid[cell] << 3) + blockX + (blockY << 2);
                                }
                                else
                                {
                                    tileIndex -= 4;
                                }
                                tile = blockTiles[tileIndex];
                            }
                        }
                        if (tile == 73 || tile == 74)
                        {
                            onCoinCollected(cell);
                        }
                        corner ^= 2;
                        hit = tileCollision[(tile << 4) + (corner << 2) + direction];
                        hitType = hit;
                        if (hit == 11)
                        {
                            return -999;
                        }
                        if (hit == 8)
                        {
                            return climb;
                        }
                    } while (hit >= 5 && hit != 10);
                    return climb;
                }
                stepY += stepX >> 1;
                blockedDelta = stepY;
                return 0;
            }
            stepY += stepZ >> 1;
            blockedDelta = stepY;
            return 0;
        }
        return 0;
    }

    public int checkEntityCollision()
    {
        int nextX = entityX[playerSlot] + stepX;
        int nextY = entityY[playerSlot] + stepY - walkCount + slideOffset;
        int nextZ = entityZ[playerSlot] + stepZ;
        int shotZ = -99999;
        int shotY = -99999;
        int shotX = -99999;
        if ((entityFlags[weaponSlot] & 2) == 0)
        {
            shotX = entityX[weaponSlot];
            shotY = entityY[weaponSlot];
            shotZ = entityZ[weaponSlot];
        }
        for (int n = 0; n < drawCount; n++)
        {
            byte id = drawOrder[n];
            byte type = entityType[id];
            entityFlags[n] &= 0xf7;
            if (type == 10 || type == 11 || type == 12)
            {
                int dx = shotX - entityX[id];
                if (dx < 15 && dx > -15)
                {
                    int dz = shotZ - entityZ[id];
                    if (dz < 15 && dz > -15)
                    {
                        int dy = shotY - entityY[id] >> 1;
                        if (dy < 15 && dy > -15)
                        {
                            if (type == 11 || type == 12)
                            {
                                damageEntity(id, hitPower);
                            }
                            if (type == 10 && hitPower == 2)
                            {
                                entityParamB[id] -= hitPower;
                                if (entityParamB[id] <= 0)
                                {
                                    entityFlags[id] |= 8;
                                    return 0;
                                }
                            }
                        }
                    }
                }
                int px = nextX - entityX[id];
                if (px < 5 && px > -5)
                {
                    int pz = nextZ - entityZ[id];
                    if (pz < 5 && pz > -5)
                    {
                        int py = nextY - entityY[id];
                        if (py < 5 && py > -5)
                        {
                            if (type != 10 && type != 11 || attackTimer == 0)
                            {
                                if (type == 12)
                                {
                                    hurtPlayer(25);
                                }
                                if (lastBlocker == id)
                                {
                                    return 0;
                                }
                                if (stepX == 0 && stepZ == 0)
                                {
                                    lastBlocker = id;
                                }
                                return -999;
                            }
                            entityFlags[id] |= 8;
                            return 0;
                        }
                    }
                }
            }
            if (type == 2)
            {
                int px = nextX - entityX[id];
                if (px < 5 && px > -5)
                {
                    int pz = nextZ - entityZ[id];
                    if (pz < 5 && pz > -5)
                    {
                        int py = nextY - entityY[id];
                        if (py < 5 && py > -5)
                        {
                            entityFlags[id] |= 8;
                        }
                    }
                }
            }
            if (type == 21)
            {
                int dx = shotX - entityX[id];
                if (dx < 15 && dx > -15)
                {
                    int dz = shotZ - entityZ[id];
                    if (dz < 15 && dz > -15)
                    {
                        int dy = shotY - entityY[id] >> 1;
                        if (dy < 15 && dy > -15)
                        {
                            damageEntity(id, hitPower);
                        }
                    }
                }
                int px = nextX - entityX[id];
                if (px < 5 && px > -5)
                {
                    int pz = nextZ - entityZ[id];
                    if (pz < 5 && pz > -5)
                    {
                        int py = nextY - entityY[id];
                        if (py < 5 && py > -5)
                        {
                            hurtPlayer(25);
                        }
                    }
                }
            }
            if (type == 25 || type == 33)
            {
                int dx = shotX - entityX[id];
                if (dx < 15 && dx > -15)
                {
                    int dz = shotZ - entityZ[id];
                    if (dz < 15 && dz > -15)
                    {
                        int dy = shotY - entityY[id] >> 1;
                        if (dy < 15 && dy > -15 && entityAnim[id] != 45)
                        {
                            // A weapon hit on any segment marks the head (bossSlot) as hit.
                            entityFlags[bossSlot] |= 8;
                        }
                    }
                }
                int px = nextX - entityX[id];
                if (px < 5 && px > -5)
                {
                    int pz = nextZ - entityZ[id];
                    if (pz < 5 && pz > -5)
                    {
                        int py = nextY - entityY[id];
                        if (py < 5 && py > -5)
                        {
                            if (entityAnim[id] != 45)
                            {
                                hurtPlayer(50);
                            }
                            else
                            {
                                entityFlags[bossSlot] |= 8;
                            }
                        }
                    }
                }
            }
            if (type == 24)
            {
                int dx = shotX - entityX[id];
                if (dx < 15 && dx > -15)
                {
                    int dz = shotZ - entityZ[id];
                    if (dz < 15 && dz > -15)
                    {
                        int dy = shotY - entityY[id] >> 1;
                        if (dy < 15 && dy > -15)
                        {
                            damageEntity(id, hitPower);
                        }
                    }
                }
                int px = nextX - entityX[id];
                if (px < 5 && px > -5)
                {
                    int pz = nextZ - entityZ[id];
                    if (pz < 5 && pz > -5)
                    {
                        int py = nextY - entityY[id];
                        if (py < 5 && py > -5)
                        {
                            if (attackTimer == 0)
                            {
                                hurtPlayer(35);
                            }
                            else
                            {
                                clearEntity(id);
                            }
                        }
                    }
                }
            }
            if (type == 14)
            {
                int px = nextX - entityX[id];
                if (entityAnim[id] == 50)
                {
                    px /= 2;
                }
                if (px < 10 && px > -10)
                {
                    int pz = nextZ - entityZ[id];
                    if (entityAnim[id] == 50)
                    {
                        pz /= 2;
                    }
                    if (pz < 10 && pz > -10)
                    {
                        int py = nextY - entityY[id];
                        if (entityAnim[id] == 50)
                        {
                            py /= 2;
                        }
                        if (py < 10 && py > -10)
                        {
                            if (entityAnim[id] == 50)
                            {
                                hurtPlayer(50);
                            }
                            else
                            {
                                entityFlags[id] |= 8;
                            }
                        }
                    }
                }
            }
            if (type == 23)
            {
                int dx = shotX - entityX[id];
                if (dx < 15 && dx > -15)
                {
                    int dz = shotZ - entityZ[id];
                    if (dz < 15 && dz > -15)
                    {
                        int dy = shotY - entityY[id] >> 1;
                        if (dy < 15 && dy > -15)
                        {
                            damageEntity(id, hitPower);
                        }
                    }
                }
                int px = nextX - entityX[id];
                if (px < 7 && px > -7)
                {
                    int pz = nextZ - entityZ[id];
                    if (pz < 7 && pz > -7)
                    {
                        int py = nextY - entityY[id];
                        if (py < 7 && py > -7)
                        {
                            hurtPlayer(50);
                        }
                    }
                }
            }
            if (type == 7 || type == 8 || type == 9)
            {
                int px = nextX - entityX[id];
                if (px < 7 && px > -7)
                {
                    int pz = nextZ - entityZ[id];
                    if (pz < 5 && pz > -5)
                    {
                        int py = nextY - entityY[id];
                        if (py < 5 && py > -5)
                        {
                            if (type == 7)
                            {
                                py = 1;
                            }
                            if (type == 8)
                            {
                                py = 2;
                            }
                            if (type == 9)
                            {
                                py = 4;
                            }
                            if ((getSaveByte(46) & py) == 0)
                            {
                                if (lastBlocker == id)
                                {
                                    return 0;
                                }
                                if (stepX == 0 && stepZ == 0)
                                {
                                    lastBlocker = id;
                                }
                                return -999;
                            }
                            entityFlags[id] |= 8;
                        }
                    }
                }
            }
            if (type == 26)
            {
                int dx = shotX - entityX[id];
                if (dx < 15 && dx > -15)
                {
                    int dz = shotZ - entityZ[id];
                    if (dz < 15 && dz > -15)
                    {
                        int dy = shotY - entityY[id] >> 1;
                        if (dy < 15 && dy > -15)
                        {
                            damageEntity(id, hitPower);
                        }
                    }
                }
            }
            if (type == 37 || type == 27)
            {
                int px = nextX - entityX[id];
                if (px < 7 && px > -7)
                {
                    int pz = nextZ - entityZ[id];
                    if (pz < 7 && pz > -7)
                    {
                        int py = nextY - entityY[id];
                        if (py < 7 && py > -7)
                        {
                            entityFlags[id] |= 8;
                        }
                    }
                }
            }
            if (type == 22)
            {
                int dx = shotX - entityX[id];
                if (dx < 15 && dx > -15)
                {
                    int dz = shotZ - entityZ[id];
                    if (dz < 15 && dz > -15)
                    {
                        int dy = shotY - entityY[id] >> 1;
                        if (dy < 15 && dy > -15)
                        {
                            damageEntity(id, hitPower);
                        }
                    }
                }
                int px = nextX - entityX[id];
                if (px < 5 && px > -5)
                {
                    int pz = nextZ - entityZ[id];
                    if (pz < 5 && pz > -5)
                    {
                        int py = nextY - entityY[id];
                        if (py < 5 && py > -5)
                        {
                            hurtPlayer(25);
                        }
                    }
                }
            }
            if (type == 20)
            {
                int px = nextX - entityX[id];
                if (px < 15 && px > -15)
                {
                    int pz = nextZ - entityZ[id];
                    if (pz < 15 && pz > -15)
                    {
                        int py = nextY - entityY[id];
                        if (py < 15 && py > -15)
                        {
                            entityFlags[id] |= 8;
                            hurtPlayer(25);
                        }
                    }
                }
            }
            if (type == 15 || type == 16 || type == 3)
            {
                int px = nextX - entityX[id];
                if (px < 10 && px > -10)
                {
                    int pz = nextZ - entityZ[id];
                    if (pz < 10 && pz > -10)
                    {
                        int py = nextY - entityY[id];
                        if (py < 10 && py > -10)
                        {
                            if (lastBlocker == id)
                            {
                                return 0;
                            }
                            if (stepX == 0 && stepZ == 0)
                            {
                                lastBlocker = id;
                            }
                            entityFlags[id] |= 8;
                            return -999;
                        }
                    }
                }
            }
        }
        lastBlocker = -1;
        return 0;
    }

    public void releaseEntities()
    {
        entityPixels = null;
        System.gc();
    }

    public int loadAssets(String animFile, String spriteFile, String paletteFile, String sheetFile)
    {
        if (dataBlob == null)
        {
            InputStream stream = getResource(animFile);
            int size = readShort(stream);
            frameTableOffset = readShort(stream);
            animTableOffset = readShort(stream);
            extraCount = readShort(stream);
            dataBlob = new byte[size];
            readBytes(stream, dataBlob, 0, size);
            closeStream(stream);
            return 0;
        }
        if (spriteSheet == null)
        {
            spriteSheet = loadShortPixels(sheetFile, (short) 3855, 0, 0);
            spriteSheetWidth = imageWidth;
            spriteSheetHeight = imageHeight;
            return 40;
        }
        if (spriteIndexData == null)
        {
            InputStream stream = getResource(spriteFile);
            int size = readShort(stream);
            spriteIndexData = new byte[size];
            readBytes(stream, spriteIndexData, 0, size);
            closeStream(stream);
            // frames with indexed pixel data get their start offset in spriteIndexData
            int offset = 0;
            for (int frame = 0; frame < 109; frame++)
            {
                if (toUnsigned(dataBlob[frameTableOffset + frame * 7 + 6]) >= 128)
                {
                    dataBlob[frameTableOffset + frame * 7 + 0] = toSignedByte(offset % 256);
                    dataBlob[frameTableOffset + frame * 7 + 1] = toSignedByte(offset / 256);
                    offset += toUnsigned(dataBlob[frameTableOffset + frame * 7 + 2]) * toUnsigned(dataBlob[frameTableOffset + frame * 7 + 3]);
                }
            }
            return 60;
        }
        if (paletteData == null)
        {
            InputStream stream = getResource(paletteFile);
            int size = readShort(stream);
            paletteData = new short[size];
            readShorts(stream, paletteData, 0, size);
            closeStream(stream);
            return 100;
        }
        return 100;
    }

    public void drawSprite(int frame, int x, int y, int flags)
    {
        int pos = frameTableOffset + frame * 7;
        int srcX = toUnsigned(dataBlob[pos++]);
        int srcY = toUnsigned(dataBlob[pos++]);
        int width = dataBlob[pos++];
        int height = dataBlob[pos++];
        byte anchorX = dataBlob[pos++];
        byte anchorY = dataBlob[pos++];
        int kind = toUnsigned(dataBlob[pos]);
        int frameHeight = 0;
        int frameWidth = 0;
        int dataPos = 0;
        if (kind >= 128)
        {
            dataPos = srcX + (srcY << 8);
            srcX = 0;
            srcY = 0;
            frameWidth = width;
            frameHeight = height;
        }
        int transform = 0;
        int drawX;
        // Flag bit 4 mirrors the frame with the horizontal flip of DirectGraphics; the anchor is
        // mirrored too. Kind 0 is never flipped.
        if ((flags & 4) != 0 && kind != 0)
        {
            transform = DirectGraphics.FLIP_HORIZONTAL;
            drawX = x + (anchorX - width);
        }
        else
        {
            drawX = x - anchorX;
        }
        int drawY = y - anchorY;
        if (drawX < viewOffsetX)
        {
            int cut = viewOffsetX - drawX;
            if ((transform & DirectGraphics.FLIP_HORIZONTAL) == 0)
            {
                srcX += cut;
                width -= cut;
                drawX = viewOffsetX;
            }
            else
            {
                width -= cut;
                drawX = viewOffsetX;
            }
        }
        if (drawX + width >= viewOffsetX + 128)
        {
            int cut = drawX + width - (viewOffsetX + 128);
            if ((transform & DirectGraphics.FLIP_HORIZONTAL) == 0)
            {
                width -= cut;
            }
            else
            {
                srcX += cut;
                width -= cut;
            }
        }
        if (drawY < viewOffsetY)
        {
            int cut = drawY - viewOffsetY;
            srcY -= cut;
            height += cut;
            drawY = viewOffsetY;
        }
        if (drawY + height - 1 >= viewOffsetY + 128)
        {
            height = viewOffsetY + 128 - drawY;
        }
        if (width > 0 && height > 0)
        {
            if (kind >= 128)
            {
                int count = frameWidth * frameHeight;
                short[] pixels = new short[count];
                for (int n = 0; n < count; n++)
                {
                    pixels[n] = paletteData[spriteIndexData[dataPos++]];
                }
                directGraphics.drawPixels(pixels, true, srcX + srcY * frameWidth, frameWidth, drawX, drawY, width, height, transform, 4444);
            }
            if (kind == 2)
            {
                directGraphics.drawPixels(spriteSheet, true, srcX + srcY * spriteSheetWidth, spriteSheetWidth, drawX, drawY, width, height, transform, 4444);
            }
        }
    }

    public void runEntityScript(int id)
    {
        int pos = entityScriptPos[id];
        if (toUnsigned(dataBlob[pos + 0]) == 251)
        {
            entityFlags[id] &= toUnsigned(dataBlob[pos + 1]);
            entityFlags[id] |= toUnsigned(dataBlob[pos + 2]);
            entityFlags[id] ^= toUnsigned(dataBlob[pos + 3]);
            entityScriptPos[id] = pos + 4;
            return;
        }
        if (toUnsigned(dataBlob[pos + 0]) == 255)
        {
            pos = toUnsigned(dataBlob[pos + 1]) + toUnsigned(dataBlob[pos + 2]) * 256;
        }
        if (toUnsigned(dataBlob[pos + 0]) == 254)
        {
            setAnim(id, dataBlob[pos + 1]);
            entityScriptPos[id] += toUnsigned(dataBlob[pos + 2]) * 4;
            pos = entityScriptPos[id];
        }
        if (toUnsigned(dataBlob[pos + 0]) == 253)
        {
            clearEntity(id);
            return;
        }
        if (toUnsigned(dataBlob[pos + 0]) == 252)
        {
            entityScriptPos[id] = pos + 4;
            return;
        }
        entityFrame[id] = dataBlob[pos + 0];
        if ((entityFlags[id] & 4) == 0)
        {
            entityScreenX[id] += dataBlob[pos + 1];
        }
        else
        {
            entityScreenX[id] -= dataBlob[pos + 1];
        }
        if (id == playerSlot)
        {
            moveFlags = dataBlob[pos + 3];
            if ((moveFlags & 1) == 0)
            {
                slideOffset = dataBlob[pos + 2];
            }
            entityScreenY[id] += slideOffset;
        }
        else
        {
            entityScreenY[id] += dataBlob[pos + 2];
        }
        entityScriptPos[id] = pos + 4;
    }

    public void releaseAssets()
    {
        dataBlob = null;
        spriteIndexData = null;
        paletteData = null;
        spriteSheet = null;
        System.gc();
    }

    public void initLevel(int level)
    {
        entityType = new byte[95];
        entityFlags = new byte[95];
        entityX = new int[95];
        entityY = new int[95];
        entityZ = new int[95];
        entityScreenX = new int[95];
        entityScreenY = new int[95];
        entityDepth = new int[95];
        entityScriptPos = new int[95];
        entityAnim = new byte[95];
        entityFrame = new byte[95];
        entityTarget = new byte[95];
        entityTimer = new byte[95];
        entityParamB = new byte[95];
        entityCooldown = new byte[95];
        drawOrder = new byte[95];
        for (int n = 0; n < 95; n++)
        {
            clearEntity(n);
        }
        playerSlot = 0;
        InputStream stream = getResource("o");
        for (int n = 0; n <= level; n++)
        {
            entityCount = readByte(stream);
            if (n >= level)
            {
                for (int e = 0; e < entityCount; e++)
                {
                    byte kind = readByte(stream);
                    byte flags = readByte(stream);
                    int x = readShort(stream);
                    int y = readShort(stream);
                    int z = readShort(stream);
                    byte target = readByte(stream);
                    byte timer = readByte(stream);
                    byte param = readByte(stream);
                    if (kind == 0)
                    {
                        playerSlot = e + 5;
                        flags |= 0x80;
                    }
                    if (kind == 25)
                    {
                        bossSlot = e + 5;
                    }
                    if (kind == 21 || kind == 24 || kind == 12 || kind == 26 || kind == 19 || kind == 23 || kind == 22
                            || kind == 20 || kind == 25 || kind == 40)
                    {
                        timer += 5;
                    }
                    if (kind > 40)
                    {
                        flags |= 2;
                    }
                    if (kind == 40 && param == arrivalMarker)
                    {
                        entityX[playerSlot] = x;
                        entityY[playerSlot] = y;
                        entityZ[playerSlot] = z;
                    }
                    spawnEntity(e + 5, kind, flags, x, y, z, target, timer, param);
                    if (kind == 0)
                    {
                        spawnEntity(4, (byte) 17, (byte) -128, x, y - 20, z + 20, (byte) playerSlot, (byte) 0, (byte) 0);
                        birdSlot = 4;
                        spawnEntity(3, (byte) 39, (byte) -126, 0, 0, 0, (byte) 0, (byte) 0, (byte) 0);
                        weaponSlot = 3;
                        setAnim(weaponSlot, 52);
                    }
                }
            }
            else
            {
                skipBytes(stream, entityCount * 11);
            }
        }
        closeStream(stream);
        entityCount += 5;
        removeRecorded();
        if (levelIndex == 7 && getSaveByte(37) < 4)
        {
            int x = entityX[bossSlot];
            int y = entityY[bossSlot];
            int z = entityZ[bossSlot];
            int target = 0;
            byte timer = entityTimer[bossSlot];
            int param = 0;
            int last = bossSlot;
            // builds a chain of six linked segments behind the boss
            for (int n = 0; n < 6; n++)
            {
                x -= 2;
                z -= 2;
                int slot = findFreeSlot(5);
                entityTarget[last] = (byte) slot;
                last = slot;
                spawnEntity(slot, (byte) 52, (byte) -128, x, y, z, (byte) target, timer, (byte) param);
                entityType[slot] = 33;
                entityFrame[slot] = (byte) (47 + (n & 1));
                entityCount++;
            }
        }
        setAnim(playerSlot, 62);
        facingDir = 2;
        deathFlag = 0;
        walkCount = 0;
        slideOffset = 0;
        attackTimer = 0;
        focusIndex = 0;
        moveFlags = 0;
        lastBlocker = -1;
        arrivalMarker = -1;
        interactTarget = -1;
        movedCount = 1;
        hitPower = getSaveByte(49) + 1;
        resetBubbles();
        bonusCount = 0;
        eventTimer = 99;
        if (levelIndex == 6)
        {
            bonusCount = getSaveByte(47);
        }
        if (levelIndex == getSaveByte(50))
        {
            entityX[playerSlot] = getSaveShort(54);
            entityY[playerSlot] = getSaveShort(56);
            entityZ[playerSlot] = getSaveShort(58);
        }
        else
        {
            setSaveShort(54, entityX[playerSlot]);
            setSaveShort(56, entityY[playerSlot]);
            setSaveShort(58, entityZ[playerSlot]);
            setSaveByte(50, levelIndex);
        }
    }

    public void setAnim(int id, int anim)
    {
        if (entityAnim[id] == (byte) anim)
        {
            return;
        }
        entityAnim[id] = (byte) anim;
        int pos = animTableOffset + anim * 2;
        entityScriptPos[id] = toUnsigned(dataBlob[pos + 0]) + toUnsigned(dataBlob[pos + 1]) * 256;
    }

    // switches animation but keeps the position inside the script
    public void switchAnim(int id, int anim)
    {
        if (entityAnim[id] == (byte) anim)
        {
            return;
        }
        int oldPos = animTableOffset + entityAnim[id] * 2;
        int delta = entityScriptPos[id] - (toUnsigned(dataBlob[oldPos + 0]) + toUnsigned(dataBlob[oldPos + 1]) * 256);
        int newPos = animTableOffset + anim * 2;
        entityScriptPos[id] = toUnsigned(dataBlob[newPos + 0]) + toUnsigned(dataBlob[newPos + 1]) * 256;
        entityScriptPos[id] += delta;
        entityAnim[id] = (byte) anim;
    }

    public void recordRemoved(int id)
    {
        int count = getSaveShort(60);
        setSaveShort(60, count + 1);
        int pos = (count << 1) + 62;
        setSaveByte(pos++, levelIndex);
        setSaveByte(pos, id);
    }

    public void removeRecorded()
    {
        int count = getSaveShort(60);
        int pos = 62;
        for (int n = 0; n < count; n++)
        {
            if (getSaveByte(pos) == levelIndex)
            {
                clearEntity(getSaveByte(pos + 1));
            }
            pos += 2;
        }
    }

    public int spawnEntity(int slot, byte type, byte flags, int x, int y, int z, byte target, byte timer, byte paramB)
    {
        if (slot < 0)
        {
            return -1;
        }
        if (type == 22)
        {
            type = 21;
        }
        byte anim = type;
        if (type == 27 && getSaveByte(35) > 1)
        {
            return -1;
        }
        if (type == 15 && getSaveByte(35) == 4)
        {
            anim = 13;
        }
        if (type == 15 && getSaveByte(35) == 5)
        {
            return -1;
        }
        if (type == 16 && getSaveByte(36) == 4)
        {
            anim = 43;
        }
        if (type == 16 && getSaveByte(36) == 5)
        {
            return -1;
        }
        if (type == 25 && getSaveByte(37) == 4)
        {
            anim = 45;
        }
        if (type == 25 && getSaveByte(37) == 5)
        {
            return -1;
        }
        if (type == 3)
        {
            if (getSaveByte(38 + paramB) == 5)
            {
                return -1;
            }
            if (getSaveByte(38 + paramB) == 4)
            {
                if (paramB == 0)
                {
                    anim = 5;
                }
                if (paramB == 1)
                {
                    anim = 44;
                }
                if (paramB == 2)
                {
                    anim = 4;
                }
                if (paramB == 5)
                {
                    anim = 6;
                }
            }
            else if (getSaveByte(38 + paramB) != 0)
            {
                anim = 18;
            }
        }
        if (type == 11)
        {
            paramB = 1;
        }
        if (type == 12)
        {
            paramB = 2;
        }
        if (type == 21)
        {
            paramB = 2;
        }
        if (type == 23)
        {
            paramB = 2;
        }
        if (type == 22)
        {
            paramB = 2;
        }
        if (type == 25)
        {
            flags = -128;
        }
        if (type == 24)
        {
            target = 50;
            paramB = 2;
        }
        if (type == 20)
        {
            target = -1;
            paramB = 0;
        }
        entityType[slot] = type;
        entityFlags[slot] = flags;
        entityX[slot] = x;
        entityY[slot] = y;
        entityZ[slot] = z;
        entityScreenX[slot] = 0;
        entityScreenY[slot] = 0;
        entityDepth[slot] = 0;
        entityTarget[slot] = target;
        entityTimer[slot] = timer;
        entityParamB[slot] = paramB;
        entityCooldown[slot] = 0;
        entityAnim[slot] = -1;
        setAnim(slot, anim);
        runEntityScript(slot);
        return slot;
    }

    public void releaseLevel()
    {
        entityType = null;
        entityFlags = null;
        entityX = null;
        entityY = null;
        entityZ = null;
        entityScreenX = null;
        entityScreenY = null;
        entityDepth = null;
        entityScriptPos = null;
        entityAnim = null;
        entityFrame = null;
        entityTarget = null;
        entityTimer = null;
        entityParamB = null;
        entityCooldown = null;
        drawOrder = null;
        System.gc();
    }

    public void clearEntity(int id)
    {
        entityType[id] = -1;
        entityFlags[id] = 1;
        entityAnim[id] = -1;
    }

    public int findFreeSlot(int start)
    {
        for (; start < 95; start++)
        {
            if (entityType[start] == -1 && entityFlags[start] == 1)
            {
                return start;
            }
        }
        return -1;
    }

    public void findTargetsInView()
    {
        drawCount = 0;
        int playerX = entityX[playerSlot];
        int playerY = entityY[playerSlot] - walkCount + slideOffset;
        int playerZ = entityZ[playerSlot];
        int insideDoor = 0;
        for (int n = 0; n < entityCount; n++)
        {
            byte type = entityType[n];
            if (type < 40)
            {
                int always = entityFlags[n] & 0x80;
                entityScreenX[n] = entityX[n] - entityZ[n];
                if (always != 0 || entityScreenX[n] > cullLeft && entityScreenX[n] < cullRight)
                {
                    entityScreenY[n] = (entityX[n] + entityZ[n] >> 1) + entityY[n] + mapHeightPx;
                    if (always != 0 || entityScreenY[n] > cullTop && entityScreenY[n] < cullBottom)
                    {
                        entityDepth[n] = entityX[n] + entityZ[n] >> 1;
                        // insert into the draw list sorted by depth
                        int insert = n;
                        for (int k = 0; k < drawCount; k++)
                        {
                            if (entityDepth[n] > entityDepth[drawOrder[k]])
                            {
                                insert = drawOrder[k];
                                drawOrder[k++] = (byte) n;
                                for (; k < drawCount; k++)
                                {
                                    byte next = drawOrder[k];
                                    drawOrder[k] = (byte) insert;
                                    insert = next;
                                }
                            }
                        }
                        drawOrder[drawCount++] = (byte) insert;
                    }
                }
            }
            else if ((type == 42 || type == 43) && playerX >= entityX[n] && playerX <= entityX[n] + entityTarget[n]
                    && playerZ >= entityZ[n] && playerZ <= entityZ[n] + entityParamB[n] && playerY >= entityY[n]
                    && playerY <= entityY[n] + entityTimer[n])
            {
                insideDoor = n;
                if (interactTarget == 0)
                {
                    if (type == 42)
                    {
                        attackTimer = 0;
                        interactTarget = n;
                        arrivalMarker = levelIndex;
                        int marker = findEntity(40, n);
                        savedX = entityX[marker];
                        savedY = entityY[marker];
                        savedZ = entityZ[marker];
                        entityX[playerSlot] = entityX[n] + 8;
                        entityY[playerSlot] = entityY[n] + 8;
                        entityZ[playerSlot] = entityZ[n] + 8;
                        setAnim(playerSlot, 63);
                        entityFrame[playerSlot] = 0;
                        walkCount = 0;
                        slideOffset = 0;
                        clearKeyState();
                        clearKeyPressed();
                    }
                    if (type == 43)
                    {
                        attackTimer = 0;
                        interactTarget = n;
                        int marker = findEntity(40, n);
                        levelIndex = entityTarget[marker];
                        arrivalMarker = entityParamB[marker];
                        entityX[playerSlot] = entityX[n] + 8;
                        entityY[playerSlot] = entityY[n] + 8;
                        entityZ[playerSlot] = entityZ[n] + 8;
                        setAnim(playerSlot, 63);
                        entityFrame[playerSlot] = 0;
                        walkCount = 0;
                        slideOffset = 0;
                        clearKeyState();
                        clearKeyPressed();
                    }
                }
            }
        }
        if (interactTarget != 0 && insideDoor == 0)
        {
            interactTarget = 0;
        }
    }

    /**
     * Updates only the entities in drawOrder, so entities outside the view stay frozen. Types 10
     * to 12 go to updateCollectible, 7 to 9 to updateGate, 3, 15 and 16 to updateNpc, and 25 and 33
     * to updateBoss.
     */
    public void processEntities()
    {
        for (int n = 0; n < drawCount; n++)
        {
            byte id = drawOrder[n];
            byte type = entityType[id];
            if (type == 2)
            {
                updateFetchedItem(id);
            }
            else if (type != 10 && type != 11 && type != 12)
            {
                if (type == 21)
                {
                    updateWalker(id);
                }
                else if (type == 26)
                {
                    updateDropper(id);
                }
                else if (type == 24)
                {
                    updateShooter(id);
                }
                else if (type == 14)
                {
                    updateProjectile(id);
                }
                else if (type == 23)
                {
                    updateSleeper(id);
                }
                else if (type != 7 && type != 8 && type != 9)
                {
                    if (type == 22)
                    {
                        updateCharger(id);
                    }
                    else if (type == 20)
                    {
                        updateFlyer(id);
                    }
                    else if (type == 36)
                    {
                        updateBouncer(id);
                    }
                    else if (type == 37)
                    {
                        updateHealthPickup(id);
                    }
                    else if (type == 39)
                    {
                        updateWeapon(id);
                    }
                    else if (type != 15 && type != 16 && type != 3)
                    {
                        if (type == 27)
                        {
                            updateSpecialPickup(id);
                        }
                        else if (type != 25 && type != 33)
                        {
                            if (type == 17)
                            {
                                updateBird(id);
                            }
                            else if (type == 0)
                            {
                                updatePlayer(id);
                            }
                        }
                        else
                        {
                            updateBoss(id);
                        }
                    }
                    else
                    {
                        updateNpc(id);
                    }
                }
                else
                {
                    updateGate(id);
                }
            }
            else
            {
                updateCollectible(id);
            }
        }
    }

    public void drawEntities()
    {
        int offsetX = camX - viewOffsetX;
        int offsetY = camY - viewOffsetY;
        for (int n = drawCount - 1; n >= 0; n--)
        {
            byte id = drawOrder[n];
            if (entityCooldown[id] > 0)
            {
                entityCooldown[id]--;
                // blink while the cooldown runs
                if ((entityCooldown[id] & 1) == 0)
                {
                    entityFlags[id] &= 0xfd;
                }
                else
                {
                    entityFlags[id] |= 2;
                }
            }
            if ((entityFlags[id] & 0x13) == 16)
            {
                if (entityType[id] != 21 && entityType[id] != 23 && entityType[id] != 26 && entityType[id] != 22 && entityType[id] != 20 && entityType[id] != 0)
                {
                    drawSprite(55, entityScreenX[id] - offsetX, entityScreenY[id] - offsetY, 0);
                }
                else
                {
                    drawSprite(56, entityScreenX[id] - offsetX, entityScreenY[id] - offsetY, 0);
                }
            }
        }
        for (int n = drawCount - 1; n >= 0; n--)
        {
            byte id = drawOrder[n];
            if ((entityFlags[id] & 1) == 0)
            {
                runEntityScript(id);
                if ((entityFlags[id] & 2) == 0)
                {
                    if (entityType[id] == 0)
                    {
                        drawSprite(entityFrame[id], entityScreenX[id] - offsetX, entityScreenY[id] - offsetY - walkCount, entityFlags[id]);
                    }
                    else
                    {
                        drawSprite(entityFrame[id], entityScreenX[id] - offsetX, entityScreenY[id] - offsetY, entityFlags[id]);
                    }
                }
            }
        }
    }

    public void bounceX(int id)
    {
        byte area = entityTimer[id];
        if (entityX[id] > entityX[area] + toUnsigned(entityTarget[area]))
        {
            entityFlags[id] |= 4;
        }
        if (entityX[id] < entityX[area])
        {
            entityFlags[id] &= 0xfb;
        }
    }

    public void bounceZ(int id)
    {
        byte area = entityTimer[id];
        if (entityZ[id] > entityZ[area] + toUnsigned(entityParamB[area]))
        {
            entityFlags[id] |= 0x20;
        }
        if (entityZ[id] < entityZ[area])
        {
            entityFlags[id] &= 0xdf;
        }
    }

    public boolean isInside(int id, int area)
    {
        if (entityX[id] > entityX[area] + toUnsigned(entityTarget[area]))
        {
            return false;
        }
        if (entityX[id] < entityX[area])
        {
            return false;
        }
        if (entityZ[id] > entityZ[area] + toUnsigned(entityParamB[area]))
        {
            return false;
        }
        if (entityZ[id] < entityZ[area])
        {
            return false;
        }
        if (entityY[id] > entityY[area] + toUnsigned(entityTimer[area]))
        {
            return false;
        }
        if (entityY[id] < entityY[area])
        {
            return false;
        }
        return true;
    }

    public int findEntity(int type, int timer)
    {
        for (int n = 0; n < entityCount; n++)
        {
            if (entityType[n] == type && entityTimer[n] == timer)
            {
                return n;
            }
        }
        return -1;
    }

    public void collectItem(int id)
    {
        recordRemoved(id);
        setAnim(id, 52);
        entityFlags[id] = -128;
        entityFrame[id] = (byte) (98 + entityTarget[id]);
        entityType[id] = 36;
        entityTimer[id] = -5;
        entityParamB[id] = 3;
        scoreBubbleTimer = 60;
        int total = getSaveShort(52) + entityTarget[id];
        setSaveShort(52, total);
        if (total >= 500)
        {
            setSaveByte(36, 2);
        }
        setSaveByte(18 + levelIndex, getSaveByte(18 + levelIndex) + entityTarget[id]);
        playSound((byte) 1, 0, gainLevels[volumeLevel], 1);
    }

    public void damageEntity(int id, int damage)
    {
        if (entityCooldown[id] == 0)
        {
            entityParamB[id] -= damage;
            if (entityParamB[id] <= 0)
            {
                entityFlags[id] |= 8;
            }
            else
            {
                entityCooldown[id] = 25;
            }
        }
    }

    public boolean checkKilled(int id)
    {
        if ((entityFlags[id] & 8) != 0)
        {
            setAnim(id, 32);
            entityType[id] = 38;
            return true;
        }
        return false;
    }

    public void hurtPlayer(int damage)
    {
        if (entityCooldown[playerSlot] == 0)
        {
            entityCooldown[playerSlot] = 50;
            int health = getSaveByte(51) - damage;
            hurtBubbleTimer = 60;
            if (health < 0)
            {
                health = 0;
            }
            setSaveByte(51, health);
            vibrate(100, 250L);
        }
    }

    public void updatePlayer(int id)
    {
        int keys = getKeyState();
        playerMapX = entityX[id] - entityZ[id];
        playerMapY = (entityX[id] + entityZ[id] >> 1) + entityY[id] + mapHeightPx;
        stepZ = 0;
        stepY = 0;
        stepX = 0;
        byte anim = entityAnim[id];
        if (getSaveByte(51) == 0)
        {
            mode = MODE_RESULT;
            clearKeyState();
            clearKeyPressed();
            return;
        }
        if (deathFlag != 0)
        {
            if (entityCooldown[id] != 0)
            {
                return;
            }
            clearKeyState();
            clearKeyPressed();
            deathFlag = 0;
            entityX[id] = getSaveShort(54);
            entityY[id] = getSaveShort(56);
            entityZ[id] = getSaveShort(58);
            interactTarget = -1;
            setAnim(id, 0);
            return;
        }
        if (focusIndex > 0)
        {
            // face the entity that is talking
            entityFlags[id] &= 0xfb;
            if (entityX[id] > entityX[focusIndex])
            {
                entityFlags[id] |= 4;
            }
            int faceAnim = 0;
            facingDir = 2;
            if ((entityFlags[id] & 4) != 0)
            {
                facingDir = 4;
            }
            if (entityZ[id] > entityZ[focusIndex])
            {
                faceAnim = 53;
                facingDir = 1;
                if ((entityFlags[id] & 4) != 0)
                {
                    facingDir = 8;
                }
            }
            setAnim(id, faceAnim);
            walkCount = 0;
            slideOffset = 0;
            attackTimer = 0;
            return;
        }
        if (anim == 52)
        {
            if (arrivalMarker < 0)
            {
                anim = 0;
            }
            else if (arrivalMarker == levelIndex)
            {
                entityX[id] = savedX;
                entityY[id] = savedY;
                entityZ[id] = savedZ;
                entityFlags[id] &= 0xfd;
                facingDir = 2;
                if ((entityFlags[id] & 4) != 0)
                {
                    facingDir = 4;
                }
                centerCamera(entityX[playerSlot], entityY[playerSlot], entityZ[playerSlot]);
                setViewCenter(scrollX, scrollY);
                anim = 62;
                arrivalMarker = -1;
            }
            else
            {
                state = STATE_EXIT;
            }
        }
        if (anim == 60 || anim == 61)
        {
            speedStep++;
            if (speedStep > 4)
            {
                speedStep = 4;
            }
            slideOffset += speedStep;
            if (walkCount < slideOffset)
            {
                if (anim == 60)
                {
                    anim = 53;
                }
                if (anim == 61)
                {
                    anim = 0;
                }
                walkCount = 0;
                slideOffset = 0;
            }
        }
        if (anim == 64 || anim == 65)
        {
            if ((frameCount & 7) == 0)
            {
                slideOffset++;
            }
            if (walkCount < slideOffset)
            {
                if (anim == 64)
                {
                    anim = 53;
                }
                if (anim == 65)
                {
                    anim = 0;
                }
                walkCount = 0;
                slideOffset = 0;
            }
        }
        if (anim == 58 || anim == 59 || anim == 64 || anim == 65 || anim == 60 || anim == 61)
        {
            byte newAnim = anim;
            if ((keys & 2) != 0)
            {
                entityFlags[id] &= 0xfb;
                facingDir = 2;
                if (anim == 59)
                {
                    newAnim = 58;
                }
                if (anim == 61)
                {
                    newAnim = 60;
                }
                if (anim == 65)
                {
                    newAnim = 64;
                }
            }
            if ((keys & 8) != 0)
            {
                entityFlags[id] |= 4;
                facingDir = 8;
                if (anim == 58)
                {
                    newAnim = 59;
                }
                if (anim == 60)
                {
                    newAnim = 61;
                }
                if (anim == 64)
                {
                    newAnim = 65;
                }
            }
            if ((keys & 1) != 0)
            {
                entityFlags[id] &= 0xfb;
                facingDir = 1;
                if (anim == 58)
                {
                    newAnim = 59;
                }
                if (anim == 60)
                {
                    newAnim = 61;
                }
                if (anim == 64)
                {
                    newAnim = 65;
                }
            }
            if ((keys & 4) != 0)
            {
                entityFlags[id] |= 4;
                facingDir = 4;
                if (anim == 59)
                {
                    newAnim = 58;
                }
                if (anim == 61)
                {
                    newAnim = 60;
                }
                if (anim == 65)
                {
                    newAnim = 64;
                }
            }
            if (newAnim != anim)
            {
                anim = newAnim;
                switchAnim(id, anim);
            }
            if ((keys & 0x10) != 0 && (moveFlags & 2) != 0 && bonusCount != 0)
            {
                if (anim == 64)
                {
                    anim = 60;
                }
                if (anim == 65)
                {
                    anim = 61;
                }
                if (anim == 58)
                {
                    anim = 64;
                }
                if (anim == 59)
                {
                    anim = 65;
                }
                clearKeyState();
                clearKeyPressed();
                keys = 0;
            }
        }
        if (anim == 0 || anim == 53 || anim == 55 || anim == 54 || anim == 56 || anim == 57)
        {
            if (keys == 0 && attackTimer != 0)
            {
                keys = facingDir;
            }
            if ((keys & 2) != 0)
            {
                entityFlags[id] &= 0xfb;
                anim = 55;
                stepX = 2;
                facingDir = 2;
            }
            if ((keys & 8) != 0)
            {
                entityFlags[id] |= 4;
                anim = 54;
                stepX = -2;
                facingDir = 8;
            }
            if ((keys & 1) != 0)
            {
                entityFlags[id] &= 0xfb;
                anim = 54;
                stepZ = -2;
                facingDir = 1;
            }
            if ((keys & 4) != 0)
            {
                entityFlags[id] |= 4;
                anim = 55;
                stepZ = 2;
                facingDir = 4;
            }
            if (keys == 0)
            {
                if (facingDir != 2 && facingDir != 4)
                {
                    anim = 53;
                }
                else
                {
                    anim = 0;
                }
            }
            if ((keys & 0x10) != 0)
            {
                if (facingDir == 8)
                {
                    entityFlags[id] |= 4;
                    anim = 59;
                }
                if (facingDir == 1)
                {
                    entityFlags[id] &= 0xfb;
                    anim = 59;
                }
                if (facingDir == 4)
                {
                    entityFlags[id] |= 4;
                    anim = 58;
                }
                if (facingDir == 2)
                {
                    entityFlags[id] &= 0xfb;
                    anim = 58;
                }
                speedStep = 0;
            }
            if ((keys & 0x1000) != 0)
            {
                if (attackTimer == 0)
                {
                    attackTimer = 8;
                }
                clearKeyState();
            }
            // Key 3 throws the weapon only while it is idle (animation 52) and no attack runs. It
            // starts 14 in front and 9 above and moves hitPower per frame along the facing axis
            // through updateWeapon.
            if ((keys & 0x2000) != 0 && entityAnim[weaponSlot] == 52 && attackTimer == 0)
            {
                // throw the weapon in the facing direction
                hitPower = getSaveByte(49) + 1;
                entityTarget[weaponSlot] = 0;
                entityParamB[weaponSlot] = 0;
                entityFlags[weaponSlot] &= 0xfd;
                int throwAnim = 52;
                if (facingDir == 2)
                {
                    entityX[weaponSlot] = entityX[id] + 14;
                    entityY[weaponSlot] = entityY[id] - 9;
                    entityZ[weaponSlot] = entityZ[id];
                    entityTarget[weaponSlot] = (byte) hitPower;
                    entityFlags[weaponSlot] &= 0xfb;
                    throwAnim = 38;
                    if (hitPower == 1)
                    {
                        throwAnim = 46;
                    }
                }
                if (facingDir == 4)
                {
                    entityX[weaponSlot] = entityX[id];
                    entityY[weaponSlot] = entityY[id] - 9;
                    entityZ[weaponSlot] = entityZ[id] + 14;
                    entityParamB[weaponSlot] = (byte) hitPower;
                    entityFlags[weaponSlot] |= 4;
                    throwAnim = 38;
                    if (hitPower == 1)
                    {
                        throwAnim = 46;
                    }
                }
                if (facingDir == 8)
                {
                    entityX[weaponSlot] = entityX[id] - 14;
                    entityY[weaponSlot] = entityY[id] - 9;
                    entityZ[weaponSlot] = entityZ[id];
                    entityTarget[weaponSlot] = (byte) -hitPower;
                    entityFlags[weaponSlot] |= 4;
                    throwAnim = 39;
                    if (hitPower == 1)
                    {
                        throwAnim = 47;
                    }
                }
                if (facingDir == 1)
                {
                    entityX[weaponSlot] = entityX[id];
                    entityY[weaponSlot] = entityY[id] - 9;
                    entityZ[weaponSlot] = entityZ[id] - 14;
                    entityParamB[weaponSlot] = (byte) -hitPower;
                    entityFlags[weaponSlot] &= 0xfb;
                    throwAnim = 39;
                    if (hitPower == 1)
                    {
                        throwAnim = 47;
                    }
                }
                setAnim(weaponSlot, throwAnim);
                clearKeyState();
                clearKeyPressed();
            }
        }
        if (attackTimer != 0)
        {
            attackTimer--;
            if (anim == 55)
            {
                anim = 56;
            }
            if (anim == 54)
            {
                anim = 57;
            }
        }
        if (anim == 56 || anim == 58 || anim == 60 || anim == 64)
        {
            if ((entityFlags[id] & 4) == 0)
            {
                stepX = 2;
            }
            else
            {
                stepZ = 2;
            }
        }
        if (anim == 57 || anim == 59 || anim == 61 || anim == 65)
        {
            if ((entityFlags[id] & 4) == 0)
            {
                stepZ = -2;
            }
            else
            {
                stepX = -2;
            }
        }
        if ((anim == 64 || anim == 65) && entityScreenY[id] - (camY - viewOffsetY) - walkCount < 20)
        {
            if (stepX < 0)
            {
                stepX = 0;
            }
            if (stepZ < 0)
            {
                stepZ = 0;
            }
        }
        int move = checkEntityCollision();
        if (move == 0)
        {
            move = checkTileCollision();
            if ((hitType < 5 || hitType == 10) && hitType != 1)
            {
                // snap the height to the 16 pixel grid
                int offset = (entityY[id] + move) & 0xf;
                if (offset < 8)
                {
                    move -= offset;
                }
                else
                {
                    move += 16 - offset;
                }
            }
        }
        if (move < -4)
        {
            if (move + walkCount > slideOffset)
            {
                stepY = move;
                walkCount += move;
            }
            else
            {
                playerMapX = entityX[id] - entityZ[id];
                playerMapY = (entityX[id] + entityZ[id] >> 1) + entityY[id] + mapHeightPx;
                stepZ = 0;
                stepY = 0;
                stepX = 0;
                checkTileCollision();
                attackTimer = 0;
                if (anim != 60 && anim != 61)
                {
                    speedStep = 0;
                }
                if (anim == 64)
                {
                    anim = 60;
                }
                if (anim == 65)
                {
                    anim = 61;
                }
                if ((hitType == 10 || curTile == 31 || curTile == 32 || curTile == 27 || curTile == 28) && walkCount - slideOffset == 0)
                {
                    deathFlag = 1;
                    attackTimer = 0;
                    slideOffset = 0;
                    walkCount = 0;
                    setAnim(id, 52);
                    entityCooldown[playerSlot] = 16;
                    vibrate(100, 125L);
                    return;
                }
                hitType = -1;
            }
        }
        else if (move < 0)
        {
            stepY += move;
        }
        else if (move == 0)
        {
            if (hitType == 10 && walkCount - slideOffset == 0)
            {
                deathFlag = 1;
                attackTimer = 0;
                slideOffset = 0;
                walkCount = 0;
                setAnim(id, 52);
                entityCooldown[playerSlot] = 16;
                vibrate(100, 125L);
                return;
            }
        }
        else if (move > 4)
        {
            stepY = move;
            walkCount += move;
            if (anim != 58 && anim != 59 && anim != 64 && anim != 65)
            {
                speedStep = 0;
                anim = 60;
            }
        }
        else if (move > 0)
        {
            stepY = move;
        }
        if (anim == 58 || anim == 59 || anim == 64 || anim == 65 || anim == 60 || anim == 61)
        {
            slideOffset -= blockedDelta;
        }
        entityX[id] += stepX;
        entityY[id] += stepY;
        entityZ[id] += stepZ;
        setAnim(id, anim);
        if ((anim == 55 || anim == 54 || anim == 56 || anim == 57) && hitType == 0)
        {
            setSaveShort(54, entityX[id]);
            setSaveShort(56, entityY[id]);
            setSaveShort(58, entityZ[id]);
        }
        if (entityY[id] > 0)
        {
            entityY[id] = 0;
        }
    }

    /**
     * Moves the thrown weapon by its per-frame offsets unless it uses animation 52, in which case
     * it is hidden.
     */
    public void updateWeapon(int id)
    {
        if (entityAnim[id] != 52)
        {
            entityFlags[id] &= 0xfd;
            entityX[id] += entityTarget[id];
            entityZ[id] += entityParamB[id];
        }
        else
        {
            entityFlags[id] |= 2;
        }
    }

    /**
     * Flies towards a chase point and counts in movedCount the axes it moved this frame; 0 means
     * it arrived, which updateFetchedItem uses.
     */
    public void updateBird(int id)
    {
        movedCount = 0;
        if (entityTimer[id] <= 0)
        {
            if (getSaveByte(51) > 33)
            {
                chaseTargetX = entityX[entityTarget[id]];
                chaseTargetY = entityY[entityTarget[id]] - 15;
                chaseTargetZ = entityZ[entityTarget[id]];
                if (entityTarget[id] == playerSlot)
                {
                    int roll = random.nextInt();
                    if ((roll & 1) == 0)
                    {
                        chaseTargetX += 12;
                    }
                    else
                    {
                        chaseTargetX -= 12;
                    }
                    if ((roll & 2) == 0)
                    {
                        chaseTargetZ += 12;
                    }
                    else
                    {
                        chaseTargetZ -= 12;
                    }
                }
                if (entityX[id] > chaseTargetX)
                {
                    entityFlags[id] |= 4;
                }
                else
                {
                    entityFlags[id] &= 0xfb;
                }
                if (entityZ[id] > chaseTargetZ)
                {
                    setAnim(id, 30);
                }
                else
                {
                    setAnim(id, 17);
                }
                entityTimer[id] = 25;
            }
            else
            {
                chaseTargetX = entityX[playerSlot] - 320;
                chaseTargetY = entityY[playerSlot] - 320;
                chaseTargetZ = entityZ[playerSlot] - 320;
                entityTarget[id] = (byte) playerSlot;
                entityTimer[id] = 25;
            }
        }
        int speed;
        if (entityTarget[id] == playerSlot)
        {
            speed = 6;
        }
        else
        {
            speed = 3;
        }
        int dx = entityX[id] - chaseTargetX;
        if (dx > speed)
        {
            entityX[id] -= speed;
            movedCount++;
        }
        if (dx < -speed)
        {
            entityX[id] += speed;
            movedCount++;
        }
        int dy = entityY[id] - chaseTargetY;
        if (dy > speed)
        {
            entityY[id] -= speed;
            movedCount++;
        }
        if (dy < -speed)
        {
            entityY[id] += speed;
            movedCount++;
        }
        int dz = entityZ[id] - chaseTargetZ;
        if (dz > speed)
        {
            entityZ[id] -= speed;
            movedCount++;
        }
        if (dz < -speed)
        {
            entityZ[id] += speed;
            movedCount++;
        }
        entityTimer[id]--;
        if (entityTimer[id] <= 0)
        {
            entityTarget[id] = (byte) playerSlot;
        }
    }

    public void moveEntity(int id, int dx, int dz)
    {
        if ((entityFlags[id] & 0x20) != 0)
        {
            dz = -dz;
        }
        if ((entityFlags[id] & 4) != 0)
        {
            dx = -dx;
        }
        entityX[id] += dx;
        entityZ[id] += dz;
        bounceX(id);
        bounceZ(id);
    }

    public void updateWalker(int id)
    {
        moveEntity(id, 1, 1);
        if ((entityFlags[id] & 0x20) == 0)
        {
            setAnim(id, 21);
        }
        else
        {
            setAnim(id, 28);
        }
        checkKilled(id);
    }

    public void updateShooter(int id)
    {
        moveEntity(id, 1, 1);
        if ((entityFlags[id] & 0x20) == 0)
        {
            setAnim(id, 24);
        }
        else
        {
            setAnim(id, 29);
        }
        entityTarget[id]--;
        if (entityTarget[id] == 0)
        {
            entityTarget[id] = 50;
            int shot = findFreeSlot(0);
            entityX[shot] = entityX[id];
            entityY[shot] = entityY[id];
            entityZ[shot] = entityZ[id];
            entityType[shot] = 14;
            entityFlags[shot] = -128;
            setAnim(shot, 49);
            runEntityScript(shot);
            entityTarget[shot] = 1;
            if (entityX[id] > entityX[playerSlot])
            {
                entityTarget[shot] = -1;
            }
            entityParamB[shot] = 1;
            if (entityZ[id] > entityZ[playerSlot])
            {
                entityParamB[shot] = -1;
            }
            entityTimer[shot] = 20;
        }
        checkKilled(id);
    }

    public void updateProjectile(int id)
    {
        if ((entityFlags[id] & 8) != 0 || entityTimer[id] < 0)
        {
            setAnim(id, 50);
        }
        entityX[id] += entityTarget[id];
        entityZ[id] += entityParamB[id];
        entityTimer[id]--;
    }

    public void updateFlyer(int id)
    {
        if ((frameCount & 1) == 0)
        {
            moveEntity(id, 1, 1);
        }
        int shadow;
        if (entityTarget[id] == -1)
        {
            shadow = findFreeSlot(0);
            entityType[shadow] = 35;
            entityFlags[shadow] = 0;
            setAnim(shadow, 41);
            runEntityScript(shadow);
            entityTarget[id] = (byte) shadow;
        }
        else
        {
            shadow = entityTarget[id];
        }
        entityX[shadow] = entityX[id];
        entityY[shadow] = entityY[id];
        entityZ[shadow] = entityZ[id];
        if ((entityFlags[id] & 8) != 0 && entityType[entityParamB[id]] != 34)
        {
            entityFlags[id] &= 0xf7;
            int mark = findFreeSlot(0);
            entityX[mark] = entityX[id];
            entityY[mark] = entityY[id];
            entityZ[mark] = entityZ[id];
            entityType[mark] = 34;
            entityFlags[mark] = 0;
            setAnim(mark, 42);
            runEntityScript(mark);
            entityParamB[id] = (byte) mark;
        }
    }

    public void updateSleeper(int id)
    {
        if (entityAnim[id] == 51)
        {
            moveEntity(id, 1, 1);
        }
        checkKilled(id);
    }

    public void updateDropper(int id)
    {
        moveEntity(id, 1, 1);
        if ((entityFlags[id] & 0x20) == 0)
        {
            setAnim(id, 26);
        }
        else
        {
            setAnim(id, 40);
        }
        if (checkKilled(id))
        {
            int drop = findFreeSlot(0);
            entityX[drop] = entityX[id];
            entityY[drop] = entityY[id];
            entityZ[drop] = entityZ[id];
            entityType[drop] = 37;
            entityFlags[drop] = 0;
            setAnim(drop, 34);
            runEntityScript(drop);
        }
    }

    public void updateHealthPickup(int id)
    {
        if ((entityFlags[id] & 8) != 0)
        {
            clearEntity(id);
            int health = getSaveByte(51);
            health += 50;
            if (health > 100)
            {
                health = 100;
            }
            setSaveByte(51, health);
            playSound((byte) 1, 0, gainLevels[volumeLevel], 1);
            hurtBubbleTimer = 60;
        }
    }

    public void updateCollectible(int id)
    {
        if ((entityFlags[id] & 8) != 0)
        {
            if (entityType[id] == 12)
            {
                clearEntity(id);
            }
            else
            {
                collectItem(id);
            }
        }
        if (entityType[id] == 12)
        {
            if (entityAnim[id] == 31)
            {
                moveEntity(id, 1, 1);
            }
            else if (isInside(playerSlot, entityTimer[id]))
            {
                if (entityX[playerSlot] > entityX[id])
                {
                    entityFlags[id] &= 0xfb;
                }
                else
                {
                    entityFlags[id] |= 4;
                }
                setAnim(id, 31);
            }
            else
            {
                setAnim(id, 12);
            }
        }
    }

    public void updateCharger(int id)
    {
        if (entityAnim[id] != 22 && entityAnim[id] != 35)
        {
            moveEntity(id, 0, 0);
            entityTarget[id] = entityFlags[id];
            if ((entityFlags[id] & 0x20) == 0)
            {
                setAnim(id, 36);
            }
            else
            {
                setAnim(id, 37);
            }
        }
        else
        {
            if ((entityTarget[id] & 0x20) != 0)
            {
                entityZ[id]--;
            }
            else
            {
                entityZ[id]++;
            }
            if ((entityTarget[id] & 4) != 0)
            {
                entityX[id]--;
            }
            else
            {
                entityX[id]++;
            }
            checkKilled(id);
        }
        checkKilled(id);
    }

    /**
     * Marks the item taken when the bird reaches it while targeting it.
     */
    public void updateFetchedItem(int id)
    {
        if ((entityFlags[id] & 8) != 0)
        {
            collectItem(id);
        }
        if (entityTarget[birdSlot] == playerSlot)
        {
            // the bird fetches items within a range that depends on health
            int range = 40 * getSaveByte(51) / 100;
            int dx = entityX[playerSlot] - entityX[id];
            if (dx < range && dx > -range)
            {
                int dz = entityZ[playerSlot] - entityZ[id];
                if (dz < range && dz > -range)
                {
                    int dy = entityY[playerSlot] - entityY[id];
                    if (dy < range && dy > -range)
                    {
                        entityTarget[birdSlot] = (byte) id;
                        entityTimer[birdSlot] = -1;
                    }
                }
            }
        }
        else if (entityTarget[birdSlot] == (byte) id)
        {
            // Holding the timer at 3 keeps the bird on this item until movedCount shows it
            // arrived.
            if (movedCount == 0)
            {
                entityFlags[id] |= 8;
            }
            entityTimer[birdSlot] = 3;
        }
    }

    public void updateGate(int id)
    {
        if ((entityFlags[id] & 8) != 0)
        {
            collectItem(id);
        }
    }

    /**
     * Bounces the entity up and down; it is removed once its bounce count in entityParamB runs
     * out.
     */
    public void updateBouncer(int id)
    {
        entityTimer[id]++;
        if (entityTimer[id] > 5)
        {
            entityParamB[id]--;
            if (entityParamB[id] == 0)
            {
                clearEntity(id);
                return;
            }
            entityTimer[id] = -5;
        }
        entityY[id] += entityTimer[id];
        entityZ[id]++;
    }

    public void updateSpecialPickup(int id)
    {
        if ((entityFlags[id] & 8) != 0)
        {
            clearEntity(id);
            setSaveByte(35, 2);
            showHint(0);
            playSound((byte) 1, 0, gainLevels[volumeLevel], 1);
        }
    }

    public void showHint(int code)
    {
        hintCode = code;
        hintTitle = getText(34);
        focusIndex = playerSlot;
        hintScroll = 128;
        if (code > 0)
        {
            orSaveByte(34, code);
            int missing = 4;
            int bits = getSaveByte(34);
            if ((bits & 1) != 0)
            {
                missing--;
            }
            if ((bits & 2) != 0)
            {
                missing--;
            }
            if ((bits & 4) != 0)
            {
                missing--;
            }
            if ((bits & 8) != 0)
            {
                missing--;
            }
            if (missing != 0)
            {
                hintText = getText(35) + " " + missing + " " + getText(36);
            }
            else
            {
                hintText = getText(37);
            }
        }
        if (code == 0)
        {
            hintText = getText(50);
        }
        if (code < 0)
        {
            hintText = getText(51);
        }
        clearKeyState();
        clearKeyPressed();
    }

    public void updateNpc(int id)
    {
        byte type = entityType[id];
        if (type == 15 && (entityFlags[id] & 8) != 0)
        {
            int stage = getSaveByte(35);
            if (focusIndex == 0)
            {
                if (stage == 0)
                {
                    hintText = getText(31);
                    setSaveByte(35, 1);
                }
                if (stage == 1)
                {
                    hintText = getText(32);
                }
                if (stage == 2 || stage == 3)
                {
                    hintText = getText(24) + " " + getText(33) + " " + getText(51);
                    setSaveByte(35, 3);
                }
                if (stage == 4)
                {
                    setSaveByte(35, 5);
                    showHint(1);
                    playSound((byte) 1, 0, gainLevels[volumeLevel], 1);
                    clearEntity(id);
                    return;
                }
                hintTitle = getText(30);
                focusIndex = id;
                hintScroll = 128;
                clearKeyState();
                clearKeyPressed();
            }
            if (focusIndex == -1)
            {
                entityFlags[id] &= 0xf7;
                focusIndex = 0;
                if (stage == 3)
                {
                    setAnim(id, 13);
                    setSaveByte(35, 4);
                    setSaveByte(10 + levelIndex, getSaveByte(10 + levelIndex) | 2);
                    applyMapPatches();
                    redrawRows();
                }
            }
        }
        if (type == 16 && (entityFlags[id] & 8) != 0)
        {
            int stage = getSaveByte(36);
            if (focusIndex == 0)
            {
                int textId = 38;
                if (stage == 0)
                {
                    textId = 39;
                    setSaveByte(36, 1);
                }
                if (stage == 1)
                {
                    textId = 40;
                }
                if (stage == 2)
                {
                    textId = 41;
                    setSaveByte(36, 3);
                }
                if (stage == 4)
                {
                    setSaveByte(36, 5);
                    showHint(2);
                    playSound((byte) 1, 0, gainLevels[volumeLevel], 1);
                    clearEntity(id);
                    return;
                }
                hintTitle = getText(38);
                focusIndex = id;
                hintText = getText(textId);
                hintScroll = 128;
                clearKeyState();
                clearKeyPressed();
            }
            if (focusIndex == -1)
            {
                entityFlags[id] &= 0xf7;
                focusIndex = 0;
                if (stage == 3)
                {
                    setAnim(id, 43);
                    setSaveByte(36, 4);
                    scoreBubbleTimer = 60;
                }
            }
        }
        if (type == 3)
        {
            byte slot = entityParamB[id];
            if ((entityFlags[id] & 8) != 0)
            {
                int stage = getSaveByte(38 + slot);
                if (focusIndex == 0)
                {
                    if (stage == 0 || stage == 3)
                    {
                        setAnim(id, 18);
                        setSaveByte(38 + slot, 3);
                        hintText = getText(24) + " ";
                        if (slot == 0)
                        {
                            hintText = hintText + getText(48);
                        }
                        if (slot == 2)
                        {
                            hintText = hintText + getText(47);
                        }
                        if (slot == 3)
                        {
                            hintText = hintText + getText(43);
                        }
                        if (slot == 4)
                        {
                            hintText = hintText + getText(44);
                        }
                        if (slot == 5)
                        {
                            hintText = hintText + getText(49);
                        }
                        if (slot == 6)
                        {
                            hintText = hintText + getText(51);
                        }
                    }
                    if (stage == 4)
                    {
                        if (slot == 0)
                        {
                            orSaveByte(46, 2);
                            keyBubbleTimer = 60;
                        }
                        if (slot == 1)
                        {
                            showHint(4);
                        }
                        if (slot == 2)
                        {
                            orSaveByte(46, 1);
                            keyBubbleTimer = 60;
                        }
                        if (slot == 5)
                        {
                            orSaveByte(46, 4);
                            keyBubbleTimer = 60;
                        }
                        setSaveByte(38 + slot, 5);
                        clearEntity(id);
                        playSound((byte) 1, 0, gainLevels[volumeLevel], 1);
                        return;
                    }
                    focusIndex = id;
                    hintTitle = getText(42);
                    hintScroll = 128;
                    clearKeyState();
                    clearKeyPressed();
                }
                if (focusIndex == -1)
                {
                    entityFlags[id] &= 0xf7;
                    focusIndex = 0;
                    if (stage == 3)
                    {
                        if (slot == 3)
                        {
                            setSaveByte(49, 1);
                            setSaveByte(38 + slot, 5);
                            clearEntity(id);
                            setSaveByte(26 + levelIndex, getSaveByte(26 + levelIndex) + 1);
                            playSound((byte) 1, 0, gainLevels[volumeLevel], 1);
                            return;
                        }
                        if (slot == 4)
                        {
                            bonusCount = 1;
                            setSaveByte(47, 1);
                            setSaveByte(38 + slot, 5);
                            clearEntity(id);
                            setSaveByte(26 + levelIndex, getSaveByte(26 + levelIndex) + 1);
                            playSound((byte) 1, 0, gainLevels[volumeLevel], 1);
                            return;
                        }
                        if (slot == 6)
                        {
                            setSaveByte(10, getSaveByte(10) | 2);
                            setSaveByte(38 + slot, 5);
                            clearEntity(id);
                            setSaveByte(26 + levelIndex, getSaveByte(26 + levelIndex) + 1);
                            playSound((byte) 1, 0, gainLevels[volumeLevel], 1);
                            return;
                        }
                        if (slot == 0)
                        {
                            setAnim(id, 5);
                        }
                        if (slot == 1)
                        {
                            setAnim(id, 44);
                        }
                        if (slot == 2)
                        {
                            setAnim(id, 4);
                        }
                        if (slot == 5)
                        {
                            setAnim(id, 6);
                        }
                        setSaveByte(38 + slot, 4);
                        setSaveByte(26 + levelIndex, getSaveByte(26 + levelIndex) + 1);
                    }
                }
            }
        }
    }

    public void updateBoss(int id)
    {
        int stage = getSaveByte(37);
        if (stage < 4)
        {
            if (stage == 0)
            {
                int dx = entityX[playerSlot] - entityX[id];
                if (dx < 50 && dx > -50)
                {
                    int dz = entityZ[playerSlot] - entityZ[id];
                    if (dz < 50 && dz > -50 && entityY[playerSlot] == 0 && walkCount == 0 && slideOffset == 0)
                    {
                        hintTitle = getText(45);
                        focusIndex = id;
                        hintText = getText(46);
                        hintScroll = 128;
                        setSaveByte(37, 1);
                    }
                }
            }
            if (stage == 1 && focusIndex == -1)
            {
                setSaveByte(37, 2);
                focusIndex = 0;
            }
            if (stage != 1)
            {
                if (entityType[id] == 25 && (frameCount & 0x1f) == 0)
                {
                    randomFlags = random.nextInt() & 0x24;
                    eventTimer = 0;
                }
                moveEntity(id, 1, 1);
                if (entityType[id] == 25)
                {
                    if ((entityFlags[id] & 0x20) == 0)
                    {
                        setAnim(id, 25);
                    }
                    else
                    {
                        setAnim(id, 48);
                    }
                }
            }
        }
        if ((entityFlags[id] & 8) != 0)
        {
            if (stage != 4)
            {
                if (entityCooldown[id] == 0)
                {
                    // each hit removes the last segment of the chain
                    int links = 0;
                    int last = id;
                    while (true)
                    {
                        entityCooldown[last] = 25;
                        byte next = entityTarget[last];
                        if (entityType[next] == -1)
                        {
                            break;
                        }
                        links++;
                        last = next;
                    }
                    if (links != 0)
                    {
                        clearEntity(last);
                    }
                    else
                    {
                        setSaveByte(37, 4);
                        setSaveByte(10 + levelIndex, 1);
                        applyMapPatches();
                        redrawRows();
                        setAnim(id, 45);
                        entityCooldown[last] = 0;
                        clearKeyState();
                        clearKeyPressed();
                    }
                }
            }
            else
            {
                setSaveByte(37, 5);
                showHint(8);
                playSound((byte) 1, 0, gainLevels[volumeLevel], 1);
                clearEntity(id);
            }
            entityFlags[id] &= 0xf7;
        }
    }

    public void drawHint()
    {
        if (focusIndex == 0)
        {
            return;
        }
        int keys = getKeyState();
        int boxHeight = 22;
        int top = 128 - boxHeight;
        textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setClip(viewOffsetX, viewOffsetY + top, 128, boxHeight);
        graphics.setColor(0);
        graphics.fillRect(viewOffsetX, viewOffsetY + top, 128, boxHeight);
        graphics.setFont(textFont);
        graphics.setColor(0xffffff);
        top++;
        graphics.drawString(hintTitle, viewOffsetX + 1, viewOffsetY + top, Graphics.LEFT | Graphics.TOP);
        top++;
        // scrolling text: drop characters that have left the box
        int charWidth = textFont.charWidth(hintText.charAt(hintPos));
        if (charWidth < -hintScroll)
        {
            hintScroll += charWidth;
            hintPos++;
            if (hintPos >= hintText.length())
            {
                hintScroll = 128;
                hintPos = 0;
            }
        }
        graphics.drawSubstring(hintText, hintPos, hintText.length() - hintPos, viewOffsetX + hintScroll, viewOffsetY + top + 9, Graphics.LEFT | Graphics.TOP);
        if ((keys & 8) != 0)
        {
            hintScroll -= 4;
        }
        else if ((keys & 2) != 0)
        {
            hintScroll--;
        }
        else
        {
            hintScroll -= 2;
        }
        if ((keys & 0x10) != 0)
        {
            if (focusIndex == playerSlot)
            {
                focusIndex = 0;
            }
            else if (focusIndex == -1)
            {
                focusIndex = 0;
            }
            else
            {
                focusIndex = -1;
            }
            hintTitle = null;
            hintText = null;
            clearKeyState();
            clearKeyPressed();
        }
        textFont = null;
        System.gc();
    }

    public void resetBubbles()
    {
        keyBubbleY = 10;
        hurtBubbleY = 10;
        scoreBubbleY = 10;
        keyBubbleTimer = 60;
        hurtBubbleTimer = 60;
        scoreBubbleTimer = 60;
    }

    public void updateBubbles()
    {
        if (scoreBubbleTimer != -99)
        {
            scoreBubbleTimer--;

            if (scoreBubbleTimer >= 0)
            {
                if (scoreBubbleY < 10)
                {
                    scoreBubbleY++;
                }
            }
            else if (scoreBubbleY > -20)
            {
                scoreBubbleY--;
            }
            else
            {
                scoreBubbleTimer = -99;
            }
            int score = getSaveShort(52);
            if (getSaveByte(36) > 3)
            {
                score = 0;
            }
            drawSprite(1, viewOffsetX + 7, scoreBubbleY + viewOffsetY, 0);
            int hundreds = score / 100;
            drawSprite(98 + hundreds, viewOffsetX + 7 + 9, scoreBubbleY + viewOffsetY, 0);
            drawSprite(98 + (score - hundreds * 100) / 10, viewOffsetX + 7 + 9 + 7, scoreBubbleY + viewOffsetY, 0);
            drawSprite(98 + score % 10, viewOffsetX + 7 + 9 + 7 + 7, scoreBubbleY + viewOffsetY, 0);
        }
        if (hurtBubbleTimer != -99)
        {
            hurtBubbleTimer--;
            if (hurtBubbleTimer >= 0)
            {
                if (hurtBubbleY < 10)
                {
                    hurtBubbleY++;
                }
            }
            else if (hurtBubbleY > -20)
            {
                hurtBubbleY--;
            }
            else
            {
                hurtBubbleTimer = -99;
            }
            int level = getSaveByte(51) / 33;
            if (level > 2)
            {
                level = 2;
            }
            drawSprite(52 + level, viewOffsetX + 118, hurtBubbleY + viewOffsetY, 0);
        }
        if (keyBubbleTimer != -99)
        {
            keyBubbleTimer--;
            if (keyBubbleTimer >= 0)
            {
                if (keyBubbleY < 10)
                {
                    keyBubbleY++;
                }
            }
            else if (keyBubbleY > -20)
            {
                keyBubbleY--;
            }
            else
            {
                keyBubbleTimer = -99;
            }
            int keyMask = getSaveByte(46);
            if ((keyMask & 1) != 0)
            {
                drawSprite(3, viewOffsetX + 64 - 5, keyBubbleY + viewOffsetY, 0);
            }
            if ((keyMask & 2) != 0)
            {
                drawSprite(4, viewOffsetX + 64 - 5 + 13, keyBubbleY + viewOffsetY, 0);
            }
            if ((keyMask & 4) != 0)
            {
                drawSprite(5, viewOffsetX + 64 - 5 + 13 + 13, keyBubbleY + viewOffsetY, 0);
            }
        }
    }

    public boolean drawSplash(long time, int imageID)
    {
        if ((getKeyState() & 0x110) != 0)
        {
            clearKeyState();
            return true;
        }
        if (System.currentTimeMillis() > time)
        {
            return true;
        }
        clearScreen(0xffffff);
        if (imageID == 1)
        {
            int x = areaLeft + (areaWidth - splashImage1.getWidth()) / 2;
            int y = areaTop + (areaHeight - splashImage1.getHeight()) / 2;
            graphics.drawImage(splashImage1, x, y, Graphics.LEFT | Graphics.TOP);
        }
        if (imageID == 2)
        {
            int x = areaLeft + (areaWidth - splashImage2.getWidth()) / 2;
            int y = areaTop + (areaHeight - splashImage2.getHeight()) / 2;
            graphics.drawImage(splashImage2, x, y, Graphics.LEFT | Graphics.TOP);
        }
        if (imageID == 3)
        {
            int x = areaLeft + (areaWidth - splashImage3.getWidth()) / 2;
            int y = areaTop + (areaHeight - splashImage3.getHeight()) / 2;
            graphics.drawImage(splashImage3, x, y, Graphics.LEFT | Graphics.TOP);
        }

        return false;
    }

    public void releaseIntro()
    {
        splashImage1 = null;
        splashImage2 = null;
        splashImage3 = null;
        System.gc();
    }

    public void initUi(String file)
    {
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        panelX = 0;
        panelY = 0;
        panelWidth = getWidth();
        panelHeight = getHeight();

        listLeft = panelX + 6;
        listTop = panelY;
        listWidth = panelWidth - 6 - 6;
        listBottom = panelHeight - 1;
        lineSpacing = 1 + screenHeight / 64;

        if (listImage == null)
        {
            listImage = Image.createImage(listWidth, 400);
            listGraphics = listImage.getGraphics();
        }

        if (textData == null)
        {
            InputStream fin = getResource(file);
            int size = readShort(fin);
            textData = new byte[size];
            readBytes(fin, textData, 0, size);
            closeStream(fin);
        }

        if (headerImage == null)
        {
            headerImage = loadImage("b1");
        }

        listTop += headerImage.getHeight() + lineSpacing;
        listBottom -= headerImage.getHeight() + lineSpacing;
        headerHeight = headerImage.getHeight();
        itemX = new int[10];
        itemY = new int[10];
        itemWidth = new int[10];
        itemHeight = new int[10];
        itemCommand = new int[10];
        itemParam = new int[10];
        itemSelectCommand = new int[10];
        itemSelectParam = new int[10];
        itemType = new int[10];
        savedSelection = new int[10];
        savedMenuId = new int[10];
        menuDepth = 0;
        nameBuffer = new StringBuffer("AAA");
    }

    public void loadScreenLayout(int id)
    {
        listGraphics.setClip(0, 0, listImage.getWidth(), listImage.getHeight());
        listGraphics.setColor(0xffde07);
        listGraphics.fillRect(0, 0, listImage.getWidth(), listImage.getHeight());

        menuId = id;
        int ptr = id << 1;
        id = toUnsigned(textData[ptr++]) + (toUnsigned(textData[ptr]) << 8);

        backCommand = 0xff;
        int selectableObjects = 0;
        itemCount = 0;
        backParam = 0;
        selectedItem = 0;

        int numItems = textData[id++];

        int listY = lineSpacing;

        rightItem = 0;
        centerItem = 0;
        leftItem = 0;
        selectFlags = 0;
        rightText = null;
        centerText = null;
        leftText = null;
        titleText = null;

        // With softKeyCount n, n extra items are added after the stored ones: the last is the 0xf6
        // soft key label, the one before it 0xf5. softKeyCount 1 labels its single key "Ok".
        if (softKeyCount != 0)
        {
            numItems += softKeyCount;
        }

        for (int h = 0; h < numItems; h++)
        {
            int op;

            if (softKeyCount != 0)
            {
                op = 0xfe;
                if (h < (numItems - softKeyCount))
                {
                    op = toUnsigned(textData[id++]);
                }
                else if (h == (numItems - 1))
                {
                    op = 0xf6;
                }
                else if (h == (numItems - 2))
                {
                    op = 0xf5;
                }
            }
            else
            {
                op = toUnsigned(textData[id++]);
            }

            switch (op)
            {
            case 0xf4:
            case 0xf5:
            case 0xf6:
            {
                StringBuffer message;
                if (softKeyCount == 1)
                {
                    message = new StringBuffer("Ok");
                }
                else if (op == 0xf6)
                {
                    message = new StringBuffer(getText(25));
                }
                else if (op == 0xf5)
                {
                    message = new StringBuffer(getText(26));
                }
                else
                {
                    message = new StringBuffer();
                }

                int w = textFont.stringWidth(message.toString());

                if (swapSides != 0)
                {
                    if (op == 0xf6)
                    {
                        op = 0xf5;
                    }
                    else if (op == 0xf5)
                    {
                        op = 0xf6;
                    }
                }

                int i = 0;
                if (op == 0xf6)
                {
                    i = listLeft + w / 2;
                    selectFlags |= 1 << 0;
                    leftItem = itemCount;
                    leftText = message.toString();
                }
                if (op == 0xf4)
                {
                    i = listLeft + listWidth / 2 - w / 2;
                    selectFlags |= 1 << 1;
                    centerItem = itemCount;
                    centerText = message.toString();
                }
                if (op == 0xf5)
                {
                    i = listLeft + listWidth - w / 2;
                    selectFlags |= 1 << 2;
                    rightItem = itemCount;
                    rightText = message.toString();
                }

                itemX[itemCount] = i;
                itemY[itemCount] = panelHeight - textFont.getHeight();
                itemWidth[itemCount] = w;
                itemHeight[itemCount] = textFont.getHeight();
                itemType[itemCount] = op;
                itemCount++;
                break;
            }

            case 0xf7:
                itemX[itemCount] = 0;
                itemY[itemCount] = listY;
                itemWidth[itemCount] = listWidth;
                itemHeight[itemCount] = textFont.getHeight();
                listY += textFont.getHeight() + lineSpacing + lineSpacing;

                itemSelectCommand[itemCount] = toUnsigned(textData[id++]);
                itemSelectParam[itemCount] = toUnsigned(textData[id++]);

                itemCommand[itemCount] = toUnsigned(textData[id++]);
                itemParam[itemCount] = toUnsigned(textData[id++]);

                itemType[itemCount] = 0xf7;

                if (itemCommand[itemCount] != 0xed)
                {
                    selectableObjects++;
                }
                itemCount++;
                break;

            case 0xf8:
            {
                StringBuffer message = new StringBuffer();

                while (textData[id] != 0)
                {
                    message.append((char) toUnsigned(textData[id++]));
                }
                id++;
                int toSkip = 0;
                if (menuId == 1)
                {
                    if (h == 3 && getSaveByte(50) == 99)
                    {
                        toSkip++;
                    }
                    else if (h == 3)
                    {
                        selectedItem++;
                    }
                }
                if (toSkip == 0)
                {
                    drawCenteredText(listGraphics, message.toString(), listWidth / 2, listY, 0x63089c, textFont);
                    itemX[itemCount] = textX;
                    itemY[itemCount] = textY;
                    itemWidth[itemCount] = textWidth;
                    itemHeight[itemCount] = textHeight;
                    listY += textHeight + lineSpacing + lineSpacing;

                    itemCommand[itemCount] = toUnsigned(textData[id++]);
                    itemParam[itemCount] = toUnsigned(textData[id++]);
                    itemType[itemCount] = 0xf8;
                    if (itemCommand[itemCount] != 0xed)
                    {
                        selectableObjects++;
                    }
                    itemCount++;
                    break;
                }
                id += 2;
                break;
            }

            case 0xf9:
                selectedItem += getOptionValue(toUnsigned(textData[id++]), toUnsigned(textData[id++]));
                break;

            case 0xfa:
            {
                StringBuffer message = new StringBuffer();

                while (textData[id] != 0)
                {
                    message.append((char) toUnsigned(textData[id++]));
                }
                id++;
                titleText = null;
                System.gc();
                titleText = message.toString();
                break;
            }

            case 0xfb:
            {
                itemX[itemCount] = 0;
                itemWidth[itemCount] = 0;
                itemY[itemCount] = listY;
                itemHeight[itemCount] = 0;
                StringBuffer message = new StringBuffer();
                int temp = id;
                int lastSpaceIndex = 0;

                if (menuId == 11 && h != 2)
                {
                    while (textData[temp++] != 0)
                    {
                    }
                    id = temp + 2;
                    break;
                }

                // word wrap: break lines at the last separator that still fits
                char currentChar;
                do
                {
                    currentChar = (char) toUnsigned(textData[temp]);

                    switch (currentChar)
                    {
                    case '\0':
                    case '\u00a4':
                        id += message.length();
                        id++;
                    case ' ':
                    case '!':
                    case ',':
                    case '.':
                    case ':':
                    case ';':
                    case '?':
                    {
                        if (currentChar != '\0' && currentChar != '\u00a4')
                        {
                            message.append(currentChar);
                            temp++;
                            if (textFont.stringWidth(message.toString()) < listWidth)
                            {
                                lastSpaceIndex = message.length();
                                break;
                            }
                            message.delete(lastSpaceIndex, message.length());
                            id += message.length();
                            if (message.length() > 0 && message.charAt(message.length() - 1) == ' ')
                            {
                                message.deleteCharAt(message.length() - 1);
                            }
                        }
                        temp = id;
                        drawCenteredText(listGraphics, message.toString(), listWidth / 2, listY, 0x63089c, textFont);
                        if (textWidth > itemWidth[itemCount])
                        {
                            itemX[itemCount] = textX;
                            itemWidth[itemCount] = textWidth;
                        }
                        itemHeight[itemCount] += textHeight + lineSpacing;
                        listY += textHeight + lineSpacing;

                        message.delete(0, message.length());
                        lastSpaceIndex = 0;
                        break;
                    }

                    default:
                    {
                        message.append(currentChar);
                        temp++;
                        break;
                    }
                    }
                } while (currentChar != '\0');

                listY += lineSpacing;
                itemCommand[itemCount] = toUnsigned(textData[id++]);
                itemParam[itemCount] = toUnsigned(textData[id++]);
                itemType[itemCount] = 0xfb;
                if (itemCommand[itemCount] != 0xed)
                {
                    selectableObjects++;
                }
                itemCount++;
                break;
            }

            case 0xfc:
                backCommand = toUnsigned(textData[id++]);
                backParam = toUnsigned(textData[id++]);
                break;

            case 0xfd:
                id++;
                listY = drawHighScores(toUnsigned(textData[id++]), listY);
                break;

            default:
                h = numItems;
                break;
            }
            System.gc();
        }

        scrollPixels = 0;
        int titleHeight = 0;
        if (titleText.length() != 0)
        {
            titleHeight = 9 + lineSpacing;
        }

        listOffsetY = (listBottom - listY - titleHeight) / 2;

        if (selectFlags != 0)
        {
            listOffsetY -= 9;
        }

        if (listOffsetY < 0)
        {
            listOffsetY = 0;
        }

        cursorPos = 0;
        clearKeyState();
        clearKeyPressed();
        cursorTimer = 0;

        if ((softKeyCount != 0) && (state >= STATE_MENU_MAIN) && (selectableObjects == 0))
        {
            selectFlags &= 1 << 2;
        }
    }

    public int drawHighScores(int total, int y)
    {
        if (total == 3)
        {
            StringBuffer buf = new StringBuffer();
            selectedItem = itemCount;
            for (int h = 0; h < 3; h++)
            {
                itemCommand[itemCount] = 0xed;
                itemParam[itemCount] = 0xff;

                itemType[itemCount] = 0xfb;
                itemX[itemCount] = 3;
                itemY[itemCount] = y;
                itemWidth[itemCount] = listWidth - 6;
                itemHeight[itemCount] = 0;

                buf.delete(0, buf.length());
                buf.append(readNameAt(h) + " " + getScore(h) + " %");
                drawCenteredText(listGraphics, buf.toString(), listWidth / 2, y, 0x63089c, textFont);

                itemHeight[itemCount] += textHeight + lineSpacing;
                int next = y + (textHeight + lineSpacing);

                buf.delete(0, buf.length());

                y = next + textHeight;
                itemCount++;
            }

            return y;
        }

        return 0;
    }

    public int getOptionValue(int option, int value)
    {
        if (option >= 100 && option < 120)
        {
            option -= 100;
            if (option == 1)
            {
                return volumeLevel;
            }
            if (option == 2)
            {
                return difficulty - 1;
            }
            if (option == 3)
            {
                return vibrationOn;
            }
            if (option == 4)
            {
                return language;
            }
        }
        else if (option == 234)
        {
            return value;
        }

        return 0;
    }

    /**
     * Commands 121 to 124 set and save an option; switching vibration on or off tries a short
     * vibration, and a new language opens the main menu in it.
     */
    public void setOption(int option, int value)
    {
        if (option >= 120 && option < 140)
        {
            option -= 120;

            if (option == 1)
            {
                volumeLevel = value;
                setSaveByte(1, value);
                setSoundGain(0, gainLevels[volumeLevel]);
            }
            if (option == 2)
            {
                difficulty = value;
                setSaveByte(3, difficulty);
            }
            if (option == 3)
            {
                vibrationOn = value;
                setSaveByte(2, vibrationOn);
                vibrate(100, 250L);
            }
            if (option == 4)
            {
                language = value;
                setSaveByte(4, language);
                // a new language: the texts and the screen are dropped and the main menu reloads
                state = STATE_LANGUAGE_SET;
            }
        }
    }

    public char cycleChar(char ch, int min, int max)
    {
        char c;

        if (ch < min)
        {
            c = (char) min;
        }
        else
        {
            c = (char) (ch + 1);
        }

        if (c > max)
        {
            c = (char) min;
        }

        clearKeyPressed();
        clearKeyState();

        cursorTimer = 20;
        return c;
    }

    public void handleNameEntry(int param)
    {
        getKeyState();
        int keyHit = getLastKey();

        if (param != 14)
        {
            return;
        }

        listGraphics.setClip(0, 0, listImage.getWidth(), listImage.getHeight());
        listGraphics.setColor(0xffde07);
        listGraphics.fillRect(itemX[selectedItem], itemY[selectedItem], itemWidth[selectedItem], itemHeight[selectedItem]);
        listGraphics.setFont(titleFont);
        listGraphics.setColor(0xce6b00);

        int showCursor = cursorPos;

        if (((frameCount & 2) == 0) && (keyHit == 0))
        {
            showCursor = -1;
        }

        if ((keyHit == -1) || (keyHit == -3))
        {
            if (cursorPos > 0)
            {
                cursorPos--;
            }
            clearKeyPressed();
            cursorTimer = 0;
        }

        if ((keyHit == -2) || (keyHit == -4) || (cursorTimer == 1))
        {
            if (cursorPos < 2)
            {
                cursorPos++;
            }
            clearKeyPressed();
            cursorTimer = 0;
        }

        char c = nameBuffer.charAt(cursorPos);

        // phone keypad letter groups on keys 2 to 9
        if (keyHit == KEY_NUM2)
        {
            c = cycleChar(c, 'A', 'C');
        }
        if (keyHit == KEY_NUM3)
        {
            c = cycleChar(c, 'D', 'F');
        }
        if (keyHit == KEY_NUM4)
        {
            c = cycleChar(c, 'G', 'I');
        }
        if (keyHit == KEY_NUM5)
        {
            c = cycleChar(c, 'J', 'L');
        }
        if (keyHit == KEY_NUM6)
        {
            c = cycleChar(c, 'M', 'O');
        }
        if (keyHit == KEY_NUM7)
        {
            c = cycleChar(c, 'P', 'S');
        }
        if (keyHit == KEY_NUM8)
        {
            c = cycleChar(c, 'T', 'V');
        }
        if (keyHit == KEY_NUM9)
        {
            c = cycleChar(c, 'W', 'Z');
        }
        if (keyHit == KEY_NUM0)
        {
            c = ' ';
        }

        nameBuffer.setCharAt(cursorPos, c);

        int y = itemY[selectedItem];
        int x = itemWidth[selectedItem] / 2 - 15;

        for (int i = 0; i < 3;
                i++)
        {
            if (showCursor != i)
            {
                listGraphics.drawChar(nameBuffer.charAt(i), x, y, Graphics.LEFT | Graphics.TOP);
            }
            else
            {
                listGraphics.drawChar('_', x, y, Graphics.LEFT | Graphics.TOP);
            }

            x += 10;
        }

        if (cursorTimer > 0)
        {
            cursorTimer--;
        }
    }

    public int runMenu()
    {
        int softKeyHeight = 0;

        if (selectFlags != 0)
        {
            softKeyHeight = 9 + lineSpacing;
        }

        int titleHeight = 0;

        if (titleText.length() != 0)
        {
            titleHeight = 9 + lineSpacing;
        }

        clearScreen(0xffde07);
        graphics.setClip(panelX, panelY, panelWidth, panelHeight);
        graphics.drawImage(headerImage, (panelWidth - headerImage.getWidth()) / 2 + panelX, panelY, Graphics.LEFT | Graphics.TOP);
        if (titleText.length() != 0)
        {
            drawCenteredText(graphics, titleText, panelX + panelWidth / 2, panelY + headerImage.getHeight() + lineSpacing, 0xce6b00, titleFont);
        }
        if ((selectFlags & 1 << 0) != 0)
        {
            drawCenteredText(graphics, leftText, itemX[leftItem], itemY[leftItem], 0x63089c, textFont);
        }
        if ((selectFlags & 1 << 1) != 0)
        {
            drawCenteredText(graphics, centerText, itemX[centerItem], itemY[centerItem], 0x63089c, textFont);
        }
        if ((selectFlags & 1 << 2) != 0)
        {
            drawCenteredText(graphics, rightText, itemX[rightItem], itemY[rightItem], 0x63089c, textFont);
        }

        graphics.setColor(0x63089c);
        graphics.setStrokeStyle(Graphics.SOLID);
        int margin = 1;
        int x = itemX[selectedItem] - (margin + 1);
        int y = itemY[selectedItem] - (margin + 1);
        int width = itemWidth[selectedItem] + margin * 2 + 1;
        int height = itemHeight[selectedItem] + margin * 2 + 1;

        int cmd = 255;
        int param = 0;
        int arrows = 0;
        int keys = getKeyState();
        int keyHit = getLastKey();

        graphics.setClip(listLeft, listTop + titleHeight, listWidth, listBottom - softKeyHeight - titleHeight);
        graphics.drawImage(listImage, listLeft, listTop + titleHeight - scrollPixels + listOffsetY, Graphics.LEFT | Graphics.TOP);

        if (itemType[selectedItem] == 0xf8)
        {
            graphics.drawRoundRect(x + listLeft, y + listTop + titleHeight - scrollPixels + listOffsetY, width, height, 2, 2);

            if ((keys & 1) != 0)
            {
                while (true)
                {
                    selectedItem--;
                    if (selectedItem < 0)
                    {
                        selectedItem = itemCount - 1;
                    }
                    if (itemType[selectedItem] == 0xf8 || itemType[selectedItem] == 0xfb)
                    {
                        clearKeyState();
                        break;
                    }
                }
            }

            if ((keys & 4) != 0)
            {
                while (true)
                {
                    selectedItem++;
                    if (selectedItem > (itemCount - 1))
                    {
                        selectedItem = 0;
                    }
                    if (itemType[selectedItem] == 0xf8 || itemType[selectedItem] == 0xfb)
                    {
                        clearKeyState();
                        break;
                    }
                }
            }

            // keep the highlighted item inside the visible area
            int offset = scrollPixels - (y - 2);
            if (offset > 0)
            {
                scrollPixels -= offset / 2;
            }

            if (scrollPixels < 0)
            {
                scrollPixels = 0;
            }

            int offset2 = y + height + 2 + 2 - (scrollPixels + (listBottom - titleHeight - softKeyHeight));
            if (offset2 > 0)
            {
                scrollPixels += offset2 / 2;
            }

            if ((scrollPixels + 1) > (listImage.getHeight() - (listBottom - titleHeight - softKeyHeight)))
            {
                scrollPixels = listImage.getHeight() - (listBottom - titleHeight - softKeyHeight);
            }
        }

        int min = 9999;
        int max = 0;
        for (int k = 0; k < itemCount; k++)
        {
            switch (itemType[k])
            {
            case 0xf8:
            case 0xfb:
                if (min > itemY[k])
                {
                    min = itemY[k];
                }
                if (max < (itemY[k] + itemHeight[k]))
                {
                    max = itemY[k] + itemHeight[k];
                }
                break;
            default:
                break;
            }
        }
        // arrows bit 0: content above the visible part, bit 1: content below it; they show the
        // blinking arrows.
        if (min < scrollPixels)
        {
            arrows |= 1 << 0;
        }
        if (max > (listBottom + scrollPixels - softKeyHeight - titleHeight))
        {
            arrows |= 1 << 1;
        }

        if (itemType[selectedItem] == 0xfb)
        {
            if (((arrows & 1 << 0) != 0) && ((keys & 1) != 0))
            {
                scrollPixels--;
            }
            if (((arrows & 1 << 1) != 0) && ((keys & 4) != 0))
            {
                scrollPixels++;
            }
        }

        graphics.setClip(panelX, panelY + titleHeight, panelWidth, panelHeight - softKeyHeight - titleHeight);
        graphics.setColor(0xce6b00);
        graphics.setStrokeStyle(Graphics.SOLID);
        if ((frameCount & 4) == 0)
        {
            if ((arrows & 1 << 0) != 0)
            {
                int ay = listTop + titleHeight;
                int ax = listLeft + listWidth + 2;
                graphics.drawLine(ax, ay, ax, ay);
                ay++;
                ax--;
                graphics.drawLine(ax, ay, ax + 3, ay);
                ay++;
                ax--;
                graphics.drawLine(ax, ay, ax + 4, ay);
            }
            if ((arrows & 1 << 1) != 0)
            {
                int ay = listTop + listBottom - softKeyHeight - 2;
                int ax = listLeft + listWidth + 2;
                graphics.drawLine(ax, ay, ax, ay);
                ay--;
                ax--;
                graphics.drawLine(ax, ay, ax + 3, ay);
                ay--;
                ax--;
                graphics.drawLine(ax, ay, ax + 4, ay);
            }
        }

        if (itemType[selectedItem] == 0xf7)
        {
            cmd = itemSelectCommand[selectedItem];
            param = itemSelectParam[selectedItem];
        }

        if ((keys & 0x130) != 0 && (cmd != 0xec || keyHit != KEY_NUM5))
        {
            cmd = itemCommand[selectedItem];
            param = itemParam[selectedItem];
            if (param == 7 && getSaveByte(50) == 99)
            {
                param = 14;
            }
            clearKeyState();
        }

        if ((keys & 0x280) != 0)
        {
            cmd = backCommand;
            param = backParam;
            clearKeyState();
        }

        if ((cmd >= 120) && (cmd < 140))
        {
            setOption(cmd, param);
            cmd = 0xed;
            param = 255;
        }

        if ((cmd == 0xef) && (menuId != param))
        {
            if (saveDirty != 0)
            {
                writeSave("sav");
            }
            loadScreenLayout(param);
        }
        if ((cmd == 0xee) && (menuId != param))
        {
            if (saveDirty != 0)
            {
                writeSave("sav");
            }
            savedSelection[menuDepth] = selectedItem;
            savedMenuId[(menuDepth++)] = menuId;
            loadScreenLayout(param);
        }
        if ((cmd == 0xed) && (menuId != param))
        {
            if (saveDirty != 0)
            {
                writeSave("sav");
            }
            if (param == 255)
            {
                param = savedMenuId[(--menuDepth)];
                loadScreenLayout(param);
                selectedItem = savedSelection[menuDepth];
            }
            else
            {
                loadScreenLayout(param);
                menuDepth -= 1;
            }
        }
        if (cmd == 0xec)
        {
            handleNameEntry(param);
        }
        if (cmd == 0xeb)
        {
            return param;
        }

        return -1;
    }

    public void releaseUi()
    {
        titleText = null;
        titleFont = null;
        textFont = null;
        itemX = null;
        itemY = null;
        itemWidth = null;
        itemHeight = null;
        itemCommand = null;
        itemParam = null;
        itemSelectCommand = null;
        itemSelectParam = null;
        itemType = null;
        savedSelection = null;
        savedMenuId = null;
        nameBuffer = null;
        listImage = null;
        listGraphics = null;
        headerImage = null;

        System.gc();
    }

    public String getText(int ix)
    {
        // Every call resets the hint scroll position, which is why drawHintIcons saves and
        // restores it around getText.
        hintPos = 0;

        int addr = ix << 1;
        ix = toUnsigned(textData[addr++]) + (toUnsigned(textData[addr]) << 8);
        StringBuffer buffer = new StringBuffer();

        do
        {
            buffer.append((char) toUnsigned(textData[ix++]));
        }
        while (textData[ix] != 0);

        return buffer.toString();
    }

    public int swapKeyState(int i)
    {
        int tmp = keyState;
        keyState = i;
        return tmp;
    }

    public void clearKeyState()
    {
        keyState = 0;
    }

    public void clearKeyPressed()
    {
        lastKey = 0;
    }

    public int keyDown(int keyCode)
    {
        keyState = keyToBit(keyCode);
        return keyState;
    }

    public int keyUp(int keyCode)
    {
        keyState &= 65535 - keyToBit(keyCode);
        lastKey = 0;

        return keyState;
    }

    public int keyToBit(int key)
    {
        int bit = 0;
        lastKey = key;

        switch (key)
        {
        case -7:
            bit = 512;
            break;
        case -6:
            bit = 256;
            break;
        case -4:
        case KEY_NUM6:
            bit = 2;
            break;
        case -3:
        case KEY_NUM4:
            bit = 8;
            break;
        case -2:
        case KEY_NUM8:
            bit = 4;
            break;
        case -1:
        case KEY_NUM2:
            bit = 1;
            break;
        case 8:
        case KEY_NUM5:
            bit = 16;
            break;
        case KEY_POUND:
            bit = 128;
            break;
        case KEY_STAR:
            bit = 32;
            break;
        case KEY_NUM1:
            bit = 4096;
            break;
        case KEY_NUM3:
            bit = 8192;
            break;
        default:
            break;
        }

        return bit;
    }

    public int getKeyState()
    {
        return keyState;
    }

    public int getLastKey()
    {
        return lastKey;
    }

    public void processInput()
    {
        int keys = getKeyState();

        if (((keys & 0x280) != 0) && (mode == MODE_GAMEPLAY))
        {
            mode = MODE_SUMMARY;

            clearKeyState();
            keys = 0;
        }

        if (((keys & 0x120) != 0) && (mode == MODE_GAMEPLAY))
        {
            mode = MODE_QUIT;

            clearKeyState();
            selectedItem = 1;
            keys = 0;
        }

        if ((keys & 0x1b0) != 0)
        {
            if (mode == MODE_SUMMARY)
            {
                mode = MODE_GAMEPLAY;
                clearKeyState();
            }

            if (mode == MODE_QUIT)
            {
                if (selectedItem == 0)
                {
                    state = STATE_LEAVE_GAME;
                }
                else
                {
                    mode = MODE_GAMEPLAY;
                }
                clearKeyState();
            }

            if (mode == MODE_RESULT)
            {
                int percent = getSaveShort(52) * 100 / 500;

                loadSave("sav", 0);

                insertScore(percent, playerName);
                state = STATE_LEAVE_GAME;

                clearKeyState();
                mode = -1;
            }

            if (mode == MODE_GAME_OVER)
            {
                state = STATE_EXIT;
                clearKeyState();
            }
        }

        if (((keys & 0x200) != 0) && (mode != MODE_RESULT) && (mode != MODE_PAUSED) && (mode != MODE_GAME_OVER))
        {
            mode = MODE_GAMEPLAY;
            clearKeyState();
        }
    }

    public void loadSave(String name, int loadDef)
    {
        RecordStore rs = null;

        if (loadDef == 0)
        {
            try
            {
                rs = RecordStore.openRecordStore("kao", false);
            }
            catch (RecordStoreException e)
            {
                rs = null;
            }
        }

        if (rs == null)
        {
            if (loadDef == 0)
            {
                saveData[1] = 2;
                saveData[2] = 1;
                saveData[3] = 1;
            }

            int pointer = 5;
            saveData[(pointer++)] = 65;
            saveData[(pointer++)] = 65;
            saveData[(pointer++)] = 65;

            pointer = 8;
            saveData[(pointer++)] = 0;
            saveData[(pointer)] = 0;

            pointer = 10;

            for (int h = 0; h < 960; h++)
            {
                saveData[(pointer++)] = 0;
            }

            if (loadDef == 0)
            {
                for (int i = 0; i < 3; i++)
                {
                    pointer = 970 + i * 5;
                    saveData[(pointer++)] = 65;
                    saveData[(pointer++)] = 65;
                    saveData[(pointer++)] = 65;
                    pointer = 973 + i * 5;
                    saveData[(pointer++)] = 0;
                    saveData[(pointer)] = 0;
                }
            }

            saveData[51] = 100;
            saveData[50] = 99;

            saveDirty++;

            writeSave(name);

            return;
        }

        try
        {
            rs.getRecord(1, saveData, 0);
            rs.closeRecordStore();
            rs = null;

            System.gc();
        }
        catch (RecordStoreException e)
        {
        }
    }

    public void writeSave(String name)
    {
        if (saveDirty == 0)
        {
            return;
        }

        try
        {
            RecordStore rs = RecordStore.openRecordStore("kao", true);

            for (int len = rs.getNumRecords(); len < 1; len++)
            {
                rs.addRecord(null, 0, 0);
            }

            rs.setRecord(1, saveData, 0, 1000);

            rs.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
        }

        System.gc();

        saveDirty = 0;
    }

    public int getSaveByte(int ptr)
    {
        return toUnsigned(saveData[ptr]);
    }

    public void setSaveByte(int ptr, int v)
    {
        saveData[ptr] = (byte) v;
        saveDirty++;
    }

    public void orSaveByte(int ptr, int mask)
    {
        saveData[ptr] |= (byte) mask;
        saveDirty++;
    }

    public StringBuffer readNameAt(int ix)
    {
        StringBuffer str = new StringBuffer();
        int pos;
        if (ix == -1)
        {
            pos = 5;
        }
        else
        {
            pos = 970 + 5 * ix;
        }
        str.append((char) toUnsigned(saveData[pos + 0]));
        str.append((char) toUnsigned(saveData[pos + 1]));
        str.append((char) toUnsigned(saveData[pos + 2]));

        return str;
    }

    public void writeName(int ix, StringBuffer str)
    {
        int pos;
        if (ix == -1)
        {
            pos = 5;
        }
        else
        {
            pos = 970 + 5 * ix;
        }
        saveData[pos + 0] = (byte) str.charAt(0);
        saveData[pos + 1] = (byte) str.charAt(1);
        saveData[pos + 2] = (byte) str.charAt(2);
        saveDirty++;
    }

    public int getSaveShort(int ptr)
    {
        return toUnsigned(saveData[ptr]) + saveData[ptr + 1] * 256;
    }

    public void setSaveShort(int ptr, int v)
    {
        saveData[ptr] = (byte) (v & 0xFF);
        saveData[ptr + 1] = (byte) (v >> 8);
        saveDirty++;
    }

    public int getScore(int ix)
    {
        int pos;
        if (ix == -1)
        {
            pos = 8;
        }
        else
        {
            pos = 973 + 5 * ix;
        }
        return toUnsigned(saveData[pos + 0]) + 256 * saveData[pos + 1];
    }

    public void setScore(int ix, int v)
    {
        int pos;
        if (ix == -1)
        {
            pos = 8;
        }
        else
        {
            pos = 973 + 5 * ix;
        }
        saveData[pos] = (byte) (v & 0xFF);
        saveData[pos + 1] = (byte) (v / 256);
        saveDirty++;
    }

    public void insertScore(int score, StringBuffer str)
    {
        StringBuffer movedName = new StringBuffer();
        for (int i = 0; i < 3;
                i++)
        {
            if (score > getScore(i))
            {
                int movedScore = getScore(i);
                movedName.append(readNameAt(i));
                setScore(i, score);
                writeName(i, str);
                score = movedScore;
                str.delete(0, str.length());
                str.append(movedName);
                movedName.delete(0, movedName.length());
            }
        }

        saveDirty++;

        writeSave("sav");
    }
}
