/*
 * Runs a vertically scrolling shooter on a fixed 320 by 240 layout. A thread started in the
 * constructor ticks the game no faster than every frameDelay milliseconds: it advances the state
 * named by gameState, calls handleInput() and requests a repaint. paint() draws that state, and in
 * play it also scrolls the background and moves obstacles, pickups and the shield drop, so those
 * move once per repaint. Enemies, obstacles, player shots, enemy bullets and pickups live in
 * parallel fixed-size arrays, and a free slot is found by linear search. Key events set bits in
 * keyFlags and one-shot flags that handleInput() consumes on the next tick. Each stage reads two
 * scripts, one entry every 17 ticks, and stage, score and weapon are kept in a record store for
 * Continue.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that its own thread, started in the constructor, drives the game loop in
 * run(); commandAction() is empty, so no Command event changes any state.
 */
public final class TankGameCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Split by wrapText() at each '\n' into textLines for the help screens, states 10 and 77, so
     * each '\n' starts a new screen line.
     */
    private String controlsHelp = "[Управление]\n2 - Вперед\n4 - Влево\n6 - Вправо\n8 - Назад\n5 - Атака";
    /**
     * Split into textLines by wrapText() when the about entry is chosen from the title menu, then
     * shown by drawAbout() in state 5.
     */
    private String aboutText = "Перевод на русский от \nIvan Petrov & Oleg Sidorov\nРазработчик: Example Studio";
    /**
     * Measures text in wrapText() and sets lineHeight once, because field initialisers run in
     * order and lineHeight below reads it; paint() case 6 and the draw methods later replace it,
     * but lineHeight keeps the first value.
     */
    private Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Advanced once per title repaint and wrapped at 8 there.
     */
    private int titleFrame;
    private Image lifeBloodImage;
    /**
     * Eight frames, loaded during the loading state; drawEnemy() picks one from enemyHitFlash when
     * a small enemy type is exploding.
     */
    private Image[] explosionFrames = new Image[8];
    private Image arrowImage;
    private boolean levelScriptDone;
    /**
     * Shield strength. It is set to 10 when the shield drop is collected and by resetRound(), and
     * one point is taken per death while shielded. At 0, drawPlayer() plays an explosion and then
     * removes the shield.
     */
    private int armorHp;
    private Image tankIcon;
    private Image[] hitSparkFrames = new Image[3];
    /**
     * Position of the single shield drop that state 7 places for each stage; paint() moves it down
     * one pixel per frame unless scrolling is stopped.
     */
    private int dropX;
    private int dropY;
    /**
     * Cleared when the drop is collected or falls 47 pixels below the bottom edge, and set again
     * only when the next stage is set up.
     */
    private boolean dropActive;
    /**
     * Frame 0 of each pair is shown for pickup ages 1 to 4 and the Alt frame for ages 5 to 9;
     * index n is for drop type n + 1.
     */
    private Image[] pickupFrames = new Image[3];
    private Image[] pickupFramesAlt = new Image[3];
    /**
     * Guards the one-time placement of a stage's starting obstacles and shield drop in state 7,
     * which runs for many ticks; resetRound() clears it for the next stage.
     */
    private boolean levelStarted;
    /**
     * Chooses the draw order in paint(): when true, the player is drawn before enemies on the same
     * row, so those enemies overlap the player.
     */
    private boolean enemyAbove;
    /**
     * True while the player has the shield. Volleys then fire type 4 shots, the hit boxes grow,
     * contact destroys most enemies and obstacles, sideways steering doubles and vertical steering
     * halves, and each death costs armorHp instead of lives.
     */
    private boolean shielded;
    /**
     * 0 fires straight up, 1 to the left and 2 to the right. Keys 1 and 3 set it, the fire key
     * clears it while the player is alive, and drawPlayer() uses it to pick the sprite.
     */
    private int aimDirection;
    /**
     * The four blocked flags are cleared at the start of each play tick and set again by
     * checkCollisions() when the player touches a solid obstacle; handleInput() then pushes the
     * player 3 pixels back instead of steering that way.
     */
    private boolean blockedLeft;
    private boolean blockedRight;
    private boolean blockedUp;
    private boolean blockedDown;
    /**
     * Set by checkCollisions() on obstacle contact and cleared each play tick. While true the
     * background, obstacles, pickups, the shield drop and most enemies stop sliding down, and no
     * script entry is read.
     */
    private boolean scrollStopped = false;
    /**
     * Animation sets for enemy types 1, 2, 3 and 4; types 5 and 7 use enemyFramesE and types 6 and
     * 8 use enemyFramesF, as drawEnemy() chooses.
     */
    private Image[] enemyFramesA = new Image[5];
    private Image[] enemyFramesB = new Image[5];
    private Image[] enemyFramesC = new Image[2];
    private Image[] enemyFramesD = new Image[2];
    private Image[] enemyFramesE = new Image[2];
    private Image[] enemyFramesF = new Image[3];
    /**
     * Images for obstacle types 7 and 8, which start with 3000 hp and are the only obstacles that
     * still block a shielded player.
     */
    private Image[] wallImageA = new Image[1];
    private Image[] wallImageB = new Image[1];
    /**
     * drawItems() shows frame 0 for a live type 9 obstacle and frame 1 for a destroyed type 9 or
     * 10 obstacle; the height of frame 0 also offsets several other obstacle images.
     */
    private Image[] bossFrames = new Image[2];
    /**
     * Drawn for a live type 10 obstacle.
     */
    private Image[] mineImage = new Image[1];
    /**
     * Drawn for a live type 11 obstacle; its size also places that obstacle's explosion and hit
     * spark.
     */
    private Image[] bigBombImage = new Image[1];
    /**
     * Frame 0 for a live type 12 obstacle, frame 1 once its hp reaches 0.
     */
    private Image[] turretFrames = new Image[2];
    /**
     * Frame 0 for a live type 13 obstacle, frame 1 once its hp reaches 0.
     */
    private Image[] cannonFrames = new Image[2];
    /**
     * Two frames for enemy types 13 and 14; the title screen loads them as well as the stage
     * loader.
     */
    private Image[] tankFrames = new Image[2];
    /**
     * Frames for enemy type 15; loaded for stage 2 and released again when stage 3 loads.
     */
    private Image[] truckFrames = new Image[2];
    /**
     * Frames for enemy type 16, loaded only for stage 3.
     */
    private Image[] cruiserFrames = new Image[2];
    /**
     * Indices 0 to 4 are the plain player's animation, 5 is the blinking sprite after the last
     * life, 6 is the shield drop and the type 4 pickup, and 7 is the shielded player.
     */
    private Image[] playerFrames = new Image[8];
    /**
     * With soundEnabled, a play tick restarts the music when musicPlaying is false and recreates
     * the player when musicReload is false; a paused play tick stops the music and clears
     * musicPlaying.
     */
    private boolean musicPlaying = true;
    private boolean musicReload = true;
    /**
     * One background per stage, indexed by stage - 1. paint() draws the image twice, one copy a
     * screen height above the other, to scroll without a gap; loading a stage releases the
     * previous stage's image.
     */
    private Image[] backgrounds = new Image[4];
    /**
     * Pickups share slot indices with enemies: when enemy m dies with a nonzero dropType[m],
     * pickup m starts at that enemy's position, and spawnEnemy() skips slot m while it is active
     * so the drop is not overwritten.
     */
    private int[] pickupAge = new int[20];
    private int[] pickupX = new int[20];
    private int[] pickupY = new int[20];
    private boolean[] pickupActive = new boolean[20];
    /**
     * Per-slot pickup kind passed to spawnEnemy(): 1 restores lives, 2 and 3 change weaponLevel, 4
     * only shows an image, and 0 means the enemy drops nothing.
     */
    private int[] dropType = new int[20];
    /**
     * True while key 3 is held; handleInput() then rotates menuIndex through 0, 1 and 2 once per
     * tick, in every state.
     */
    private boolean menuCycleKey;
    /**
     * Drawn once per remaining life, and once per armor point while shielded, 4 pixels apart in
     * the status bar.
     */
    private Image fillBar;
    /**
     * A strip of digit glyphs 8 pixels wide, cut out one digit at a time by clipping an 8 by 10
     * window.
     */
    private Image digitsImage;
    /**
     * Frame counters: 0 for the plain player aiming up, 1 for left, 2 for right, and 5 for the
     * status bar icon.
     */
    private int[] animCounters = new int[6];
    private int[] shotFrame = new int[20];
    private int[] shotTimer = new int[20];
    /**
     * Set when an enemy of type 16 dies; once the boss delay ends, run() then goes to state 9
     * instead of the stage-clear prompt, state 15.
     */
    private boolean bossKilled;
    /**
     * Three frames for the status icon: paint() alternates frames 0 and 1 normally and frames 1
     * and 2 while blinkTimer is odd.
     */
    private Image[] lifeIconFrames = new Image[3];
    private int[] stageStep = new int[20];
    /**
     * Frame counter for the shield-break explosion and for the blinking sprite shown after the
     * last life, both in drawPlayer().
     */
    private int respawnTimer = 0;
    /**
     * Labels stacked 13 pixels apart in one image; a menu shows label n by clipping a 13-pixel
     * band and drawing the image n * 13 pixels higher.
     */
    private Image menuFontImage;
    /**
     * Marker image drawn on both sides of the selected menu entry, 8 pixels of it at a time.
     */
    private Image selectorImage;
    /**
     * While true, a play tick skips all game logic and only stops the music, and paint() shows the
     * pause banner instead of the playfield.
     */
    private boolean paused = false;
    /**
     * Flips on every title repaint, so the selector markers show on every other frame.
     */
    private boolean blinkToggle;
    /**
     * Counts loop ticks in every state; the splash timing in paint() case 6 and the blinking arrow
     * over the shield drop read it.
     */
    private int tickCount = 0;
    private Image splashImageA;
    private Image splashImageB;
    private boolean sessionActive;
    /**
     * Resource stream for /1.mid; the constructor and reloadMusic() both build midiPlayer from it.
     */
    private InputStream midiStream;
    /**
     * Static, so it is one player shared by every state; it loops with a loop count of -1 whenever
     * it is started.
     */
    private static Player midiPlayer;
    /**
     * Music on or off, seeded from Settings.musicOn and toggled from the title menu and the pause
     * menu.
     */
    private boolean soundEnabled;
    /**
     * Set when the game ends with no lives left; drawPlayer() then stops showing the blinking
     * sprite.
     */
    private boolean lastLifeLost = false;
    /**
     * Lets drawPlayer() show the blinking sprite once lives reach 0; resetGame() and
     * continueGame() set it again.
     */
    private boolean hintActive = true;
    /**
     * Per-slot animation counters for drawEnemy(); types 13, 14 and 15 reuse frameCountA and type
     * 16 reuses frameCountE.
     */
    private int[] frameCountA = new int[20];
    private int[] frameCountB = new int[20];
    private int[] frameCountC = new int[20];
    private int[] frameCountD = new int[20];
    private int[] frameCountE = new int[20];
    private int[] frameCountF = new int[20];
    /**
     * Seven frames used by drawEnemy() for large enemy types, by drawItems() for a destroyed type
     * 11 obstacle, and by drawPlayer() when the shield breaks.
     */
    private Image[] bigExplosionFrames = new Image[7];
    /**
     * Ranges 1 to 4. Odd levels fire type 0 shots and even levels type 1 shots, which take an
     * extra hp point per hit; levels 3 and 4 fire three shots per volley. Only pickups 2 and 3
     * change it during play.
     */
    private int weaponLevel = 1;
    /**
     * Only entries 0 and 1 are read, as the y positions of the two background copies.
     */
    private int[] scrollOffsets = new int[10];
    private MainMidlet midlet;
    private Thread thread;
    /**
     * Layout size fixed in the constructor; the loading and splash screens use getWidth() and
     * getHeight() instead.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Height of the default font, used to place the caption above the stage-loading bar.
     */
    private int fontHeight = Font.getDefaultFont().getHeight();
    private int centerX;
    /**
     * Forty entries between -10 and 10. The ring attacks read cosTable and sinTable at the same
     * index as one bullet's step pair, so the two tables must keep the same length and order.
     */
    private static int[] cosTable = {10, 10, 9, 8, 7, 6, 3, 2, 0, -2, -3, -6, -7, -8, -9, -10, -10, -10, -9, -8, -7, -6, -3,
            -2, 0, 2, 3, 6, 7, 8, 9, 10, 10, 10, 9, 8, 7, 6, 3, 2};
    /**
     * Read alongside cosTable at the same index; updateEnemies() negates it for the x step of each
     * ring bullet, and updateBullets() uses it directly for the type 4 burst.
     */
    private static int[] sinTable = {0, -2, -3, -6, -7, -8, -9, -10, -10, -10, -9, -8, -7, -6, -3, -2, 0, 2, 3, 6, 7, 8, 9,
            10, 10, 10, 9, 8, 7, 6, 3, 2, 0, -2, -3, -6, -7, -8, -9, -10};
    /**
     * Current screen: -99 the more-games prompt, -77 the system pause, 0 loading, 2 title menu, 5
     * about, 6 splash, 7 stage loading, 8 play, 9 final win, 10 help, 15 stage-clear prompt, 71
     * pause menu, 72 back-to-menu prompt, 77 help from the pause menu, 78 exit prompt. setState()
     * is the usual setter, but several key handlers assign it directly and so keep menuIndex and
     * stateTimer.
     */
    private static int gameState;
    /**
     * Minimum milliseconds between ticks in run(); setState() resets it to 100.
     */
    private static int frameDelay;
    /**
     * Ticks since the last setState(). States 0 and 7 spread image loading over several ticks with
     * it and size their progress bars from it.
     */
    private static int stateTimer;
    /**
     * Bit set of held keys. Each digit key sets its own bit on press and clears it on release;
     * pressing 1, 2, 4, 6, 8 or 9 also clears the bit of its opposite (9, 8, 6, 4, 2 or 1), and
     * key 3 clears a bit that no key sets.
     */
    private static int keyFlags;
    /**
     * Last result of getGameAction() for a key outside the mapped set; kept between calls, so a
     * failing lookup reuses the previous action.
     */
    private static int gameActionCode;
    /**
     * One-shot key flags set by keyPressed(), acted on and cleared by the next handleInput(), so
     * each press acts once.
     */
    private static boolean softRightPressed;
    private static boolean softLeftPressed;
    private static boolean fireKeyPressed;
    private static boolean scrollUpKeyPressed;
    private static boolean scrollDownKeyPressed;
    /**
     * handleInput() clears these two after reading them and then sets them again while key 4 or 6
     * is held in play, so the next tick's volley direction and player sprite see the key as held.
     */
    private static boolean moveLeftKeyPressed;
    private static boolean moveRightKeyPressed;
    /**
     * Counted up to 20 by state 1 before it moves to the title.
     */
    private static int splashTimer;
    /**
     * Counts ticks after a boss dies; at 15 the stage ends.
     */
    private static int bossDeathTimer;
    /**
     * Selected entry of the title menu, 0 to 6, and of a few smaller menus; setState() resets it
     * to 0 for every state but 8.
     */
    private static int menuIndex;
    /**
     * Kept only while the title is shown; paint() releases it in any other state to save memory.
     */
    private static Image titleImage;
    private Image[] shotFrames = new Image[6];
    private Image[] enemyShotFrames = new Image[10];
    /**
     * Cleared by checkCollisions() on a fatal hit. The next play tick either revives the player
     * with 15 ticks of blinking and charges a life or armor point, or sets gameOver.
     */
    private static boolean playerAlive;
    private static int deathTimer;
    /**
     * Centre of the player sprite, since it is drawn with anchor 3 (horizontal and vertical
     * centre); handleInput() clamps it to the playfield each play tick.
     */
    private static int playerX;
    private static int playerY;
    /**
     * Current steering speed per axis, 3 to 6 pixels per tick in the held direction; see steerX()
     * and steerY(). Only resetRound() sets them back to 0.
     */
    private static int tiltX;
    private static int tiltY;
    /**
     * Blink countdown after a revival. While it is above 0, bullets and shielded contact are
     * ignored, and odd values hide the player and shift the status icon frames.
     */
    private static int blinkTimer;
    private static int hitCooldown;
    /**
     * Ticks until the next automatic volley; it counts down only while the player is alive.
     */
    private static int shootCooldown;
    /**
     * Twenty player shot slots, matching the shot arrays below; fireShot() fills the first free
     * one.
     */
    private static boolean[] playerShotActive;
    /**
     * Image selector for a shot: 0 and 1 from the weapon levels, 4 while shielded;
     * drawPlayerShots() shows shotFrames[type + 1].
     */
    private int[] shotType = new int[20];
    private int[] shotX = new int[20];
    private int[] shotY = new int[20];
    private int[] shotDX = new int[20];
    private int[] shotDY = new int[20];
    /**
     * Ticks until the next script entry is read; it is reset to 17, so one entry of each stage
     * script is read every 17 ticks while the world scrolls.
     */
    private int waveTimer;
    /**
     * Enemy slot table. Type 0 marks a free slot. A nonzero type with enemyActive false is an
     * exploding enemy that updateEnemies() frees after 10 ticks.
     */
    private int[] enemyType = new int[20];
    private boolean[] enemyActive = new boolean[20];
    /**
     * Remaining hit points; a shot removes 1, plus 1 on even weapon levels and plus 10 while
     * shielded.
     */
    private int[] enemyHp = new int[20];
    private int[] enemyX = new int[20];
    private int[] enemyY = new int[20];
    /**
     * Width and height of the hit box, centred on the enemy's position, from the tables in
     * spawnEnemy().
     */
    private int[] enemyWidth = new int[20];
    private int[] enemyHeight = new int[20];
    /**
     * General per-type timer: the fire timer for types 4 to 8 and 16, and the barrage timer in
     * phase 4 of types 13 to 15.
     */
    private int[] enemyTimer = new int[20];
    /**
     * For type 1, spawnEnemy() sets it to 0 when the enemy starts above the screen, which enables
     * the movement pattern in updateEnemies(); types 13 to 16 use it as a firing counter.
     */
    private int[] enemySubState = new int[20];
    /**
     * Counts ticks within the current movement phase or volleys within a boss phase.
     */
    private int[] enemyTimerB = new int[20];
    /**
     * Counts up to 10 and fires; it is then set negative, so the next shot waits longer than 10
     * ticks.
     */
    private int[] enemyShotTimer = new int[20];
    /**
     * Explosion frame counter after death, advanced by updateEnemies() until it reaches 10.
     */
    private int[] enemyHitFlash = new int[20];
    /**
     * Points added by addScore() when this enemy is destroyed.
     */
    private int[] enemyScore = new int[20];
    /**
     * Movement phase: spawnEnemy() starts every enemy in 5, the entry phase; 1 moves left, 2 moves
     * right, 0 holds and fires, and 4 is the boss barrage.
     */
    private int[] enemyPhase = new int[20];
    /**
     * Set when a shot hits the enemy so drawEnemy() shows a spark; run() clears it at the start of
     * each play tick.
     */
    private boolean[] enemyHitRecently = new boolean[20];
    private int[] enemyHitTimer = new int[20];
    /**
     * Obstacle slot table, with type 0 marking a free slot. Obstacles scroll with the background
     * and are placed by addItem() from the stage setup and spawnWave().
     */
    private int[] itemType = new int[20];
    private boolean[] itemActive = new boolean[20];
    /**
     * An obstacle at 0 hp stays in place but stops taking shots and stops blocking the unshielded
     * player; drawItems() shows its wrecked frame.
     */
    private int[] itemHp = new int[20];
    private int[] itemX = new int[20];
    private int[] itemY = new int[20];
    private int[] itemWidth = new int[20];
    private int[] itemHeight = new int[20];
    private boolean[] itemHit = new boolean[20];
    /**
     * For a destroyed type 11 obstacle it counts explosion frames; for an inactive obstacle
     * updateItems() counts it to 18 and frees the slot.
     */
    private int[] itemDeathTimer = new int[20];
    private int[] itemHitTimer = new int[20];
    /**
     * Fifty enemy bullet slots. A type 4 bullet bursts into eight more, so bursts need free slots;
     * addBullet() drops a bullet when none is free.
     */
    private boolean[] bulletActive = new boolean[50];
    private int[] bulletType = new int[50];
    private int[] bulletX = new int[50];
    private int[] bulletY = new int[50];
    private int[] bulletDX = new int[50];
    private int[] bulletDY = new int[50];
    /**
     * Animation counter for types 2 and 3 in drawBullets(), and the life counter for types 4 and 6
     * in updateBullets().
     */
    private int[] bulletTimer = new int[50];
    private int[] bulletPhase = new int[50];
    /**
     * Stages 1 to 3 have scripts, backgrounds and a loading branch; 0 means no game is running.
     * The stage-clear prompt saves it, and Continue restores it plus one.
     */
    private static int stage;
    /**
     * Capped at 99999999 by addScore(); the status bar shows only its last six digits.
     */
    private static int score;
    /**
     * Highest score reached in this run of the program.
     */
    private static int bestScore;
    /**
     * Counts calls to removeEnemy(); resetRound() sets it back to 0.
     */
    private static int enemiesKilled;
    /**
     * Ten per round. A hit costs one unless shielded, and pickup 1 restores some; at 0 firing,
     * steering and the normal sprite stop.
     */
    private static int lives;
    /**
     * Set when an enemy of type 15 or 16 dies, or of type 14 outside stage 3; run() then counts
     * bossDeathTimer to end the stage.
     */
    private static boolean bossKillFlag;
    /**
     * Set when a hit lands with no lives left; play goes on for 50 ticks showing the caption, then
     * the title returns.
     */
    private static boolean gameOver;
    /**
     * Index into the stage's enemy script; it stops on the end marker 1111.
     */
    private static int scriptStep;
    /**
     * Index into the stage's obstacle script; the 77 marker sends it back to 1.
     */
    private static int obstacleScriptStep;
    /**
     * Set to 20 by resetRound(); while above 0, paint() shows the stage number.
     */
    private static int stageBannerTimer;
    /**
     * Counts ticks after gameOver; at 50 the title returns.
     */
    private static int gameOverTimer;
    /**
     * In help, the first press of the -6 key only steps this from 0 to 1, and the second leaves;
     * the -7 key steps it back.
     */
    private static int helpPageCounter;
    /**
     * Shared result holder for computeVelocity(); each caller reads both entries right after the
     * call.
     */
    private static int[] tempVelocity;
    /**
     * Pause menu row, 0 to 3: resume, sound, help and back to menu. It wraps at both ends and is
     * not reset when the menu opens.
     */
    private int menuSelection;
    private Image exitLogo;
    private Image moreGamesImage;
    private Image menuBackImage;
    private Image continueImage;
    /**
     * weaponLevel - 1, kept by fireShot() and saved as the third int of the progress record.
     * continueGame() turns it back into weaponLevel as weaponIndex + 1.
     */
    private static int weaponIndex;
    /**
     * Set when Continue finds no saved stage; the title menu then shows a notice until a left or
     * right key moves off the entry.
     */
    private static boolean noSaveFound;
    /**
     * Set just before the platform request in state -99; run() checks it only once, when the
     * thread starts.
     */
    private boolean exitRequested;
    /**
     * Lines for the help and about screens; each entry path fills it with wrapText() before
     * switching to state 5, 10 or 77.
     */
    private String[] textLines;
    /**
     * Y of the first text line. 26 is the top of the clip band and the upper scroll limit;
     * scrolling moves it by lineHeight.
     */
    private int textScrollY = 26;
    /**
     * Row pitch of the text screens, one pixel more than the first textFont's height.
     */
    private int lineHeight = textFont.getHeight() + 1;
    /**
     * Working value of mapKey(), kept between calls.
     */
    private int mappedKey;
    /**
     * State to return to when the system pause, state -77, ends; hideNotify() saves it.
     */
    private static int pausedState;

    static {
        // These statics are not reset by the constructor; resetGame(), resetRound() and setState()
        // set the game ones again.
        gameState = 0;
        frameDelay = 100;
        stateTimer = 0;
        keyFlags = 0;
        gameActionCode = 0;
        softRightPressed = false;
        softLeftPressed = false;
        fireKeyPressed = false;
        scrollUpKeyPressed = false;
        scrollDownKeyPressed = false;
        moveLeftKeyPressed = false;
        moveRightKeyPressed = false;
        splashTimer = 0;
        bossDeathTimer = 0;
        menuIndex = 0;
        playerAlive = true;
        deathTimer = 0;
        blinkTimer = 0;
        hitCooldown = 0;
        // Twenty flags, one per player shot slot, matching the shot arrays.
        playerShotActive = new boolean[20];
        stage = 0;
        score = 0;
        bestScore = 0;
        enemiesKilled = 0;
        bossKillFlag = false;
        gameOver = false;
        scriptStep = 0;
        obstacleScriptStep = 0;
        stageBannerTimer = 0;
        gameOverTimer = 0;
        helpPageCounter = 0;
        // Two entries, x step then y step, as computeVelocity() returns them.
        tempVelocity = new int[2];
    }

    /**
     * Sets up the fixed layout, creates the music player, starts the game thread and loads saved
     * progress. The thread is started before soundEnabled and the saved progress are assigned, so
     * its first ticks may run before them.
     */
    public TankGameCanvas(Display display, MainMidlet midlet) {
        setFullScreenMode(true);
        // The layout uses 320 by 240 whatever the real canvas size; paint() fills 500 by 500 on
        // some screens to cover any larger area.
        this.screenWidth = 320;
        this.screenHeight = 240;
        this.musicReload = true;
        try {
            // If the resource can't be read or the player can't be created, the error is printed
            // and construction goes on with no music player.
            this.midiStream = getClass().getResourceAsStream("/1.mid");
            midiPlayer = Manager.createPlayer(this.midiStream, "audio/midi");
        } catch (MediaException e) {
            System.out.println(e.toString());
        } catch (IOException e) {
            System.out.println("2");
        }
        // Both background copies start at offset 0; paint() draws the second one a screen height
        // higher.
        for (int i = 0; i < 10; i++) {
            this.scrollOffsets[i] = 0;
        }
        this.centerX = this.screenWidth / 2;
        this.midlet = midlet;
        this.thread = new Thread(this);
        this.thread.start();
        // Must be set before paint() first reaches the loading or title screens, which start the
        // music when it is true.
        this.soundEnabled = Settings.musicOn;
        // Loads stage, score and weaponIndex from the record store into the static fields. Continue
        // reads them from there.
        loadProgress();
    }

    /**
     * Draws the screen for the current gameState; each case either returns or breaks to the end.
     * Several cases load their images lazily here, and in play it also advances the world, so
     * repaint frequency matters to play speed.
     */
    public final void paint(Graphics graphics) {
        // Outside the title the title image is released; on the title after a game over, the flag
        // and stage are cleared so the next game starts clean.
        if (gameState != 2) {
            if (titleImage != null) {
                titleImage = null;
            }
        } else if (gameOver) {
            gameOver = false;
            stage = 0;
        }
        graphics.setFont(textFont);
        switch (gameState) {
            // Yes/no prompt for the more-games entry; keyPressed() acts on the answer, and the
            // logo is released when it returns to the title.
            case -99:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 500, 500);
                graphics.setColor(16777215);
                if (exitLogo == null) {
                    try {
                        exitLogo = Image.createImage("/logo/exit.png");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Shift binds looser than subtraction, so this is (screenWidth - width) >> 1,
                // which centres the logo; with a 100-pixel logo on 320 it lands at x 110.
                graphics.drawImage(exitLogo, screenWidth - exitLogo.getWidth() >> 1,
                        screenHeight - exitLogo.getHeight() >> 1, 0);
                graphics.drawString("Больше игр", centerX, (screenHeight >> 1) - lineHeight - 5, 17);
                graphics.drawString("на", centerX, screenHeight >> 1, 17);
                graphics.drawString("wap.games.example", centerX, (screenHeight >> 1) + lineHeight + 5, 17);
                // Anchor 36 is bottom-left and 40 bottom-right, so the yes and no labels sit in
                // the two bottom corners above the soft keys.
                graphics.drawString("Да", 2, screenHeight - 2, 36);
                graphics.drawString("Нет", screenWidth - 2, screenHeight - 2, 40);
                return;
            // Shown while the canvas is hidden or paused by hideNotify(); keyPressed() returns to
            // pausedState when the -7 key is pressed.
            case -77:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 500, 500);
                graphics.setColor(16777215);
                graphics.drawString("Пауза", centerX, screenHeight >> 1, 17);
                graphics.drawString("Назад", screenWidth - 2, screenHeight - 2, 40);
                return;
            // Loading screen, shown while run() loads images over 23 ticks; its bar fills as
            // stateTimer rises.
            case 0: {
                // start() is called on every loading repaint; on a player that is already started
                // it returns with no effect, and failures are ignored.
                if (this.soundEnabled) {
                    try {
                        midiPlayer.setLoopCount(-1);
                        midiPlayer.start();
                    } catch (Exception exception) {
                    }
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                graphics.setColor(-1);
                graphics.drawString("Загрузка...", this.screenWidth / 2,
                        (((getHeight() - 48) / 2) + 48 + 10 + 8), 17);
                graphics.setColor(0x808080);
                graphics.drawRect((getWidth() - 100) / 2,
                        ((getHeight() - 48) / 2) + 48 + 10, 100, 6);
                graphics.setColor(0xc350);
                // The fill width is (stateTimer - 6) * 99 / 16 + 1: tick 14 gives 50 pixels and
                // tick 22 gives 100. Below tick 5 the width is negative and nothing is drawn.
                graphics.fillRect((getWidth() - 100) / 2 + 1, ((getHeight() - 48) / 2) + 48 + 11,
                        (((stateTimer - 6) * 99) / 16) + 1, 4);
                graphics.setColor(0xffffff);
                return;
            }
            // Title menu. It loads its images on first use, then draws the background, the label
            // for menuIndex and the blinking selector.
            case 2:
                if (this.soundEnabled) {
                    try {
                        midiPlayer.setLoopCount(-1);
                        midiPlayer.start();
                    } catch (Exception exception1) {
                    }
                }
                try {
                    if (titleImage == null) {
                        titleImage = Image.createImage("/title.png");
                    }
                    if (this.selectorImage == null) {
                        this.selectorImage = Image.createImage("/imgjt.png");
                    }
                    if (this.menuFontImage == null) {
                        this.menuFontImage = Image.createImage("/imgfont.png");
                    }
                    // The title loads the type 13 and 14 frames as well, so they are present
                    // before any stage is loaded.
                    for (int i = 0; i < tankFrames.length; i++) {
                        if (tankFrames[i] == null) {
                            tankFrames[i] = Image.createImage("/z13" + i + ".png");
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                graphics.setClip(0, 0, getWidth(), getHeight());
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                graphics.drawImage(titleImage, 0, 0, 20);
                this.titleFrame++;
                // The counter cycles through 0..7.
                if (this.titleFrame >= 8) {
                    this.titleFrame = 0;
                }
                // Each case clips to a 53 by 13 box near the bottom and shifts menuFontImage up 13
                // pixels per label row, so only one label shows: row 0 for index 0, 1 for 1, 2 for
                // 2, row 4 or 3 for the sound entry by soundEnabled, and row 5 for index 4.
                switch (menuIndex) {
                    case 0:
                        graphics.setClip((this.screenWidth - 53) / 2, (this.screenHeight - 30) - 4, 53,
                                13);
                        graphics.drawImage(this.menuFontImage, (this.screenWidth - 53) / 2,
                                (this.screenHeight - 30) - 4, 20);
                        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        break;
                    case 1:
                        graphics.setClip((this.screenWidth - 53) / 2, (this.screenHeight - 30) - 4, 53,
                                13);
                        graphics.drawImage(this.menuFontImage, (this.screenWidth - 53) / 2,
                                ((this.screenHeight - 30) - 4) - 13, 20);
                        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        break;
                    case 2:
                        graphics.setClip((this.screenWidth - 53) / 2, (this.screenHeight - 30) - 4, 53,
                                13);
                        graphics.drawImage(this.menuFontImage, (this.screenWidth - 53) / 2,
                                ((this.screenHeight - 30) - 4) - 26, 20);
                        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        break;
                    case 3:
                        if (this.soundEnabled) {
                            graphics.setClip((this.screenWidth - 53) / 2, (this.screenHeight - 30) - 4, 53,
                                    13);
                            graphics.drawImage(this.menuFontImage, (this.screenWidth - 53) / 2,
                                    ((this.screenHeight - 30) - 4) - 52, 20);
                            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                            break;
                        }
                        graphics.setClip((this.screenWidth - 53) / 2, (this.screenHeight - 30) - 4, 53,
                                13);
                        graphics.drawImage(this.menuFontImage, (this.screenWidth - 53) / 2,
                                ((this.screenHeight - 30) - 4) - 39, 20);
                        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        break;
                    case 4:
                        graphics.setClip((this.screenWidth - 53) / 2, (this.screenHeight - 30) - 4, 53,
                                13);
                        graphics.drawImage(this.menuFontImage, (this.screenWidth - 53) / 2,
                                ((this.screenHeight - 30) - 4) - 65, 20);
                        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        break;
                    // Indexes 5 and 6 draw separate images centred at the same height instead of a
                    // label row.
                    case 5:
                        if (this.moreGamesImage == null) {
                            try {
                                this.moreGamesImage = Image.createImage("/imgmore.png");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        graphics.drawImage(this.moreGamesImage, (this.screenWidth - this.moreGamesImage.getWidth()) / 2,
                                (this.screenHeight - 30) - 4, 20);
                        break;
                    case 6:
                        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        if (this.continueImage == null) {
                            try {
                                this.continueImage = Image.createImage("/imgcontinuegame.png");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        graphics.drawImage(this.continueImage, (this.screenWidth - this.continueImage.getWidth()) / 2,
                                (this.screenHeight - 30) - 4, 20);
                        // The notice covers the middle of the screen until a left or right key
                        // moves the selection, which clears noSaveFound.
                        if (noSaveFound) {
                            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                            graphics.setColor(0);
                            graphics.fillRect(0, (this.screenHeight >> 1) - 20, this.screenWidth, 60);
                            graphics.setColor(-1);
                            graphics.drawString("Нету сохранений", this.screenWidth >> 1,
                                    this.screenHeight >> 1, 17);
                        }
                        break;
                    default:
                        break;
                }
                // Toggled per repaint, so at one repaint per 100 ms tick the markers blink five
                // times a second.
                this.blinkToggle = !this.blinkToggle;
                if (this.blinkToggle) {
                    // With width 320 the label box starts at x 133, so the left marker is clipped
                    // to x 120..127 and shows the first 8 columns of selectorImage.
                    graphics.setClip(((this.screenWidth - 53) / 2) - 8 - 1 - 4, (this.screenHeight - 30) - 4,
                            8, 13);
                    graphics.drawImage(this.selectorImage, ((this.screenWidth - 53) / 2) - 8 - 1 - 4,
                            (this.screenHeight - 30) - 4, 20);
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    // The right clip is x 191..198, but the image is drawn from x 183, so this
                    // marker shows columns 8 to 15 of the same image.
                    graphics.setClip((this.screenWidth - 53) / 2 + 53 + 1 + 4, (this.screenHeight - 30) - 4,
                            8, 13);
                    graphics.drawImage(this.selectorImage,
                            (((this.screenWidth - 53) / 2 + 53 + 1 + 4) - 8), (this.screenHeight - 30) - 4, 20);
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    return;
                }
                break;
            // About text from textLines; drawAbout() clips and scrolls it.
            case 5:
                drawAbout(graphics);
                return;
            // Splash sequence timed by tickCount: ticks 0 to 19 show the first image and ticks 20
            // to 39 the second; ticks 40 and 41 switch to the loading state.
            case 6: {
                try {
                    if (splashImageA == null) {
                        splashImageA = Image.createImage("/net.png");
                    }
                    if (splashImageB == null) {
                        splashImageB = Image.createImage("/sp.png");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                this.textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
                graphics.setFont(this.textFont);
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                // Both images are centred with getWidth() and getHeight() rather than the fixed
                // layout size.
                if (this.tickCount < 20) {
                    graphics.setColor(255, 0, 0);
                    graphics.drawImage(splashImageA, ((getWidth() - splashImageA.getWidth()) / 2),
                            ((getHeight() - splashImageA.getHeight()) / 2), 0);
                    return;
                }
                if (this.tickCount < 40) {
                    graphics.setColor(255, 0, 0);
                    graphics.drawImage(splashImageB, ((getWidth() - splashImageB.getWidth()) / 2),
                            ((getHeight() - splashImageB.getHeight()) / 2), 0);
                    return;
                }
                if (this.tickCount < 42) {
                    setState(0);
                    return;
                }
                // Only reached when tickCount is 42 or more; the images are released and the title
                // is entered directly.
                splashImageA = null;
                splashImageB = null;
                System.gc();
                setState(2);
                return;
            }
            // Stage loading screen while run() state 7 loads the stage; its bar is stateTimer * 99
            // / 23 wide, so tick 11 gives 47 pixels.
            case 7:
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.screenWidth + 1, this.screenHeight + 1);
                graphics.setColor(8421504);
                // Caption and frame are each drawn twice, the first copy offset by a pixel in a
                // second colour, which gives a shadow.
                graphics.drawString("Подождите", this.screenWidth / 2,
                        ((this.screenHeight / 2) - 5) + 1 - 2 - this.fontHeight + 1, 17);
                graphics.setColor(16777215);
                graphics.drawString("Подождите", this.screenWidth / 2,
                        ((this.screenHeight / 2) - 5) + 1 - 2 - this.fontHeight, 17);
                graphics.setColor(8421504);
                graphics.drawRect((this.screenWidth / 2) - 50 + 1, ((this.screenHeight / 2) - 5) + 1, 101, 7);
                graphics.setColor(16777215);
                graphics.drawRect((this.screenWidth / 2) - 50, (this.screenHeight / 2) - 5, 101, 7);
                graphics.setColor(50000);
                graphics.fillRect((this.screenWidth / 2) - 50 + 1, ((this.screenHeight / 2) - 5) + 1,
                        (stateTimer * 99) / 23, 6);
                graphics.setColor(16777215);
                return;
            // Play screen. Unless paused, it scrolls the background, moves and draws obstacles,
            // shots and pickups, handles the shield drop, draws enemies and the player sorted by
            // row, then the bullets and the status bar.
            case 8:
                if (!paused) {
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    // backgrounds[stage - 1] must already be loaded, which run() state 7 does
                    // before it enters play.
                    graphics.drawImage(backgrounds[stage - 1], 0, scrollOffsets[0], 20);
                    graphics.drawImage(backgrounds[stage - 1], 0, scrollOffsets[1] - screenHeight, 20);
                    // The background moves one pixel per repaint, only while no obstacle blocks
                    // the player and the stage script has not ended.
                    if (gameState == 8 && !scrollStopped && !levelScriptDone) {
                        scrollOffsets[0]++;
                        scrollOffsets[1]++;
                    }
                    // Copy A runs from 0 to 239 and then jumps to -240, while copy B is drawn at
                    // offsets[1] - 240 and its offset wraps from 480 to 0. After 240 frames A
                    // jumps to -240 just as B reaches 0, so the two copies keep covering the
                    // screen.
                    if (scrollOffsets[0] >= screenHeight) {
                        scrollOffsets[0] = -screenHeight;
                    }
                    if (scrollOffsets[1] - screenHeight >= screenHeight) {
                        scrollOffsets[1] = 0;
                    }

                    // Obstacles move here, once per repaint, rather than in run(); pickups are
                    // moved further below.
                    updateItems();
                    drawPlayerShots(graphics);
                    drawItems(graphics);
                    drawPlayerShots(graphics);
                    drawPickups(graphics);
                    updatePickups();

                    // Overlap test between the drop box, 40 by 11 from (dropX, dropY), and the
                    // player box, 20 by 25 from (playerX, playerY).
                    if (dropActive && dropX < playerX + 20 && dropX + 40 > playerX
                            && dropY < playerY + 25 && dropY + 11 > playerY) {
                        dropActive = false;
                        shielded = true;
                        // Collecting the drop always gives full armor, even if a shield is already
                        // on.
                        armorHp = 10;
                    }
                    // The drop waits while scrolling is stopped; placed at -480, it reaches the
                    // top edge after 480 moving frames.
                    if (dropActive && !scrollStopped) {
                        dropY++;
                    }
                    // Once the drop is 47 pixels below the screen it is gone for this stage.
                    if (dropY > screenHeight + 47) {
                        dropActive = false;
                    }
                    // The drop uses playerFrames[6]; the arrow above it shows only on ticks
                    // divisible by 4, so it flickers.
                    if (dropActive) {
                        graphics.drawImage(playerFrames[6], dropX, dropY, 3);
                        if (tickCount % 4 == 0) {
                            graphics.drawImage(arrowImage, dropX, dropY - 16, 3);
                        }
                    }

                    // Draw enemies and the player row by row so the nearer one overlaps
                    for (int row = 0; row < screenHeight; row++) {
                        // Rows are scanned top to bottom, so things with a larger y are drawn
                        // later and appear in front. Only exact matches on y from 0 to
                        // screenHeight - 1 are drawn, so an enemy still above the top edge is not
                        // drawn yet.
                        if (!enemyAbove) {
                            for (int e = 0; e < 20; e++) {
                                if (enemyType[e] != 0 && enemyY[e] == row) {
                                    drawEnemy(e, graphics);
                                }
                            }
                            if (playerY == row) {
                                drawPlayer(graphics);
                            }
                        } else {
                            if (playerY == row) {
                                drawPlayer(graphics);
                            }
                            for (int e = 0; e < 20; e++) {
                                if (enemyType[e] != 0 && enemyY[e] == row) {
                                    drawEnemy(e, graphics);
                                }
                            }
                        }
                    }
                    // Bullets are drawn after every enemy and the player so they stay visible on
                    // top.
                    drawBullets(graphics);

                    // The icon counter runs 1 to 6: two frames of one image, then three of the
                    // next, then a reset; odd blinkTimer values move both choices one frame later.
                    if ((blinkTimer & 1) == 0) {
                        animCounters[5]++;
                        if (animCounters[5] < 3) {
                            graphics.drawImage(lifeIconFrames[0], 0, 0, 0);
                        } else if (animCounters[5] < 6) {
                            graphics.drawImage(lifeIconFrames[1], 0, 0, 0);
                        } else {
                            graphics.drawImage(lifeIconFrames[0], 0, 0, 0);
                            animCounters[5] = 0;
                        }
                    } else {
                        animCounters[5]++;
                        if (animCounters[5] < 3) {
                            graphics.drawImage(lifeIconFrames[1], 0, 0, 0);
                        } else if (animCounters[5] < 6) {
                            graphics.drawImage(lifeIconFrames[2], 0, 0, 0);
                        } else {
                            graphics.drawImage(lifeIconFrames[1], 0, 0, 0);
                            animCounters[5] = 0;
                        }
                    }

                    // One fill bar per life, starting at x 34 with 4-pixel steps, so 10 lives
                    // reach x 70.
                    graphics.drawImage(lifeBloodImage, 28, 1, 0);
                    for (int i = 0; i < lives; i++) {
                        graphics.drawImage(fillBar, 34 + i * 4, 2, 0);
                    }
                    // While shielded, the tank icon and an armor bar built the same way appear at
                    // the bottom left.
                    if (shielded) {
                        graphics.drawImage(tankIcon, 1, screenHeight - 26, 0);
                        graphics.drawImage(lifeBloodImage, 28, screenHeight - 13, 0);
                        for (int i = 0; i < armorHp; i++) {
                            graphics.drawImage(fillBar, 34 + i * 4, screenHeight - 12, 0);
                        }
                    }

                    // Six score digits cut out of the digit strip
                    int scoreValue = score;
                    // With width 320 the six 8-pixel digit cells span x 272 to 319.
                    int clipX = screenWidth - 48;
                    // Each digit d is shown by clipping its cell and drawing the strip d * 8
                    // pixels further left; for score 1234 the cells show 0, 0, 1, 2, 3 and 4.
                    int d1 = scoreValue / 100000 % 10;
                    graphics.setClip(clipX, 1, 8, 10);
                    graphics.drawImage(digitsImage, clipX - (d1 << 3), 1, 0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    int d2 = scoreValue / 10000 % 10;
                    graphics.setClip(clipX + 8, 1, 8, 10);
                    graphics.drawImage(digitsImage, clipX + 8 - (d2 << 3), 1, 0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    int d3 = scoreValue / 1000 % 10;
                    graphics.setClip(clipX + 16, 1, 8, 10);
                    graphics.drawImage(digitsImage, clipX + 16 - (d3 << 3), 1, 0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    int d4 = scoreValue / 100 % 10;
                    graphics.setClip(clipX + 24, 1, 8, 10);
                    graphics.drawImage(digitsImage, clipX + 24 - (d4 << 3), 1, 0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    int d5 = scoreValue / 10 % 10;
                    graphics.setClip(clipX + 32, 1, 8, 10);
                    graphics.drawImage(digitsImage, clipX + 32 - (d5 << 3), 1, 0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    int d6 = scoreValue % 10;
                    graphics.setClip(clipX + 40, 1, 8, 10);
                    graphics.drawImage(digitsImage, clipX + 40 - (d6 << 3), 1, 0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);

                    // The game-over caption replaces the stage banner; break leaves the switch
                    // with nothing else drawn.
                    if (gameOver) {
                        graphics.setColor(8421504);
                        graphics.drawString("Конец игры!", screenWidth / 2, screenHeight / 2 + 1, 17);
                        graphics.setColor(16777215);
                        graphics.drawString("Конец игры!", screenWidth / 2, screenHeight / 2, 17);
                        break;
                    }
                    // Shows the stage number near the centre for the first 20 ticks of a round;
                    // the second string is empty.
                    if (stageBannerTimer > 0) {
                        graphics.setColor(8421504);
                        graphics.drawString("" + stage + "", (screenWidth / 2) - 15, screenHeight / 2 + 1, 20);
                        graphics.drawString("", (screenWidth / 2) - 12, (screenHeight / 2) + 17, 20);
                        graphics.setColor(16777215);
                        graphics.drawString("" + stage + "", (screenWidth / 2) - 15, screenHeight / 2 + 1, 20);
                        graphics.drawString("", (screenWidth / 2) - 12, (screenHeight / 2) + 17, 20);
                    }
                    return;
                }
                // Paused play draws only a black band with the pause caption over the last frame.
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, (screenHeight / 2) - 20, screenWidth, 55);
                graphics.setColor(255);
                graphics.drawString("Пауза", screenWidth / 2, (screenHeight / 2) - 8, 17);
                return;
            // Final win screen; the -6 key or the fire key returns to the title and clears the
            // stage.
            case 9:
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                graphics.setColor(8421504);
                graphics.drawString("Задание выполнено!", this.screenWidth / 2, (this.screenHeight / 2) + 1, 17);
                graphics.setColor(16777215);
                graphics.drawString("Задание выполнено!", this.screenWidth / 2, this.screenHeight / 2, 17);
                break;
            case 10:
                drawHelp(graphics);
                return;
            // Stage-clear prompt: -6 saves progress and continues, -7 continues without saving, as
            // handleInput() shows.
            case 15:
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.screenWidth + 1, this.screenHeight + 1);
                graphics.setColor(-1);
                graphics.drawString("Задание выполнено!", this.screenWidth / 2, (this.screenHeight / 2) - 8, 17);
                graphics.drawString("Дальше?", this.screenWidth / 2, (this.screenHeight / 2) + 8, 17);
                graphics.drawString("Да", 2, this.screenHeight - 2, 36);
                graphics.drawString("Нет", this.screenWidth - 2, this.screenHeight - 2, 40);
                return;
            // These states draw nothing, so the previous frame stays on screen.
            case 70:
            case 73:
                return;
            // Pause menu. Four rows sit 20 pixels apart around the centre: rows 0 to 2 are labels
            // cut from menuFontImage and row 3 is the menu-back image.
            case 71:
                try {
                    if (this.menuBackImage == null) {
                        this.menuBackImage = Image.createImage("/menuback.png");
                    }
                    if (this.selectorImage == null) {
                        this.selectorImage = Image.createImage("/imgjt.png");
                    }
                    if (this.menuFontImage == null) {
                        this.menuFontImage = Image.createImage("/imgfont.png");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, 500, 500);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                // With height 240 the rows land at y 80, 100, 120 and 140, and the markers use the
                // same formula with menuSelection.
                for (int i4 = 0; i4 < 4; i4++) {
                    int row = 0;
                    if (i4 == 0) {
                        row = 6;
                    } else if (i4 == 1) {
                        if (this.soundEnabled) {
                            row = 4;
                        } else {
                            row = 3;
                        }
                    } else if (i4 == 2) {
                        row = 1;
                    } else if (i4 == 3) {
                        row = 5;
                    }
                    // The label row for each line is 6, then 4 or 3 by soundEnabled, then 1,
                    // matching the title's use of the same label strip.
                    if (i4 != 3) {
                        graphics.setClip(0, (this.screenHeight / 2) + ((i4 - 2) * 20), this.screenWidth, 13);
                        graphics.drawImage(this.menuFontImage, this.screenWidth - this.menuFontImage.getWidth() >> 1,
                                ((this.screenHeight / 2) + ((i4 - 2) * 20)) - (row * 13), 20);
                    } else {
                        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        graphics.drawImage(this.menuBackImage, this.screenWidth - this.menuBackImage.getWidth() >> 1,
                                (this.screenHeight / 2) + ((i4 - 2) * 20), 20);
                    }
                }
                // Markers are drawn with the same clipping pattern as on the title, next to the
                // row given by menuSelection.
                graphics.setClip(((this.screenWidth - 53) / 2) - 8 - 1 - 4,
                        (this.screenHeight / 2) + ((this.menuSelection - 2) * 20), 8, 13);
                graphics.drawImage(this.selectorImage, ((this.screenWidth - 53) / 2) - 8 - 1 - 4,
                        (this.screenHeight / 2) + ((this.menuSelection - 2) * 20), 20);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                graphics.setClip((this.screenWidth - 53) / 2 + 53 + 1 + 4,
                        (this.screenHeight / 2) + ((this.menuSelection - 2) * 20), 8, 13);
                graphics.drawImage(this.selectorImage, (((this.screenWidth - 53) / 2 + 53 + 1 + 4) - 8),
                        (this.screenHeight / 2) + ((this.menuSelection - 2) * 20), 20);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                return;
            // Back-to-menu prompt; keyPressed() either reloads to the title or returns to the
            // pause menu.
            case 72:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 500, 500);
                graphics.setColor(16777215);
                graphics.drawString("В меню?", this.centerX, this.screenHeight >> 1, 17);
                graphics.drawString("Да", 2, this.screenHeight - 2, 36);
                graphics.drawString("Нет", this.screenWidth - 2, this.screenHeight - 2, 40);
                return;
            // Help opened from the pause menu; keyPressed() returns to the pause menu on the -7
            // key.
            case 77:
                drawHelp(graphics);
                return;
            // Exit prompt; a yes answer stops the music and destroys the midlet in keyPressed().
            case 78:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 500, 500);
                graphics.setColor(16777215);
                if (exitLogo == null) {
                    try {
                        exitLogo = Image.createImage("/logo/exit.png");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                graphics.drawImage(exitLogo, screenWidth - exitLogo.getWidth() >> 1,
                        screenHeight - exitLogo.getHeight() >> 1, 0);
                graphics.drawString("Выйти с игры?", centerX, screenHeight >> 1, 17);
                graphics.drawString("Да", 2, screenHeight - 2, 36);
                graphics.drawString("Нет", screenWidth - 2, screenHeight - 2, 40);
                return;
            default:
                return;
        }
    }

    /**
     * Reads the single progress record from the store named "JXYX": stage, score and weaponIndex as
     * three big-endian ints. The read order must match the write order in the save under state 15.
     * If the store is empty or the read fails, the fields keep their current values.
     */
    private static void loadProgress() {
        try {
            // Opening with create set to true makes an empty store on first run, so
            // getNumRecords() is 0 and the fields are left alone.
            RecordStore store = RecordStore.openRecordStore("JXYX", true);
            if (store.getNumRecords() > 0) {
                // Record IDs start at 1, so this is the first record, the one the save adds or
                // overwrites.
                byte[] record = store.getRecord(1);
                // The store is closed before parsing; the bytes are already copied into record.
                store.closeRecordStore();
                ByteArrayInputStream recordInput = new ByteArrayInputStream(record);
                DataInputStream input = new DataInputStream(recordInput);
                stage = input.readInt();
                score = input.readInt();
                weaponIndex = input.readInt();
                input.close();
                recordInput.close();
                System.gc();
            } else {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Logs the values the fields hold after the attempt, whether or not a record was read.
        System.out.println("<-----load----->" + stage + ",," + score + ",," + weaponIndex);
    }

    /**
     * Game loop on the canvas's own thread. At most once per frameDelay it runs one tick of the
     * current state, then handleInput(), then tickCount++ and repaint(). Exceptions inside a tick
     * are swallowed, so one failing tick does not stop the loop.
     */
    public final void run() {
        // exitRequested is read once, when the thread starts, not on every tick.
        if (exitRequested) {
            midlet.notifyDestroyed();
        }
        long lastTick = 0L;
        try {
            while (true) {
                // Yields on every pass, so the busy wait between ticks lets other threads run.
                Thread.yield();
                try {
                    // Ticks are timed from when the last one started, so a slow tick is followed
                    // by the next one at once.
                    if (System.currentTimeMillis() - lastTick >= frameDelay) {
                        lastTick = System.currentTimeMillis();
                        switch (gameState) {
                            // Loading. Tick 0 only counts; ticks 1 to 21 repeat the null-checked
                            // loads, so the images load on tick 1 and later ticks find them
                            // present; tick 22 loads the player and enemy frames and goes to the
                            // title. A failed load skips stateTimer++, so the same tick is
                            // retried.
                            case 0:
                                try {
                                    if (stateTimer != 0) {
                                        if (stateTimer > 0 && stateTimer < 22) {
                                            if (lifeBloodImage == null) {
                                                lifeBloodImage = Image.createImage("/lifeblood.png");
                                            }
                                            for (int i = 0; i < explosionFrames.length; i++) {
                                                if (explosionFrames[i] == null) {
                                                    explosionFrames[i] = Image.createImage("/eob" + i + ".png");
                                                }
                                            }
                                            for (int i = 0; i < shotFrames.length; i++) {
                                                if (shotFrames[i] == null) {
                                                    shotFrames[i] = Image.createImage("/tshot" + i + ".png");
                                                }
                                            }
                                            for (int i = 0; i < enemyShotFrames.length; i++) {
                                                if (enemyShotFrames[i] == null) {
                                                    enemyShotFrames[i] = Image.createImage("/eshot" + i + ".png");
                                                }
                                            }
                                            for (int i = 0; i < hitSparkFrames.length; i++) {
                                                if (hitSparkFrames[i] == null) {
                                                    hitSparkFrames[i] = Image.createImage("/s" + i + ".png");
                                                }
                                            }
                                            if (tankIcon == null) {
                                                tankIcon = Image.createImage("/tankicon.png");
                                            }
                                            if (digitsImage == null) {
                                                digitsImage = Image.createImage("/number.png");
                                            }
                                            for (int i = 0; i < lifeIconFrames.length; i++) {
                                                if (lifeIconFrames[i] == null) {
                                                    lifeIconFrames[i] = Image.createImage("/lifeicon" + i + ".png");
                                                }
                                            }
                                            if (fillBar == null) {
                                                fillBar = Image.createImage("/fill.png");
                                            }
                                            for (int i = 0; i < pickupFrames.length; i++) {
                                                if (pickupFrames[i] == null) {
                                                    pickupFrames[i] = Image.createImage("/item" + i + ".png");
                                                }
                                            }
                                            for (int i = 0; i < pickupFramesAlt.length; i++) {
                                                if (pickupFramesAlt[i] == null) {
                                                    // The alternate pickup frames are /item01.png,
                                                    // /item11.png and /item21.png for i from 0 to 2.
                                                    pickupFramesAlt[i] = Image.createImage("/item" + i + "1.png");
                                                }
                                            }
                                        } else {
                                            // These frames are reloaded on every pass through
                                            // loading, without a null check, so returning here
                                            // from the pause menu loads them again.
                                            for (int i = 0; i < playerFrames.length; i++) {
                                                playerFrames[i] = Image.createImage("/p" + i + ".png");
                                            }
                                            for (int i = 0; i < enemyFramesA.length; i++) {
                                                if (enemyFramesA[i] == null) {
                                                    enemyFramesA[i] = Image.createImage("/z0" + i + ".png");
                                                }
                                            }
                                            for (int i = 0; i < enemyFramesB.length; i++) {
                                                if (enemyFramesB[i] == null) {
                                                    enemyFramesB[i] = Image.createImage("/z1" + i + ".png");
                                                }
                                            }
                                            for (int i = 0; i < enemyFramesC.length; i++) {
                                                if (enemyFramesC[i] == null) {
                                                    enemyFramesC[i] = Image.createImage("/z2" + i + ".png");
                                                }
                                            }
                                            for (int i = 0; i < enemyFramesD.length; i++) {
                                                if (enemyFramesD[i] == null) {
                                                    enemyFramesD[i] = Image.createImage("/z3" + i + ".png");
                                                }
                                            }
                                            for (int i = 0; i < enemyFramesE.length; i++) {
                                                if (enemyFramesE[i] == null) {
                                                    enemyFramesE[i] = Image.createImage("/z4" + i + ".png");
                                                }
                                            }
                                            for (int i = 0; i < enemyFramesF.length; i++) {
                                                if (enemyFramesF[i] == null) {
                                                    enemyFramesF[i] = Image.createImage("/z5" + i + ".png");
                                                }
                                            }
                                            for (int i = 0; i < bigExplosionFrames.length; i++) {
                                                bigExplosionFrames[i] = Image.createImage("/eb" + i + ".png");
                                            }
                                            arrowImage = Image.createImage("/arrow.png");
                                            setState(2);
                                        }
                                    }
                                    stateTimer++;
                                } catch (Exception ignored) {
                                }
                                break;
                            // State 1 waits 20 ticks, about two seconds, then shows the title.
                            case 1:
                                if (++splashTimer >= 20) {
                                    setState(2);
                                }
                                break;
                            // Stage setup. On the first tick it places the stage's starting
                            // obstacles and the shield drop, then spends ticks 1 to 22 loading
                            // stage images and enters play on tick 23.
                            case 7:
                                if (!levelStarted) {
                                    if (stage == 1) {
                                        // These starting obstacles sit on screen from the first
                                        // play frame; the one at y -105 scrolls in later.
                                        addItem(11, screenWidth - 24, 35);
                                        addItem(11, screenWidth - 34, 45);
                                        addItem(12, screenWidth - 68, 70);
                                        addItem(12, screenWidth - 68 - 48, 70);
                                        addItem(10, screenWidth - 34, -105);
                                        addItem(11, 24, 95);
                                        addItem(11, 44, 115);
                                        dropX = 30;
                                        // Two screen heights above the top edge, so with the
                                        // background moving the drop arrives after about 480
                                        // moving frames; stage 2 adds 100 more.
                                        dropY = -2 * screenHeight;
                                        dropActive = true;
                                        levelStarted = true;
                                    } else if (stage == 2) {
                                        addItem(11, screenWidth - 24, 95);
                                        addItem(11, screenWidth - 34, 115);
                                        addItem(13, 58, 80);
                                        addItem(13, 58, 180);
                                        addItem(7, 24, 100);
                                        dropX = 30;
                                        dropY = -2 * screenHeight - 100;
                                        dropActive = true;
                                        levelStarted = true;
                                    } else if (stage == 3) {
                                        addItem(11, 14, 25);
                                        addItem(11, 54, 65);
                                        addItem(11, screenWidth - 44, 85);
                                        addItem(11, screenWidth - 64, 115);
                                        addItem(13, 58, 80);
                                        addItem(13, 58, 180);
                                        addItem(8, 74, 100);
                                        dropX = 30;
                                        dropY = -2 * screenHeight;
                                        dropActive = true;
                                        levelStarted = true;
                                    }
                                }
                                // Image loading for the stage, repeated on each tick with null
                                // checks; stateTimer only counts once the stage setup above is
                                // done.
                                try {
                                    if (stateTimer != 0) {
                                        if (stateTimer > 0 && stateTimer < 23) {
                                            if (stage == 1) {
                                                if (backgrounds[0] == null) {
                                                    backgrounds[0] = Image.createImage("/bg0.png");
                                                }
                                                for (int i = 0; i < bossFrames.length; i++) {
                                                    if (bossFrames[i] == null) {
                                                        bossFrames[i] = Image.createImage("/z8" + i + ".png");
                                                    }
                                                }
                                                if (mineImage[0] == null) {
                                                    mineImage[0] = Image.createImage("/z90.png");
                                                }
                                                if (bigBombImage[0] == null) {
                                                    bigBombImage[0] = Image.createImage("/z100.png");
                                                }
                                                for (int i = 0; i < turretFrames.length; i++) {
                                                    if (turretFrames[i] == null) {
                                                        turretFrames[i] = Image.createImage("/z11" + i + ".png");
                                                    }
                                                }
                                                for (int i = 0; i < cannonFrames.length; i++) {
                                                    if (cannonFrames[i] == null) {
                                                        cannonFrames[i] = Image.createImage("/z12" + i + ".png");
                                                    }
                                                }
                                                for (int i = 0; i < tankFrames.length; i++) {
                                                    if (tankFrames[i] == null) {
                                                        tankFrames[i] = Image.createImage("/z13" + i + ".png");
                                                    }
                                                }
                                            } else if (stage == 2) {
                                                // Stage 2 releases the stage 1 background before
                                                // loading its own and asks for garbage collection,
                                                // so the two backgrounds are not held together.
                                                if (backgrounds[0] != null) {
                                                    backgrounds[0] = null;
                                                }
                                                System.gc();
                                                if (bigBombImage[0] == null) {
                                                    bigBombImage[0] = Image.createImage("/z100.png");
                                                }
                                                for (int i = 0; i < cannonFrames.length; i++) {
                                                    if (cannonFrames[i] == null) {
                                                        cannonFrames[i] = Image.createImage("/z12" + i + ".png");
                                                    }
                                                }
                                                if (backgrounds[1] == null) {
                                                    backgrounds[1] = Image.createImage("/bg1.png");
                                                }
                                                if (wallImageA[0] == null) {
                                                    wallImageA[0] = Image.createImage("/z60.png");
                                                }
                                                if (wallImageB[0] == null) {
                                                    wallImageB[0] = Image.createImage("/z70.png");
                                                }
                                                for (int i = 0; i < truckFrames.length; i++) {
                                                    if (truckFrames[i] == null) {
                                                        truckFrames[i] = Image.createImage("/z14" + i + ".png");
                                                    }
                                                }
                                                for (int i = 0; i < bossFrames.length; i++) {
                                                    if (bossFrames[i] == null) {
                                                        bossFrames[i] = Image.createImage("/z8" + i + ".png");
                                                    }
                                                }
                                                if (bigBombImage[0] == null) {
                                                    bigBombImage[0] = Image.createImage("/z100.png");
                                                }
                                            } else if (stage == 3) {
                                                // Stage 3 releases the stage 2 background and the
                                                // type 15 frames before loading its own images.
                                                if (backgrounds[1] != null) {
                                                    backgrounds[1] = null;
                                                }
                                                for (int i = 0; i < truckFrames.length; i++) {
                                                    if (truckFrames[i] != null) {
                                                        truckFrames[i] = null;
                                                    }
                                                }
                                                System.gc();
                                                for (int i = 0; i < tankFrames.length; i++) {
                                                    if (tankFrames[i] == null) {
                                                        tankFrames[i] = Image.createImage("/z13" + i + ".png");
                                                    }
                                                }
                                                for (int i = 0; i < cannonFrames.length; i++) {
                                                    if (cannonFrames[i] == null) {
                                                        cannonFrames[i] = Image.createImage("/z12" + i + ".png");
                                                    }
                                                }
                                                if (bigBombImage[0] == null) {
                                                    bigBombImage[0] = Image.createImage("/z100.png");
                                                }
                                                if (backgrounds[2] == null) {
                                                    backgrounds[2] = Image.createImage("/bg2.png");
                                                }
                                                if (wallImageA[0] == null) {
                                                    wallImageA[0] = Image.createImage("/z60.png");
                                                }
                                                if (wallImageB[0] == null) {
                                                    wallImageB[0] = Image.createImage("/z70.png");
                                                }
                                                for (int i = 0; i < tankFrames.length; i++) {
                                                    if (tankFrames[i] == null) {
                                                        tankFrames[i] = Image.createImage("/z13" + i + ".png");
                                                    }
                                                }
                                                for (int i = 0; i < cruiserFrames.length; i++) {
                                                    if (cruiserFrames[i] == null) {
                                                        cruiserFrames[i] = Image.createImage("/z15" + i + ".png");
                                                    }
                                                }
                                                for (int i = 0; i < bossFrames.length; i++) {
                                                    if (bossFrames[i] == null) {
                                                        bossFrames[i] = Image.createImage("/z8" + i + ".png");
                                                    }
                                                }
                                            }
                                        } else {
                                            // Tick 23: play starts, with every image for the stage
                                            // in memory.
                                            setState(8);
                                        }
                                    }
                                    stateTimer++;
                                } catch (Exception ignored) {
                                }
                                break;
                            // One play tick: revive or end after a hit, age the timers, fire the
                            // automatic volley, move shots, bullets and enemies, test collisions,
                            // read the scripts, and check for the stage end or game over.
                            case 8:
                                if (!paused) {
                                    // Both music checks run only with sound on, so a player
                                    // stopped by the pause stays stopped until sound is on again.
                                    if (soundEnabled && !musicReload) {
                                        musicReload = true;
                                        reloadMusic();
                                    }
                                    if (soundEnabled && !musicPlaying) {
                                        musicPlaying = true;
                                        resumeMusic();
                                    }
                                    // After a hit with lives left, the player is revived at once
                                    // with 15 ticks of blinking; an unshielded player loses a life
                                    // and a shielded one an armor point. For example, 10 lives
                                    // become 9.
                                    if (!playerAlive) {
                                        deathTimer++;
                                        if (lives > 0) {
                                            playerAlive = true;
                                            deathTimer = 0;
                                            blinkTimer = 15;
                                            if (!shielded) {
                                                lives--;
                                            } else {
                                                armorHp--;
                                            }
                                            // When the last life goes here, lives is 0: firing,
                                            // steering and the normal sprite stop, and the next
                                            // fatal hit sets gameOver.
                                            if (lives <= 0) {
                                                hintActive = true;
                                            }
                                        } else {
                                            gameOver = true;
                                            lastLifeLost = true;
                                        }
                                    }
                                    if (hitCooldown > 0) {
                                        hitCooldown--;
                                    }
                                    if (blinkTimer > 0) {
                                        blinkTimer--;
                                    }
                                    // Hit flags last one tick: they are cleared before this tick's
                                    // shots set them again, and paint() shows the spark between
                                    // ticks.
                                    for (int i = 0; i < enemyHitRecently.length; i++) {
                                        enemyHitRecently[i] = false;
                                    }
                                    for (int i = 0; i < itemHit.length; i++) {
                                        itemHit[i] = false;
                                    }
                                    if (stageBannerTimer > 0) {
                                        stageBannerTimer--;
                                    }
                                    // The blocking flags are cleared here and recomputed by
                                    // checkCollisions() later in this tick, before paint() and
                                    // handleInput() read them.
                                    scrollStopped = false;
                                    blockedUp = false;
                                    blockedDown = false;
                                    blockedLeft = false;
                                    blockedRight = false;
                                    // Automatic fire. A volley goes out whenever shootCooldown
                                    // reaches zero. The horizontal speed follows the held
                                    // direction key, or else aimDirection, which is set by keys 1
                                    // and 3 and cleared by the fire key. Cooldowns: 3 ticks at
                                    // level 1, 4 at levels 2 to 4, 5 while shielded.
                                    if (lives > 0) {
                                        // The && skips the decrement while the player is dead, so
                                        // the cooldown pauses until the revival.
                                        if (playerAlive && --shootCooldown <= 0) {
                                            if (!shielded) {
                                                if (weaponLevel == 1) {
                                                    if (moveRightKeyPressed) {
                                                        fireShot(0, 5, -8, playerX + 7, playerY - 4);
                                                    } else if (moveLeftKeyPressed) {
                                                        fireShot(0, -5, -8, playerX - 7, playerY - 4);
                                                    } else if (aimDirection == 2) {
                                                        fireShot(0, 5, -8, playerX, playerY - 4);
                                                    } else if (aimDirection == 1) {
                                                        fireShot(0, -5, -8, playerX, playerY - 4);
                                                    } else {
                                                        fireShot(0, 0, -8, playerX + 4, playerY);
                                                    }
                                                    shootCooldown = 3;
                                                } else if (weaponLevel == 2) {
                                                    if (moveRightKeyPressed) {
                                                        fireShot(1, 5, -8, playerX + 7, playerY - 4);
                                                    } else if (moveLeftKeyPressed) {
                                                        fireShot(1, -5, -8, playerX - 7, playerY - 4);
                                                    } else if (aimDirection == 2) {
                                                        fireShot(1, 5, -8, playerX, playerY - 4);
                                                    } else if (aimDirection == 1) {
                                                        fireShot(1, -5, -8, playerX, playerY - 4);
                                                    } else {
                                                        fireShot(1, 0, -8, playerX + 4, playerY);
                                                    }
                                                    shootCooldown = 4;
                                                } else if (weaponLevel == 3) {
                                                    // Level 3 fires a three-shot fan per volley: toward
                                                    // the held or aimed side with x steps of 3, 5 and 7,
                                                    // or straight up with -3, 0 and 3.
                                                    if (moveRightKeyPressed) {
                                                        fireShot(0, 3, -8, playerX + 4, playerY);
                                                        fireShot(0, 5, -8, playerX + 3, playerY);
                                                        fireShot(0, 7, -8, playerX + 2, playerY);
                                                    } else if (moveLeftKeyPressed) {
                                                        fireShot(0, -3, -8, playerX + 4, playerY);
                                                        fireShot(0, -5, -8, playerX + 4, playerY);
                                                        fireShot(0, -7, -8, playerX + 4, playerY);
                                                    } else if (aimDirection == 2) {
                                                        fireShot(0, 3, -8, playerX + 4, playerY);
                                                        fireShot(0, 5, -8, playerX + 3, playerY);
                                                        fireShot(0, 7, -8, playerX + 2, playerY);
                                                    } else if (aimDirection == 1) {
                                                        fireShot(0, -3, -8, playerX + 4, playerY);
                                                        fireShot(0, -5, -8, playerX + 4, playerY);
                                                        fireShot(0, -7, -8, playerX + 4, playerY);
                                                    } else {
                                                        fireShot(0, 0, -8, playerX + 4, playerY);
                                                        fireShot(0, -3, -8, playerX + 4, playerY);
                                                        fireShot(0, 3, -8, playerX + 4, playerY);
                                                    }
                                                    shootCooldown = 4;
                                                } else if (weaponLevel == 4) {
                                                    if (moveRightKeyPressed) {
                                                        fireShot(1, 3, -8, playerX + 4, playerY);
                                                        fireShot(1, 5, -8, playerX + 3, playerY);
                                                        fireShot(1, 7, -8, playerX + 2, playerY);
                                                    } else if (moveLeftKeyPressed) {
                                                        fireShot(1, -3, -8, playerX + 4, playerY);
                                                        fireShot(1, -5, -8, playerX + 4, playerY);
                                                        fireShot(1, -7, -8, playerX + 4, playerY);
                                                    } else if (aimDirection == 2) {
                                                        fireShot(1, 3, -8, playerX + 4, playerY);
                                                        fireShot(1, 5, -8, playerX + 3, playerY);
                                                        fireShot(1, 7, -8, playerX + 2, playerY);
                                                    } else if (aimDirection == 1) {
                                                        fireShot(1, -3, -8, playerX + 4, playerY);
                                                        fireShot(1, -5, -8, playerX + 4, playerY);
                                                        fireShot(1, -7, -8, playerX + 4, playerY);
                                                    } else {
                                                        fireShot(1, 0, -8, playerX + 4, playerY);
                                                        fireShot(1, -3, -8, playerX + 4, playerY);
                                                        fireShot(1, 3, -8, playerX + 4, playerY);
                                                    }
                                                    shootCooldown = 4;
                                                }
                                            } else {
                                                // Shielded volleys are single type 4 shots every 5
                                                // ticks; they are drawn with shotFrames[5].
                                                if (moveRightKeyPressed) {
                                                    fireShot(4, 6, -8, playerX + 5, playerY + 3);
                                                } else if (moveLeftKeyPressed) {
                                                    fireShot(4, -5, -8, playerX - 4, playerY + 3);
                                                } else if (aimDirection == 2) {
                                                    fireShot(4, 6, -8, playerX + 5, playerY + 3);
                                                } else if (aimDirection == 1) {
                                                    fireShot(4, -5, -8, playerX - 4, playerY + 3);
                                                } else {
                                                    fireShot(4, 0, -8, playerX - 1, playerY);
                                                }
                                                shootCooldown = 5;
                                            }
                                        }
                                    }
                                    // Order matters: shots and bullets move before enemies, so
                                    // hits are judged on the new positions before
                                    // checkCollisions() tests the player.
                                    updatePlayerShots();
                                    updateBullets();
                                    updateEnemies();
                                    // Compares the player's y plus 29 with each slot's bottom
                                    // edge; the value left after slot 19 decides the draw order in
                                    // paint().
                                    for (int i = 0; i < 20; i++) {
                                        if (playerY + 29 > enemyY[i] + enemyHeight[i]) {
                                            enemyAbove = true;
                                        } else {
                                            enemyAbove = false;
                                        }
                                    }
                                    checkCollisions();
                                    waveTimer--;
                                    // Script entries are read only while scrolling runs and the
                                    // stage script has not ended, so obstacle contact delays waves
                                    // too.
                                    if (waveTimer <= 0 && !scrollStopped && !levelScriptDone) {
                                        // Entries: 0 spawns nothing, 1 to 22 pick a spawn pattern
                                        // below, and 1111 ends the stage script; the array is
                                        // rebuilt on each read.
                                        int[] script;
                                        switch (stage) {
                                            case 1:
                                                script = new int[]{0, 13, 0, 0, 1, 0, 0, 3, 0, 2, 0, 0, 7, 0, 0, 0, 0, 9, 0,
                                                        4, 0, 13, 0, 0, 7, 0, 0, 8, 10, 0, 0, 0, 0, 5, 0, 0, 0, 6, 0, 0,
                                                        3, 0, 10, 0, 0, 11, 6, 0, 12, 0, 0, 13, 4, 0, 15, 0, 8, 0, 0, 0,
                                                        0, 2, 0, 0, 3, 0, 9, 0, 0, 0, 14, 0, 0, 14, 0, 1, 0, 0, 5, 0, 0,
                                                        0, 0, 0, 0, 0, 3, 7, 9, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                                        0, 0, 0, 0, 0, 1, 0, 0, 8, 0, 3, 0, 0, 0, 4, 0, 0, 5, 0, 0, 0,
                                                        0, 0, 0, 0, 0, 0, 0, 19, 1111, 0};
                                                break;
                                            case 2:
                                                script = new int[]{0, 0, 0, 5, 0, 0, 6, 11, 0, 9, 0, 4, 7, 0, 3, 0, 6, 0, 0,
                                                        11, 0, 0, 2, 13, 0, 18, 0, 16, 0, 0, 0, 11, 0, 9, 7, 0, 15, 0,
                                                        0, 14, 0, 0, 9, 0, 0, 16, 0, 0, 15, 0, 9, 0, 0, 11, 0, 9, 0, 0,
                                                        3, 0, 2, 0, 3, 0, 8, 0, 0, 11, 0, 0, 5, 0, 0, 2, 0, 11, 0, 0, 5,
                                                        0, 0, 0, 7, 0, 0, 11, 0, 0, 4, 0, 7, 0, 0, 0, 9, 0, 5, 0, 0, 0,
                                                        0, 0, 11, 0, 0, 0, 4, 13, 0, 1, 0, 0, 0, 11, 0, 20, 1111, 0, 18};
                                                break;
                                            case 3:
                                                script = new int[]{0, 0, 0, 1, 0, 5, 0, 0, 11, 0, 6, 4, 0, 11, 0, 9, 0, 4,
                                                        7, 0, 3, 0, 0, 0, 0, 11, 0, 0, 7, 4, 0, 0, 17, 0, 0, 0, 0, 0, 0,
                                                        0, 13, 0, 18, 0, 0, 0, 3, 0, 13, 0, 0, 17, 0, 0, 0, 0, 10, 0, 0,
                                                        1, 0, 0, 0, 0, 3, 0, 0, 0, 3, 0, 8, 0, 0, 0, 0, 5, 13, 0, 9, 0,
                                                        11, 0, 5, 0, 0, 0, 7, 0, 0, 11, 0, 0, 18, 0, 0, 0, 13, 0, 10, 0,
                                                        0, 0, 0, 17, 0, 0, 0, 0, 4, 0, 13, 0, 0, 18, 0, 0, 0, 11, 0, 0,
                                                        0, 0, 0, 22, 1111, 0, 18};
                                                break;
                                            default:
                                                script = null;
                                                break;
                                        }
                                        // Values without a case, such as 15 and 21, spawn nothing.
                                        switch (script[scriptStep]) {
                                            case 1:
                                                // The fourth argument becomes the enemy's dropType;
                                                // here two type 1 enemies carry drops 1 and 2.
                                                spawnEnemy(1, screenWidth / 2 - 8, -8, 1, 5);
                                                spawnEnemy(1, screenWidth / 2 + 24, -24, 2, 5);
                                                break;
                                            case 2:
                                                spawnEnemy(2, screenWidth / 2 - 8, -8, 3, 5);
                                                spawnEnemy(2, screenWidth / 2 + 24, -24, 0, 5);
                                                break;
                                            case 3:
                                                spawnEnemy(3, screenWidth / 2 - 8, -8, 0, 5);
                                                spawnEnemy(3, screenWidth / 2 + 24, -24, 0, 5);
                                                break;
                                            case 4:
                                                spawnEnemy(4, screenWidth / 2 - 28, -8, 0, 5);
                                                break;
                                            case 5:
                                                spawnEnemy(5, screenWidth / 2 - 8, -8, 0, 5);
                                                break;
                                            case 6:
                                                spawnEnemy(6, screenWidth / 2 + 25, -8, 0, 5);
                                                break;
                                            case 7:
                                                spawnEnemy(1, screenWidth / 2 - 8, -8, 0, 5);
                                                break;
                                            case 8:
                                                spawnEnemy(1, screenWidth / 2 + 24, -24, 0, 5);
                                                break;
                                            case 9:
                                                spawnEnemy(2, screenWidth / 2 - 8, -8, 0, 5);
                                                break;
                                            case 10:
                                                spawnEnemy(2, screenWidth / 2 + 24, -24, 0, 5);
                                                break;
                                            case 11:
                                                spawnEnemy(3, screenWidth / 2 - 8, -8, 0, 5);
                                                break;
                                            case 12:
                                                spawnEnemy(3, screenWidth / 2 + 24, -24, 0, 5);
                                                break;
                                            case 13:
                                                spawnEnemy(4, screenWidth / 2 + 48, -8, 0, 5);
                                                break;
                                            case 14:
                                                spawnEnemy(4, screenWidth / 2 - 28 - 15, -8, 0, 5);
                                                break;
                                            case 16:
                                                spawnEnemy(13, screenWidth / 2 + 25, -48, 0, 5);
                                                break;
                                            case 17:
                                                spawnEnemy(7, screenWidth / 2 - 8, -8, 0, 5);
                                                break;
                                            case 18:
                                                spawnEnemy(8, screenWidth / 2 + 25, -8, 0, 5);
                                                break;
                                            case 19:
                                                spawnEnemy(14, screenWidth / 2 + 25, -48, 0, 5);
                                                break;
                                            case 20:
                                                spawnEnemy(15, screenWidth / 2 + 25, -48, 0, 5);
                                                break;
                                            case 22:
                                                spawnEnemy(16, screenWidth / 2 - 25, -48, 0, 5);
                                                spawnEnemy(14, screenWidth / 2 + 25, -48, 0, 5);
                                                break;
                                            default:
                                                break;
                                        }
                                        // 1111 marks the end of the stage script
                                        if (stage == 1) {
                                            if (script[scriptStep] != 1111 && gameState == 8) {
                                                scriptStep++;
                                            }
                                            if (script[scriptStep] == 1111) {
                                                levelScriptDone = true;
                                            }
                                        } else if (stage == 2) {
                                            if (script[scriptStep] != 1111 && gameState == 8) {
                                                scriptStep++;
                                            }
                                            if (script[scriptStep] == 1111) {
                                                levelScriptDone = true;
                                            }
                                        } else if (stage == 3) {
                                            if (script[scriptStep] != 1111 && gameState == 8) {
                                                scriptStep++;
                                            }
                                            if (script[scriptStep] == 1111) {
                                                levelScriptDone = true;
                                            }
                                        }
                                        // The obstacle script is read in step with the enemy
                                        // script, once per 17 ticks.
                                        spawnWave();
                                        waveTimer = 17;
                                    }
                                    // After a boss dies, 15 ticks pass before the stage ends:
                                    // state 9 if a type 16 died, otherwise the stage-clear prompt.
                                    if (!gameOver) {
                                        if (bossKillFlag && ++bossDeathTimer >= 15) {
                                            System.gc();
                                            if (bossKilled) {
                                                sessionActive = false;
                                                setState(9);
                                                break;
                                            }
                                            setState(15);
                                        }
                                        break;
                                    }
                                    // After a game over play goes on for 50 ticks, at least five
                                    // seconds at a 100 ms frameDelay, before the title returns.
                                    if (++gameOverTimer >= 50) {
                                        sessionActive = false;
                                        setState(2);
                                    }
                                    break;
                                }
                                // A paused play tick does only this: it stops the music once and
                                // clears musicPlaying.
                                if (soundEnabled && musicPlaying) {
                                    pauseMusic();
                                }
                                break;
                            default:
                                break;
                        }
                        // Input is handled after the state update on every tick, so a key press
                        // takes effect on the tick after it arrives.
                        handleInput();
                        tickCount++;
                        repaint();
                    }
                } catch (Exception exception) {
                }
            }
        } catch (Exception exception) {
            return;
        }
    }

    public final void commandAction(Command cmd, Displayable disp) {
    }

    /**
     * Reads the obstacle script at obstacleScriptStep, places that entry's obstacles just above
     * the top edge, and advances. Entry 77 sends the index back to 1, so obstacles repeat for as
     * long as the enemy script runs.
     */
    private void spawnWave() {
        int[] script;
        switch (stage) {
            case 1:
                script = new int[]{0, 8, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 3, 9, 0, 0, 0, 8, 0, 0, 0, 0, 9, 0, 4, 0, 0, 0, 0,
                        0, 7, 8, 0, 0, 0, 0, 7, 0, 0, 3, 0, 1, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0,
                        0, 0, 0, 2, 0, 0, 0, 4, 4, 0, 1, 0, 0, 5, 0, 0, 1, 0, 0, 0, 0, 9, 0, 0, 0, 0, 8, 0, 5, 0, 0, 0,
                        0, 0, 0, 0, 0, 0, 6, 0, 1, 0, 0, 8, 0, 3, 0, 0, 0, 4, 0, 0, 5, 0, 0, 0, 0, 0, 0, 77, 0, 18};
                break;
            case 2:
                script = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 7, 0, 0, 0, 0, 0, 7, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0,
                        0, 0, 0, 0, 0, 0, 8, 0, 0, 4, 0, 0, 0, 0, 0, 13, 0, 0, 0, 0, 0, 0, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0,
                        4, 0, 8, 0, 0, 6, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 6, 10, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0,
                        0, 0, 0, 0, 0, 13, 0, 0, 7, 0, 0, 0, 0, 0, 4, 0, 0, 6, 0, 0, 0, 0, 0, 0, 77, 0, 18};
                break;
            case 3:
                script = new int[]{0, 0, 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7, 0, 0, 4, 0, 0, 7, 0, 0, 0, 10, 0, 0, 0, 4, 0,
                        0, 0, 7, 0, 0, 0, 0, 8, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                        0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 6, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0,
                        0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 0, 0, 0, 0, 4, 0, 0, 8, 0, 0, 0, 0, 0, 0, 77, 0, 18};
                break;
            default:
                script = null;
                break;
        }
        // Entries 1 to 13 choose one or two obstacles by type and x; entry 8 puts a type 13
        // obstacle centred on the right edge.
        switch (script[obstacleScriptStep]) {
            case 1:
                addItem(9, 1, -35);
                addItem(10, 40, -35);
                break;
            case 2:
                addItem(9, screenWidth - 35, -35);
                addItem(10, 1, -35);
                break;
            case 3:
                addItem(12, screenWidth - 70, -35);
                break;
            case 4:
                addItem(11, screenWidth - 24, -35);
                addItem(11, screenWidth - 34, -45);
                break;
            case 5:
                addItem(12, screenWidth - 68, -70);
                addItem(12, screenWidth - 68 - 48, -70);
                addItem(10, screenWidth - 34, -35);
                break;
            case 6:
                addItem(13, screenWidth - 35, -35);
                break;
            case 7:
                addItem(13, 0, -35);
                break;
            case 8:
                addItem(13, screenWidth, -35);
                break;
            case 9:
                addItem(12, screenWidth - 70 + 48, -35);
                break;
            case 10:
                addItem(7, screenWidth - 21, -54);
                break;
            case 11:
                addItem(7, 21, -54);
                break;
            case 12:
                addItem(8, screenWidth - 21, -54);
                break;
            case 13:
                addItem(8, 21, -54);
                break;
            default:
                break;
        }
        // The index advances only during play, so a read from any other state repeats the same
        // entry.
        if (gameState == 8) {
            obstacleScriptStep++;
        }
        // 77 loops the obstacle script back to its start
        if (script[obstacleScriptStep] == 77) {
            obstacleScriptStep = 1;
        }
    }

    /**
     * Moves to the next stage, going back to 1 after 5, and starts a fresh round.
     */
    private void nextStage() {
        if (++stage > 5) {
            stage = 1;
        }
        resetRound();
    }

    /**
     * Frees the slot at once, with no explosion, and counts it in enemiesKilled.
     */
    private void removeEnemy(int index) {
        enemyType[index] = 0;
        enemiesKilled++;
    }

    /**
     * Adds points and caps the score at 99999999, then raises bestScore if it was passed; for
     * example 99999950 + 100 gives 99999999.
     */
    private static void addScore(int amount) {
        if ((score += amount) > 99999999) {
            score = 99999999;
        }
        if (bestScore < score) {
            bestScore = score;
        }
    }

    /**
     * Puts a shot in the first free of the 20 slots; when all are busy the shot is dropped. Every
     * shot climbs 8 pixels per pass, the value each caller also passes as dy.
     */
    private void fireShot(int type, int dx, int dy, int x, int y) {
        for (int slot = 0; slot < 20; slot++) {
            if (!playerShotActive[slot]) {
                // weaponIndex is refreshed on every shot, so the save under state 15 records the
                // weapon held when the stage ended.
                weaponIndex = weaponLevel - 1;
                playerShotActive[slot] = true;
                shotType[slot] = type;
                shotX[slot] = x;
                shotY[slot] = y;
                shotDX[slot] = dx;
                shotDY[slot] = -8;
                shotFrame[slot] = 0;
                shotTimer[slot] = 0;
                return;
            }
        }
    }

    /**
     * Puts a bullet in the first free of the 50 slots, with its timer and phase at 0; when all are
     * busy the bullet is dropped.
     */
    private void addBullet(int type, int x, int y, int dx, int dy) {
        for (int slot = 0; slot < 50; slot++) {
            if (!bulletActive[slot]) {
                bulletActive[slot] = true;
                bulletType[slot] = type;
                bulletX[slot] = x;
                bulletY[slot] = y;
                bulletDX[slot] = dx;
                bulletDY[slot] = dy;
                bulletTimer[slot] = 0;
                bulletPhase[slot] = 0;
                return;
            }
        }
    }

    /**
     * Fills the first slot that holds no enemy and no active pickup. Size, score and hp come from
     * tables indexed by type, so type must be 0 to 16; a type 5 gets a 42 by 54 box, 1000 points
     * and 13 hp. With no free slot the spawn is dropped.
     */
    private void spawnEnemy(int type, int x, int y, int dropKind, int hp) {
        int[] widths = {0, 19, 19, 19, 19, 42, 51, 42, 51, 70, 42, 39, 49, 53, 53, 31, 42};
        int[] heights = {0, 40, 40, 40, 42, 54, 59, 54, 59, 70, 42, 51, 55, 75, 75, 45, 54};
        int[] scores = {0, 100, 100, 100, 300, 1000, 1000, 2000, 500, 200, 200, 200, 200, 200, 200, 200, 300, 300};
        int[] maxHp = {0, 2, 3, 4, 8, 13, 13, 13, 13, 13, 700, 20, 20, 40, 250, 400, 500, 100};
        for (int slot = 0; slot < 20; slot++) {
            if (enemyType[slot] == 0 && !pickupActive[slot]) {
                enemyTimerB[slot] = 0;
                enemyType[slot] = type;
                enemyActive[slot] = true;
                enemyHitFlash[slot] = 0;
                enemyWidth[slot] = widths[type];
                enemyHeight[slot] = heights[type];
                enemyTimer[slot] = 0;
                enemyShotTimer[slot] = 0;
                enemyScore[slot] = scores[type];
                enemyX[slot] = x;
                enemyY[slot] = y;
                enemyHp[slot] = maxHp[type];
                dropType[slot] = dropKind;
                enemyHitRecently[slot] = false;
                // Every enemy starts in phase 5, the entry phase used by updateEnemies() and
                // drawEnemy().
                enemyPhase[slot] = 5;
                enemyHitTimer[slot] = 0;
                // Type 1 spawned on screen skips its movement pattern; types 2 and 3 get a
                // starting enemyTimer from the half of the screen they start in.
                switch (type) {
                    case 1:
                        if (enemyY[slot] > 0) {
                            enemySubState[slot] = 1;
                            return;
                        }
                        enemySubState[slot] = 0;
                        return;
                    case 2:
                        if (enemyX[slot] <= screenWidth / 2) {
                            enemyTimer[slot] = 10;
                            return;
                        }
                        enemyTimer[slot] = 0;
                        return;
                    case 3:
                        if (enemyX[slot] <= screenWidth / 2) {
                            enemyTimer[slot] = 1;
                            return;
                        }
                        enemyTimer[slot] = 0;
                        break;
                    default:
                        break;
                }
                return;
            }
        }
    }

    /**
     * Fills the first free obstacle slot, with size and hp from tables indexed by type, so type
     * must be 0 to 15; a type 7 gets a 39 by 81 box and 3000 hp. With no free slot the obstacle is
     * dropped.
     */
    private void addItem(int type, int x, int y) {
        int[] widths = {0, 15, 30, 32, 40, 30, 35, 39, 43, 32, 32, 19, 48, 74, 135, 82};
        int[] heights = {0, 30, 20, 32, 40, 29, 40, 81, 81, 44, 44, 31, 25, 20, 100, 80};
        int[] maxHp = {0, 1, 3, 5, 20, 20, 20, 3000, 3000, 7, 5, 5, 5, 9, 40, 40};
        for (int slot = 0; slot < 20; slot++) {
            if (itemType[slot] == 0) {
                itemType[slot] = type;
                itemActive[slot] = true;
                itemWidth[slot] = widths[type];
                itemHeight[slot] = heights[type];
                itemX[slot] = x;
                itemY[slot] = y;
                itemHp[slot] = maxHp[type];
                itemHit[slot] = false;
                itemDeathTimer[slot] = 0;
                itemHitTimer[slot] = 0;
                return;
            }
        }
    }

    /**
     * Acts on the one-shot key flags, then steers the player in play. The -6 and -7 keys return
     * early, so other keys pressed in the same tick wait; each flag is cleared after use, so a
     * press acts once.
     */
    private void handleInput() {
        if (softRightPressed) {
            switch (gameState) {
                // Title menu actions for the -6 key, the same as for the fire key below except
                // that toggling sound here doesn't set musicPlaying.
                case 2:
                    switch (menuIndex) {
                        case 0:
                            resetGame();
                            setState(7);
                            break;
                        case 1:
                            // Text is wrapped 35 pixels narrower than the screen, 285 pixels at
                            // width 320, and the scroll starts at the top.
                            textLines = wrapText(controlsHelp, screenWidth - 35, textFont, '\n');
                            textScrollY = 26;
                            setState(10);
                            break;
                        case 2:
                            textLines = wrapText(aboutText, screenWidth - 35, textFont, '\n');
                            textScrollY = 26;
                            setState(5);
                            break;
                        case 3:
                            soundEnabled = !soundEnabled;
                            if (!soundEnabled) {
                                try {
                                    midiPlayer.stop();
                                    break;
                                } catch (MediaException e) {
                                    break;
                                }
                            }
                            try {
                                midiPlayer.setLoopCount(-1);
                                midiPlayer.start();
                                break;
                            } catch (Exception e) {
                                break;
                            }
                        // Entries 4 and 5 assign gameState directly, so menuIndex keeps its value
                        // while the prompt is shown.
                        case 4:
                            gameState = 78;
                            break;
                        case 5:
                            gameState = -99;
                            break;
                        case 6:
                            continueGame();
                            break;
                        default:
                            break;
                    }
                    break;
                // In play the -6 key opens the pause menu; during a game over setState(8) keeps
                // play running instead.
                case 8:
                    gameState = 71;
                    if (gameOver) {
                        setState(8);
                    }
                    break;
                // From the final screen, the title returns with stage 0 and any pause cleared.
                case 9:
                    if (paused) {
                        paused = false;
                    }
                    sessionActive = false;
                    stage = 0;
                    setState(2);
                    break;
                // Help needs two presses to leave; see helpPageCounter.
                case 10:
                    if (helpPageCounter <= 0) {
                        helpPageCounter++;
                        break;
                    }
                    setState(2);
                    break;
                case 14:
                    setState(2);
                    break;
                // "Next stage" chosen after a boss. This saves progress (stage, score, weaponIndex
                // as three ints in record 1 of the "JXYX" store), then either goes to state 13 after
                // stage 5 or loads the next stage. The write order must match loadProgress().
                case 15: {
                    // Stage, score and weaponIndex are written as three big-endian ints, the order
                    // loadProgress() reads them in.
                    try {
                        ByteArrayOutputStream recordOutput = new ByteArrayOutputStream();
                        DataOutputStream output = new DataOutputStream(recordOutput);
                        output.writeInt(stage);
                        output.writeInt(score);
                        output.writeInt(weaponIndex);
                        byte[] record = recordOutput.toByteArray();
                        output.close();
                        recordOutput.close();
                        RecordStore store = RecordStore.openRecordStore("JXYX", true);
                        // The first save adds the record, which gets ID 1; later saves overwrite
                        // record 1.
                        if (store.getNumRecords() <= 0) {
                            store.addRecord(record, 0, record.length);
                        } else {
                            store.setRecord(1, record, 0, record.length);
                        }
                        store.closeRecordStore();
                        System.gc();
                    } catch (Exception ex) {
                    }
                    System.out.println("<-----save----->" + stage + ",," + score + ",," + weaponIndex);
                    // After stage 5 the game goes to state 13; otherwise the next stage is loaded
                    // through state 7.
                    if (stage >= 5) {
                        setState(13);
                        break;
                    }
                    nextStage();
                    setState(7);
                    break;
                }
                // State 22 starts a new game from stage 1.
                case 22:
                    resetGame();
                    setState(7);
                    break;
                default:
                    break;
            }
            softRightPressed = false;
            return;
        }
        // The -7 key goes back from states 4, 5 and 10, pauses play through hideNotify(), and
        // continues from the stage-clear prompt.
        if (softLeftPressed) {
            switch (gameState) {
                case 4:
                case 5:
                    setState(2);
                    break;
                case 8:
                    hideNotify();
                    break;
                case 10:
                    if (helpPageCounter > 0) {
                        helpPageCounter--;
                        break;
                    }
                    setState(2);
                    break;
                // Continuing with this key moves on exactly like the -6 key but without writing
                // the save record.
                case 15:
                    if (stage >= 5) {
                        setState(13);
                        break;
                    }
                    nextStage();
                    setState(7);
                    break;
                default:
                    break;
            }
            softLeftPressed = false;
            return;
        }
        // The fire key repeats the title menu actions and, in play, sets aim back to straight up;
        // its flag is cleared whatever the state.
        if (fireKeyPressed) {
            switch (gameState) {
                case 2:
                    switch (menuIndex) {
                        case 0:
                            resetGame();
                            setState(7);
                            break;
                        case 1:
                            textLines = wrapText(controlsHelp, screenWidth - 35, textFont, '\n');
                            textScrollY = 26;
                            setState(10);
                            break;
                        case 2:
                            textLines = wrapText(aboutText, screenWidth - 35, textFont, '\n');
                            textScrollY = 26;
                            setState(5);
                            break;
                        case 3:
                            soundEnabled = !soundEnabled;
                            if (!soundEnabled) {
                                try {
                                    midiPlayer.stop();
                                    break;
                                } catch (MediaException e) {
                                    break;
                                }
                            }
                            try {
                                midiPlayer.setLoopCount(-1);
                                midiPlayer.start();
                            } catch (Exception e) {
                            }
                            musicPlaying = true;
                            break;
                        case 4:
                            gameState = 78;
                            break;
                        case 5:
                            gameState = -99;
                            break;
                        case 6:
                            continueGame();
                            break;
                        default:
                            break;
                    }
                    break;
                case 8:
                    if (playerAlive) {
                        aimDirection = 0;
                    }
                    break;
                case 9:
                    if (paused) {
                        paused = false;
                    }
                    sessionActive = false;
                    stage = 0;
                    setState(2);
                    break;
                case 22:
                    resetGame();
                    setState(7);
                    break;
                default:
                    break;
            }
            fireKeyPressed = false;
        }
        // No state check: while key 3 is held, menuIndex cycles 0, 1, 2 on every tick, in play as
        // well.
        if (menuCycleKey) {
            if (menuIndex == 0) {
                menuIndex = 1;
            } else if (menuIndex == 1) {
                menuIndex = 2;
            } else if (menuIndex == 2) {
                menuIndex = 0;
            }
        }
        // In the text screens, up moves the text down one line, never past the starting position
        // 26.
        if (scrollUpKeyPressed) {
            switch (gameState) {
                case 3:
                    if (menuIndex > 0) {
                        menuIndex--;
                    }
                    break;
                case 4:
                case 9:
                    if (menuIndex > 0) {
                        menuIndex--;
                    }
                    break;
                case 5:
                case 10:
                case 77:
                    if (textScrollY < 26) {
                        textScrollY += lineHeight;
                    }
                    break;
                default:
                    break;
            }
            scrollUpKeyPressed = false;
        }
        if (scrollDownKeyPressed) {
            switch (gameState) {
                case 3:
                    if (menuIndex < 3) {
                        menuIndex++;
                    }
                    break;
                case 4:
                    if (menuIndex == 2) {
                        menuIndex = 0;
                        break;
                    }
                    if (menuIndex < 3) {
                        menuIndex++;
                    }
                    break;
                case 5:
                case 10:
                case 77:
                    // Down stops once the last line is near the bottom: with lineHeight 15, 240 /
                    // 15 - 1 = 15 rows fit, so 20 lines stop at -(20 - 15) * 15 = -75.
                    if (textScrollY > -(textLines.length - (screenHeight / lineHeight - 1)) * lineHeight) {
                        textScrollY -= lineHeight;
                    }
                    break;
                case 9:
                    if (menuIndex == 2) {
                        menuIndex = 0;
                        break;
                    }
                    if (menuIndex < 3) {
                        menuIndex++;
                    }
                    break;
                default:
                    break;
            }
            scrollDownKeyPressed = false;
        }
        // Left walks the title entries in the order 0, 4, 3, 2, 1, 5, 6 and back to 0; right below
        // walks the same ring the other way.
        if (moveLeftKeyPressed) {
            switch (gameState) {
                case 2:
                    if (menuIndex == 0) {
                        menuIndex = 4;
                    } else if (menuIndex == 1) {
                        menuIndex = 5;
                    } else if (menuIndex == 5) {
                        menuIndex = 6;
                    } else if (menuIndex == 6) {
                        menuIndex = 0;
                    } else if (menuIndex <= 6) {
                        menuIndex--;
                    }
                    // Moving off the Continue entry removes its no-save notice.
                    noSaveFound = false;
                    break;
                // In the stage-clear prompt the left and right keys only change menuIndex.
                case 15:
                    if (menuIndex == 0) {
                        menuIndex = 3;
                        break;
                    }
                    if (menuIndex >= 0) {
                        menuIndex--;
                    }
                    break;
                case 20:
                    if (menuIndex == 0) {
                        menuIndex = 2;
                        break;
                    }
                    if (menuIndex == 1) {
                        menuIndex = 0;
                        break;
                    }
                    if (menuIndex == 2) {
                        menuIndex = 1;
                    }
                    break;
                default:
                    break;
            }
            moveLeftKeyPressed = false;
        }
        if (moveRightKeyPressed) {
            switch (gameState) {
                case 2:
                    if (menuIndex == 0) {
                        menuIndex = 6;
                    } else if (menuIndex == 6) {
                        menuIndex = 5;
                    } else if (menuIndex == 5) {
                        menuIndex = 1;
                    } else if (menuIndex == 4) {
                        menuIndex = 0;
                    } else if (menuIndex < 6) {
                        menuIndex++;
                    }
                    noSaveFound = false;
                    break;
                case 15:
                    if (menuIndex == 3) {
                        menuIndex = 0;
                        break;
                    }
                    if (menuIndex < 4) {
                        menuIndex++;
                    }
                    break;
                case 20:
                    if (menuIndex == 0) {
                        menuIndex = 1;
                        break;
                    }
                    if (menuIndex == 1) {
                        menuIndex = 2;
                        break;
                    }
                    if (menuIndex == 2) {
                        menuIndex = 0;
                    }
                    break;
                default:
                    break;
            }
            moveRightKeyPressed = false;
        }
        // In play, held keys steer the player. Holding 1, 3 or 9 stops all steering, and a blocked
        // direction pushes the player 3 pixels away instead.
        switch (gameState) {
            case 8:
                if (lives > 0) {
                    if (playerAlive && !paused && (0x20000 & keyFlags) == 0 && (0x80000 & keyFlags) == 0
                            && (0x800000 & keyFlags) == 0 && (0x2000000 & keyFlags) == 0) {
                        if ((0x40000 & keyFlags) != 0) {
                            if (!blockedUp) {
                                steerY(-2);
                            } else {
                                playerY += 3;
                            }
                        }
                        if ((0x100000 & keyFlags) != 0) {
                            if (!blockedLeft) {
                                steerX(-2);
                            } else {
                                playerX += 3;
                            }
                            // Marked as held again after the flag was cleared above, so the next
                            // volley and sprite see the key as held until it is released.
                            moveLeftKeyPressed = true;
                        }
                        if ((0x400000 & keyFlags) != 0) {
                            if (!blockedRight) {
                                steerX(2);
                            } else {
                                playerX -= 3;
                            }
                            moveRightKeyPressed = true;
                        }
                        if ((0x1000000 & keyFlags) != 0) {
                            if (!blockedDown) {
                                steerY(2);
                            } else {
                                playerY -= 3;
                            }
                        }
                    }
                    // Clamps the player centre to the playfield: x 10 to 306 and y 25 to 215 on
                    // 320 by 240, or x 20 to 300 and y 30 to 207 while shielded.
                    if (!shielded) {
                        if (playerX < 10) {
                            playerX = 10;
                        }
                        if (playerX > screenWidth - 14) {
                            playerX = screenWidth - 14;
                        }
                        if (playerY < 25) {
                            playerY = 25;
                        }
                        if (playerY > screenHeight - 25) {
                            playerY = screenHeight - 25;
                            return;
                        }
                    } else {
                        if (playerX < 20) {
                            playerX = 20;
                        }
                        if (playerX > screenWidth - 20) {
                            playerX = screenWidth - 20;
                        }
                        if (playerY < 30) {
                            playerY = 30;
                        }
                        if (playerY > screenHeight - 33) {
                            playerY = screenHeight - 33;
                        }
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Sets the horizontal speed from the steering direction and moves the player. A new direction
     * starts at 3 and each held tick adds 1 up to 6, so holding right from rest moves 3, 4, 5, 6,
     * 6 pixels. Releasing keeps the speed, so the same direction resumes at it; a shielded player
     * moves twice as far.
     */
    private void steerX(int dir) {
        if (dir < 0) {
            if (tiltX >= 0) {
                tiltX = -3;
            } else if (tiltX > -6) {
                tiltX--;
            }
        }
        if (dir > 0) {
            if (tiltX <= 0) {
                tiltX = 3;
            } else if (tiltX < 6) {
                tiltX++;
            }
        }
        if (!shielded) {
            playerX += tiltX;
            return;
        }
        playerX += tiltX << 1;
    }

    /**
     * Vertical twin of steerX(); a shielded player moves half as far, so a speed of 3 gives 1
     * pixel and 6 gives 3.
     */
    private void steerY(int dir) {
        if (dir < 0) {
            if (tiltY >= 0) {
                tiltY = -3;
            } else if (tiltY > -6) {
                tiltY--;
            }
        }
        if (dir > 0) {
            if (tiltY <= 0) {
                tiltY = 3;
            } else if (tiltY < 6) {
                tiltY++;
            }
        }
        if (!shielded) {
            playerY += tiltY;
            return;
        }
        playerY += tiltY / 2;
    }

    // Splits text into lines at '\n' and wherever the next character would exceed the width
    private static String[] wrapText(String str, int width, Font font, char separator) {
        // For each line start it grows the line one character at a time until a '\n' is found or
        // the next character would pass width, so breaks can fall inside words and each line gets
        // at least one character.
        Vector lines = new Vector();
        int pos = 0;
        int strLen = str.length();
        while (pos < strLen) {
            // A '\n' at a line start gives an empty line, so a break by width just before a '\n'
            // leaves a blank line.
            if (str.charAt(pos) == '\n') {
                lines.addElement("");
                pos++;
                continue;
            }
            int found = 0;
            for (int n = 1; pos + n < strLen; n++) {
                if (str.charAt(pos + n) == '\n') {
                    lines.addElement(str.substring(pos, pos + n));
                    pos += n + 1;
                    found = 1;
                    break;
                }
                if (font.charsWidth(str.toCharArray(), pos, n + 1) > width) {
                    lines.addElement(str.substring(pos, pos + n));
                    pos += n;
                    found = 1;
                    break;
                }
            }
            // With no break found, the rest of the text is the last line.
            if (found == 0) {
                lines.addElement(str.substring(pos));
                break;
            }
        }
        int size = lines.size();
        String[] result = new String[size];
        for (int i = 0; i < size; i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    /**
     * Starts a new game from stage 1 with score 0 and weapon level 1, then resets the round.
     */
    private void resetGame() {
        stage = 1;
        score = 0;
        bossKilled = false;
        weaponLevel = 1;
        stageStep[0] = 0;
        hintActive = true;
        lastLifeLost = false;
        resetRound();
    }

    /**
     * Restores saved progress and starts the stage after the saved one: a save made after clearing
     * stage 2 restarts at stage 3 with that score and weapon. With no saved stage it only sets the
     * notice flag.
     */
    private void continueGame() {
        loadProgress();
        if (stage <= 0) {
            noSaveFound = true;
            return;
        }
        // The saved stage is the cleared one, so play resumes one further on.
        stage++;
        weaponLevel = weaponIndex + 1;
        bossKilled = false;
        stageStep[0] = 0;
        hintActive = true;
        lastLifeLost = false;
        resetRound();
        setState(7);
    }

    /**
     * Resets everything that belongs to one stage attempt, keeping stage, score and weapon level:
     * ten lives, no shield, a start position, empty slots, script indices at 0 and a 20-tick stage
     * banner.
     */
    private void resetRound() {
        levelScriptDone = false;
        shielded = false;
        armorHp = 10;
        levelStarted = false;
        enemyAbove = true;
        aimDirection = 0;
        lives = 10;
        respawnTimer = 0;
        gameOver = false;
        bossKillFlag = false;
        playerAlive = true;
        bossKilled = false;
        deathTimer = 0;
        // The player starts at x 141, y 180 on a 320 by 240 layout.
        playerX = (screenWidth - 38) / 2;
        playerY = screenHeight / 4 * 3;
        tiltX = 0;
        tiltY = 0;
        for (int i = 0; i < enemyHitRecently.length; i++) {
            enemyHitRecently[i] = false;
        }
        for (int i = 0; i < itemHit.length; i++) {
            itemHit[i] = false;
        }
        scriptStep = 0;
        obstacleScriptStep = 0;
        bossDeathTimer = 0;
        shootCooldown = 0;
        stageBannerTimer = 20;
        hitCooldown = 0;
        gameOverTimer = 0;
        enemiesKilled = 0;
        for (int i = 0; i < 20; i++) {
            playerShotActive[i] = false;
        }
        for (int i = 0; i < 50; i++) {
            bulletActive[i] = false;
        }
        waveTimer = 0;
        for (int i = 0; i < 20; i++) {
            enemyType[i] = 0;
            enemyActive[i] = false;
            enemyHitFlash[i] = 0;
            // Pending pickups are cleared, which frees their slots for spawnEnemy().
            pickupActive[i] = false;
            itemType[i] = 0;
            itemActive[i] = false;
        }
    }

    /**
     * Switches state, resets stateTimer and frameDelay, and resets menuIndex for every state but
     * play; entering states 1 and 10 also resets their counters.
     */
    private void setState(int state) {
        gameState = state;
        if (state != 8) {
            menuIndex = 0;
        }
        stateTimer = 0;
        frameDelay = 100;
        switch (state) {
            case 1:
                splashTimer = 0;
                return;
            case 10:
                helpPageCounter = 0;
                break;
            default:
                return;
        }
    }

    /**
     * Normalises a raw key code: the absolute value is taken, game actions up, down, left and
     * right become -1, -2, -3 and -4, codes 5, 8 and 20 become -5, 6 and 21 become -6, and 7 and
     * 22 become -7. Digit and letter codes are then mapped to the KEY_NUM, KEY_STAR and KEY_POUND
     * constants.
     */
    private int mapKey(int key) {
        mappedKey = Math.abs(key);
        int original = mappedKey;
        try {
            switch (getGameAction(key)) {
                case UP:
                    mappedKey = -1;
                    break;
                case LEFT:
                    mappedKey = -3;
                    break;
                case RIGHT:
                    mappedKey = -4;
                    break;
                case DOWN:
                    mappedKey = -2;
                    break;
                default:
                    break;
            }
        } catch (Exception exception) {
        }
        // This runs on the value left by the game action step, so a code that maps to a game
        // action keeps its -1 to -4.
        switch (mappedKey) {
            case 5:
            case 8:
            case 20:
                mappedKey = -5;
                break;
            case 6:
            case 21:
                mappedKey = -6;
                break;
            case 7:
            case 22:
                mappedKey = -7;
                break;
            default:
                break;
        }
        // This switch uses the absolute code from before the game action step, so digit keys keep
        // their digit even where the device also gives them a game action.
        switch (original) {
            case KEY_POUND:
            // Letter codes are read as ASCII: r t y, f g h and v b n act as 1 to 9, and u, j and m
            // as star, pound and 0.
            case 106:
                mappedKey = KEY_POUND;
                break;
            case KEY_STAR:
            case 117:
                mappedKey = KEY_STAR;
                break;
            case KEY_NUM0:
            case 109:
                mappedKey = KEY_NUM0;
                break;
            case KEY_NUM1:
            case 114:
                mappedKey = KEY_NUM1;
                break;
            case KEY_NUM2:
            case 116:
                mappedKey = KEY_NUM2;
                break;
            case KEY_NUM3:
            case 121:
                mappedKey = KEY_NUM3;
                break;
            case KEY_NUM4:
            case 102:
                mappedKey = KEY_NUM4;
                break;
            case KEY_NUM5:
            case 103:
                mappedKey = KEY_NUM5;
                break;
            case KEY_NUM6:
            case 104:
                mappedKey = KEY_NUM6;
                break;
            case KEY_NUM7:
            case 118:
                mappedKey = KEY_NUM7;
                break;
            case KEY_NUM8:
            case 98:
                mappedKey = KEY_NUM8;
                break;
            case KEY_NUM9:
            case 110:
                mappedKey = KEY_NUM9;
                break;
            default:
                break;
        }
        return mappedKey;
    }

    /**
     * Handles keys for the modal screens directly, then records the key in keyFlags and the
     * one-shot flags for handleInput().
     */
    public final void keyPressed(int key) {
        int mapped = mapKey(key);
        // While the system pause is shown, only the key mapped to -7 resumes, restoring
        // pausedState and restarting the music if sound is on; every other key is ignored.
        if (gameState == -77) {
            if (mapped == -7 || mapped == -22 || mapped == 22) {
                gameState = pausedState;
                if (soundEnabled) {
                    try {
                        midiPlayer.setLoopCount(-1);
                        midiPlayer.start();
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
            }
            return;
        }
        switch (gameState) {
            case -99:
                // Yes on the more-games prompt stops the music, hands a link to the platform and
                // destroys the midlet even if the request throws; no takes the -7 key back to the
                // title.
                if (mapped != -5 && mapped != -6) {
                    if (mapped == -7) {
                        gameState = 2;
                        exitLogo = null;
                    }
                    break;
                }
                try {
                    if (midiPlayer != null) {
                        midiPlayer.stop();
                    }
                } catch (Exception e) {
                }
                try {
                    exitRequested = true;
                    midlet.platformRequest("http://wap.games.example/gamecms/go/jpgd?cpId=000000&contentId=000000000000");
                } catch (Exception e) {
                }
                midlet.notifyDestroyed();
                break;
            // Pause menu: up and down wrap through rows 0 to 3, and -5 or -6 act on the selected
            // row.
            case 71:
                if (mapped == -1) {
                    menuSelection--;
                    if (menuSelection < 0) {
                        menuSelection = 3;
                    }
                } else if (mapped == -2) {
                    menuSelection++;
                    if (menuSelection > 3) {
                        menuSelection = 0;
                    }
                }
                if (mapped != -5 && mapped != -6) {
                    break;
                }
                // Resume assigns the state directly, so menuIndex and stateTimer keep their
                // values, and returns before the key is recorded below.
                if (menuSelection == 0) {
                    gameState = 8;
                    return;
                }
                if (menuSelection == 1) {
                    soundEnabled = !soundEnabled;
                    if (!soundEnabled) {
                        try {
                            midiPlayer.stop();
                            break;
                        } catch (MediaException e) {
                            break;
                        }
                    }
                    try {
                        midiPlayer.setLoopCount(-1);
                        midiPlayer.start();
                    } catch (Exception e) {
                    }
                    musicPlaying = true;
                    break;
                }
                // Help opened here is wrapped 55 pixels narrower than the screen and returns to
                // the pause menu.
                if (menuSelection == 2) {
                    textLines = wrapText(controlsHelp, screenWidth - 55, textFont, '\n');
                    textScrollY = 26;
                    gameState = 77;
                    break;
                }
                if (menuSelection == 3) {
                    gameState = 72;
                }
                break;
            case 72:
                if (mapped != -5 && mapped != -6) {
                    if (mapped == -7) {
                        gameState = 71;
                    }
                    break;
                }
                // stateTimer still holds 0 from setState(8), so the loading state runs from its
                // first tick and reaches the title 23 ticks later; backgrounds are released so a
                // new game loads its own.
                gameState = 0;
                stage = 0;
                for (int i = 0; i < backgrounds.length; i++) {
                    backgrounds[i] = null;
                }
                break;
            case 77:
                if (mapped == -7) {
                    gameState = 71;
                }
                break;
            // Yes on the exit prompt stops the music and lets the midlet destroy itself.
            case 78:
                if (mapped != -5 && mapped != -6) {
                    if (mapped == -7) {
                        gameState = 2;
                        exitLogo = null;
                    }
                    break;
                }
                try {
                    if (midiPlayer != null) {
                        midiPlayer.stop();
                    }
                } catch (Exception e) {
                }
                try {
                    midlet.destroyApp(false);
                    midlet.notifyDestroyed();
                    break;
                } catch (Exception e) {
                    break;
                }
            default:
                break;
        }
        // Keys handled above still reach this point unless a case returned, so the modal keys also
        // set the one-shot flags that handleInput() reads later.
        switch (mapped) {
            case -7:
                softLeftPressed = true;
                return;
            case -6:
                softRightPressed = true;
                return;
            case KEY_POUND:
                keyFlags |= 8;
                return;
            case KEY_STAR:
                keyFlags |= 1024;
                return;
            case KEY_NUM0:
                keyFlags |= 65536;
                return;
            case KEY_NUM1:
                // Each digit sets its own bit and clears its opposite's: key 1 sets the key 1 bit
                // and clears the key 9 bit, since -33554433 is every bit except the key 9 one.
                keyFlags = (keyFlags | 131072) & -33554433;
                aimDirection = 1;
                return;
            case KEY_NUM2:
                keyFlags = (keyFlags | 262144) & -16777217;
                scrollUpKeyPressed = true;
                return;
            case KEY_NUM3:
                keyFlags = (keyFlags | 524288) & -8388609;
                // Key 3 also sets menuCycleKey, so it aims right in play and cycles menus at once.
                menuCycleKey = true;
                aimDirection = 2;
                return;
            case KEY_NUM4:
                keyFlags = (keyFlags | 1048576) & -4194305;
                moveLeftKeyPressed = true;
                return;
            case KEY_NUM5:
                keyFlags |= 2097152;
                fireKeyPressed = true;
                return;
            case KEY_NUM6:
                keyFlags = (keyFlags | 4194304) & -1048577;
                moveRightKeyPressed = true;
                return;
            case KEY_NUM7:
                return;
            case KEY_NUM8:
                keyFlags = (keyFlags | 16777216) & -262145;
                scrollDownKeyPressed = true;
                return;
            case KEY_NUM9:
                keyFlags = (keyFlags | 33554432) & -131073;
                return;
            default:
                // Unmapped codes are tried again as game actions. If getGameAction throws, the
                // previous gameActionCode is reused.
                try {
                    gameActionCode = getGameAction(mapped);
                } catch (Exception e) {
                }
                switch (gameActionCode) {
                    case UP:
                        keyFlags = (keyFlags | 262144) & -16777217;
                        scrollUpKeyPressed = true;
                        return;
                    case LEFT:
                        keyFlags = (keyFlags | 1048576) & -4194305;
                        moveLeftKeyPressed = true;
                        return;
                    case RIGHT:
                        keyFlags = (keyFlags | 4194304) & -1048577;
                        moveRightKeyPressed = true;
                        return;
                    case DOWN:
                        keyFlags = (keyFlags | 16777216) & -262145;
                        scrollDownKeyPressed = true;
                        return;
                    case FIRE:
                        keyFlags |= 2097152;
                        fireKeyPressed = true;
                        break;
                    default:
                        break;
                }
                return;
        }
    }

    /**
     * Clears the bit set by the matching press; the direction and fire keys also clear their
     * one-shot flags, so a key released within the same tick may never act.
     */
    public final void keyReleased(int key) {
        int mapped = mapKey(key);
        switch (mapped) {
            case KEY_POUND:
                keyFlags &= -9;
                return;
            case KEY_STAR:
                keyFlags &= -1025;
                return;
            case KEY_NUM0:
                keyFlags &= -65537;
                return;
            case KEY_NUM1:
                keyFlags &= -131073;
                return;
            case KEY_NUM2:
                keyFlags &= -262145;
                return;
            case KEY_NUM3:
                keyFlags &= -524289;
                menuCycleKey = false;
                return;
            case KEY_NUM4:
                keyFlags &= -1048577;
                moveLeftKeyPressed = false;
                return;
            case KEY_NUM5:
                keyFlags &= -2097153;
                fireKeyPressed = false;
                return;
            case KEY_NUM6:
                keyFlags &= -4194305;
                moveRightKeyPressed = false;
                return;
            case KEY_NUM7:
                return;
            case KEY_NUM8:
                keyFlags &= -16777217;
                return;
            case KEY_NUM9:
                keyFlags &= -33554433;
                return;
            default:
                try {
                    gameActionCode = getGameAction(mapped);
                } catch (Exception e) {
                    // If the game action lookup throws, every held key bit is cleared at once.
                    keyFlags = 0;
                }
                switch (gameActionCode) {
                    case UP:
                        keyFlags &= -262145;
                        return;
                    case LEFT:
                        keyFlags &= -1048577;
                        moveLeftKeyPressed = false;
                        return;
                    case RIGHT:
                        keyFlags &= -4194305;
                        moveRightKeyPressed = false;
                        return;
                    case DOWN:
                        keyFlags &= -16777217;
                        return;
                    case FIRE:
                        keyFlags &= -2097153;
                        fireKeyPressed = false;
                        break;
                    default:
                        break;
                }
                return;
        }
    }

    // Step from (x1, y1) toward (x2, y2): the longer axis moves 9, the other proportionally
    private static int[] computeVelocity(int x1, int y1, int x2, int y2, int speedMultiplier) {
        // Worked example: from (0, 0) to (30, 10) x is the longer axis, so dx is 9 and dy is 10 *
        // 9 / 30 = 3. Equal distances, including the same point, give steps of 9 on both axes, and
        // the result is scaled by speedMultiplier.
        int dx;
        int dy;
        if (Math.abs(x1 - x2) > Math.abs(y1 - y2)) {
            if (x2 < x1) {
                dx = -9;
            } else {
                dx = 9;
            }
            if (y2 < y1) {
                dy = -(Math.abs(y1 - y2) * 9 / Math.abs(x1 - x2));
            } else {
                dy = Math.abs(y1 - y2) * 9 / Math.abs(x1 - x2);
            }
        } else if (Math.abs(x1 - x2) < Math.abs(y1 - y2)) {
            if (y2 < y1) {
                dy = -9;
            } else {
                dy = 9;
            }
            if (x2 < x1) {
                dx = -(Math.abs(x1 - x2) * 9 / Math.abs(y1 - y2));
            } else {
                dx = Math.abs(x1 - x2) * 9 / Math.abs(y1 - y2);
            }
        } else {
            if (y2 < y1) {
                dy = -9;
            } else {
                dy = 9;
            }
            if (x2 < x1) {
                dx = -9;
            } else {
                dx = 9;
            }
        }
        return new int[]{dx * speedMultiplier, dy * speedMultiplier};
    }

    /**
     * Draws the player sprite. A plain player shows its 8-frame animation for the held key or aim,
     * mirrored for the right. A shielded player shows frame 7 until armor runs out, then a 9-frame
     * explosion after which the shield is gone. With no lives left it blinks the post-death sprite
     * for 30 frames.
     */
    private void drawPlayer(Graphics graphics) {
        if (lives > 0) {
            // Odd blinkTimer values draw nothing, which makes the player blink after a revival.
            if ((blinkTimer & 1) == 0) {
                if (!shielded) {
                    // Right takes priority over left; it uses the same frames 3 and 4 mirrored by
                    // drawSprite().
                    if (moveRightKeyPressed) {
                        animCounters[2]++;
                        if (animCounters[2] < 4) {
                            drawSprite(graphics, playerFrames[3], playerX, playerY, 3);
                            return;
                        }
                        if (animCounters[2] < 8) {
                            drawSprite(graphics, playerFrames[4], playerX, playerY, 3);
                            return;
                        }
                        drawSprite(graphics, playerFrames[3], playerX, playerY, 3);
                        animCounters[2] = 0;
                        return;
                    }
                    if (moveLeftKeyPressed) {
                        animCounters[1]++;
                        if (animCounters[1] < 4) {
                            graphics.drawImage(playerFrames[3], playerX, playerY, 3);
                            return;
                        }
                        if (animCounters[1] < 8) {
                            graphics.drawImage(playerFrames[4], playerX, playerY, 3);
                            return;
                        }
                        graphics.drawImage(playerFrames[3], playerX, playerY, 3);
                        animCounters[1] = 0;
                        return;
                    }
                    // The aimed frames cycle with the same counter pattern: frame A for counts 1
                    // to 3, frame B for 4 to 7, then back to A as the counter resets.
                    if (aimDirection == 0) {
                        animCounters[0]++;
                        if (animCounters[0] < 4) {
                            graphics.drawImage(playerFrames[0], playerX, playerY, 3);
                            return;
                        }
                        if (animCounters[0] < 8) {
                            graphics.drawImage(playerFrames[1], playerX, playerY, 3);
                            return;
                        }
                        if (animCounters[0] < 12) {
                            graphics.drawImage(playerFrames[2], playerX, playerY, 3);
                            return;
                        }
                        graphics.drawImage(playerFrames[0], playerX, playerY, 3);
                        animCounters[0] = 0;
                        return;
                    }
                    if (aimDirection == 1) {
                        animCounters[1]++;
                        if (animCounters[1] < 4) {
                            graphics.drawImage(playerFrames[3], playerX, playerY, 3);
                            return;
                        }
                        if (animCounters[1] < 8) {
                            graphics.drawImage(playerFrames[4], playerX, playerY, 3);
                            return;
                        }
                        graphics.drawImage(playerFrames[3], playerX, playerY, 3);
                        animCounters[1] = 0;
                        return;
                    }
                    if (aimDirection == 2) {
                        animCounters[2]++;
                        if (animCounters[2] < 4) {
                            drawSprite(graphics, playerFrames[3], playerX, playerY, 3);
                            return;
                        }
                        if (animCounters[2] < 8) {
                            drawSprite(graphics, playerFrames[4], playerX, playerY, 3);
                            return;
                        }
                        drawSprite(graphics, playerFrames[3], playerX, playerY, 3);
                        animCounters[2] = 0;
                        return;
                    }
                } else {
                    // armorHp reaches 0 only by deaths while shielded; the explosion below then
                    // ends the shield.
                    if (armorHp > 0) {
                        drawSprite(graphics, playerFrames[7], playerX, playerY, 3);
                        return;
                    }
                    // respawnTimer 1 to 4 shows explosion frame 0, 5 to 9 frame 1, and on 9 the
                    // shield is removed and the timer reset.
                    respawnTimer++;
                    if (respawnTimer < 5) {
                        graphics.drawImage(bigExplosionFrames[0], playerX, playerY, 3);
                        return;
                    }
                    if (respawnTimer < 9) {
                        graphics.drawImage(bigExplosionFrames[1], playerX, playerY, 3);
                        return;
                    }
                    if (respawnTimer < 10) {
                        graphics.drawImage(bigExplosionFrames[1], playerX, playerY, 3);
                        respawnTimer = 0;
                        shielded = false;
                        return;
                    }
                }
            }
        } else if (!shielded && !lastLifeLost && hintActive) {
            // After the last life the post-death sprite shows on even counts below 30, so it
            // blinks for about 30 frames and then stays hidden.
            respawnTimer++;
            if (respawnTimer < 30 && respawnTimer % 2 == 0) {
                graphics.drawImage(playerFrames[5], playerX, playerY + 10, 3);
            }
        }
    }

    /**
     * Shot types 0 to 4 map to shotFrames 1 to 5, so a new shot type needs a matching frame.
     */
    private void drawPlayerShots(Graphics graphics) {
        for (int i = 0; i < 20; i++) {
            if (playerShotActive[i]) {
                graphics.drawImage(shotFrames[shotType[i] + 1], shotX[i], shotY[i], 3);
            }
        }
    }

    /**
     * Draws one enemy: a live one animated by type and phase with any hit spark on top, a dying
     * one as explosions timed by enemyHitFlash. Types without a case below draw nothing.
     */
    private void drawEnemy(int enemyIndex, Graphics graphics) {
        if (enemyType[enemyIndex] == 0) {
            return;
        }
        int x = enemyX[enemyIndex];
        int y = enemyY[enemyIndex];
        if (enemyActive[enemyIndex]) {
            switch (enemyType[enemyIndex]) {
                case 1:
                    // Type 1 shows frame 0 while holding in phase 0, frames 3 and 4 while
                    // entering, frames 1 and 2 mirrored while moving left and unmirrored while
                    // moving right, each on a 6-frame cycle.
                    if (enemyPhase[enemyIndex] == 0) {
                        graphics.drawImage(enemyFramesA[0], x, y, 3);
                        break;
                    }
                    if (enemyPhase[enemyIndex] == 5) {
                        frameCountA[enemyIndex]++;
                        if (frameCountA[enemyIndex] < 3) {
                            graphics.drawImage(enemyFramesA[3], x, y, 3);
                            break;
                        }
                        if (frameCountA[enemyIndex] < 6) {
                            graphics.drawImage(enemyFramesA[4], x, y, 3);
                            break;
                        }
                        frameCountA[enemyIndex] = 0;
                        graphics.drawImage(enemyFramesA[3], x, y, 3);
                        break;
                    }
                    if (enemyPhase[enemyIndex] == 1) {
                        frameCountA[enemyIndex]++;
                        if (frameCountA[enemyIndex] < 3) {
                            drawSprite(graphics, enemyFramesA[1], x, y, 3);
                            break;
                        }
                        if (frameCountA[enemyIndex] < 6) {
                            drawSprite(graphics, enemyFramesA[2], x, y, 3);
                            break;
                        }
                        frameCountA[enemyIndex] = 0;
                        drawSprite(graphics, enemyFramesA[1], x, y, 3);
                        break;
                    }
                    if (enemyPhase[enemyIndex] == 2) {
                        frameCountA[enemyIndex]++;
                        if (frameCountA[enemyIndex] < 3) {
                            graphics.drawImage(enemyFramesA[1], x, y, 3);
                            break;
                        }
                        if (frameCountA[enemyIndex] < 6) {
                            graphics.drawImage(enemyFramesA[2], x, y, 3);
                            break;
                        }
                        frameCountA[enemyIndex] = 0;
                        graphics.drawImage(enemyFramesA[1], x, y, 3);
                    }
                    break;
                case 2:
                    if (enemyPhase[enemyIndex] == 0) {
                        graphics.drawImage(enemyFramesB[0], x, y, 3);
                        break;
                    }
                    if (enemyPhase[enemyIndex] == 5) {
                        frameCountB[enemyIndex]++;
                        if (frameCountB[enemyIndex] < 3) {
                            graphics.drawImage(enemyFramesB[3], x, y, 3);
                            break;
                        }
                        if (frameCountB[enemyIndex] < 6) {
                            graphics.drawImage(enemyFramesB[4], x, y, 3);
                            break;
                        }
                        frameCountB[enemyIndex] = 0;
                        graphics.drawImage(enemyFramesB[3], x, y, 3);
                        break;
                    }
                    if (enemyPhase[enemyIndex] == 1) {
                        frameCountB[enemyIndex]++;
                        if (frameCountB[enemyIndex] < 3) {
                            drawSprite(graphics, enemyFramesB[1], x, y, 3);
                            break;
                        }
                        if (frameCountB[enemyIndex] < 6) {
                            drawSprite(graphics, enemyFramesB[2], x, y, 3);
                            break;
                        }
                        frameCountB[enemyIndex] = 0;
                        drawSprite(graphics, enemyFramesB[1], x, y, 3);
                        break;
                    }
                    if (enemyPhase[enemyIndex] == 2) {
                        frameCountB[enemyIndex]++;
                        if (frameCountB[enemyIndex] < 3) {
                            graphics.drawImage(enemyFramesB[1], x, y, 3);
                            break;
                        }
                        if (frameCountB[enemyIndex] < 6) {
                            graphics.drawImage(enemyFramesB[2], x, y, 3);
                            break;
                        }
                        frameCountB[enemyIndex] = 0;
                        graphics.drawImage(enemyFramesB[1], x, y, 3);
                    }
                    break;
                case 3:
                    if (enemyPhase[enemyIndex] == 0) {
                        graphics.drawImage(enemyFramesC[0], x, y, 3);
                        break;
                    }
                    // The three phase tests use non-short-circuit |, which here gives the same
                    // result as ||.
                    if ((enemyPhase[enemyIndex] == 5) | (enemyPhase[enemyIndex] == 1)
                            | (enemyPhase[enemyIndex] == 2)) {
                        frameCountC[enemyIndex]++;
                        if (frameCountC[enemyIndex] < 3) {
                            graphics.drawImage(enemyFramesC[0], x, y, 3);
                            break;
                        }
                        if (frameCountC[enemyIndex] < 6) {
                            graphics.drawImage(enemyFramesC[1], x, y, 3);
                            break;
                        }
                        frameCountC[enemyIndex] = 0;
                        graphics.drawImage(enemyFramesC[0], x, y, 3);
                    }
                    break;
                case 4:
                    frameCountD[enemyIndex]++;
                    if (frameCountD[enemyIndex] < 3) {
                        graphics.drawImage(enemyFramesD[0], x, y, 3);
                        break;
                    }
                    if (frameCountD[enemyIndex] < 6) {
                        graphics.drawImage(enemyFramesD[1], x, y, 3);
                        break;
                    }
                    frameCountD[enemyIndex] = 0;
                    graphics.drawImage(enemyFramesD[0], x, y, 3);
                    break;
                case 5:
                case 7:
                    frameCountE[enemyIndex]++;
                    if (frameCountE[enemyIndex] < 2) {
                        graphics.drawImage(enemyFramesE[0], x, y, 3);
                        break;
                    }
                    if (frameCountE[enemyIndex] < 4) {
                        graphics.drawImage(enemyFramesE[1], x, y, 3);
                        break;
                    }
                    frameCountE[enemyIndex] = 0;
                    graphics.drawImage(enemyFramesE[0], x, y, 3);
                    break;
                case 6:
                case 8:
                    frameCountF[enemyIndex]++;
                    if (frameCountF[enemyIndex] < 2) {
                        graphics.drawImage(enemyFramesF[0], x, y, 3);
                        break;
                    }
                    if (frameCountF[enemyIndex] < 4) {
                        graphics.drawImage(enemyFramesF[1], x, y, 3);
                        break;
                    }
                    if (frameCountF[enemyIndex] < 6) {
                        graphics.drawImage(enemyFramesF[2], x, y, 3);
                        break;
                    }
                    frameCountF[enemyIndex] = 0;
                    graphics.drawImage(enemyFramesF[0], x, y, 3);
                    break;
                case 13:
                case 14:
                    // The tanks stand still in phase 0 and during the phase 4 barrage and roll
                    // only while sweeping or entering; the counter resets so a roll starts on
                    // frame 0.
                    if ((enemyPhase[enemyIndex] == 0) | (enemyPhase[enemyIndex] == 4)) {
                        graphics.drawImage(tankFrames[0], x, y, 3);
                        frameCountA[enemyIndex] = 0;
                        break;
                    }
                    frameCountA[enemyIndex]++;
                    if (frameCountA[enemyIndex] < 3) {
                        graphics.drawImage(tankFrames[0], x, y, 3);
                        break;
                    }
                    if (frameCountA[enemyIndex] < 6) {
                        graphics.drawImage(tankFrames[1], x, y, 3);
                        break;
                    }
                    frameCountA[enemyIndex] = 0;
                    graphics.drawImage(tankFrames[0], x, y, 3);
                    break;
                case 15:
                    if ((enemyPhase[enemyIndex] == 0) | (enemyPhase[enemyIndex] == 4)) {
                        graphics.drawImage(truckFrames[0], x, y, 3);
                        frameCountA[enemyIndex] = 0;
                        break;
                    }
                    frameCountA[enemyIndex]++;
                    if (frameCountA[enemyIndex] < 3) {
                        graphics.drawImage(truckFrames[0], x, y, 3);
                        break;
                    }
                    if (frameCountA[enemyIndex] < 6) {
                        graphics.drawImage(truckFrames[1], x, y, 3);
                        break;
                    }
                    frameCountA[enemyIndex] = 0;
                    graphics.drawImage(truckFrames[0], x, y, 3);
                    break;
                case 16:
                    frameCountE[enemyIndex]++;
                    if (frameCountE[enemyIndex] < 2) {
                        graphics.drawImage(cruiserFrames[0], x, y, 3);
                        break;
                    }
                    if (frameCountE[enemyIndex] < 4) {
                        graphics.drawImage(cruiserFrames[1], x, y, 3);
                        break;
                    }
                    frameCountE[enemyIndex] = 0;
                    graphics.drawImage(cruiserFrames[0], x, y, 3);
                    break;
                default:
                    break;
            }
            // A hit shows spark frame 0, then frame 1, then clears the flag; run() also clears it
            // each play tick.
            if (enemyHitRecently[enemyIndex]) {
                enemyHitTimer[enemyIndex]++;
                if (enemyHitTimer[enemyIndex] < 2) {
                    graphics.drawImage(hitSparkFrames[0], x, y, 3);
                    return;
                }
                if (enemyHitTimer[enemyIndex] < 3) {
                    graphics.drawImage(hitSparkFrames[1], x, y, 3);
                    return;
                }
                enemyHitTimer[enemyIndex] = 0;
                enemyHitRecently[enemyIndex] = false;
            }
            return;
        }
        // enemyHitFlash runs 0 to 9 before updateEnemies() frees the slot, so it selects the
        // explosion frame.
        int flash = enemyHitFlash[enemyIndex];
        switch (enemyType[enemyIndex]) {
            case 1:
            case 2:
            case 4:
            case 15:
                // Small types show three bursts: the main one steps a frame per count from flash
                // 2; the one at (+25, +25) starts two counts later; the one at -20 starts one
                // count later. At flash 5 they show frames 4, 2 and 3.
                if (flash < 2) {
                    graphics.drawImage(explosionFrames[0], x, y, 3);
                } else if (flash < 3) {
                    graphics.drawImage(explosionFrames[1], x, y, 3);
                } else if (flash < 4) {
                    graphics.drawImage(explosionFrames[2], x, y, 3);
                } else if (flash < 5) {
                    graphics.drawImage(explosionFrames[3], x, y, 3);
                } else if (flash < 6) {
                    graphics.drawImage(explosionFrames[4], x, y, 3);
                } else if (flash < 7) {
                    graphics.drawImage(explosionFrames[5], x, y, 3);
                } else if (flash < 8) {
                    graphics.drawImage(explosionFrames[6], x, y, 3);
                } else if (flash < 9) {
                    graphics.drawImage(explosionFrames[7], x, y, 3);
                }
                if (flash < 4) {
                    graphics.drawImage(explosionFrames[0], x + 25, y + 25, 3);
                } else if (flash < 5) {
                    graphics.drawImage(explosionFrames[1], x + 25, y + 25, 3);
                } else if (flash < 6) {
                    graphics.drawImage(explosionFrames[2], x + 25, y + 25, 3);
                } else if (flash < 7) {
                    graphics.drawImage(explosionFrames[3], x + 25, y + 25, 3);
                } else if (flash < 8) {
                    graphics.drawImage(explosionFrames[4], x + 25, y + 25, 3);
                } else if (flash < 9) {
                    graphics.drawImage(explosionFrames[5], x + 25, y + 25, 3);
                } else if (flash < 10) {
                    graphics.drawImage(explosionFrames[6], x + 25, y + 25, 3);
                } else if (flash < 11) {
                    graphics.drawImage(explosionFrames[7], x + 25, y + 25, 3);
                }
                if (flash < 3) {
                    graphics.drawImage(explosionFrames[0], x - 20, y, 3);
                } else if (flash < 4) {
                    graphics.drawImage(explosionFrames[1], x - 20, y, 3);
                } else if (flash < 5) {
                    graphics.drawImage(explosionFrames[2], x - 20, y, 3);
                } else if (flash < 6) {
                    graphics.drawImage(explosionFrames[3], x - 20, y, 3);
                } else if (flash < 7) {
                    graphics.drawImage(explosionFrames[4], x - 20, y, 3);
                } else if (flash < 8) {
                    graphics.drawImage(explosionFrames[5], x - 20, y, 3);
                } else if (flash < 9) {
                    graphics.drawImage(explosionFrames[6], x - 20, y, 3);
                } else if (flash < 10) {
                    graphics.drawImage(explosionFrames[7], x - 20, y, 3);
                }
                break;
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 13:
            case 14:
                // Large types show big explosion frames that change every two counts at three
                // spots, all in step; frame 6 needs flash 13, past the 10 at which the slot is
                // freed.
                if (flash < 3) {
                    graphics.drawImage(bigExplosionFrames[0], x, y, 3);
                } else if (flash < 5) {
                    graphics.drawImage(bigExplosionFrames[1], x, y, 3);
                } else if (flash < 7) {
                    graphics.drawImage(bigExplosionFrames[2], x, y, 3);
                } else if (flash < 9) {
                    graphics.drawImage(bigExplosionFrames[3], x, y, 3);
                } else if (flash < 11) {
                    graphics.drawImage(bigExplosionFrames[4], x, y, 3);
                } else if (flash < 13) {
                    graphics.drawImage(bigExplosionFrames[5], x, y, 3);
                } else if (flash < 15) {
                    graphics.drawImage(bigExplosionFrames[6], x, y, 3);
                }
                if (flash < 3) {
                    graphics.drawImage(bigExplosionFrames[0], x + 20, y + 10, 3);
                } else if (flash < 5) {
                    graphics.drawImage(bigExplosionFrames[1], x + 20, y + 10, 3);
                } else if (flash < 7) {
                    graphics.drawImage(bigExplosionFrames[2], x + 20, y + 10, 3);
                } else if (flash < 9) {
                    graphics.drawImage(bigExplosionFrames[3], x + 20, y + 10, 3);
                } else if (flash < 11) {
                    graphics.drawImage(bigExplosionFrames[4], x + 20, y + 10, 3);
                } else if (flash < 13) {
                    graphics.drawImage(bigExplosionFrames[5], x + 20, y + 10, 3);
                } else if (flash < 15) {
                    graphics.drawImage(bigExplosionFrames[6], x + 20, y + 10, 3);
                }
                if (flash < 3) {
                    graphics.drawImage(bigExplosionFrames[0], x - 20, y + 30, 3);
                } else if (flash < 5) {
                    graphics.drawImage(bigExplosionFrames[1], x - 20, y + 30, 3);
                } else if (flash < 7) {
                    graphics.drawImage(bigExplosionFrames[2], x - 20, y + 30, 3);
                } else if (flash < 9) {
                    graphics.drawImage(bigExplosionFrames[3], x - 20, y + 30, 3);
                } else if (flash < 11) {
                    graphics.drawImage(bigExplosionFrames[4], x - 20, y + 30, 3);
                } else if (flash < 13) {
                    graphics.drawImage(bigExplosionFrames[5], x - 20, y + 30, 3);
                } else if (flash < 15) {
                    graphics.drawImage(bigExplosionFrames[6], x - 20, y + 30, 3);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws each live obstacle by type, with its wrecked frame once hp reaches 0, plus a hit spark
     * on types 7, 8, 11 and 13. A destroyed type 11 plays its explosion and frees its own slot
     * here.
     */
    private void drawItems(Graphics graphics) {
        for (int i = 0; i < 20; i++) {
            if (itemType[i] != 0 && itemActive[i]) {
                switch (itemType[i]) {
                    case 7:
                        // Walls are drawn centred at x and lowered by half the image height minus
                        // 15.
                        graphics.drawImage(wallImageA[0], itemX[i], itemY[i] + wallImageA[0].getHeight() / 2 - 15, 3);
                        if (itemHit[i]) {
                            itemHitTimer[i]++;
                            if (itemHitTimer[i] < 2) {
                                graphics.drawImage(hitSparkFrames[0], itemX[i] + 10, itemY[i] + 15, 3);
                                break;
                            }
                            if (itemHitTimer[i] < 3) {
                                graphics.drawImage(hitSparkFrames[1], itemX[i] + 10, itemY[i] + 15, 3);
                                break;
                            }
                            itemHitTimer[i] = 0;
                            itemHit[i] = false;
                        }
                        break;
                    case 8:
                        graphics.drawImage(wallImageB[0], itemX[i], itemY[i] + wallImageB[0].getHeight() / 2 - 15, 3);
                        if (itemHit[i]) {
                            itemHitTimer[i]++;
                            if (itemHitTimer[i] < 2) {
                                graphics.drawImage(hitSparkFrames[0], itemX[i] + 10, itemY[i] + 15, 3);
                                break;
                            }
                            if (itemHitTimer[i] < 3) {
                                graphics.drawImage(hitSparkFrames[1], itemX[i] + 10, itemY[i] + 15, 3);
                                break;
                            }
                            if (itemHitTimer[i] < 4) {
                                graphics.drawImage(hitSparkFrames[2], itemX[i] + 10, itemY[i] + 15, 3);
                                break;
                            }
                            itemHitTimer[i] = 0;
                            itemHit[i] = false;
                        }
                        break;
                    case 9:
                        if (itemHp[i] <= 0) {
                            graphics.drawImage(bossFrames[1], itemX[i], itemY[i] + bossFrames[0].getHeight() / 2, 3);
                            break;
                        }
                        graphics.drawImage(bossFrames[0], itemX[i], itemY[i] + bossFrames[0].getHeight() / 2, 3);
                        break;
                    case 10:
                        if (itemHp[i] <= 0) {
                            graphics.drawImage(bossFrames[1], itemX[i], itemY[i] + bossFrames[0].getHeight() / 2, 3);
                            break;
                        }
                        graphics.drawImage(mineImage[0], itemX[i], itemY[i] + mineImage[0].getHeight() / 2, 3);
                        break;
                    case 11:
                        // A destroyed type 11 shows big explosion frame 0 for counts 1 to 3 and
                        // frame 1 for 4 to 8; the ninth draw frees the slot.
                        if (itemHp[i] <= 0) {
                            itemDeathTimer[i]++;
                            if (itemDeathTimer[i] < 4) {
                                graphics.drawImage(bigExplosionFrames[0], itemX[i], itemY[i] + bigBombImage[0].getHeight() / 2, 3);
                            } else if (itemDeathTimer[i] < 8) {
                                graphics.drawImage(bigExplosionFrames[1], itemX[i], itemY[i] + bigBombImage[0].getHeight() / 2, 3);
                            } else if (itemDeathTimer[i] < 9) {
                                graphics.drawImage(bigExplosionFrames[1], itemX[i], itemY[i] + bigBombImage[0].getHeight() / 2, 3);
                                itemDeathTimer[i] = 0;
                                itemType[i] = 0;
                                itemActive[i] = false;
                            }
                        } else {
                            graphics.drawImage(bigBombImage[0], itemX[i], itemY[i] + bigBombImage[0].getHeight() / 2, 3);
                        }
                        if (itemHit[i]) {
                            itemHitTimer[i]++;
                            if (itemHitTimer[i] < 2) {
                                graphics.drawImage(hitSparkFrames[0], itemX[i] + bigBombImage[0].getWidth() / 2,
                                        itemY[i] + bigBombImage[0].getHeight() / 2, 3);
                                break;
                            }
                            if (itemHitTimer[i] < 3) {
                                graphics.drawImage(hitSparkFrames[1], itemX[i] + bigBombImage[0].getWidth() / 2,
                                        itemY[i] + bigBombImage[0].getHeight() / 2, 3);
                                break;
                            }
                            itemHitTimer[i] = 0;
                            itemHit[i] = false;
                        }
                        break;
                    case 12:
                        if (itemHp[i] <= 0) {
                            graphics.drawImage(turretFrames[1], itemX[i], itemY[i] + bossFrames[0].getHeight() / 2, 3);
                            break;
                        }
                        graphics.drawImage(turretFrames[0], itemX[i], itemY[i] + turretFrames[0].getHeight() / 2, 3);
                        break;
                    case 13:
                        if (itemHp[i] <= 0) {
                            graphics.drawImage(cannonFrames[1], itemX[i], itemY[i] + bossFrames[0].getHeight() / 2, 3);
                        } else {
                            graphics.drawImage(cannonFrames[0], itemX[i], itemY[i] + cannonFrames[0].getHeight() / 2, 3);
                        }
                        if (itemHit[i]) {
                            itemHitTimer[i]++;
                            if (itemHitTimer[i] < 2) {
                                graphics.drawImage(hitSparkFrames[0], itemX[i] + cannonFrames[0].getWidth() / 2,
                                        itemY[i] + cannonFrames[0].getHeight() / 2, 3);
                                break;
                            }
                            if (itemHitTimer[i] < 3) {
                                graphics.drawImage(hitSparkFrames[1], itemX[i] + cannonFrames[0].getWidth() / 2,
                                        itemY[i] + cannonFrames[0].getHeight() / 2, 3);
                                break;
                            }
                            itemHitTimer[i] = 0;
                            itemHit[i] = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Moves obstacles one pixel per repaint while scrolling runs, and frees those more than 20
     * pixels below the bottom. Inactive ones with a type are counted out for 18 frames and then
     * freed.
     */
    private void updateItems() {
        for (int i = 0; i < 20; i++) {
            if (itemType[i] != 0 && !itemActive[i]) {
                itemDeathTimer[i]++;
                if (itemDeathTimer[i] > 18) {
                    itemType[i] = 0;
                }
            } else {
                if (!scrollStopped && !levelScriptDone) {
                    itemY[i]++;
                }
                if (itemY[i] > screenHeight + 20) {
                    itemType[i] = 0;
                }
            }
        }
    }

    /**
     * Advances each enemy by one tick. A dying enemy only counts its explosion; a live one follows
     * its type's movement and firing pattern. Several phase blocks run in sequence, so a phase
     * change can also run the next phase's step in the same tick.
     */
    private void updateEnemies() {
        for (int i = 0; i < 20; i++) {
            if (enemyType[i] != 0 && !enemyActive[i]) {
                enemyHitFlash[i]++;
                if (enemyHitFlash[i] >= 10) {
                    enemyType[i] = 0;
                }
                continue;
            }
            switch (enemyType[i]) {
                case 0:
                    break;
                // Type 1 with subState 0 enters falling 3 pixels per tick for 49 ticks, then
                // sweeps right and down for 36 ticks if it is in the right half, then left for 21
                // ticks, then holds for 11 ticks and enters again.
                case 1:
                    if (enemySubState[i] == 0) {
                        if (enemyPhase[i] == 5) {
                            enemyTimerB[i]++;
                            if (enemyTimerB[i] < 50) {
                                enemyY[i] += 3;
                            } else {
                                enemyTimerB[i] = 0;
                                if (enemyX[i] > screenWidth / 2) {
                                    enemyPhase[i] = 2;
                                } else {
                                    enemyPhase[i] = 1;
                                }
                            }
                        }
                        if (enemyPhase[i] == 2) {
                            enemyTimerB[i]++;
                            enemyX[i] += 2;
                            enemyY[i]++;
                            if (enemyTimerB[i] > 35) {
                                enemyTimerB[i] = 0;
                                enemyPhase[i] = 1;
                            }
                        }
                        if (enemyPhase[i] == 1) {
                            enemyTimerB[i]++;
                            enemyX[i] -= 2;
                            if (enemyTimerB[i] > 20) {
                                enemyTimerB[i] = 0;
                                enemyPhase[i] = 0;
                            }
                        }
                        if (enemyPhase[i] == 0) {
                            enemyTimerB[i]++;
                            if (enemyTimerB[i] > 10) {
                                enemyTimerB[i] = 0;
                                enemyPhase[i] = 5;
                            }
                        }
                        if (enemyY[i] > screenHeight) {
                            enemyType[i] = 0;
                        }
                    }
                    // Outside phase 0 it fires an aimed type 2 bullet every 20 ticks (the timer
                    // goes from -10 back to 10) at half speed, 4 pixels per tick on the longer
                    // axis.
                    enemyShotTimer[i]++;
                    if (enemyShotTimer[i] >= 10 && enemyPhase[i] != 0) {
                        tempVelocity = computeVelocity(enemyX[i], enemyY[i], playerX, playerY, 1);
                        addBullet(2, enemyX[i], enemyY[i], tempVelocity[0] / 2, tempVelocity[1] / 2);
                        enemyShotTimer[i] = -10;
                    }
                    break;
                // Type 2 follows type 1's entry and sweeps but then holds in phase 0, drifting
                // down with the scroll and firing straight down; it leaves 10 pixels below the
                // bottom.
                case 2:
                    if (enemySubState[i] == 0) {
                        if (enemyPhase[i] == 5) {
                            enemyTimerB[i]++;
                            if (enemyTimerB[i] < 50) {
                                enemyY[i] += 3;
                            } else {
                                enemyTimerB[i] = 0;
                                if (enemyX[i] > screenWidth / 2) {
                                    enemyPhase[i] = 2;
                                } else {
                                    enemyPhase[i] = 1;
                                }
                            }
                        }
                        if (enemyPhase[i] == 2) {
                            enemyTimerB[i]++;
                            enemyX[i] += 2;
                            enemyY[i]++;
                            if (enemyTimerB[i] > 35) {
                                enemyTimerB[i] = 0;
                                enemyPhase[i] = 0;
                            }
                        }
                        if (enemyPhase[i] == 1) {
                            enemyTimerB[i]++;
                            enemyX[i] -= 2;
                            if (enemyTimerB[i] > 20) {
                                enemyTimerB[i] = 0;
                                enemyPhase[i] = 0;
                            }
                        }
                        if (enemyPhase[i] == 0) {
                            // In phase 0 the timer is advanced both here and below, so it climbs 2
                            // per tick and a straight shot comes every 10 ticks.
                            enemyShotTimer[i]++;
                            if (enemyShotTimer[i] >= 10) {
                                addBullet(0, enemyX[i], enemyY[i], 0, 4);
                                enemyShotTimer[i] = -10;
                            }
                            if (!scrollStopped) {
                                enemyY[i]++;
                            }
                        }
                        if (enemyY[i] > screenHeight + 10) {
                            enemyType[i] = 0;
                        }
                    }
                    enemyShotTimer[i]++;
                    if (enemyShotTimer[i] >= 10 && enemyPhase[i] != 0) {
                        // Multiplying by 4 and dividing by 4 leaves the step unchanged, so this
                        // aimed shot moves 9 pixels per tick on the longer axis.
                        tempVelocity = computeVelocity(enemyX[i], enemyY[i], playerX, playerY, 4);
                        addBullet(0, enemyX[i], enemyY[i], tempVelocity[0] / 4, tempVelocity[1] / 4);
                        enemyShotTimer[i] = -14;
                    }
                    break;
                // Type 3 enters for 49 ticks and then holds in phase 0, firing straight down and
                // drifting with the scroll.
                case 3:
                    if (enemySubState[i] == 0) {
                        if (enemyPhase[i] == 5) {
                            enemyTimerB[i]++;
                            if (enemyTimerB[i] < 50) {
                                enemyY[i] += 3;
                            } else {
                                enemyPhase[i] = 0;
                            }
                        }
                        if (enemyPhase[i] == 2) {
                            enemyTimerB[i]++;
                            enemyX[i] += 2;
                            enemyY[i]++;
                            if (enemyTimerB[i] > 35) {
                                enemyTimerB[i] = 0;
                                enemyPhase[i] = 1;
                            }
                        }
                        if (enemyPhase[i] == 1) {
                            enemyTimerB[i]++;
                            enemyX[i] -= 2;
                            if (enemyTimerB[i] > 20) {
                                enemyTimerB[i] = 0;
                                enemyPhase[i] = 0;
                            }
                        }
                        if (enemyPhase[i] == 0) {
                            enemyShotTimer[i]++;
                            if (enemyShotTimer[i] >= 10) {
                                addBullet(0, enemyX[i], enemyY[i], 0, 4);
                                enemyShotTimer[i] = -10;
                            }
                            if (!scrollStopped) {
                                enemyY[i]++;
                            }
                        }
                        if (enemyY[i] > screenHeight) {
                            enemyType[i] = 0;
                        }
                    }
                    enemyShotTimer[i]++;
                    if (enemyShotTimer[i] >= 10 && enemyPhase[i] != 0) {
                        // Multiplying by 4 and halving gives 18 pixels per tick on the longer
                        // axis, twice type 2's aimed shot.
                        tempVelocity = computeVelocity(enemyX[i], enemyY[i], playerX, playerY, 4);
                        addBullet(0, enemyX[i], enemyY[i], tempVelocity[0] / 2, tempVelocity[1] / 2);
                        enemyShotTimer[i] = -10;
                    }
                    break;
                // Type 4 drifts with the scroll and fires a type 2 bullet straight down every 10
                // ticks, 6 pixels left of centre; it is removed, and counted, 30 pixels below the
                // bottom.
                case 4:
                    if (!scrollStopped) {
                        enemyY[i]++;
                    }
                    enemyTimer[i]++;
                    if (enemyTimer[i] % 10 == 0) {
                        addBullet(2, enemyX[i] - 6, enemyY[i], 0, 5);
                    }
                    if (enemyY[i] >= screenHeight + 30) {
                        removeEnemy(i);
                    }
                    break;
                // Type 5 falls 2 pixels per tick while scrolling runs; type 6 below falls even
                // while it is stopped. Both fire a type 1 bullet straight down every 30 ticks.
                case 5:
                    if (!scrollStopped) {
                        enemyY[i] += 2;
                    }
                    enemyTimer[i]++;
                    if (enemyY[i] >= screenHeight + 46) {
                        enemyType[i] = 0;
                    }
                    if (enemyTimer[i] % 30 == 0) {
                        addBullet(1, enemyX[i], enemyY[i], 0, 4);
                    }
                    break;
                case 6:
                    enemyY[i] += 2;
                    enemyTimer[i]++;
                    if (enemyY[i] >= screenHeight + 46) {
                        enemyType[i] = 0;
                    }
                    if (enemyTimer[i] % 30 == 0) {
                        addBullet(1, enemyX[i], enemyY[i], 0, 4);
                    }
                    break;
                // Types 7 and 8 drift with the scroll, fire straight down every 22 or 23 ticks,
                // and every 32 ticks add an aimed type 1 bullet at half speed.
                case 7:
                    if (!scrollStopped) {
                        enemyY[i]++;
                    }
                    enemyTimer[i]++;
                    if (enemyY[i] >= screenHeight + 46) {
                        enemyType[i] = 0;
                    }
                    if (enemyTimer[i] % 22 == 0) {
                        addBullet(1, enemyX[i], enemyY[i], 0, 4);
                    }
                    if (enemyTimer[i] % 32 == 0) {
                        tempVelocity = computeVelocity(enemyX[i], enemyY[i], playerX, playerY, 1);
                        addBullet(1, enemyX[i], enemyY[i], tempVelocity[0] / 2, tempVelocity[1] / 2);
                        enemyShotTimer[i] = -10;
                    }
                    break;
                case 8:
                    if (!scrollStopped) {
                        enemyY[i]++;
                    }
                    enemyTimer[i]++;
                    if (enemyY[i] >= screenHeight + 46) {
                        enemyType[i] = 0;
                    }
                    if (enemyTimer[i] % 23 == 0) {
                        addBullet(1, enemyX[i], enemyY[i], 0, 4);
                    }
                    if (enemyTimer[i] % 32 == 0) {
                        tempVelocity = computeVelocity(enemyX[i], enemyY[i], playerX, playerY, 1);
                        addBullet(1, enemyX[i], enemyY[i], tempVelocity[0] / 2, tempVelocity[1] / 2);
                        enemyShotTimer[i] = -10;
                    }
                    break;
                // Type 13 descends to y 40 and holds in phase 0, firing twin type 3 bullets 18
                // pixels either side every 11 ticks. In phase 4 it fires a type 4 bullet every 20
                // ticks and after five picks a sweep toward the far side; sweeps move 2 pixels per
                // tick to x 40 or width - 40, firing twins every 15 ticks.
                case 13:
                    if (enemyPhase[i] == 5) {
                        if (enemyY[i] < 40) {
                            enemyY[i]++;
                        } else {
                            enemyPhase[i] = 0;
                        }
                    }
                    if (enemyPhase[i] == 2) {
                        if (enemyX[i] < screenWidth - 40) {
                            enemyX[i] += 2;
                            enemySubState[i]++;
                            if (enemySubState[i] >= 10) {
                                addBullet(3, enemyX[i] - 18, enemyY[i] + 3, 0, 4);
                                addBullet(3, enemyX[i] + 18, enemyY[i] + 3, 0, 4);
                                enemySubState[i] = -5;
                            }
                        } else {
                            enemyPhase[i] = 4;
                        }
                    }
                    if (enemyPhase[i] == 1) {
                        if (enemyX[i] > 40) {
                            enemyX[i] -= 2;
                            enemySubState[i]++;
                            if (enemySubState[i] >= 10) {
                                addBullet(3, enemyX[i] - 18, enemyY[i] + 3, 0, 4);
                                addBullet(3, enemyX[i] + 18, enemyY[i] + 3, 0, 4);
                                enemySubState[i] = -5;
                            }
                        } else {
                            enemyPhase[i] = 4;
                        }
                    }
                    if (enemyPhase[i] == 0) {
                        enemyShotTimer[i]++;
                        if (enemyShotTimer[i] >= 10) {
                            addBullet(3, enemyX[i] - 18, enemyY[i] + 3, 0, 4);
                            addBullet(3, enemyX[i] + 18, enemyY[i] + 3, 0, 4);
                            enemyShotTimer[i] = -1;
                        }
                    }
                    if (enemyPhase[i] == 4) {
                        enemyTimer[i]++;
                        if (enemyTimer[i] >= 10) {
                            addBullet(4, enemyX[i] + 10, enemyY[i], 0, 4);
                            enemyTimer[i] = -10;
                            enemyTimerB[i]++;
                            if (enemyTimerB[i] > 4) {
                                if (enemyX[i] > screenWidth / 2) {
                                    enemyPhase[i] = 1;
                                } else {
                                    enemyPhase[i] = 2;
                                }
                                enemyTimerB[i] = 0;
                            }
                        }
                    }
                    break;
                // Type 14 uses type 13's phases but leaves phase 0 for a left sweep after nine
                // volleys; in stage 3 its rightward sweep stops 20 pixels sooner, at width - 60.
                case 14:
                    if (enemyPhase[i] == 5) {
                        if (enemyY[i] < 40) {
                            enemyY[i]++;
                        } else {
                            enemyPhase[i] = 0;
                        }
                    }
                    if (enemyPhase[i] == 2) {
                        if (stage != 3) {
                            if (enemyX[i] < screenWidth - 40) {
                                enemyX[i] += 2;
                                enemySubState[i]++;
                                if (enemySubState[i] >= 10) {
                                    addBullet(3, enemyX[i] - 18, enemyY[i] + 3, 0, 4);
                                    addBullet(3, enemyX[i] + 18, enemyY[i] + 3, 0, 4);
                                    enemySubState[i] = -5;
                                }
                            } else {
                                enemyPhase[i] = 4;
                            }
                        } else if (enemyX[i] < screenWidth - 60) {
                            enemyX[i] += 2;
                            enemySubState[i]++;
                            if (enemySubState[i] >= 10) {
                                addBullet(3, enemyX[i] - 18, enemyY[i] + 3, 0, 4);
                                addBullet(3, enemyX[i] + 18, enemyY[i] + 3, 0, 4);
                                enemySubState[i] = -5;
                            }
                        } else {
                            enemyPhase[i] = 4;
                        }
                    }
                    if (enemyPhase[i] == 1) {
                        if (enemyX[i] > 40) {
                            enemyX[i] -= 2;
                            enemySubState[i]++;
                            if (enemySubState[i] >= 10) {
                                addBullet(3, enemyX[i] - 18, enemyY[i] + 3, 0, 4);
                                addBullet(3, enemyX[i] + 18, enemyY[i] + 3, 0, 4);
                                enemySubState[i] = -5;
                            }
                        } else {
                            enemyPhase[i] = 4;
                        }
                    }
                    if (enemyPhase[i] == 0) {
                        enemyShotTimer[i]++;
                        if (enemyShotTimer[i] >= 10) {
                            addBullet(3, enemyX[i] - 18, enemyY[i] + 3, 0, 4);
                            addBullet(3, enemyX[i] + 18, enemyY[i] + 3, 0, 4);
                            enemyShotTimer[i] = -1;
                            enemyTimerB[i]++;
                            if (enemyTimerB[i] > 8) {
                                enemyPhase[i] = 1;
                                enemyTimerB[i] = 0;
                            }
                        }
                    }
                    if (enemyPhase[i] == 4) {
                        enemyTimer[i]++;
                        if (enemyTimer[i] >= 10) {
                            addBullet(4, enemyX[i] + 10, enemyY[i], 0, 4);
                            enemyTimer[i] = -10;
                            enemyTimerB[i]++;
                            if (enemyTimerB[i] > 4) {
                                if (enemyX[i] > screenWidth / 2) {
                                    enemyPhase[i] = 1;
                                } else {
                                    enemyPhase[i] = 2;
                                }
                                enemyTimerB[i] = 0;
                            }
                        }
                    }
                    break;
                // Type 15 sweeps firing rings: nine pairs of type 6 bullets from points 18 pixels
                // either side, with the right point's y steps negated, a ring every 25 ticks. In
                // phases 0 and 4 it fires a type 2 bullet straight down every 9 ticks.
                case 15:
                    if (enemyPhase[i] == 5) {
                        if (enemyY[i] < 40) {
                            enemyY[i]++;
                        } else {
                            enemyPhase[i] = 0;
                        }
                    }
                    if (enemyPhase[i] == 2) {
                        if (enemyX[i] < screenWidth - 40) {
                            enemyX[i] += 2;
                            enemySubState[i]++;
                            if (enemySubState[i] >= 10) {
                                for (int k = 0; k < 9; k++) {
                                    // k << 1 reads the even table entries 0 to 16, giving nine x
                                    // and y step pairs per side.
                                    addBullet(6, enemyX[i] - 18, enemyY[i] + 3, -sinTable[k << 1], cosTable[k << 1]);
                                    addBullet(6, enemyX[i] + 18, enemyY[i] + 3, -sinTable[k << 1], -cosTable[k << 1]);
                                }
                                enemySubState[i] = -15;
                            }
                        } else {
                            enemyPhase[i] = 4;
                        }
                    }
                    if (enemyPhase[i] == 1) {
                        if (enemyX[i] > 40) {
                            enemyX[i] -= 2;
                            enemySubState[i]++;
                            if (enemySubState[i] >= 10) {
                                for (int k = 0; k < 9; k++) {
                                    addBullet(6, enemyX[i] - 18, enemyY[i] + 3, -sinTable[k << 1], cosTable[k << 1]);
                                    addBullet(6, enemyX[i] + 18, enemyY[i] + 3, -sinTable[k << 1], -cosTable[k << 1]);
                                }
                                enemySubState[i] = -15;
                            }
                        } else {
                            enemyPhase[i] = 4;
                        }
                    }
                    if (enemyPhase[i] == 0) {
                        enemyShotTimer[i]++;
                        if (enemyShotTimer[i] >= 10) {
                            addBullet(2, enemyX[i], enemyY[i] + 3, 0, 4);
                            enemyShotTimer[i] = 1;
                            enemyTimerB[i]++;
                            if (enemyTimerB[i] > 8) {
                                enemyPhase[i] = 1;
                                enemyTimerB[i] = 0;
                            }
                        }
                    }
                    if (enemyPhase[i] == 4) {
                        enemyTimer[i]++;
                        if (enemyTimer[i] >= 10) {
                            addBullet(2, enemyX[i], enemyY[i], 0, 4);
                            enemyTimer[i] = 1;
                            enemyTimerB[i]++;
                            if (enemyTimerB[i] > 4) {
                                if (enemyX[i] > screenWidth / 2) {
                                    enemyPhase[i] = 1;
                                } else {
                                    enemyPhase[i] = 2;
                                }
                                enemyTimerB[i] = 0;
                            }
                        }
                    }
                    break;
                // Type 16 descends while y is under screenWidth / 2 - 10, 150 at width 320, then
                // fires a nine-bullet ring every 45 ticks and a bursting type 4 bullet every 41
                // ticks.
                case 16:
                    if (enemyY[i] < screenWidth / 2 - 10) {
                        enemyY[i]++;
                        break;
                    }
                    enemySubState[i]++;
                    enemyTimer[i]++;
                    if (enemySubState[i] >= 10) {
                        for (int k = 0; k < 9; k++) {
                            addBullet(6, enemyX[i], enemyY[i] - 3, -sinTable[k << 1], cosTable[k << 1]);
                        }
                        enemySubState[i] = -35;
                    }
                    if (enemyTimer[i] > 30) {
                        addBullet(4, enemyX[i], enemyY[i], 0, 4);
                        enemyTimer[i] = -10;
                    }
                    break;
                default:
                    // Types with no case here fall 6 pixels per tick and are removed, and counted,
                    // 16 pixels below the bottom.
                    enemyY[i] += 6;
                    if (enemyY[i] >= screenHeight + 16) {
                        removeEnemy(i);
                    }
                    break;
            }
        }
    }

    /**
     * Moves every player shot in two passes per tick, so a shot climbs 16 pixels per tick, and
     * tests it against enemies and obstacles after each move. Hit boxes are half the size plus 4
     * pixels on each axis.
     */
    private void updatePlayerShots() {
        for (int pass = 0; pass < 2; pass++) {
            for (int k = 0; k < 20; k++) {
                if (playerShotActive[k]) {
                    shotX[k] += shotDX[k];
                    shotY[k] += shotDY[k];
                    if (shotX[k] < -10) {
                        playerShotActive[k] = false;
                    }
                    if (shotX[k] > screenWidth + 10) {
                        playerShotActive[k] = false;
                    }
                    if (shotY[k] < 0) {
                        playerShotActive[k] = false;
                    }
                    if (shotY[k] > screenHeight + 10) {
                        playerShotActive[k] = false;
                    }
                    for (int m = 0; m < 20; m++) {
                        if (enemyType[m] != 0 && enemyActive[m]
                                && Math.abs(enemyX[m] - shotX[k]) <= (enemyWidth[m] >> 1) + 4
                                && Math.abs(enemyY[m] - shotY[k]) <= (enemyHeight[m] >> 1) + 4) {
                            enemyHitRecently[m] = true;
                            playerShotActive[k] = false;
                            // Damage per hit is 1, plus 1 on even weapon levels, plus 10 while
                            // shielded: a 13 hp type 5 takes seven hits at weapon level 2 and two
                            // while shielded.
                            if (shielded) {
                                enemyHp[m] -= 10;
                            }
                            enemyHp[m]--;
                            if (weaponLevel % 2 == 0) {
                                enemyHp[m]--;
                            }
                            // A destroyed enemy stops being active and explodes. Its points are
                            // added, its pickup starts in the same slot, and boss types set the
                            // stage-end flags.
                            if (enemyHp[m] <= 0) {
                                enemyActive[m] = false;
                                addScore(enemyScore[m]);
                                if (dropType[m] != 0) {
                                    pickupActive[m] = true;
                                    pickupX[m] = enemyX[m];
                                    pickupY[m] = enemyY[m];
                                    pickupAge[m] = 0;
                                }
                                if (enemyType[m] == 14 && stage != 3) {
                                    bossKillFlag = true;
                                }
                                if (enemyType[m] == 15) {
                                    bossKillFlag = true;
                                }
                                if (enemyType[m] == 16) {
                                    bossKillFlag = true;
                                    bossKilled = true;
                                }
                            }
                        }
                    }
                    // Obstacles with hp left lose one point per hit, whatever the weapon level or
                    // shield, and give 100 points when destroyed.
                    for (int m = 0; m < 20; m++) {
                        if (itemHp[m] > 0 && itemType[m] != 0 && itemActive[m]
                                && Math.abs(itemX[m] - shotX[k]) <= (itemWidth[m] >> 1) + 4
                                && Math.abs(itemY[m] - shotY[k]) <= (itemHeight[m] >> 1) + 4) {
                            itemHit[m] = true;
                            itemHp[m]--;
                            playerShotActive[k] = false;
                            if (itemHp[m] <= 0) {
                                addScore(100);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws each active bullet by type: types 0 and 1 use frames 0 and 1, 4 uses frame 1, 5 and 6
     * use frame 0, and type 2 alternates frames 2 and 5.
     */
    private void drawBullets(Graphics graphics) {
        for (int i = 0; i < 50; i++) {
            if (bulletActive[i]) {
                if (bulletType[i] == 4) {
                    graphics.drawImage(enemyShotFrames[1], bulletX[i], bulletY[i], 3);
                } else if (bulletType[i] == 5) {
                    graphics.drawImage(enemyShotFrames[0], bulletX[i], bulletY[i], 3);
                } else if (bulletType[i] == 6) {
                    graphics.drawImage(enemyShotFrames[0], bulletX[i], bulletY[i], 3);
                } else if (bulletType[i] == 2) {
                    // Type 2 shows frame 2 on count 1, frame 5 on counts 2 to 4, and frame 2 again
                    // as the count resets on 5.
                    bulletTimer[i]++;
                    if (bulletTimer[i] < 2) {
                        graphics.drawImage(enemyShotFrames[2], bulletX[i], bulletY[i], 3);
                    } else if (bulletTimer[i] < 5) {
                        graphics.drawImage(enemyShotFrames[5], bulletX[i], bulletY[i], 3);
                    } else {
                        bulletTimer[i] = 0;
                        graphics.drawImage(enemyShotFrames[2], bulletX[i], bulletY[i], 3);
                    }
                } else if (bulletType[i] == 3) {
                    bulletTimer[i]++;
                    if (bulletTimer[i] < 10) {
                        graphics.drawImage(enemyShotFrames[3], bulletX[i], bulletY[i], 3);
                    } else {
                        graphics.drawImage(enemyShotFrames[4], bulletX[i], bulletY[i], 3);
                    }
                    bulletTimer[i] = 0;
                } else {
                    graphics.drawImage(enemyShotFrames[bulletType[i]], bulletX[i], bulletY[i], 3);
                }
            }
        }
    }

    /**
     * Moves every active bullet one tick by type and frees it past the bounds: 100 pixels beyond
     * the left or top edge, 10 beyond the right or bottom.
     */
    private void updateBullets() {
        for (int i = 0; i < 50; i++) {
            if (bulletActive[i]) {
                switch (bulletType[i]) {
                    case 0:
                        bulletX[i] += bulletDX[i];
                        bulletY[i] += bulletDY[i];
                        if (bulletX[i] <= -100) {
                            bulletActive[i] = false;
                        }
                        if (bulletX[i] >= screenWidth + 10) {
                            bulletActive[i] = false;
                        }
                        if (bulletY[i] <= -100) {
                            bulletActive[i] = false;
                        }
                        if (bulletY[i] >= screenHeight + 10) {
                            bulletActive[i] = false;
                        }
                        break;
                    case 1:
                    case 2:
                    case 3:
                        bulletX[i] += bulletDX[i];
                        bulletY[i] += bulletDY[i];
                        if (bulletX[i] <= -100) {
                            bulletActive[i] = false;
                        }
                        if (bulletX[i] >= screenWidth + 10) {
                            bulletActive[i] = false;
                        }
                        if (bulletY[i] <= -100) {
                            bulletActive[i] = false;
                        }
                        if (bulletY[i] >= screenHeight + 10) {
                            bulletActive[i] = false;
                        }
                        break;
                    case 4:
                        // Flies for a while, then bursts into a ring of type 5 bullets
                        bulletTimer[i]++;
                        // A type 4 bullet moves for 13 ticks; on the 14th it is freed and eight
                        // type 5 bullets start from its spot, using table entries 1, 5, 9 and so
                        // on to 29.
                        if (bulletTimer[i] < 14) {
                            bulletX[i] += bulletDX[i];
                            bulletY[i] += bulletDY[i];
                        } else {
                            bulletActive[i] = false;
                            for (int degree = 1; degree < 32; degree += 4) {
                                addBullet(5, bulletX[i], bulletY[i], sinTable[degree], cosTable[degree]);
                            }
                        }
                        if (bulletX[i] <= -100) {
                            bulletActive[i] = false;
                        }
                        if (bulletX[i] >= screenWidth + 10) {
                            bulletActive[i] = false;
                        }
                        if (bulletY[i] <= -100) {
                            bulletActive[i] = false;
                        }
                        if (bulletY[i] >= screenHeight + 10) {
                            bulletActive[i] = false;
                        }
                        break;
                    case 5:
                        // Type 5 moves half its step, rounded toward zero, so a step of 7 moves 3
                        // pixels.
                        bulletX[i] += bulletDX[i] / 2;
                        bulletY[i] += bulletDY[i] / 2;
                        if (bulletX[i] <= -100) {
                            bulletActive[i] = false;
                        }
                        if (bulletX[i] >= screenWidth + 10) {
                            bulletActive[i] = false;
                        }
                        if (bulletY[i] <= -100) {
                            bulletActive[i] = false;
                        }
                        if (bulletY[i] >= screenHeight + 10) {
                            bulletActive[i] = false;
                        }
                        break;
                    case 6:
                        // Stops briefly, then homes in on the player
                        bulletTimer[i]++;
                        // Type 6 moves for 14 ticks, stops from tick 15 to 24, re-aims at the
                        // player on ticks 26 to 30 with a full computeVelocity() step, then keeps
                        // that heading; halving gives 4 pixels per tick on the longer axis.
                        if (bulletTimer[i] >= 15 && bulletTimer[i] < 25) {
                            bulletDX[i] = 0;
                            bulletDY[i] = 0;
                        } else if (bulletTimer[i] > 25 && bulletTimer[i] < 31) {
                            tempVelocity = computeVelocity(bulletX[i], bulletY[i], playerX, playerY, 1);
                            bulletDX[i] = tempVelocity[0];
                            bulletDY[i] = tempVelocity[1];
                        }
                        bulletX[i] += bulletDX[i] / 2;
                        bulletY[i] += bulletDY[i] / 2;
                        if (bulletX[i] <= -100) {
                            bulletActive[i] = false;
                        }
                        if (bulletX[i] >= screenWidth + 10) {
                            bulletActive[i] = false;
                        }
                        if (bulletY[i] <= -100) {
                            bulletActive[i] = false;
                        }
                        if (bulletY[i] >= screenHeight + 10) {
                            bulletActive[i] = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies pickups touching the player box, 20 by 25 from (playerX, playerY), then moves the
     * rest down with the scroll and frees those 7 pixels below the bottom. Pickups are only
     * collected while lives are left.
     */
    private void updatePickups() {
        for (int i = 0; i < 20; i++) {
            if (lives > 0 && pickupActive[i] && pickupX[i] < playerX + 20 && pickupX[i] + 16 > playerX
                    && pickupY[i] < playerY + 25 && pickupY[i] + 11 > playerY) {
                // Pickup 1 adds 3 lives below 7 and otherwise fills to 10: 6 becomes 9 and 8
                // becomes 10.
                if (dropType[i] == 1) {
                    if (lives < 7) {
                        lives += 3;
                    } else {
                        lives = 10;
                    }
                } else if (dropType[i] == 2) {
                    if (weaponLevel == 2) {
                        weaponLevel = 4;
                    } else if (weaponLevel == 1) {
                        weaponLevel = 2;
                    } else if (weaponLevel == 3) {
                        weaponLevel = 4;
                    }
                } else if (dropType[i] == 3) {
                    if (weaponLevel == 1) {
                        weaponLevel = 3;
                    } else if (weaponLevel == 2) {
                        weaponLevel = 1;
                    } else if (weaponLevel == 4) {
                        weaponLevel = 3;
                    }
                }
                pickupActive[i] = false;
                pickupAge[i] = 0;
                dropType[i] = 0;
            }
        }
        for (int i = 0; i < 20; i++) {
            if (pickupActive[i]) {
                if (!scrollStopped && !levelScriptDone) {
                    pickupY[i]++;
                }
                if (pickupY[i] > screenHeight + 7) {
                    pickupActive[i] = false;
                    pickupAge[i] = 0;
                    dropType[i] = 0;
                }
            }
        }
    }

    /**
     * Draws each pickup at its top-left corner; types 1 to 3 swap frames every 5 draws on a
     * 10-draw cycle, and type 4 shows playerFrames[6].
     */
    private void drawPickups(Graphics graphics) {
        for (int i = 0; i < 20; i++) {
            if (pickupActive[i]) {
                pickupAge[i]++;
                if (dropType[i] == 1) {
                    if (pickupAge[i] < 5) {
                        graphics.drawImage(pickupFrames[0], pickupX[i], pickupY[i], 0);
                    } else if (pickupAge[i] < 10) {
                        graphics.drawImage(pickupFramesAlt[0], pickupX[i], pickupY[i], 0);
                    } else {
                        pickupAge[i] = 0;
                        graphics.drawImage(pickupFrames[0], pickupX[i], pickupY[i], 0);
                    }
                }
                if (dropType[i] == 2) {
                    if (pickupAge[i] < 5) {
                        graphics.drawImage(pickupFrames[1], pickupX[i], pickupY[i], 0);
                    } else if (pickupAge[i] < 10) {
                        graphics.drawImage(pickupFramesAlt[1], pickupX[i], pickupY[i], 0);
                    } else {
                        pickupAge[i] = 0;
                        graphics.drawImage(pickupFrames[1], pickupX[i], pickupY[i], 0);
                    }
                }
                if (dropType[i] == 3) {
                    if (pickupAge[i] < 5) {
                        graphics.drawImage(pickupFrames[2], pickupX[i], pickupY[i], 0);
                    } else if (pickupAge[i] < 10) {
                        graphics.drawImage(pickupFramesAlt[2], pickupX[i], pickupY[i], 0);
                    } else {
                        pickupAge[i] = 0;
                        graphics.drawImage(pickupFrames[2], pickupX[i], pickupY[i], 0);
                    }
                }
                if (dropType[i] == 4) {
                    graphics.drawImage(playerFrames[6], pickupX[i], pickupY[i], 0);
                }
            }
        }
    }

    protected final void showNotify() {
    }

    /**
     * Called by the platform when the canvas is hidden and by the -7 key in play: it saves the
     * state, shows the pause screen and stops the music. It does nothing if a pause or the
     * more-games prompt is already showing.
     */
    protected final void hideNotify() {
        if (gameState != -77 && gameState != -99) {
            pausedState = gameState;
            gameState = -77;
            if (soundEnabled) {
                try {
                    midiPlayer.stop();
                } catch (MediaException e) {
                }
            }
            repaint();
        }
    }

    // Draws the image mirrored horizontally
    private static void drawSprite(Graphics graphics, Image img, int x, int y, int anchor) {
        // Drawn centred on (x, y) with anchor 3 whatever anchor is passed.
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, 3);
    }

    /**
     * Tests the player against enemies, bullets and obstacles after all have moved this tick.
     * Fatal hits clear playerAlive for run() to handle next tick, and obstacle contact sets the
     * scroll and blocking flags.
     */
    private void checkCollisions() {
        if (!playerAlive) {
            return;
        }
        for (int i = 0; i < 20; i++) {
            if (!shielded) {
                // Unshielded, only types 5 and 6 kill on contact, within half their width and
                // height, and blinkTimer does not protect against them.
                if (enemyType[i] == 0 || !enemyActive[i] || Math.abs(playerX - enemyX[i]) > enemyWidth[i] / 2
                        || Math.abs(playerY - enemyY[i]) > enemyHeight[i] / 2
                        || !((enemyType[i] == 5) | (enemyType[i] == 6))) {
                    continue;
                }
            } else {
                // Shielded, the player box is 40 pixels wide and blinkTimer protects. Types 5 and
                // 6 still kill; any other enemy touched is destroyed with its points and pickup.
                if (blinkTimer > 0 || !enemyActive[i] || playerX - 20 >= enemyX[i] + enemyWidth[i] / 2
                        || playerX + 20 <= enemyX[i] || playerY - 33 + 10 >= enemyY[i] + enemyHeight[i] / 2
                        || playerY + 43 <= enemyY[i]) {
                    continue;
                }
                if (enemyType[i] != 5 && enemyType[i] != 6) {
                    enemyActive[i] = false;
                    addScore(enemyScore[i]);
                    if (dropType[i] != 0) {
                        pickupActive[i] = true;
                        pickupX[i] = enemyX[i];
                        pickupY[i] = enemyY[i];
                        pickupAge[i] = 0;
                    }
                    continue;
                }
            }
            playerAlive = false;
        }
        // Bullet sizes by type 0 to 6; a bullet counts as the box from its position to half its
        // size down and right.
        int[] bulletWidths = {5, 12, 9, 14, 12, 5, 6};
        int[] bulletHeights = {5, 12, 30, 20, 12, 5, 6};
        for (int i = 0; i < 50; i++) {
            if (!shielded) {
                // Unshielded, the player box is 20 by 20 around its centre: a type 2 bullet 13
                // pixels to the left still hits, since its 4-pixel half width reaches x - 9.
                if (blinkTimer <= 0 && bulletActive[i] && playerX - 10 < bulletX[i] + bulletWidths[bulletType[i]] / 2
                        && playerX + 10 > bulletX[i] && playerY - 10 < bulletY[i] + bulletHeights[bulletType[i]] / 2
                        && playerY + 10 > bulletY[i]) {
                    bulletActive[i] = false;
                    playerAlive = false;
                }
            } else if (blinkTimer <= 0 && bulletActive[i] && playerX - 20 < bulletX[i] + bulletWidths[bulletType[i]] / 2
                    && playerX + 20 > bulletX[i] && playerY - 20 < bulletY[i] + bulletHeights[bulletType[i]] / 2
                    && playerY + 20 > bulletY[i]) {
                bulletActive[i] = false;
                playerAlive = false;
            }
        }
        for (int i = 0; i < 20; i++) {
            if (!shielded) {
                // Unshielded, a live obstacle within half its width plus 10 and half its height
                // stops the scroll and blocks the direction it lies in; within 28 pixels of the
                // bottom edge, no sideways block is set.
                if (itemHp[i] <= 0 || itemType[i] == 0 || !itemActive[i]
                        || Math.abs(playerX - itemX[i]) > itemWidth[i] / 2 + 10
                        || Math.abs(playerY - itemY[i]) > itemHeight[i] / 2) {
                    continue;
                }
                scrollStopped = true;
                if (playerY >= itemY[i]) {
                    blockedUp = true;
                } else {
                    blockedDown = true;
                }
                if (playerX > itemX[i] && playerY < screenHeight - 28) {
                    blockedLeft = true;
                    continue;
                }
                if (playerX >= itemX[i] || playerY >= screenHeight - 28) {
                    continue;
                }
            } else {
                if (blinkTimer > 0 || !itemActive[i] || playerX - 20 >= itemX[i] + itemWidth[i] / 2
                        || playerX - 20 + 40 <= itemX[i] || playerY - 33 >= itemY[i] + itemHeight[i]
                        || playerY + 33 <= itemY[i]) {
                    continue;
                }
                // Shielded, touching an obstacle other than a wall sets its hp to 0 without
                // points; walls of type 7 and 8 still block.
                if (itemType[i] != 7 && itemType[i] != 8) {
                    itemHp[i] = 0;
                    continue;
                }
                scrollStopped = true;
                if (playerY >= itemY[i]) {
                    blockedUp = true;
                } else {
                    blockedDown = true;
                }
                if (playerX > itemX[i]) {
                    blockedLeft = true;
                    continue;
                }
            }
            // Reached only when the obstacle lies to the player's right, so that side is blocked.
            blockedRight = true;
        }
    }

    /**
     * Stops the music and records that it is off, so the next unpaused play tick with sound on
     * restarts it.
     */
    private void pauseMusic() {
        try {
            midiPlayer.stop();
        } catch (MediaException e) {
        }
        musicPlaying = false;
    }

    /**
     * Starts the music looping; musicPlaying becomes true even if start() failed.
     */
    private void resumeMusic() {
        try {
            midiPlayer.setLoopCount(-1);
            midiPlayer.start();
        } catch (Exception e) {
        }
        musicPlaying = true;
    }

    /**
     * Creates a new player from a fresh stream of /1.mid in place of the old one; on failure the
     * error is printed and the old player remains.
     */
    private void reloadMusic() {
        try {
            midiStream = getClass().getResourceAsStream("/1.mid");
            midiPlayer = Manager.createPlayer(midiStream, "audio/midi");
        } catch (MediaException e) {
            System.out.println(e.toString());
        } catch (IOException e) {
            System.out.println("2");
        }
    }

    /**
     * Draws the about text. textLines must have been filled by wrapText() before this state is
     * entered. The text is clipped to the band between the title and the back label, and shifted
     * by textScrollY.
     */
    private void drawAbout(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth + 1, screenHeight + 1);
        textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setColor(16777215);
        g.setFont(textFont);
        g.drawString("Об игре", screenWidth >> 1, 1, 17);
        g.setClip(0, 26, screenWidth, screenHeight - 26 - lineHeight - 4);
        g.setColor(16777215);
        for (int i = 0; i < textLines.length; i++) {
            g.drawString(textLines[i], screenWidth >> 1, textScrollY + i * lineHeight, 17);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawString("Назад", screenWidth - 2, screenHeight - 2, 40);
    }

    /**
     * Same layout as drawAbout() with the help title; states 10 and 77 use it, and textLines must
     * be filled before either is entered.
     */
    private void drawHelp(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth + 1, screenHeight + 1);
        textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setColor(16777215);
        g.setFont(textFont);
        g.drawString("Помощь", screenWidth >> 1, 1, 17);
        g.setClip(0, 26, screenWidth, screenHeight - 26 - lineHeight - 4);
        g.setColor(16777215);
        for (int i = 0; i < textLines.length; i++) {
            g.drawString(textLines[i], screenWidth >> 1, textScrollY + i * lineHeight, 17);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawString("Назад", screenWidth - 2, screenHeight - 2, 40);
    }
}
