/*
 * Runs a 128 by 128 scrolling shooter. screenState picks the routine paint draws and the handler
 * keyPressed calls. changeState shows a blank or loading state at once, then calls enterState from
 * a short-lived thread to swap the images in memory. An 83 ms timer counts frames, fires the
 * player's shots, spawns enemy waves, updates the sprite list and repaints, while drawGame scrolls
 * the tile map, shows banners and fades and starts each next mission. Images are decoded from raw
 * palette indices via in-memory PNGs. Scores and player details sit in record 1 of a record store,
 * and run() posts them to a server.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SkyWarCanvas extends FullCanvas implements Runnable {

	/**
	 * Values of screenState; paint, keyPressed and the timer compare against them, so each state
	 * needs a distinct number, which all of these have.
	 */
	private static final byte SPLASH_SCREEN = 20;

	private static final byte LOGO_SCREEN = 11;
	private static final byte TITLE_SCREEN = 12;

	private static final byte GAME_SCREEN = 90;
	private static final byte HIGH_SCORE_SCREEN = 50;
	private static final byte OPTION_SCREEN = 70;
	private static final byte ABOUT_SCREEN = 42;
	private static final byte MANUAL_SCREEN = 41;

	/**
	 * Interim value changeState sets for most targets: no drawing branch matches it, so only the
	 * black frame is drawn, and the timer does not repaint it, until enterState replaces it.
	 */
	private static final byte STATUS_SCREEN = 30;
	/**
	 * Interim value for the game, ship select and request targets, drawn as an animated Loading
	 * message while enterState does the heavier loading.
	 */
	private static final byte LOADING_SCREEN = 31;
	private static final byte SHIP_SELECT_SCREEN = 60;

	/**
	 * Shown while run() talks to the server; drawLoading shows statusTitle, statusMessage and, for
	 * most request types, statusDetail.
	 */
	private static final byte REQUEST_SCREEN = 33;

    public MainMidlet midlet;
    public Timer frameTimer;
    /**
     * Two-way choice shared by screens: in the in-game exit prompt 0 is YES and 1 is NO; on the
     * options screen 0 is the sound row and 1 the autofire row.
     */
    public byte menuIndex;
    /**
     * Reused per screen: in play 0 means no dialog, 1 the exit prompt and 2 the pause notice; on
     * the ship select screen it is the highlighted row 0 to 2, which initGame turns into planeType
     * 1 to 3.
     */
    public byte dialogState;
    public byte menuCursor;
    /**
     * Timer tick count. drawGame treats values above 10000 as the mission-complete sequence and
     * 10100 or more as a blank screen; since the timer turns 10000 straight back into 60, only an
     * explicit assignment reaches that range.
     */
    public static int frameCounter;
    public static int score;
    /**
     * Width in pixels of the black bars drawn in from both sides; 64 covers the whole 128-pixel
     * screen.
     */
    public static int fadeOffset;
    /**
     * Help text scroll in pixels, 0 at the top and made more negative by 70 per page.
     */
    public static int scrollOffset;
    public static Image logoImage;
    public static Image titleImage;
    public static Image[] heroImages;
    public static Image[] selectImages;
    public static Image[] arrowImages;
    public static Image[] mapTiles;
    public static Image[] statusIcons;
    /**
     * While true, the timer spawns nothing and ignores play keys, and drawGame shows Game Over and
     * then leaves for the high score screen.
     */
    public static boolean gameOver;
    public static boolean clearBackground;
    /**
     * When true the player fires whenever updateSpawns runs; when false only while fireHeld is
     * set. Key 3 and the options screen toggle it.
     */
    public static boolean autofire = true;
    public static boolean fireHeld;
    public static SpriteList spriteList;
    public String[] helpText;
    public String[] menuItems;
    public String[] missionText;
    /**
     * While true the timer stops counting frames and drawGame draws the fade bars; messageHidden
     * chooses whether those bars grow (pause) or shrink (reveal).
     */
    public boolean hidden;
    public boolean messageHidden;
    public int screenState;
    public static PlayerShip player;
    public static Shield shieldSprite;
    public static Random random;
    /**
     * Set to 5 and 0 each time a large five-plane formation spawns.
     */
    public static byte formationKills;
    public static byte formationSize;
    /**
     * 1 for missions 1 to 3 and 2 for missions 4 and 5, raised by one at tick 1000; several waves
     * use it to choose between two speeds.
     */
    public static byte difficulty;
    public static byte missionIndex;
    public static byte planeType;
    public static byte missionLevel;
    public static byte clientFlag;
	/**
	 * One tile-index row per mission, parsed from Map.dat on first use and kept while mapLoaded is
	 * true.
	 */
	public byte[][] mapData;
	public boolean mapLoaded;
	/**
	 * Shared palette read from /Uni.p in the logo state; every decodeFrame call copies paletteSize
	 * * 3 bytes from it, so it must be loaded before any image is decoded.
	 */
	public static byte[] paletteData;
    /**
     * Ticks since the last player shot and the shot cadence: updateSpawns fires when spawnTicks
     * reaches 3 - spawnRate, so every second tick at rate 1 and every tick at rate 2.
     */
    public byte spawnTicks;
    public byte spawnRate;
    /**
     * Counts down by one per shot fired; while positive, spawnRate is 2.
     */
    public static int speedBoost;    // Double speed
    /**
     * Counts down by one per shot; while positive each shot is a pair of bullets.
     */
    public static int powerBoost;    // Double shot
    /**
     * Player energy: each mission adds 100, the timer takes 1 every 30 ticks, a bomb costs 25, and
     * at 0 or below the death sequence runs; the timer holds it at -6 or above.
     */
    public static int energy;
    /**
     * Set by the bomb key; the next updateSpawns launches shieldSprite from the player and clears
     * it.
     */
    public boolean resetShield;
    public static SoundPlayer sound;
    /**
     * Phase 0 to 3 of the ring animation, advanced once per drawAnimatedRing call, so a screen
     * that draws two rings advances it twice a frame.
     */
    public int backgroundPhase = 0;
    /**
     * Progress through the #, * and 0 key sequence.
     */
    public int cheatStep;
    public boolean cheatEnabled;

    public boolean requestFailed;
    /**
     * Thread currently allowed to run a request; run() compares itself to it after each blocking
     * step and returns when it differs, so nulling or replacing it cancels the old request.
     */
    public Thread requestThread;
	public String statusTitle = "Connecting ...";
	public String statusMessage = "";
	public String statusDetail = "";
    /**
     * A successful type 2 request sets it to 3 and starts a new thread for the ranking.
     */
    public int requestType = 1;    // 1=submit phone, 2=verify password, 3=get ranking
    
	/**
	 * Scroll-map state set by initScroll: tile size, the visible grid of tilesX by tilesY tiles,
	 * the number of map rows, and where in the tile array the visible grid starts.
	 */
	public int tileWidth;
	public int tileHeight;
	public int tilesX;
	public int tilesY;
	public int tilesPerCycle;
	public int mapRows;
	public int scrollStart;
	/**
	 * Current tile order of the map, rotated down by one row each time the map slides a full tile;
	 * drawScrollMap reads its last tilesX * tilesY entries.
	 */
	public byte[] scrolledData;
	/**
	 * Optional second array rotated along with scrolledData; startMission passes null.
	 */
	public byte[] scrollData;
	/**
	 * Pixel offset of the map within the current tile row, from 0 up to tileHeight.
	 */
	public byte mapOffset;
	public byte scrollDirection;
	/**
	 * Rows scrolled since the map last wrapped.
	 */
	public byte scrollFrame;
	public boolean graphicsStarted;
	public byte scrollSpeed;
	public boolean finiteScroll;
	public boolean scrollFinished;

    /**
     * [0] is the best score and [1] the last score; both are stored as shorts.
     */
    public short[] highScores = { 0, 0 };
	/**
	 * Prefix of the record store name, taken from the gid property.
	 */
	public String gameCode = "";
    public String playerName = "";
    public String phoneNumber = "";
    public String password = "";
    public String verificationCode = "";
    /**
     * Stored after the two scores: run() saves 1 once a ranking reply carries a nonzero code and
     * other saves write 0; a nonzero last score with 0 here makes the high score screen offer
     * Upload.
     */
    public short lastScore;

    /**
     * Glyph sheets and their cell sizes; only the small and medium sheets survive releaseImages.
     */
    public static Image smallFontImage;
    public static Image mediumFontImage;
    public static Image largeFontImage;
    public static byte smallCharWidth = 7;
    public static byte smallCharHeight = 7;
    public static byte mediumCharWidth = 10;
    public static byte mediumCharHeight = 11;
    public static byte largeCharWidth = 10;
    public static byte largeCharHeight = 11;

    /**
     * Scratch state for buildPng: the CRC table is built on first use, and the buffer and write
     * positions are static, so only one image may be built at a time.
     */
    public static int[] crcTable;
    public static int writePos;
    public static int chunkStart;
    public static int pngLength;
    public static byte[] pngBuffer;
    /**
     * Fixed start of every built image; buildPng copies it and overwrites bytes 16 to 23 with the
     * width and height, leaving the rest as is.
     */
    public static byte[] pngHeader = {(byte)137, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0};
    /**
     * Fixed 12 bytes appended after the pixel data to close every built image.
     */
    public static byte[] pngTrailer = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};

    public SkyWarCanvas(MainMidlet midlet) {
        this.midlet = midlet;
        // 1 is sent as the f field of ranking requests until the first ranking reply is read,
        // which sets it to 0.
        clientFlag = 1;
    }

    public final void paint(Graphics g) {
        drawScreen(g);
    }

    /**
     * Draws the current screen, then a one-pixel black frame around the 128 by 128 area on top of
     * it.
     */
    private void drawScreen(Graphics g) {
        // Reset clip before drawing
        g.setClip(0, 0, 128, 128);

        if (screenState == GAME_SCREEN) {
            drawGame(g);
        } else if (screenState == OPTION_SCREEN) {
            drawOptions(g);
        } else if (screenState == LOGO_SCREEN || screenState == TITLE_SCREEN) {
            drawMenu(g);
        } else if (screenState == LOADING_SCREEN || screenState == REQUEST_SCREEN) {
            drawLoading(g);
        } else if (screenState == ABOUT_SCREEN || screenState == MANUAL_SCREEN) {
            drawHelp(g);
        } else if (screenState == SHIP_SELECT_SCREEN) {
            drawShipSelect(g);
        } else if (screenState == HIGH_SCORE_SCREEN) {
            drawHighScore(g);
        } else if (screenState == SPLASH_SCREEN) {
            drawSplash(g);
        }

        // Restore clip before drawing frame border
        g.setClip(0, 0, 128, 128);

        // Draw black border around screen
        g.setColor(0, 0, 0);
        g.drawRect(0, 0, 127, 127);
    }

    /**
     * Outside play, clearing hidden lets the timer resume at once; in play hidden stays set, so
     * the game waits behind the pause notice until the player resumes.
     */
    public final void showNotify() {
        if (screenState != GAME_SCREEN) {
            hidden = false;
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Pauses everything: hidden stops the timer's frame count, dialogState 2 shows Pause and
     * scrolling stops. In play, fadeOffset 64 covers the screen, so resuming fades the bars back
     * out.
     */
    public final void hideNotify() {
        hidden = true;
        messageHidden = true;
        scrollSpeed = 0;
        dialogState = 2;

        if (screenState == GAME_SCREEN) {
            fadeOffset = 64;
        } else {
            fadeOffset = 0;
        }

        repaint();
        serviceRepaints();
    }

    /**
     * Routes keys by state; LOADING_SCREEN and STATUS_SCREEN have no branch, so keys pressed while
     * a state change is pending are dropped.
     */
    public final void keyPressed(int keyCode) {
        if (screenState == GAME_SCREEN) {
            handleGameKey(keyCode);
        } else if (screenState == OPTION_SCREEN) {
            handleOptionsKey(keyCode);
        } else if (screenState == LOGO_SCREEN || screenState == TITLE_SCREEN) {
            handleMenuKey(keyCode);
        } else if (screenState == HIGH_SCORE_SCREEN) {
            handleHighScoreKey(keyCode);
        } else if (screenState == REQUEST_SCREEN) {
            // Key code -7 cancels the request: run() sees requestThread changed at its next check
            // and returns without touching the screen.
            if (keyCode == -7) {
                requestThread = null;
                changeState(HIGH_SCORE_SCREEN);
            }
        } else if (screenState == ABOUT_SCREEN || screenState == MANUAL_SCREEN) {
            handleHelpKey(keyCode);
        } else if (screenState == SHIP_SELECT_SCREEN) {
            // Ship selection screen
            handleShipSelectKey(keyCode);
        }
    }

    /**
     * Only the game reacts to releases, to stop moving and firing.
     */
    public final void keyReleased(int keyCode) {
        if (screenState == GAME_SCREEN) {
            handleGameKeyRelease(keyCode);
        }
    }

    /**
     * Reads /name.d and decodes frames of width by height. Format 1 decodes count frames in order,
     * unrotated. Format 2 needs count to be at least 10 and fills ten slots: frames 0 and 1 at
     * rotations 0, 1, 2 and 3 in turn, then frames 2 and 3 unrotated. Any other format returns an
     * array of nulls.
     */
    public static Image[] loadImageSet(int format, int count, String name, int width, int height, int paletteSize, int alphaIndex) {
		Image[] images = new Image[count];

		byte[] rawPixels = readResource("/" + name + ".d");

		if (format == 1) {
			for (int i = 0; i < count; i++) {
				images[i] = decodeFrame(width, height, paletteSize, rawPixels, paletteData, alphaIndex, 0, i);
			}
		} else if (format == 2) {
			images[0] = decodeFrame(width, height, paletteSize, rawPixels, paletteData, alphaIndex, 0, 0);
			images[1] = decodeFrame(width, height, paletteSize, rawPixels, paletteData, alphaIndex, 0, 1);
			images[2] = decodeFrame(width, height, paletteSize, rawPixels, paletteData, alphaIndex, 1, 0);
			images[3] = decodeFrame(width, height, paletteSize, rawPixels, paletteData, alphaIndex, 1, 1);
			images[4] = decodeFrame(width, height, paletteSize, rawPixels, paletteData, alphaIndex, 2, 0);
			images[5] = decodeFrame(width, height, paletteSize, rawPixels, paletteData, alphaIndex, 2, 1);
			images[6] = decodeFrame(width, height, paletteSize, rawPixels, paletteData, alphaIndex, 3, 0);
			images[7] = decodeFrame(width, height, paletteSize, rawPixels, paletteData, alphaIndex, 3, 1);
			images[8] = decodeFrame(width, height, paletteSize, rawPixels, paletteData, alphaIndex, 0, 2);
			images[9] = decodeFrame(width, height, paletteSize, rawPixels, paletteData, alphaIndex, 0, 3);
		}

		return images;
	}

    /**
     * Starts a new game: resets score and cheat state, takes planeType from the ship select row,
     * loads the sprite images, builds a fresh sprite list holding the player and the hidden
     * shield, then starts mission 1.
     */
    private void initGame() {
        cheatEnabled = false;
        cheatStep = 0;

        random = new Random();
        missionIndex = 0;
        score = 0;
        fadeOffset = 0;
        planeType = (byte) (dialogState + 1);
        energy = 0;

        try {
            statusIcons = loadImageSet(1, 3, "Status", 9, 9, 256, 0);

            PlayerShip.setPlaneType(planeType);
            HudImages.loadImages();
            Bullet.loadImages();
            Shield.loadImages();

            // enterState(GAME_SCREEN) runs releaseImages first, which nulls player and
            // shieldSprite, so both are created fresh for each game.
            if (player == null) {
                player = new PlayerShip(55, 108, 128, 128, 3);
            }

            if (shieldSprite == null) {
                shieldSprite = new Shield((byte) 2, (byte) 1, 128, 128, 0, player.y + 8, 0, -8, 2, 11);
            }

        } catch (Exception ex) {
        }

        spriteList = new SpriteList();

        spriteList.insertSorted(player);
        player.cooldown = 0;

        spriteList.insertSorted(shieldSprite);
        // The shield stays in the list but hidden until the bomb key sets resetShield.
        shieldSprite.hidden = true;
        sound.stopSound(1, 0);

        // Frees the released images before the mission decodes its map tiles.
        System.gc();
        startMission();
    }

    /**
     * Advances to the next of five missions and resets per-mission state. Called after the fifth,
     * it instead saves the score as the last score with flag 0 and leaves for the high score
     * screen.
     */
    private void startMission() {
        if (missionIndex < 5) {
            missionIndex++;

            try {
				EnemyFighter.loadImages();
            } catch (Exception ex) {
            }

            if (missionIndex == 1) {
                missionLevel = 1;
                missionText = new String[] { "Despatch and destroy", "the first squadron", "of B-76s. Destroy", "the enemy bomber!" };
            } else if (missionIndex == 2) {
                missionLevel = 3;
                missionText = new String[] { "2 destroyers and 1 B-76", "were sighted on their", "way to our shores.", "Stop them!" };
            } else if (missionIndex == 3) {
                missionLevel = 1;
                missionText = new String[] { "Eliminate enemy Naval", "artilery forces before", "they launch their", "artilery!" };
            } else if (missionIndex == 4) {
                missionLevel = 2;
                missionText = new String[] { "Mayday! Radar shows", "2 B-76 approaching", "our stronghold.", "Need assistance!" };
            } else if (missionIndex == 5) {
                missionLevel = 2;
                missionText = new String[] { "Our scout has detected", "a large black stealth", "bomber heading to our base.", "Return to base at once!" };
            }

			// With hidden set and messageHidden cleared, drawGame shrinks these full-screen bars
			// by 8 per frame, revealing play over eight frames; the timer does not count while
			// hidden, so the intro banner timing starts only after the reveal.
			fadeOffset = 64;
            hidden = true;
            dialogState = 0;

            clearBackground = true;
            messageHidden = false;
            fireHeld = false;
            gameOver = false;

            difficulty = (byte) (missionIndex <= 3 ? 1 : 2);
            spawnTicks = 0;
            spawnRate = 1;
            powerBoost = 0;
            speedBoost = 0;
            
			// Energy left over from the previous mission carries forward, plus 100.
			energy += 100;
			
            resetShield = false;

            try {
                // Mission 5 decodes 10 tiles, the others 11; each is decoded from /MapN.d and
                // drawn into its own mutable 16 by 16 image.
                int tileCount = 11;

                if (missionIndex == 5) {
                    tileCount = 10;
                }

                mapTiles = new Image[tileCount];

                byte[] rawPixels = readResource("/Map" + missionIndex + ".d");

                for (int i = 0; i < mapTiles.length; i++) {
                    mapTiles[i] = Image.createImage(16, 16);
                    mapTiles[i].getGraphics().drawImage(decodeFrame(16, 16, 256, rawPixels,paletteData,0,0,i), 0, 0, 0);

                }

            } catch (Exception ex) {
            }

            // Vertical scroll (direction 2) at 1 pixel per frame, endless; it must follow the tile
            // loading because initScroll reads the tile size from mapTiles[0].
            initScroll(loadMapData(missionIndex), null, (byte) 1, false, (byte) 2);

            // The player starts each mission at the same place, with the counter at 0 so the intro
            // banner plays.
            player.x = 55;
            player.y = 108;

            player.dy = 0;
            player.frame = 0;
            frameCounter = 0;
            sound.playSound(3, 80, 1, 1);
        } else {
            saveRecord(score, 0, playerName, phoneNumber);
            changeState(HIGH_SCORE_SCREEN);
        }
    }

    /**
     * Parses Map.dat on the first call and returns the tile row for mission 1 to 5. Each of five
     * newline-terminated lines loses its final character, and each remaining character becomes a
     * tile index: '1' to '9' give 0 to 8 (code minus 49), and letters from 'A' give 9 upward (code
     * minus 56), so 'B' is 10. The file needs at least five lines.
     */
    private byte[] loadMapData(int missionIndex) {
        if (!mapLoaded) {
            mapLoaded = true;

            String[] tempData = new String[5];

            InputStream inputStream = getClass().getResourceAsStream("Map.dat");

            StringBuffer buffer = new StringBuffer();
            try {
                if (inputStream != null) {
                    int ch;
                    int pos = 0;

                    while ((ch = inputStream.read()) != -1) {
                        // Byte 10 ends a line; bytes after the last one are not kept.
                        if (ch == 10) {
                            tempData[pos] = buffer.toString();
                            pos++;

                            buffer = new StringBuffer();
                        } else {
                            buffer.append((char) ch);
                        }
                    }

                    inputStream.close();
                }

            } catch (IOException ex) {
            }

            mapData = new byte[5][0];

            for (int i = 0; i < 5; i++) {
                int mapSize = tempData[i].length() - 1;
                mapData[i] = new byte[mapSize];

                for (int j = 0; j < mapSize; j++) {
                    if (tempData[i].charAt(j) < 58) {
                        mapData[i][j] = (byte) (tempData[i].charAt(j) - 48 - 1);
                    } else {
                        mapData[i][j] = (byte) (tempData[i].charAt(j) - 55 - 1);
                    }
                }
            }

        }

        // missionIndex is 1-based.
        return mapData[missionIndex - 1];

    }

	/**
	 * Reads a whole resource in two passes: the first counts its bytes, the second allocates
	 * exactly that many and reads them with one read call. An IOException yields null. Callers
	 * pass absolute paths starting with '/'.
	 */
	public static byte[] readResource(String resourcePath) {
		try {
			InputStream countStream = resourcePath.getClass().getResourceAsStream(resourcePath);
			int byteCount = 0;
			while (countStream.read() != -1) {
				byteCount++;
			}
			countStream.close();
			countStream = resourcePath.getClass().getResourceAsStream(resourcePath);
			byte[] data = new byte[byteCount];
			countStream.read(data);
			countStream.close();
			return data;
		} catch (IOException ex) {
		}
		return null;
	}
	
	/**
	 * Public entry to buildPng, passing every argument through unchanged.
	 */
	public static Image decodeFrame(int width, int height, int paletteSize, byte[] rawPixels,
		byte[] paletteData, int alphaIndex, int rotation, int frameIndex) {

			return buildPng(width, height, paletteSize, rawPixels, paletteData,
							alphaIndex, rotation, frameIndex);
		}

    /**
     * Fills helpText for the About and Help screens; drawHelp treats a line that follows an empty
     * line as a heading.
     */
    private void loadScreenText(int screenState) {
        if (screenState == ABOUT_SCREEN) {
            helpText = new String[] { "", "Publisher", "Sample Publishing", "www.publishing.example", "", "Developer", "Example Studio", "www.studio.example" };
        } else if (screenState == MANUAL_SCREEN) {
            helpText = new String[] { "Red Alert! Red", "Alert! The enemy", "force has invaded", "our country. They", "are swarming our", "skies with their",
                "Fighter planes,", "Bombers and already", "took control of our", "sea. Your squadron", "has been outnumbered", "and gunned down by",
                "enemy fighters. The", "situation looks", "severe and now it", "is up to you to", "turn the tide of",
                "war. Hold the line", "and eliminate any", "opposing force.", "", "Instructions", "You can choose one", "of the three",
                "remaining fighter", "planes in your", "arsenal, each with", "its own unique", "characteristics.", "",
                "Key Config", "2 - Move Forward", "4 - Move Left", "6 - Move Right", "8 - Move Backward", "5 - Fire", "1 - Bomb (25 energy)", "3 - Autofire On/Off" };
        }
    }

    /**
     * Runs once per timer tick in play while energy is positive. It sets the cadence from
     * speedBoost, fires a centred bullet or, while powerBoost lasts, a pair 6 pixels in from the
     * player's left edge and 7 from its right, and launches the shield when the bomb key asked for
     * it.
     */
    public final void updateSpawns() {
        if (speedBoost > 0) {
            spawnRate = 2;
        } else {
            spawnRate = 1;
        }

        if (autofire || fireHeld) {
            spawnTicks++;

            // Example: with speedBoost 10 and powerBoost 0 the rate is 2, so a shot goes out each
            // tick; ten ticks fire ten single shots and bring speedBoost to 0, after which shots
            // fall back to every second tick.
            if (spawnTicks >= 3 - spawnRate) {
				if (speedBoost > 0) {
					speedBoost--;
				}
				if (powerBoost == 0) {
					// Player bullets are Shield objects of type 1 with a vertical step of -12, the
					// argument resetShield sets as dy on the shield.
					spriteList.insertSorted(new Shield((byte) 1, (byte) 1, 128, 128, player.x + player.width / 2, player.y, 0, -12, 1, 11));
				} else {
					spriteList.insertSorted(new Shield((byte) 1, (byte) 1, 128, 128, player.x + 6, player.y, 0, -12, 1, 11));
					spriteList.insertSorted(new Shield((byte) 1, (byte) 1, 128, 128, player.x + player.width - 7, player.y, 0, -12, 1, 11));
					powerBoost--;
				}

				spawnTicks = 0;
            }
        }

        // Relaunches the shared shield sprite from 8 pixels below the player's top, moving 8
        // pixels up per step.
        if (resetShield) {
            shieldSprite.y = player.y + 8;
            shieldSprite.dy = -8;

            shieldSprite.hidden = false;
            resetShield = false;
        }

    }

	/**
	 * Spawns explosion bullets. Pattern 1 places one in the centre; other patterns scatter that
	 * many across a 5x5 grid of the enemy's box. The return value is index moved on by the ones
	 * inserted at or before it.
	 */
	public static int spawnBlasts(byte burstType, int index, int posX, int posY, int enemyWidth,
			int enemyHeight, int blastWidth, int blastHeight, int pattern) {

		// Pattern 1 centres one blast on the enemy box: a 20-wide enemy at x 40 with a 10-wide
		// blast puts it at x 45.
		if (pattern == 1) {
			// insertSorted returns the insertion index; an insert at or before index shifts the
			// caller's current element one place right, so index is bumped to keep pointing at it.
			if (spriteList.insertSorted(new Bullet(burstType, 0, 128, 128, 
					posX + (enemyWidth - blastWidth) / 2, posY + (enemyHeight - blastHeight) / 2, 3)) <= index) {
				index++;
			}
		} else {
			for (int i = 0; i < pattern; i++) {
				// Random cell 0 to 4 each way, so blasts land on a 5 by 5 grid: with enemyWidth 30
				// and gridX 3 the blast's x is posX + 18. Each later blast also gets a second
				// argument 3 lower and sits 5 pixels lower.
				byte gridX = (byte) (Math.abs(random.nextInt()) % 5);
				byte gridY = (byte) (Math.abs(random.nextInt()) % 5);
				if (spriteList.insertSorted(new Bullet(burstType, -i * 3, 128, 128, 
						posX + gridX * enemyWidth / 5, posY + gridY * enemyHeight / 5 + i * 5, 3)) <= index) {
					index++;
				}
			}
		}
		return index;
	}

    /**
     * Switches screens in two steps. screenState changes at once to LOADING_SCREEN for targets
     * that load much, STATUS_SCREEN otherwise; then a new thread waits 100 ms (600 ms for the
     * game) and calls enterState. enterState therefore never runs on the caller's thread, and a
     * second changeState before the first fires starts a second thread.
     */
    public final void changeState(final int nextState) {
        // Clearing hidden lets the timer repaint the interim loading screen.
        hidden = false;

		screenState = STATUS_SCREEN;
		if (nextState == GAME_SCREEN || nextState == SHIP_SELECT_SCREEN 
			|| nextState == REQUEST_SCREEN) {
				screenState = LOADING_SCREEN;
		}

        new Thread() {
			public final void run() {
				try {
					if (nextState == GAME_SCREEN) {
						Thread.sleep(500L);
					}
					Thread.sleep(100L);
				} catch (Exception exception) {
				}
				enterState(nextState);
			}
		}.start();
        
    }
    
    /**
     * Frees the previous screen's resources, loads what newState draws and only then sets
     * screenState, so the draw routines never see a state whose images are not loaded. The logo
     * branch creates the timer once, the sounds, save data, palette, logo, title and font images,
     * and makes midlet.menuScreen current.
     */
    public final void enterState(int newState) {
        if (newState == GAME_SCREEN) {
			// Held at 10100 while the game loads; startMission sets it back to 0.
			frameCounter = 10100;
			releaseImages();
			initGame();
		} else if (newState == LOGO_SCREEN) {
			// One timer for the whole run, ticking every 83 ms.
			if (frameTimer == null) {
				frameTimer = new Timer();
				frameTimer.schedule(new TimerTask() {
						public final void run() {
							// While hidden nothing advances; only the game keeps repainting,
							// below, so fades can finish.
							if (!hidden) {
								frameCounter++;

								// Counting never reaches the end-sequence range by itself: 10000
								// restarts at 60, past the intro window.
								if (frameCounter == 10000) {
									frameCounter = 60;
								}

								if (frameCounter % 100 == 0) {
									System.gc();
								}

								// With the cheat on, score is zeroed every tick.
								if (cheatEnabled) {
									score = 0;
								}

								if (screenState == GAME_SCREEN) {
									// Play runs from tick 60, after the intro banner, and stops
									// for counter values of 10000 and up, which mark the end
									// sequence.
									if (!gameOver && frameCounter >= 60 && frameCounter < 10000) {
										if (energy > 0) {
											updateSpawns();
										}

										// Energy falls by 1 every 30 ticks while positive, and
										// every 10 ticks once at 0 or below. Example: a mission
										// starting at 100 energy with no hits or pickups runs out
										// after about 3000 ticks, roughly 249 seconds at 83 ms per
										// tick.
										if (frameCounter % 10 == 0) {
											if (energy <= 0) {
												energy--;
											} else if (frameCounter % 30 == 0) {
												energy--;
											}

											// Each 10-tick check that leaves energy between -4 and
											// 0 drops a blast at a random point of a grid around
											// the player, 4 pixels apart across and 3 down, so the
											// wreck burns for a few checks before energy passes
											// -5.
											if (energy <= 0 && energy > -5) {
												player.aimDir = 0;
												byte gridX = (byte) (Math.abs(random.nextInt()) % 5);
												byte gridY = (byte) (Math.abs(random.nextInt()) % 5);

												// A fatal hit leaves energy at 0 and this tick takes
												// it below, so the first death tick starts the end.
												if (player.cooldown == 0) {
													player.cooldown = 80;
												}

												spriteList.insertSorted(new Bullet((byte) 1, 0, 128, 128,
													player.x - 5 + gridX * 4, player.y - 5 + gridY * 3, 3));
											}

											if (energy < -6) {
												energy = -6;
											}
										}

										// Boss wave at tick 2250 in every mission, 50 ticks after
										// the regular waves stop at 2200.
										if (frameCounter == 2250) {
											sound.playSound(7, 80, 1, 1);

											if (missionIndex == 1 || missionIndex == 2) {
												int spawnX = 64 - EnemyFighter.images[4][0].getWidth() / 2;
												spriteList.insertSorted(new EnemyFighter((byte) 5, (byte) 1, 60, 128, 128,
													spawnX, -70, 0, 2, 1, 0, (byte) 0, false, 10));

												if (missionIndex == 2) {
													int spawnMidX = EnemyFighter.images[3][0].getWidth() / 2;
													spriteList.insertSorted(new EnemyFighter((byte) 7, (byte) 4, 25, 128, 128,
														25 - spawnMidX, -108, 0, 1, 1, 0, (byte) 0, false, 5));
													spriteList.insertSorted(new EnemyFighter((byte) 7, (byte) 4, 25, 128, 128,
														102 - spawnMidX, -108, 0, 1, 1, 0, (byte) 0, false, 5));
												}
											} else if (missionIndex == 3) {
												int spawnX = 64 - EnemyFighter.images[4][0].getWidth() / 2;
												spriteList.insertSorted(new EnemyFighter((byte) 8, (byte) 1, 184, 128, 128,
													spawnX, -150, 0, 1, 1, 0, (byte) 0, false, 5));
											} else if (missionIndex == 4) {
												spriteList.insertSorted(new EnemyFighter((byte) 5, (byte) 2, 60, 128, 128,
													2, -70, 0, 2, 1, 0, (byte) 0, false, 10));
												spriteList.insertSorted(new EnemyFighter((byte) 5, (byte) 2, 60, 128, 128,
													126 - EnemyFighter.images[4][0].getWidth(), -70, 0, 2, 1, 0, (byte) 0, false, 10));
											} else if (missionIndex == 5) {
												int spawnX = 64 - EnemyFighter.images[3][0].getWidth() / 2;
												spriteList.insertSorted(new EnemyFighter((byte) 10, (byte) 1, 100, 128, 128,
													spawnX, -40, 0, 4, 1, 0, (byte) 0, false, 10));
											}
										} else if (frameCounter % 40 == 0 && frameCounter < 2200) {
											byte spawnLane;

											// Mission 2 pairs: ticks 200, 400, 1000, 1400 and 2000
											// pass this test, since 600, 800, 1200, 1600 and 1800
											// are multiples of 600 or 800. The random lane decides
											// which of the two starts 16 pixels higher.
											if (missionIndex == 2 && frameCounter % 200 == 0 && frameCounter % 600 != 0 && frameCounter % 800 != 0) {
												int spawnMidX = EnemyFighter.images[3][0].getWidth() / 2;
												spawnLane = (byte) (Math.abs(random.nextInt()) % 2);
												spriteList.insertSorted(new EnemyFighter((byte) 7, (byte) 1, 5, 128, 128,
													42 - spawnMidX, -32 - (spawnLane == 0 ? 32 : 16), 0, 2, 1, 0, (byte) 0, false, 5));
												spriteList.insertSorted(new EnemyFighter((byte) 7, (byte) 1, 5, 128, 128,
													85 - spawnMidX, -32 - (spawnLane == 0 ? 16 : 32), 0, 2, 1, 0, (byte) 0, false, 5));
											} else if (missionIndex == 5 && frameCounter % 1200 == 0) {
												int spawnX = 64 - EnemyFighter.images[3][0].getWidth() / 2;
												spriteList.insertSorted(new EnemyFighter((byte) 5, (byte) 3, 60, 128, 128,
													spawnX, -70, 0, 2, 1, 0, (byte) 0, false, 10));
											} else if (frameCounter % 360 == 0 || frameCounter % 600 == 0) {
												if (missionIndex == 1 || missionIndex == 2) {
													spriteList.insertSorted(new EnemyFighter((byte) 3, (byte) (missionIndex == 1 ? 1 : 2), missionIndex == 1 ? 8 : 12,
														128, 128, 64 - EnemyFighter.images[2][0].getWidth() / 2, -20, 0, 4, 1, 0,
														(byte) (Math.abs(random.nextInt()) % 2), false, 10));
												} else if (missionIndex == 3) {
													int spawnMidX = EnemyFighter.images[3][0].getWidth() / 2;
													// Random lane 1 to 3 is remapped to 1, 3 or 5, and
													// lane * 128 / 6 centres the plane at x 21, 64 or
													// 106.
													spawnLane = (byte) (Math.abs(random.nextInt()) % 3 + 1);

													if (spawnLane == 2) {
														spawnLane = 3;
													} else if (spawnLane == 3) {
														spawnLane = 5;
													}

													spriteList.insertSorted(new EnemyFighter((byte) 7, (byte) 2, 15, 128, 128,
														spawnLane * 128 / 6 - spawnMidX, -64, 0, 1, 1, 0, (byte) 0, false, 5));
												} else if (missionIndex == 4 || missionIndex == 5) {
													// Multiples of 600 spawn at x 40; other ticks spawn
													// with the plane's right edge at x 88.
													int spawnX = frameCounter % 600 == 0 ? 40 : 88 - EnemyFighter.images[2][0].getWidth();
													spriteList.insertSorted(new EnemyFighter((byte) 9, (byte) 1, 10, 128, 128,
														spawnX, -18, 0, 1, 1, 0, (byte) 1, false, 10));
												}
											} else if (frameCounter % 520 == 0 || frameCounter % 760 == 0) {
												if (missionIndex == 1 || missionIndex == 4) {
													// Starts at y 128, below the screen; multiples of
													// 760 use x 6, other ticks put the right edge 6
													// pixels from the screen's right edge.
													spriteList.insertSorted(new EnemyFighter((byte) 4, (byte) 1, 12, 128, 128,
														frameCounter % 760 == 0 ? 6 : 122 - EnemyFighter.images[3][0].getWidth(), 128,
														0, -2, 1, 0, (byte) 0, false, 10));
												} else if (missionIndex == 2) {
													int spawnMidX = EnemyFighter.images[3][0].getWidth() / 2;
													spawnLane = (byte) (Math.abs(random.nextInt()) % 3 + 1);
													if (spawnLane == 2) {
														spawnLane = 3;
													} else if (spawnLane == 3) {
														spawnLane = 5;
													}

													// Ticks 1520 and 1560 force the outer lanes; 1560 is
													// a multiple of 520 and 1520 of 760, so both reach
													// this branch.
													if (frameCounter % 1560 == 0) {
														spawnLane = 1;
													} else if (frameCounter % 1520 == 0) {
														spawnLane = 5;
													}

													spriteList.insertSorted(new EnemyFighter((byte) 7, (byte) 2, 15, 128, 128,
														spawnLane * 128 / 6 - spawnMidX, -64, 0, 1, 1, 0, (byte) 0, false, 5));
												} else if (missionIndex == 3) {
													int spawnMidX = EnemyFighter.images[3][0].getWidth() / 2;
													// Multiples of 520 centre the plane at 128 / 3 = 42,
													// the others at 85.
													spriteList.insertSorted(new EnemyFighter((byte) 7, (byte) 3, 25, 128, 128,
														(frameCounter % 520 == 0 ? 1 : 2) * 128 / 3 - spawnMidX, -108, 0, 1, 1, 0, (byte) 0, false, 5));
												} else if (missionIndex == 5) {
													// Lane 1 to 8 gives x = lane * 128 / 9 - 5, from 9
													// to 108.
													spawnLane = (byte) (Math.abs(random.nextInt()) % 8 + 1);
													spriteList.insertSorted(new EnemyFighter((byte) 11, (byte) 1, 10, 128, 128,
														spawnLane * 128 / 9 - 5, -8, 0, 1, 1, 0, (byte) 1, false, 10));
												}
											}
										}

										// Formation waves every 50 ticks before 2200, independent
										// of the 40-tick chain above, so a tick such as 200 can
										// spawn from both.
										if (frameCounter % 50 == 0 && frameCounter < 2200) {
											if (frameCounter == 1000) {
												difficulty++;
											}

											// Large formations every 300 ticks, or every 150 from
											// mission 3. The first plane starts just off the left
											// edge at -30 or the right edge at 128 and each next
											// one 20 pixels further out: left side x -30, -50,
											// -70, right side 128, 148, 168.
											if (frameCounter % 300 == 0 || missionIndex > 2 && frameCounter % 150 == 0) {
												formationSize = 5;
												formationKills = 0;
												byte spawnSide = (byte) (Math.abs(random.nextInt()) % 2);
												byte spawnRow = (byte) (Math.abs(random.nextInt()) % 5);
												int spawnStart = -30;

												if (spawnSide == 1) {
													spawnStart = 128;
												}

												for (int i = 0; i < 5; i++) {
													if (missionIndex == 1) {
														// Mission 1 rows sit at y 21 to 41 in steps of 5.
														spriteList.insertSorted(new EnemyFighter((byte) 2, (byte) (spawnSide == 0 ? 4 : 5), 1, 128, 128,
															spawnStart - (spawnSide == 0 ? i * 20 : -i * 20), spawnRow * 5 + 21,
															spawnSide == 0 ? 5 : -5, 0, 5, spawnSide == 0 ? 2 : 6, (byte) 0, true, 10));
													} else if (missionIndex == 2) {
														// Mission 2 staggers the five planes 9 pixels apart,
														// from y 21 to 57.
														spriteList.insertSorted(new EnemyFighter((byte) 2, (byte) (spawnSide == 0 ? 6 : 7), 1, 128, 128,
															spawnStart - (spawnSide == 0 ? i * 20 : -i * 20), 21 + i * 9,
															spawnSide == 0 ? 5 : -5, 0, 4, spawnSide == 0 ? 0 : 3, (byte) 0, true, 10));
													} else if (missionIndex == 3) {
														spriteList.insertSorted(new EnemyFighter((byte) 2, (byte) (spawnSide == 0 ? 8 : 9), 1, 128, 128,
															spawnStart - (spawnSide == 0 ? i * 20 : -i * 20), spawnRow < 3 ? 64 : 32,
															spawnSide == 0 ? 4 : -4, 0, 4, spawnSide == 0 ? 0 : 3,
															(byte) (spawnRow < 3 ? 0 : 1), true, 10));
													} else if (missionIndex == 4) {
														if (frameCounter % 600 == 0) {
															spriteList.insertSorted(new EnemyFighter((byte) 2, (byte) 10, 1, 128, 128,
																spawnStart - (spawnSide == 0 ? i * 20 : -i * 20), 21 + i * 9,
																spawnSide == 0 ? 3 : -3, 0, 4, spawnSide == 0 ? 3 : 4, (byte) 0, true, 10));
														} else {
															// V shape: plane 0 at the centre at y -20, planes 1
															// and 2 28 pixels to each side at -40, planes 3 and
															// 4 56 pixels out at -60.
															int spawnMidX = EnemyFighter.images[1][0].getWidth() / 2;
															int spawnY = -20;
															int spawnX = 64 - spawnMidX;

															if (i == 1 || i == 2) {
																spawnY = -40;
																spawnX = 64 - spawnMidX + (i == 1 ? -28 : 28);
															} else if (i == 3 || i == 4) {
																spawnY = -60;
																spawnX = 64 - spawnMidX + (i == 3 ? -56 : 56);
															}
															spriteList.insertSorted(new EnemyFighter((byte) 2, (byte) 1, 1, 128, 128,
																spawnX, spawnY, 0, 3, 3, 0, (byte) 10, true, 10));
														}
													} else if (missionIndex == 5) {
														int spawnMidX = EnemyFighter.images[1][0].getWidth() / 2;

														if (frameCounter % 900 == 0) {
															// x is 42 or 84 minus half the plane's width, with
															// the column spaced 20 pixels vertically.
															spriteList.insertSorted(new EnemyFighter((byte) 2, (byte) 1, 1, 128, 128,
																42 * (spawnSide + 1) - spawnMidX, -i * 20, 0, difficulty > 2 ? 2 : 3, 3,
																0, (byte) (spawnSide * 5), true, 10));
														} else if (frameCounter % 600 == 0) {
															int spawnY = -20;
															int spawnX = 64 - spawnMidX;

															if (i == 1 || i == 2) {
																spawnY = -40;
																spawnX = 64 - spawnMidX + (i == 1 ? -28 : 28);
															} else if (i == 3 || i == 4) {
																spawnY = -60;
																spawnX = 64 - spawnMidX + (i == 3 ? -56 : 56);
															}
															spriteList.insertSorted(new EnemyFighter((byte) 2, (byte) 1, 1, 128, 128,
																spawnX, spawnY, 0, 3, 3, 0, (byte) 10, true, 10));
														} else {
															spriteList.insertSorted(new EnemyFighter((byte) 2, (byte) 3, 1, 128, 128,
																spawnSide == 0 ? 25 - spawnMidX : 102 - spawnMidX, -i * 30, 0,
																difficulty == 2 ? 2 : 3, 3, 0, (byte) (spawnSide == 0 ? 1 : -1), true, 10));
														}
													}
												}
											} else if (frameCounter % 200 == 0 || frameCounter % 350 == 0) {
												if (missionIndex == 1) {
													byte spawnSide = (byte) (Math.abs(random.nextInt()) % 2);
													for (int i = 0; i < 3; i++) {
														// Two columns of three planes: the left one at x 21
														// or 42, the right one 64 pixels further.
														spriteList.insertSorted(new EnemyFighter((byte) 1, (byte) (frameCounter % 200 == 0 ? 1 : 2), 1, 128, 128,
															21 * (spawnSide + 1), -i * 20, 0, difficulty == 1 ? 3 : 5, 3, 0, (byte) (spawnSide * 3), false, 10));
														spriteList.insertSorted(new EnemyFighter((byte) 1, (byte) (frameCounter % 200 == 0 ? 1 : 2), 1, 128, 128,
															64 + 21 * (spawnSide + 1), -i * 20, 0, difficulty == 1 ? 3 : 5, 3, 0, (byte) (spawnSide * 3), false, 10));
													}
												} else if (missionIndex == 4 || missionIndex == 5) {
													// A diagonal of five: on multiples of 200 starting
													// near x 21 and stepping about 21 pixels right per
													// plane, otherwise starting near 106 and stepping
													// left.
													int spawnMidX = EnemyFighter.images[0][0].getWidth() / 2;
													for (int i = 0; i < 5; i++) {
														int spawnX;
														if (frameCounter % 200 == 0) {
															spawnX = 21 - spawnMidX + i * 128 / 6;
														} else {
															spawnX = 106 - spawnMidX - i * 128 / 6;
														}
														spriteList.insertSorted(new EnemyFighter((byte) 1, (byte) 11, 1, 128, 128,
															spawnX, -i * 20 - 20, 0, difficulty == 2 ? 4 : 6, 3, 0, (byte) 0, false, 10));
													}
												}
											} else if (frameCounter % 250 == 0) {
												// Reached on multiples of 250 not taken above.
												int spawnMidX = EnemyFighter.images[0][0].getWidth() / 2;

												if (missionIndex == 1) {
													byte spawnSide = (byte) (Math.abs(random.nextInt()) % 2);
													for (int i = 0; i < 3; i++) {
														spriteList.insertSorted(new EnemyFighter((byte) 1, (byte) 3, 1, 128, 128,
															spawnSide == 0 ? 25 - spawnMidX : 102 - spawnMidX, -i * 20, 0, difficulty == 1 ? 3 : 5, 3, 0, (byte) (spawnSide == 0 ? 1 : -1), false, 10));
													}
												} else if (missionIndex == 2) {
													for (int i = 0; i < 5; i++) {
														int spawnY = -20;
														int spawnX = 64 - spawnMidX;
														
														if (i == 1 || i == 2) {
															spawnY = -40;
															spawnX = 64 - spawnMidX + (i == 1 ? -28 : 28);
														} else if (i == 3 || i == 4) {
															spawnY = -60;
															spawnX = 64 - spawnMidX + (i == 3 ? -56 : 56);
														}
														spriteList.insertSorted(new EnemyFighter((byte) 1, (byte) 1, 1, 128, 128,
															spawnX, spawnY, 0, 4, 3, 0, (byte) 10, false, 10));
													}
												} else if (missionIndex == 3) {
													for (int i = 0; i < 5; i++) {
														int spawnY = -30;
														int spawnX = 64 - spawnMidX;

														if (i == 1 || i == 2) {
															spawnY = -60;
															spawnX = 64 - spawnMidX + (i == 1 ? -28 : 28);
														} else if (i == 3 || i == 4) {
															spawnY = -90;
															spawnX = 64 - spawnMidX + (i == 3 ? -56 : 56);
														}
														spriteList.insertSorted(new EnemyFighter((byte) 1, (byte) 1, 1, 128, 128,
															spawnX, spawnY, 0, 4, 3, 0, (byte) 10, false, 10));
													}
												} else if (missionIndex == 4 || missionIndex == 5) {
													// Full width of the plane, so the right column ends
													// 6 pixels from the right edge, as the left column
													// starts 6 from the left.
													int spawnWidth = spawnMidX * 2;
													
													for (int i = 0; i < 3; i++) {
														spriteList.insertSorted(new EnemyFighter((byte) 1, (byte) 12, 1, 128, 128,
															6, -i * 30, 0, difficulty == 2 ? 3 : 4, 3, 0, (byte) 0, false, 10));
															
														spriteList.insertSorted(new EnemyFighter((byte) 1, (byte) 12, 1, 128, 128,
															128 - spawnWidth - 6, -i * 30, 0, difficulty == 2 ? 3 : 4, 3, 0, (byte) 0, false, 10));
													}
												}
											} else if (frameCounter % 50 == 0 || frameCounter % 150 == 0) {
												// The outer test already requires a multiple of 50,
												// so every 50-tick step not taken above spawns a
												// column of three in one of five lanes at x 10 to
												// 110; multiples of 150 use spawnType 2.
												int spawnType = 1;
												if (frameCounter % 150 == 0) {
													spawnType = 2;
												}

												byte spawnLane = (byte) (Math.abs(random.nextInt()) % 5);
												for (int i = 0; i < 3; i++) {
													spriteList.insertSorted(new EnemyFighter((byte) 1, (byte) spawnType, 1, 128, 128,
														10 + 25 * spawnLane, -i * 20, 0, difficulty == 1 ? 3 : 5, 3, 0, (byte) (spawnLane * 5), false, 10));
												}
											}
										}
									}

									// Sprites update and the screen repaints every tick on the
									// game screen, also during the intro and the end sequence.
									spriteList.update();

									repaint();
									serviceRepaints();
								} else if (screenState == LOGO_SCREEN
									|| screenState == LOADING_SCREEN
									|| screenState == TITLE_SCREEN
									|| screenState == REQUEST_SCREEN
									|| screenState == SHIP_SELECT_SCREEN
									|| screenState == HIGH_SCORE_SCREEN && fadeOffset > 0
									|| screenState == HIGH_SCORE_SCREEN
									|| screenState == OPTION_SCREEN) {
									repaint();
									serviceRepaints();
								} else if (screenState == SPLASH_SCREEN) {
									try {
										Thread.sleep(2000L);
									} catch (Exception ex) {
									}

									midlet.destroyApp(false);
									midlet.notifyDestroyed();
								}
							} else if (screenState == GAME_SCREEN && frameCounter < 10100) {
								repaint();
								serviceRepaints();
							}
						}
					}, 0L, 83L);
			}

			sound = new SoundPlayer();
			sound.initSounds();

			// gid names the save store; a failure while reading the properties retries with an
			// empty uid.
			String gid = "";
			try {
				gid = midlet.getAppProperty("gid");
				loadSaveData(gid, midlet.getAppProperty("uid"));
			} catch (Exception ex) {
			    loadSaveData(gid, "");
			}

			try {
				// The palette must come first: every decodeFrame below copies colours from it.
				paletteData = readResource("/Uni.p");
				logoImage = Image.createImage("/MainLogo.png");
				titleImage = decodeFrame(114, 48, 256, readResource("/BigSkyWar.d"),paletteData,0,0,0);
				smallFontImage = decodeFrame(70, 35, 256, readResource("/SmallChars.d"),paletteData,0,0,0);
				mediumFontImage = decodeFrame(100, 44, 256,readResource("/MediumChars.d"),paletteData,0,0,0);
				largeFontImage = decodeFrame(100, 44, 256, readResource("/LargeChars.d"),paletteData,0,0,0);
			} catch (Exception ex) {
				System.out.println("Image not found\n" + ex);
			}

			frameCounter = 0;

			midlet.display.setCurrent(midlet.menuScreen);
			sound.playSound(0, 80, 1, 1);
			// Drops the midlet's splash references so the collector can reclaim them.
			midlet.splash.image = null;
			midlet.splash.frame = null;
			midlet.splash = null;

			System.gc();
		} else if (newState == TITLE_SCREEN) {
			// The large font and the second logo are released by releaseImages, so the title state
			// reloads them on every visit.
			releaseImages();

			frameCounter = 10100;

			try {
				logoImage = Image.createImage("/MainLogo2.png");

				if (titleImage == null) {
					titleImage = decodeFrame(114, 48, 256, readResource("/BigSkyWar.d"),paletteData,0,0,0);
				}

				largeFontImage = decodeFrame(100, 44, 256, readResource("/LargeChars.d"),paletteData,0,0,0);
			} catch (Exception ex) {
				System.out.println("Image not found\n" + ex);
			}

			// menuItems is still null on the first visit from the logo screen, where sound 0
			// already started, so it is replayed only on later returns.
			if (menuItems != null) {
				sound.playSound(0, 80, 1, 1);
			}

			menuItems = new String[] { "Start Game", "High Score", "Options", "About", "Help", "Exit" };

			frameCounter = 0;
			fadeOffset = 0;
		} else if (newState == SHIP_SELECT_SCREEN) {
			releaseImages();

			// Preselects the middle ship, row 1.
			dialogState = 1;
			try {
				if (logoImage == null) {
					logoImage = Image.createImage("/MainLogo2.png");
				}

				if (titleImage == null) {
					titleImage = decodeFrame(114, 48, 256, readResource("/BigSkyWar.d"),paletteData,0,0,0);
				}

				if (selectImages == null) {
					selectImages = new Image[3];

					byte[] rawPixels = readResource("/Select.d");

					for (int i = 0; i < 3; i++) {
						selectImages[i] = decodeFrame(18, 18, 256, rawPixels,paletteData,0,0,i);
					}
				}

				if (heroImages == null) {
					heroImages = new Image[3];

					for (int i = 0; i < heroImages.length; i++) {
						byte[] rawPixels = readResource("/Hero" + (i + 1) + ".d");
						heroImages[i] = decodeFrame(18, 14, 256, rawPixels,paletteData,0,0,0);
					}
				}
			} catch (Exception ex) {
			}

			frameCounter = 0;
			
		} else if (newState == ABOUT_SCREEN || newState == MANUAL_SCREEN
			|| newState == HIGH_SCORE_SCREEN || newState == OPTION_SCREEN) {
				releaseImages();

				// Only About and Help have text; High Score and Options keep helpText null.
				if (newState != HIGH_SCORE_SCREEN && newState != OPTION_SCREEN) {
					loadScreenText(newState);
				}
				// Each of these screens opens at its first row and the top of its text.
				menuIndex = 0;
				scrollOffset = 0;

				try {
					if (logoImage == null) {
						logoImage = Image.createImage("/MainLogo2.png");
					}
					// drawHelp draws no title image, and for Help it is not loaded.
					if (titleImage == null && newState != MANUAL_SCREEN) {
						titleImage = decodeFrame(114, 48, 256, readResource("/BigSkyWar.d"),paletteData,0,0,0);
					}

					// The high score screen draws no arrows, so they are not loaded for it.
					if (newState != HIGH_SCORE_SCREEN
						&& arrowImages == null) {
						arrowImages = new Image[2];

						byte[] rawPixels = readResource("/LRUD.d");
						arrowImages[0] = decodeFrame(6, 6, 256, rawPixels,paletteData,0,0,0);
						// The second arrow is the same 6 by 6 frame turned a half turn by rotation
						// 2.
						arrowImages[1] = decodeFrame(6, 6, 256, rawPixels,paletteData,0,2,0);
					}
				} catch (Exception ex) {
				}

				frameCounter = 0;
		} else if (newState == REQUEST_SCREEN) {
			releaseImages();

			try {
				if (logoImage == null) {
					logoImage = Image.createImage("/MainLogo2.png");
				}

			} catch (Exception ex) {
			}

			// run() executes on this thread; storing it in requestThread marks it as the current
			// request.
			requestThread = new Thread(this);
			requestThread.start();
		} else if (newState == SPLASH_SCREEN) {
			releaseImages();
			try {
				if (logoImage == null) {
					logoImage = Image.createImage("/MainLogo2.png");
				}
				
				if (titleImage == null) {
					titleImage = decodeFrame(114, 48, 256, readResource("/BigSkyWar.d"),paletteData,0,0,0);
				}
			} catch (Exception ex) {
			}
		}

		// Set last, so the draw routines switch only once everything above has loaded.
		screenState = newState;
		repaint();
		serviceRepaints();

		System.gc();
	}

    /**
     * Drops the references to every shared image set, the help text, the sprite list, the player
     * and the shield so the collector can reclaim them before the next screen loads. The small and
     * medium fonts and the palette survive; the large font, drawn only by the menu, goes and is
     * reloaded by the title state.
     */
    private void releaseImages() {
        try {
            if (logoImage != null) {
                logoImage = null;
            }

            if (arrowImages != null) {
                arrowImages = null;
            }

            if (helpText != null) {
                helpText = null;
            }

            if (titleImage != null) {
                titleImage = null;
            }

            if (spriteList != null) {
                spriteList = null;
            }

            if (player != null) {
                player = null;
            }

            if (shieldSprite != null) {
                shieldSprite = null;
            }

            if (heroImages != null) {
                heroImages = null;
            }

            if (selectImages != null) {
                selectImages = null;
            }

            if (mapTiles != null) {
                mapTiles = null;
            }

            if (largeFontImage != null) {
                largeFontImage = null;
            }

            if (statusIcons != null) {
                statusIcons = null;
            }
            
            // The sprite classes' shared images go too; the loadImages calls in initGame and
            // startMission rebuild them.
            PlayerShip.images = null;
            HudImages.images = null;
            Bullet.images = null;
            Shield.images = null;
            EnemyFighter.images = null;

        } catch (Exception ex) {
        }

        System.gc();
    }

    /**
     * Draws one frame of play: the map (which also advances the scroll), sprites, HUD, mission
     * banners, fade bars, any dialog, and a black cover once the counter is at 10100 or more. It
     * also drives mission flow, calling startMission or changeState when the end sequences finish.
     */
    private void drawGame(Graphics g) {
        drawScrollMap(g, clearBackground);
        clearBackground = false;
        spriteList.paint(g);

		if (cheatEnabled) {
			drawText(g, "Cheat Enable", 126, 3, (byte) 1, (byte) 2);
		} else {
			drawText(g, String.valueOf(score), 126, 3, (byte) 1, (byte) 2);
		}

		// Energy
		g.drawImage(statusIcons[2], 2, 2, 20);
		// Negative energy during the death sequence shows as 0.
		drawText(g, String.valueOf(energy >= 0 ? energy : 0), 12, 3, (byte) 1, (byte) 0);

		// Speed
		if (speedBoost > 0) {
			g.drawImage(statusIcons[0], 2, 12, 20);
			// Boost counters are shown divided by 5: 23 remaining shots show as 4.
			drawText(g, String.valueOf(speedBoost / 5), 12, 13, (byte) 1, (byte) 0);
		}
		
		// Power
		if (powerBoost > 0) {
			// The power icon moves up to the speed row when no speed boost is shown.
			g.drawImage(statusIcons[1], 2, speedBoost > 0 ? 22 : 12, 20);
            drawText(g, String.valueOf(powerBoost / 5), 12, speedBoost > 0 ? 23 : 13, (byte) 1, (byte) 0);
		}

		if (!gameOver) {
			// Intro: the mission title shows for ticks 0 to 30, and text line i from tick 5 + 5i
			// to 35 + 5i, so the four lines appear and vanish one after another.
			if (frameCounter <= 50 && !messageHidden) {
                if (frameCounter <= 30) {
                    drawText(g, missionIndex < 5 ? ("Mission " + missionIndex) : "Final Mission", 64, 34, (byte) 2, (byte) 1);
                }

                for (int i = 0; i < 4; i++) {
                    if (frameCounter >= 5 + i * 5 && frameCounter <= 35 + i * 5) {
                        drawText(g, missionText[i], 64, 49 + i * 10, (byte) 1, (byte) 1);
                    }

                }

            } else if (frameCounter > 10000 && !messageHidden) {
                if (frameCounter <= 10030) {
                    drawText(g, missionIndex < 5 ? ("Mission " + missionIndex + " accomplished") : "All missions accomplished", 64, 34, (byte) 1, (byte) 1);
                }

                if (frameCounter >= 10005 && frameCounter <= 10035) {
                    drawText(g, "Energy: ", 14, 49, (byte) 1, (byte) 0);
                    drawText(g, String.valueOf(energy), 114, 49, (byte) 1, (byte) 2);
                }

                if (frameCounter >= 10010 && frameCounter <= 10040) {
                    drawText(g, "Power: ", 14, 59, (byte) 1, (byte) 0);
                    drawText(g, String.valueOf(powerBoost), 114, 59, (byte) 1, (byte) 2);
                }

                if (frameCounter >= 10015 && frameCounter <= 10045) {
                    drawText(g, "Speed: ", 14, 69, (byte) 1, (byte) 0);
                    drawText(g, String.valueOf(speedBoost), 114, 69, (byte) 1, (byte) 2);
                }

                if (frameCounter >= 10020 && frameCounter <= 10050) {
                    drawText(g, "Total: ", 14, 79, (byte) 1, (byte) 0);
                    drawText(g, cheatEnabled ? "Cheat Enable" : String.valueOf(score), 114, 79, (byte) 1, (byte) 2);
                }

                // From tick 10061 the bars close by 8 per frame. Once closed, mission 5 shows the
                // ending until tick 10100; the other missions go straight to the next mission, as
                // does mission 5 at 10100, where startMission saves and leaves.
                if (frameCounter > 10060) {
                    if (fadeOffset < 64) {
                        drawFade(g);
                        fadeOffset += 8;
                    } else if (missionIndex >= 5 && frameCounter < 10100) {
						sound.playSound(8, 80, 1, 1);
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 0, 128, 128);
                        drawText(g, "The End", 64, 34, (byte) 2, (byte) 1);
                        drawText(g, "The enemy invasion", 64, 49, (byte) 1, (byte) 1);
                        drawText(g, "forces are retreating.", 64, 59, (byte) 1, (byte) 1);
                        drawText(g, "You have completed", 64, 69, (byte) 1, (byte) 1);
                        drawText(g, "all the missions.", 64, 79, (byte) 1, (byte) 1);
                    } else {
                        frameCounter = 10100;
                        startMission();
                    }
                }
            }
        } else {
            // Game Over: once the counter is at 10 or more, the bars close to 72, one step past
            // full cover, and then the score is saved as the last score and the high score screen
            // follows.
            drawText(g, "Game Over", 64, 59, (byte) 2, (byte) 1);

            if (frameCounter >= 10) {
                if (fadeOffset < 72) {
                    drawFade(g);
                    fadeOffset += 8;
                } else {
                    // 10100 makes the block at the end of this method paint the screen black while
                    // the state change runs.
                    frameCounter = 10100;
                    saveRecord(score, 0, playerName, phoneNumber);
                    changeState(HIGH_SCORE_SCREEN);
                }
            }
        }

        // While hidden the bars grow to 72 for a pause, with scrolling stopped, or shrink by 8 per
        // frame to reveal play; when they reach 0 hidden clears and the map scrolls again.
        if (hidden) {
            drawFade(g);
            if (messageHidden && fadeOffset < 72) {
                scrollSpeed = 0;
                fadeOffset += 8;
            } else if (!messageHidden && fadeOffset > 0) {
                fadeOffset -= 8;
                if (fadeOffset <= 0) {
                    hidden = false;
                    scrollSpeed = 1;
                }
            }
        }

        // The exit prompt rings YES or NO and draws the selected word in the medium font, shifted
        // one pixel up.
        if (dialogState == 1) {
            if (menuIndex == 0) {
                drawAnimatedRing(g, 41, 29, 68, 14);
            } else {
                drawAnimatedRing(g, 40, 59, 68, 14);
            }

            drawText(g, "Exit game?", 64, 52, (byte) 2, (byte) 1);
            drawText(g, "YES", 49, 64 + (menuIndex == 0 ? 5 : 6), menuIndex == 0 ? (byte) 2 : (byte) 1, (byte) 1);
            drawText(g, "NO", 79, 64 + (menuIndex == 0 ? 6 : 5), menuIndex == 0 ? (byte) 1 : (byte) 2, (byte) 1);
            drawText(g, "Select", 3, 118, (byte) 1, (byte) 0);
            drawText(g, "Cancel", 125, 118, (byte) 1, (byte) 2);
        } else if (dialogState == 2) {
            drawText(g, "Pause", 64, 59, (byte) 2, (byte) 1);
            drawText(g, "Resume", 3, 118, (byte) 1, (byte) 0);
        }

        // Covers everything once the counter is at 10100 or more, so no stale game frame shows
        // during a state change.
        if (frameCounter >= 10100) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 128, 128);
        }

    }

    /**
     * Draws bars fadeOffset wide from both sides. Below full cover it sets clearBackground; at
     * full cover during the end sequence it also shows Loading.
     */
    private static void drawFade(Graphics g) {
        if (fadeOffset < 64) {
            clearBackground = true;
        }

        g.setColor(0, 0, 0);
        g.fillRect(0, 0, fadeOffset, 128);
        g.fillRect(128 - fadeOffset, 0, fadeOffset, 128);

        if (fadeOffset >= 64 && frameCounter >= 10060) {
            drawText(g, "Loading", 64, 59, (byte) 2, (byte) 1);
            drawText(g, "Please wait ...", 64, 74, (byte) 1, (byte) 1);
        }

    }

    private void drawMenu(Graphics g) {
        // Anchor 17 centres the image horizontally at x 64 with its top at y; anchor 20 places the
        // top-left corner at x, y.
        g.drawImage(logoImage, 64, 0, 17);
        g.drawImage(titleImage, 64, 2, 17);

        if (screenState == LOGO_SCREEN) {
            // Blinks 5 ticks on, 5 off.
            if (frameCounter % 10 < 5) {
                drawText(g, "Press Any Key", 64, 102, (byte) 1, (byte) 1);
            }
        } else {
            // The ring is 24 pixels wider than the selected item in the medium font and centred on
            // x 64; the selected item is drawn on top of it in the medium font, the other items in
            // the large one.
            int ringWidth = stringWidth(menuItems[menuCursor], (byte) 2) + 24;

            for (int i = 0; i < menuItems.length; i++) {
                if (i != menuCursor) {
                    drawText(g, menuItems[i], 64, 51 + i * 10, (byte) 3, (byte) 1);
                }

            }

            drawAnimatedRing(g, ringWidth, 64 - ringWidth / 2, 56 + menuCursor * 10 - 6, 12);
            drawText(g, menuItems[menuCursor], 64, 51 + menuCursor * 10, (byte) 2, (byte) 1);
        }

    }

    /**
     * Draws 14 filled ellipses, each inset by diameterStep and heightStep more than the last,
     * shaded from RGB 10, 47, 74 at the edge to 218, 229, 230 at the centre, and pulsing inward by
     * up to 2 pixels as the phase cycles. Arguments come in the order width, x, y, height.
     * Example: a ring 90 wide and 12 high insets 2 pixels across and 1 down per ellipse.
     */
    private void drawAnimatedRing(Graphics g, int width, int x, int y, int height) {
        // Inset of each successive ellipse
        int diameterStep = width / 3 / 14;
        int heightStep = height / 3 / 14;

        // Heights below 42 give a step of 0, such as 12 / 3 / 14; a minimum of 1 keeps the
        // ellipses apart.
        if (heightStep == 0) {
            heightStep = 1;
        }

        // Pulse offset cycles 0, 1, 2, 1 with backgroundPhase
        int animationOffset = backgroundPhase;
        if (backgroundPhase > 2) {
            animationOffset = 4 - backgroundPhase;
        }

        // Draw 14 concentric filled ellipses, lighter towards the centre
        for (int i = 0; i < 14; i++) {
            g.setColor(10 + 16 * i, 47 + 14 * i, 74 + 12 * i);

            int outerX = x + diameterStep * i + animationOffset;
            int outerY = y + heightStep * i + animationOffset;
            int outerWidth = width - (2 * diameterStep * i) - (2 * animationOffset);
            int outerHeight = height - (2 * heightStep * i) - (2 * animationOffset);

            g.fillArc(outerX, outerY, outerWidth, outerHeight, 0, 360);
        }

        backgroundPhase++;

        // Return phase to 0 after cycling through all 4 phases
        if (backgroundPhase == 4) {
            backgroundPhase = 0;
        }

    }

    /**
     * Shows the best score, the last score and, when the last score is not yet uploaded, an Upload
     * ring; fadeOffset shrinks by 8 per frame, so the screen opens out of the Game Over fade.
     */
    private void drawHighScore(Graphics g) {
        g.drawImage(logoImage, 64, 0, 17);
        g.drawImage(titleImage, 64, 2, 17);
        drawText(g, "High Score", 64, 51, (byte) 2, (byte) 1);
        drawText(g, "Highest Score:", 64, 65, (byte) 1, (byte) 1);
        drawText(g, String.valueOf(highScores[0]), 64, 75, (byte) 2, (byte) 1);

        // The last score value shows when it is 0, when lastScore is 1, or when it is nonzero with
        // lastScore 0, in which case it is ringed and Upload is offered.
        if (highScores[1] != 0 && lastScore == 0 || lastScore == 1 || highScores[1] == 0) {
            if (highScores[1] != 0 && lastScore == 0) {
				drawAnimatedRing(g, 90, 19, 99, 12);
				drawText(g, "Upload", 3, 117, (byte) 1, (byte) 0);
            }

            drawText(g, String.valueOf(highScores[1]), 64, 100, (byte) 2, (byte) 1);
        }

        drawText(g, "Last Score:", 64, 90, (byte) 1, (byte) 1);
        drawText(g, "Back", 125, 117, (byte) 1, (byte) 2);

        if (fadeOffset > 0) {
            fadeOffset -= 8;
        }

        g.setColor(0, 0, 0);
        g.fillRect(0, 0, fadeOffset, 128);
        g.fillRect(128 - fadeOffset, 0, fadeOffset, 128);
    }

    /**
     * Three rows 24 pixels apart; the ring and the flashing frame follow dialogState, and
     * frameIndex cycles 0, 1, 2 per tick.
     */
    private void drawShipSelect(Graphics g) {
        g.drawImage(logoImage, 64, 0, 17);
        drawText(g, "Choose your", 64, 8, (byte) 2, (byte) 1);
        drawText(g, "fighter", 64, 20, (byte) 2, (byte) 1);
        drawAnimatedRing(g, 70, 38, 34 + dialogState * 24, 26);
        drawText(g, "Shield: Good", 45, 38, (byte) 1, (byte) 0);
        drawText(g, "Speed: Slow", 45, 48, (byte) 1, (byte) 0);
        drawText(g, "Shield: Normal", 45, 62, (byte) 1, (byte) 0);
        drawText(g, "Speed: Normal", 45, 72, (byte) 1, (byte) 0);
        drawText(g, "Shield: Poor", 45, 86, (byte) 1, (byte) 0);
        drawText(g, "Speed: Fast ", 45, 96, (byte) 1, (byte) 0);

        int frameIndex = 2;
        if (frameCounter % 3 < 1) {
            frameIndex = 0;
        } else if (frameCounter % 3 < 2) {
            frameIndex = 1;
        }

        g.drawImage(selectImages[frameIndex], 20, 38 + dialogState * 24, 20);
        g.drawImage(heroImages[0], 20, 40, 20);
        g.drawImage(heroImages[1], 20, 64, 20);
        g.drawImage(heroImages[2], 20, 88, 20);
        drawText(g, "Select", 3, 117, (byte) 1, (byte) 0);
        drawText(g, "Back", 125, 117, (byte) 1, (byte) 2);
    }

    private void drawHelp(Graphics g) {
        int visibleLines = 8;
        g.drawImage(logoImage, 64, 0, 17);

        if (screenState == ABOUT_SCREEN) {
            drawText(g, "About", 64, 8, (byte) 2, (byte) 1);
        } else {
            drawText(g, "Help", 64, 8, (byte) 2, (byte) 1);
        }

        int loopEndIndex;
        if ((loopEndIndex = -scrollOffset / 10 + visibleLines) > helpText.length) {
            loopEndIndex = helpText.length;
        }
        for (int i = -scrollOffset / 10; i < loopEndIndex; i++) {
            // A line following an empty line is a heading
            if (i != 0 && helpText[i - 1].equals("")) {
                drawText(g, helpText[i], 64, (screenState == ABOUT_SCREEN ? 20 : 25) + 10 * i + scrollOffset - 1, (byte) 2, (byte) 1);
            } else {
                drawText(g, helpText[i], 64, (screenState == ABOUT_SCREEN ? 24 + 10 * i : 27 + 10 * i) + scrollOffset, (byte) 1, (byte) 1);
            }
        }

        // Up arrow when scrolled down; down arrow while the last visible line, 7 - scrollOffset /
        // 10, comes before the last line of the text.
        if (scrollOffset < 0) {
            g.drawImage(arrowImages[0], 59, 115, 20);
        }

        if (visibleLines - 1 - scrollOffset / 10 < helpText.length - 1) {
            g.drawImage(arrowImages[1], 64, 115, 20);
        }

        drawText(g, "Back", 125, 117, (byte) 1, (byte) 2);
    }

    private void drawOptions(Graphics g) {
        if (logoImage != null) {
            g.drawImage(logoImage, 64, 0, 17);
        }
        g.drawImage(titleImage, 64, 2, 17);
        drawText(g, "Options", 64, 51, (byte) 2, (byte) 1);

        if (menuIndex == 0) {
			drawAnimatedRing(g, 100, 14, 74, 12);
        }

        drawText(g, "Sound", 64, 64, (byte) 1, (byte) 1);
        drawText(g, "Sound " + (sound.enabled ? "On" : "Off"), 64, 74, (byte) 2, (byte) 1);

        if (menuIndex == 1) {
			drawAnimatedRing(g, 120, 4, 99, 12);
        }

        drawText(g, "Key Config", 64, 89, (byte) 1, (byte) 1);
        drawText(g, "Autofire " + (autofire ? "On" : "Off"), 64, 99, (byte) 2, (byte) 1);
        drawText(g, "Back", 125, 117, (byte) 1, (byte) 2);
    }

    /**
     * The trailing dots animate: frameCounter % 12 / 3 is 0 to 3, so 0 to 3 of the three dots
     * show, each state for 3 ticks; the text is left-aligned at the position of the full string,
     * so it does not shift as dots appear.
     */
    private void drawLoading(Graphics g) {
        if (logoImage != null) {
            g.drawImage(logoImage, 64, 0, 17);
        }

        if (screenState == LOADING_SCREEN) {
            String text = "Please wait ...";

            drawText(g, "Loading", 64, 48, (byte) 2, (byte) 1);
            drawText(g, text.substring(0, text.length() - 3 + frameCounter % 12 / 3), 64 - stringWidth(text, (byte) 1) / 2, 64, (byte) 1, (byte) 0);
        } else if (screenState == REQUEST_SCREEN) {
			if (statusTitle.equals("Connecting ...")) {
				drawText(g, statusTitle.substring(0, statusTitle.length() - 3 + frameCounter % 12 / 3), 
					64 - stringWidth(statusTitle, (byte) 2) / 2, 34, (byte) 2, (byte) 0);
			} else {
				drawText(g, statusTitle, 63, 34, (byte) 2, (byte) 1);
			}
			drawText(g, statusMessage, 63, 52, (byte) 2, (byte) 1);

			// A type 2 reply puts the player name in statusDetail, so it is not drawn for that
			// type.
			if (requestType != 2) {
				try {
					int textLength = statusDetail.length();
					int lineOffset = 0;
					int lineChars = 128 / (smallCharWidth - 1);
					int lineSpacing = smallCharHeight + 3;

					// Wrap the detail text at the last space of each line
					for (int i = 0; i < textLength;) {
						if (i + lineChars < textLength) {
							int spaceIdx = statusDetail.lastIndexOf(32, i + lineChars);
							drawText(g, statusDetail.substring(i, spaceIdx), 63, 70 + lineOffset, (byte) 1, (byte) 1);
							i = spaceIdx + 1;
							lineOffset += lineSpacing;
						} else {
							drawText(g, statusDetail.substring(i), 63, 70 + lineOffset, (byte) 1, (byte) 1);
							i = textLength;
						}

					}

				} catch (Exception ex) {
				}
			}
			drawText(g, "Cancel", 120, 115, (byte) 1, (byte) 2);
        }

    }

    /**
     * Exit credits: stops sounds 0 and 1; the timer closes the app 2 seconds later.
     */
    private static void drawSplash(Graphics g) {
        g.drawImage(logoImage, 64, 0, 17);
		sound.stopSound(0, 0);
		sound.stopSound(1, 0);
		g.drawImage(titleImage, 64, 2, 17);
        drawText(g, "Powered by", 64, 64, (byte) 2, (byte) 1);
        drawText(g, "Example Studio", 64, 79, (byte) 1, (byte) 1);
        drawText(g, "www.studio.example", 64, 89, (byte) 1, (byte) 1);
    }

    /**
     * Logo: any key opens the title menu. Title: up and down move the cursor with wrap-around, and
     * fire, 5 or key code -6 opens the chosen item; the last item leads to the splash exit.
     */
    private void handleMenuKey(int keyCode) {
        int gameKey = getGameAction(keyCode);

        if (screenState == LOGO_SCREEN) {
            changeState(TITLE_SCREEN);
            return;
        }

        if (gameKey == FIRE || keyCode == KEY_NUM5 || keyCode == -6) {
            sound.playSound(2, 80, 1, 1);
            if (menuCursor == 0) {
				changeState(SHIP_SELECT_SCREEN);
				menuCursor = 0;
            } else if (menuCursor == 1) {
                changeState(HIGH_SCORE_SCREEN);
            } else if (menuCursor == 2) {
                changeState(OPTION_SCREEN);
            } else if (menuCursor == 3) {
                changeState(ABOUT_SCREEN);
            } else if (menuCursor == 4) {
                changeState(MANUAL_SCREEN);
            } else {
                changeState(SPLASH_SCREEN);
            }
        } else if (gameKey != UP && keyCode != KEY_NUM2) {
            if (gameKey == DOWN || keyCode == KEY_NUM8) {
                menuCursor++;

                if (menuCursor > menuItems.length - 1) {
                    menuCursor = 0;
                }

            }
        } else {
            menuCursor--;

            if (menuCursor < 0) {
                menuCursor = (byte) (menuItems.length - 1);
            }
        }

        repaint();

        serviceRepaints();
    }

    /**
     * Key code -7 returns to the title.
     */
    private void handleHighScoreKey(int keyCode) {
		if (keyCode == -7) {
			changeState(TITLE_SCREEN);
		} else if (highScores[1] != 0 && lastScore == 0
			&& (getGameAction(keyCode) == FIRE || keyCode == KEY_NUM5 || keyCode == -6)) {
			// The ringed last score is not ranked yet: upload it.
			midlet.askUpload();
		}
    }

    /**
     * Key code -7 returns to the title; up or down switches between the two rows, since menuIndex
     * is 0 or 1; any other key toggles the selected setting.
     */
    private void handleOptionsKey(int keyCode) {
        int gameKey = getGameAction(keyCode);

        if (keyCode == -7) {
			changeState(TITLE_SCREEN);
        } else if (gameKey == UP || keyCode == KEY_NUM2 || gameKey == DOWN || keyCode == KEY_NUM8) {
            sound.playSound(7, 80, 1, 1);
            menuIndex = (byte) (1 - menuIndex);
        } else {
            if (menuIndex == 0) {
				if (sound.enabled) {
					sound.stopSound(0, 0);
					sound.enabled = false;
				} else {
					sound.enabled = true;
					sound.playSound(0, 80, 1, 1);
				}
            } else if (menuIndex == 1) {
				sound.playSound(7, 80, 1, 1);
				autofire = !autofire;
			}
        }

        // Restarts the counter for this screen's animations.
        frameCounter = 0;

        repaint();
        serviceRepaints();
    }

    /**
     * Key code -6 starts the game silently, and fire starts it with the select sound; up and down
     * move the row between 0 and 2 without wrapping, and dialogState carries the row into
     * initGame.
     */
    private void handleShipSelectKey(int keyCode) {
		if (keyCode == -7) {
			dialogState = 0;
			changeState(TITLE_SCREEN);
			return;
		} else if (keyCode == -6) {
			// OK button - start game
			changeState(GAME_SCREEN);
			return;
		}

        int gameKey = getGameAction(keyCode);

        if (gameKey == FIRE) {
			sound.playSound(2, 80, 1, 1);
            // Center/Fire key - start game
			changeState(GAME_SCREEN);
        } else if (gameKey == UP || keyCode == KEY_NUM2) {
            if (dialogState > 0) {
				sound.playSound(7, 80, 1, 1);
                dialogState--;
            }
        } else if (gameKey == DOWN || keyCode == KEY_NUM8) {
            if (dialogState < 2) {
				sound.playSound(7, 80, 1, 1);
                dialogState++;
            }
        }

        repaint();
        serviceRepaints();
    }

    private void handleHelpKey(int keyCode) {
    	if (keyCode == -7) {
			changeState(TITLE_SCREEN);
			return;
		}
    	
    	int action;
    	if ((action = getGameAction(keyCode)) != DOWN) {
    		if (keyCode != KEY_NUM8) {
    			if (action == UP || keyCode == KEY_NUM2) {
    				if (scrollOffset < 0) {
    					scrollOffset += 70;
    				}
    			}
    			
    			repaint();
    			serviceRepaints();
    			return;
    		}
    	}
    	
    	// Pages on while the line after the visible eight exists; 8 - scrollOffset / 10 is its
    	// index.
    	if (8 - scrollOffset / 10 < helpText.length) {
    		scrollOffset -= 70;
    	}

    	repaint();
        serviceRepaints();
    }

    /**
     * Key code -6 with energy left opens the exit prompt with NO selected, resumes from the pause
     * notice, or acts on the prompt; key code -7 closes any dialog. With a dialog open, left and
     * right pick YES or NO and fire confirms. Otherwise, between tick 60 and 10000 with energy
     * left and no game over, keys steer, fire, bomb, toggle autofire and feed the cheat sequence.
     */
    private void handleGameKey(int keyCode) {
        int action;
        if (keyCode == -6 && energy > 0) {
            if (dialogState == 0) {
                fadeOffset = 0;
                messageHidden = true;
                menuIndex = 1;
                dialogState = 1;
                // hidden with messageHidden set grows the fade bars from 0, dimming play behind
                // the prompt; the timer stops counting while hidden.
                hidden = true;
                repaint();
                serviceRepaints();
            } else if (dialogState == 2) {
                messageHidden = false;
                dialogState = 0;
            } else if (menuIndex == 0) {
            	changeState(TITLE_SCREEN);
            } else {
                messageHidden = false;
                dialogState = 0;
            }
        } else if (keyCode == -7) {
            if (dialogState > 0) {
                messageHidden = false;
                dialogState = 0;
                repaint();
                serviceRepaints();
            }
        } else if (dialogState > 0) {
            if ((action = getGameAction(keyCode)) == LEFT || keyCode == KEY_NUM4) {
				sound.playSound(7, 80, 1, 1);
                menuIndex = 0;
                repaint();
                serviceRepaints();
            } else if (action == RIGHT || keyCode == KEY_NUM6) {
				sound.playSound(7, 580, 1, 1);
				menuIndex = 1;
                repaint();
                serviceRepaints();
            } else if (action == FIRE || keyCode == KEY_NUM5) {
                sound.playSound(2, 80, 1, 1);

                if (menuIndex == 0) {
                    changeState(TITLE_SCREEN);
                } else {
                    messageHidden = false;
                    dialogState = 0;
                }
            }
        } else if (!gameOver && dialogState == 0 && frameCounter >= 60 && frameCounter < 10000 && energy > 0) {
    
            if ((action = getGameAction(keyCode)) == FIRE || keyCode == KEY_NUM5) {
                fireHeld = true;
            } else if (action == LEFT || keyCode == KEY_NUM4) {
                // moveDir 1 to 4 mean left, right, up and down; sideways keys also bank the sprite
                // with frames 1 and 2 and set aimDir, while up and down level it.
                player.moveDir = 1;
                if (player.frame == 0) {
                    player.frame = 1;
                }
                player.aimDir = 1;
            } else if (action == RIGHT || keyCode == KEY_NUM6) {
                player.moveDir = 2;
                if (player.frame == 0) {
                    player.frame = 2;
                }
                player.aimDir = 2;
            } else if (action == UP || keyCode == KEY_NUM2) {
                player.moveDir = 3;
                if (player.frame == 1 || player.frame == 2) {
                    player.frame = 0;
                }
            } else if (action == DOWN || keyCode == KEY_NUM8) {
                player.moveDir = 4;
                if (player.frame == 1 || player.frame == 2) {
                    player.frame = 0;
                }
            } else if (keyCode == KEY_NUM1 && energy > 25 && shieldSprite.hidden) {
                sound.playSound(5, 80, 1, 2);
                resetShield = true;
                energy -= 25;
            } else if (keyCode == KEY_NUM3) {
				autofire = !autofire;
			}

            // Cheat code: #*0 = 100 energy
            if (cheatStep == 0 && keyCode == KEY_POUND) {
                cheatStep = 1;
            } else if (cheatStep == 1 && keyCode == KEY_STAR) {
                cheatStep = 2;
            } else if (cheatStep == 2 && keyCode == KEY_NUM0) {
                energy += 100;
                cheatStep = 0;
                cheatEnabled = true;

                if (energy > 999) {
                    energy = 999;
                }
            } else {
                cheatStep = 0;
            }
        }
    }

    /**
     * Releasing any key stops all movement, even while another direction is held; only releasing
     * fire or 5 clears fireHeld.
     */
    private void handleGameKeyRelease(int keyCode) {
        int action = getGameAction(keyCode);

        if (!gameOver && dialogState == 0) {
            if (frameCounter >= 0) {
                if (action == FIRE || keyCode == KEY_NUM5) {
                    fireHeld = false;
                }

                player.frame = 0;
                player.moveDir = 0;
                player.dx = 0;
                player.dy = 0;
            }

        }
    }

	/**
	 * Request thread body. It builds a form body for requestType, posts it to the url property and
	 * reads a reply of the form code or code|detail. Code 0 is a failure, above 100 a ranking
	 * beyond 100, anything else success. The result is saved and shown for a few seconds; then a
	 * verified password leads to the ranking request, and everything else back to the high score
	 * screen. After each blocking step, a changed requestThread ends this thread quietly.
	 */
	public final void run() {
		statusTitle = "Connecting ...";
		statusMessage = "";
		statusDetail = "";
		repaint();

		requestFailed = false;
		Thread currentThread = Thread.currentThread();
		String serverUrl = "";
		String postData = "";
		try {
			serverUrl = midlet.getAppProperty("url");
			if (requestType == 1) {
				// Type 1 sends the phone number; type 2 adds the password and gid; type 3 sends
				// the platform, player name, gid, verification code, last score and clientFlag.
				postData = "pn=" + formEncode(phoneNumber);
			} else if (requestType == 2) {
			    postData = "pn=" + formEncode(phoneNumber) + "&pw=" + formEncode(password) + "&gid=" +  formEncode(midlet.getAppProperty("gid"));
			} else {
				postData = "pm=" + formEncode(System.getProperty("microedition.platform")) 
					+ "&uid=" + formEncode(playerName) + "&gid=" +  formEncode(midlet.getAppProperty("gid"))
					 + "&vc=" + formEncode(verificationCode)
						+ "&sc=" + highScores[1] + "&f=" + clientFlag;
			}
		} catch (Exception exception) {
			// Any failure while building the body marks the request failed without connecting;
			// statusDetail shows the email property.
			statusTitle = "Authentication";
			statusMessage = "Failed!!!";
			try {
				statusDetail = midlet.getAppProperty("email");
			} catch (Exception exception2) {
			}
			repaint();
			requestFailed = true;
		}

		if (!requestFailed) {
			HttpConnection connection = null;
			OutputStream bodyStream = null;
			InputStream inputStream = null;
			try {

				connection = (HttpConnection) Connector.open(serverUrl);
				connection.setRequestMethod(HttpConnection.POST);
				connection.setRequestProperty("IF-Modified-Since", "20 Nov 2001 16:33:19 GMT");
				connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
				connection.setRequestProperty("Content-Language", "en-US");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");


				// Cancelled while connecting: return without touching the screen; the finally
				// block still closes the connection.
				if (currentThread != requestThread) {
					return;
				}
				try {
					bodyStream = connection.openOutputStream();

					if (currentThread != requestThread) {
						return;
					}
					if (postData != null) {
						bodyStream.write(postData.getBytes());
					}
				} catch (IOException ex) {
					// Write errors become one IOException, which the outer catch reports as a
					// connection error.
					throw new IOException("Connection error.");
				} finally {
					try {
						if (bodyStream != null) {
							bodyStream.close();
						}
					} catch (IOException ex) {
					}
					bodyStream = null;
				}
				if (currentThread != requestThread) {
					return;
				}
				if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
					statusTitle = "Retrieving data...";
					repaint();
					inputStream = connection.openInputStream();

					if (currentThread != requestThread) {
						return;
					}

					if (inputStream != null) {
						try {

							// The reply is read to the end, one char per byte.
							StringBuffer responseData = new StringBuffer();
							int ch;
							while ((ch = inputStream.read()) != -1) {
								responseData.append((char) ch);
							}
							// Any ranking reply that is read at all clears clientFlag, before its
							// content is checked.
							if(requestType == 3){
								clientFlag = 0;
							}
							String codeText = responseData.toString();
							try {
								int separatorIndex;
								// Example: reply "7|name" gives code text "7" and detail "name";
								// without '|' the whole reply is the code, and statusDetail stays
								// empty as set at the start.
								if ((separatorIndex = codeText.indexOf('|')) != -1) {
									codeText = responseData.toString().substring(0, separatorIndex);
									statusDetail = responseData.toString().substring(separatorIndex + 1);
								}
							} catch (Exception ex) {
								System.out.println("Data passing error!!!");
							}
							int responseCodeValue;
							// A code that is not a number throws here and is reported below as a
							// retrieve failure.
							if ((responseCodeValue = Integer.parseInt(codeText)) == 0) {
								// Code 0: the stored phone number and password are cleared.
								phoneNumber = "";
								password = "";

								if (requestType == 1) {
									statusTitle = "Invalid phone";
									statusMessage = "number!!!";
								} else {
									statusTitle = "Authentication";
									statusMessage = "Failed!!!";
								}

								try {
									statusDetail = midlet.getAppProperty("email");
								} catch (Exception e) {
								}
								requestFailed = true;
							} else {
								if (responseCodeValue > 100) {
									statusTitle = "Ranking:";
									statusMessage = "over 100";
								} else {
									if (requestType == 1) {
										statusTitle = "Successfully";
										statusMessage = "send.";
										statusDetail = "You will receive a password via SMS shortly.  Once you get your password, try uploading your score again.";
									} else if (requestType == 2) {
										statusTitle = "Verified";
										statusMessage = "Please wait...";
										// Verified: the detail becomes the player name that the
										// following ranking request sends.
										playerName = statusDetail;
									} else if (requestType == 3) {
										statusTitle = "Ranking";
										statusMessage = codeText;
									}
								}
							}

							// Saves the same last score again; the flag becomes 1 only for a
							// ranking reply with a nonzero code, which removes the Upload offer.
							saveRecord(highScores[1], requestType == 3 && responseCodeValue != 0 ? 1 : 0,
								playerName, phoneNumber);
						} catch (Exception ex) {
							statusTitle = "Failed to retrive";
							statusMessage = "data!!!";
							try {
								statusDetail = midlet.getAppProperty("email");
							} catch (Exception e) {
							}
							requestFailed = true;
						}

						repaint();
					} else {
						statusTitle = "Connection";
						statusMessage = "Error!!!";
						try {
							statusDetail = midlet.getAppProperty("email");
						} catch (Exception e) {
						}
						requestFailed = true;
					}
				} else {
					statusTitle = "Connection";
					statusMessage = "Error!!!";
					try {
						statusDetail = midlet.getAppProperty("email");
					} catch (Exception e) {
					}
					requestFailed = true;
				}
			} catch (Exception ex) {

				statusTitle = "Connection";
				statusMessage = "Error!!!";
				try {
					statusDetail = midlet.getAppProperty("email");
				} catch (Exception e) {
				}
				requestFailed = true;
			} finally {
				try {
					if (connection != null) {
						connection.close();
					}
					if (inputStream != null) {
						inputStream.close();
					}
					if (bodyStream != null) {
						bodyStream.close();
					}
				} catch (Exception e) {
				}
			}
			repaint();
		}

		if (currentThread != requestThread) {
			return;
		}

		// Failed phone or password requests also clear the credentials from the record.
		if (requestFailed) {
			if (requestType < 3) {
				phoneNumber = "";
				password = "";
				saveRecord(highScores[1], 0, playerName, phoneNumber);
			}
		}

		// The result stays 3 seconds, failures of types 1 and 2 stay 5, and a verified password
		// moves on at once.
		int delay = 3000;

		if (requestType == 1 && requestFailed) {
			delay = 5000;
		} else if (requestType == 2) {
			if (requestFailed) {
				delay = 5000;
			} else {
				delay = 0;
			}
		}

		try {
			Thread.sleep(delay);
		} catch (Exception ex) {
		}

		if (currentThread != requestThread) {
			return;
		}

		// Chains the ranking request on a new thread, which becomes requestThread.
		if (requestType == 2 && !requestFailed) {
			requestType = 3;
			requestThread = new Thread(this);
			requestThread.start();
		} else {
			changeState(HIGH_SCORE_SCREEN);
		}
		System.gc();
	}

	/**
	 * Sets up the tile map for drawScrollMap. In the vertical direction 2 the grid has as many
	 * columns as cover 128 pixels and one extra row: with 16 by 16 tiles, 8 columns and 9 rows, so
	 * a 400-entry map has 50 rows and drawing starts at entry 400 - 72 = 328, its last nine rows.
	 * Other directions swap the roles of width and height.
	 */
	private void initScroll(byte tileIndex[], byte tileData[], byte scrollSpeed, boolean finiteScroll, 
			byte scrollDirection) {
		this.scrolledData = tileIndex;
		this.scrollData = tileData;
		this.scrollSpeed = scrollSpeed;
		this.tileWidth = mapTiles[0].getWidth();
		this.tileHeight = mapTiles[0].getHeight();
		this.scrollDirection = scrollDirection;
		// Direction 2 scrolls vertically, anything else horizontally
		if (this.scrollDirection == 2) {
			this.tilesX = 128 / this.tileWidth + (128 % this.tileWidth > 0 ? 1 : 0);
			this.tilesY = 128 / this.tileHeight + 1 + (128 % this.tileHeight > 0 ? 1 : 0);
		} else {
			this.tilesX = 128 / this.tileHeight + (128 % this.tileHeight > 0 ? 1 : 0);
			this.tilesY = 128 / this.tileWidth + 1 + (128 % this.tileWidth > 0 ? 1 : 0);
		}

		this.tilesPerCycle = this.tilesX;
		this.mapRows = this.scrolledData.length / this.tilesX;
		this.scrollStart = this.scrolledData.length - this.tilesX * this.tilesY;

		this.scrollFrame = 0;
		this.mapOffset = 0;
		this.graphicsStarted = true;
		this.scrollFinished = false;
		this.finiteScroll = finiteScroll;

	}

	/**
	 * Draws the tilesY by tilesX window from scrollStart, then advances the scroll. Vertical rows
	 * start one tile above the screen and shift down by mapOffset: with mapOffset 5 they land at y
	 * -11, 5, 21 and so on. Every entry must index a loaded tile in mapTiles.
	 */
	private void drawScrollMap(Graphics graphics, boolean repaint) {
		int tileIdx = this.scrollStart;

		for (int i = 0; i < this.tilesY; i++) {
			for (int j = 0; j < this.tilesX; j++) {
				byte tileId = this.scrolledData[tileIdx];
				int offset = j * this.tileWidth;
				// Row 0 is drawn one tile above the screen and slides down by mapOffset.
				int offsetY = (i - 1) * this.tileHeight + this.mapOffset;

				if (this.scrollDirection != 2) {
					// Other directions lay rows out right to left as columns, shifted left by
					// mapOffset.
					offset = (this.tilesY - 1) * this.tileWidth - i * this.tileWidth - this.mapOffset;
					offsetY = j * this.tileHeight;
				}

				graphics.drawImage(mapTiles[tileId], offset, offsetY, 20);
				tileIdx++;
			}

		}

		this.advanceScroll();
	}

	/**
	 * Moves the map by scrollSpeed pixels per call. When mapOffset reaches a full tile it resets
	 * to 0 and the tile array is rotated down by one row, its last row moving to the front, so the
	 * window shows the row that was above it; after mapRows rotations the order is back where it
	 * began. With finiteScroll set, scrolling stops once mapRows - tilesY rows have passed.
	 */
	private void advanceScroll() {
		if (this.mapOffset >= this.tileHeight) {
			this.mapOffset = 0;
			this.scrollFrame++;

			// Rotate the map by one row
			byte[] tempData = new byte[this.scrolledData.length];
			int lastRowStart = (this.mapRows - 1) * this.tilesPerCycle;
			if (this.scrollData != null) {
				System.arraycopy(this.scrollData, lastRowStart, tempData, 0, this.tilesPerCycle);
				System.arraycopy(this.scrollData, 0, this.scrollData, this.tilesPerCycle, lastRowStart);
				System.arraycopy(this.scrolledData, lastRowStart, this.scrollData, 0, this.tilesPerCycle);
			} else {
				// With no second array, as startMission sets it, the new array is simply the old
				// one rotated by a row.
				System.arraycopy(this.scrolledData, lastRowStart, tempData, 0, this.tilesPerCycle);
			}

			System.arraycopy(this.scrolledData, 0, tempData, this.tilesPerCycle, lastRowStart);
			if (this.finiteScroll && this.graphicsStarted
					&& this.scrollFrame == this.mapRows - this.tilesY) {
				this.scrollFinished = true;
			}

			if (this.scrollFrame == this.mapRows) {
				this.scrollFrame = 0;
				this.graphicsStarted = true;
			}

			this.scrolledData = tempData;
		}

		// scrollSpeed 0, set while paused, freezes the map while it is still redrawn.
		if (!this.scrollFinished) {
			this.mapOffset += this.scrollSpeed;
		}

	}

	/**
	 * Record layout: three shorts (best score, last score, lastScore flag), then four UTF strings:
	 * verification code, player name, phone number, password. The store is named gameCode plus a
	 * fixed key and is created if missing. If reading fails, as with a new empty store, an initial
	 * record is added with the current scores, a zero flag and a verification code from the
	 * current time in milliseconds; being the first record it gets id 1, which saveRecord
	 * rewrites.
	 */
	private void loadSaveData(String gameCode, String uid) {
		this.gameCode = gameCode;

		// A nonempty uid becomes the player name, but a stored record read below overwrites it.
		if (!uid.equals("")) {
			this.playerName = uid;
		}

		RecordStore recordStore = null;
		String key = "1943SkyWar";

		try {
			recordStore = RecordStore.openRecordStore(this.gameCode + key, true);

			RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, true);

			int recordId = enumeration.nextRecordId();
			byte[] retrieved = recordStore.getRecord(recordId);

			ByteArrayInputStream byteStream = new ByteArrayInputStream(retrieved);
			DataInputStream recordStream = new DataInputStream(byteStream);
			this.highScores[0] = recordStream.readShort();
			this.highScores[1] = recordStream.readShort();
			this.lastScore = recordStream.readShort();

			this.verificationCode = recordStream.readUTF();
			this.playerName = recordStream.readUTF();
			this.phoneNumber = recordStream.readUTF();
			this.password = recordStream.readUTF();

			recordStore.closeRecordStore();
		} catch (Exception ex) {
			// No record yet: create the initial one
			try {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				DataOutputStream output = new DataOutputStream(buffer);
				output.writeShort(this.highScores[0]);
				output.writeShort(this.highScores[1]);
				output.writeShort(0);

				this.verificationCode = new Date().getTime() + "";
				output.writeUTF(this.verificationCode);

				output.writeUTF(this.playerName);
				output.writeUTF(this.phoneNumber);
				output.writeUTF(this.password);

				output.flush();
				output.close();

				byte[] data = buffer.toByteArray();
				recordStore.addRecord(data, 0, data.length);
			} catch (Exception ee) {
			}

		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Updates the scores and details in memory, then rewrites record 1 in the layout loadSaveData
	 * reads. newHigh always becomes the last score and replaces the best only when larger. Callers
	 * pass the phone number as uid. A failure to open or write returns quietly, leaving memory
	 * updated and storage as it was.
	 */
	private void saveRecord(int newHigh, int lastScore, String playerName, String uid) {
		String key = "1943SkyWar";
		// Scores are stored as shorts, so a higher score is kept as the largest short.
		newHigh = Math.min(newHigh, Short.MAX_VALUE);
		if (newHigh > this.highScores[0]) {
			this.highScores[0] = Short.parseShort("" + newHigh);
		}

		this.highScores[1] = Short.parseShort("" + newHigh);
		// Every caller passes 0 or 1 here, so parseShort always succeeds.
		this.lastScore = Short.parseShort("" + lastScore);
		this.playerName = playerName;
		this.phoneNumber = uid;
		this.password = password;

		RecordStore recordStore = null;

		try {
			recordStore = RecordStore.openRecordStore(this.gameCode + key, true);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(buffer);
			output.writeShort(this.highScores[0]);
			output.writeShort(this.highScores[1]);
			output.writeShort(this.lastScore);

			output.writeUTF(this.verificationCode);
			output.writeUTF(this.playerName);
			output.writeUTF(this.phoneNumber);
			output.writeUTF(this.password);
			output.flush();
			output.close();
			byte[] data = buffer.toByteArray();
			recordStore.setRecord(1, data, 0, data.length);
		} catch (Exception ex) {
			return;
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Exception ex) {
				}
			}

		}

	}

	/**
	 * Percent-encodes text for a form body: UTF-8 bytes other than letters, digits and - _ . *
	 * become % and two upper-case hex digits, so "a b" gives "a%20b". String.valueOf turns null
	 * into the text null.
	 */
	private static String formEncode(String value) {
		String text = String.valueOf(value);
		byte[] bytes;
		try {
			bytes = text.getBytes("UTF-8");
		} catch (IOException ex) {
			bytes = text.getBytes();
		}
		StringBuffer encoded = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			int c = bytes[i] & 0xFF;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '-' || c == '_' || c == '.' || c == '*') {
				encoded.append((char) c);
			} else {
				encoded.append('%');
				encoded.append("0123456789ABCDEF".charAt(c >> 4));
				encoded.append("0123456789ABCDEF".charAt(c & 0x0F));
			}
		}
		return encoded.toString();
	}

	/**
	 * Width in pixels as drawText advances, without the one-pixel shift of right alignment.
	 */
	private static int stringWidth(String s, byte fontType) {
		int width = 0;

		for (int i = 0; i < s.length(); i++) {
			width += charWidth(s.charAt(i), fontType);
		}

		return width;
	}

	/**
	 * Draws s with its left edge, centre or right edge at x for align 0, 1 or 2, in font 1
	 * (small), 2 (medium) or any other value (large). It measures the string first, then for each
	 * character clips to one cell and draws the whole sheet offset so that cell falls at drawX.
	 * Example: small 'C' has index 2 in row 0, so the sheet is drawn at drawX - 14. The clip is
	 * reset to the full screen afterwards.
	 */
	private static void drawText(Graphics g, String s, int x, int y, byte fontType, byte align) {
		if (align == 2) {
			x--;
		}

		int startX = x;
		int length = s.length();

		for (int i = 0; i < length; i++) {
			x += charWidth(s.charAt(i), fontType);
		}

		int drawX;
		if (align == 0) {
			drawX = startX;
		} else if (align == 1) {
			// Centring halves the width with integer division: a width of 25 puts the text at
			// startX - 12.
			drawX = startX - (x - startX) / 2;
		} else {
			drawX = startX - (x - startX);
		}

		// Glyph sheets hold 10 characters per row
		for (int i = 0; i < length; i++) {
			int index = charIndex(s.charAt(i), fontType);
			int width = charWidth(s.charAt(i), fontType);
			int row = index / 10;

			if (fontType == 1) {
				g.setClip(drawX, y, smallCharWidth, smallCharHeight);
				g.drawImage(smallFontImage, drawX - (index - 10 * row) * smallCharWidth, y - smallCharHeight * row, 20);
			} else if (fontType == 2) {
				g.setClip(drawX, y, mediumCharWidth, mediumCharHeight);
				g.drawImage(mediumFontImage, drawX - (index - 10 * row) * mediumCharWidth, y - mediumCharHeight * row, 20);
			} else {
				g.setClip(drawX, y, largeCharWidth, largeCharHeight);
				g.drawImage(largeFontImage, drawX - (index - 10 * row) * largeCharWidth, y - largeCharHeight * row, 20);
			}

			drawX += width;
		}

		g.setClip(0, 0, 128, 128);
	}

	/**
	 * Advance widths: the small font has its own table, and the medium and large fonts share one;
	 * unlisted characters get 5 pixels in the small font and 8 in the others.
	 */
	private static int charWidth(char c, byte fontType) {
		if (fontType == 1) {
			if ("MmWw/Tt*#@".indexOf(c) != -1) {
				return 6;
			}

			if (":.!\"".indexOf(c) != -1) {
				return 2;
			}

			if ("IiJj1 ".indexOf(c) != -1) {
				return 4;
			}

			if ("(),".indexOf(c) != -1) {
				return 3;
			}

			return 5;
		} else {
			if ("\"".indexOf(c) != -1) {
				return 3;
			}

			if ("Ii.!,".indexOf(c) != -1) {
				return 4;
			}

			if ("1()".indexOf(c) != -1) {
				return 5;
			}

			if ("JjLl=-".indexOf(c) != -1) {
				return 6;
			}

			if ("#*".indexOf(c) != -1) {
				return 7;
			}

			if ("Xx".indexOf(c) != -1) {
				return 9;
			}

			if ("MmWw".indexOf(c) != -1) {
				return 10;
			}

			return 8;
		}
	}

	/**
	 * Cell index in the glyph sheet: letters of either case share cells 0 to 25, '1' to '9' take
	 * 26 to 34, and other characters are found in a per-font list starting at 35, where '0' is 35
	 * and a space 50.
	 */
	private static int charIndex(char c, byte fontType) {
		if (c >= 'A' && c <= 'Z') {
			return c - 65;
		}
		if (c >= 'a' && c <= 'z') {
			return c - 97;
		}
		if (c >= '1' && c <= '9') {
			return c - 49 + 26;
		}
		return (fontType == 1 ? "0:-()./&\"@!,?#* " : "0.?()./&\"@!,?#* ").indexOf(c) + 35;
	}

	// Builds an indexed-colour PNG in memory from one frame of raw palette indices
	private static Image buildPng(int width, int height, int paletteSize, byte[] rawPixels, 
		byte[] paletteData, int alphaIndex, int rotation, int frameIndex) {

		// Builds the byte-wise table for the CRC-32 that PNG chunks carry, once for all images.
		if (crcTable == null) {
			crcTable = new int[256];

			for (int i = 0; i < 256; i++) {
				int crc = i;
				for (int bitIndex = 8; --bitIndex >= 0;) {
					if ((crc & 1) != 0) {
						crc = 0xEDB88320 ^ crc >>> 1;
					} else {
						crc = crc >>> 1;
					}

				}

				crcTable[i] = crc;
			}

		}

		// Frames are stored back to back, width * height index bytes each; frameIndex picks one.
		int frameOffset = width * height * frameIndex;

		// Odd rotations turn the frame a quarter, so the output swaps width and height; from here
		// on width and height are the output's.
		if (rotation % 2 == 1) {
			int swap = width;
			width = height;
			height = swap;
		}

		// Exact output size: the palette, one filter byte per row plus the pixels, 80 bytes of
		// fixed headers, chunk framing, checksums and trailer, plus 13 + alphaIndex for the
		// transparency chunk. Example: a 16 by 16 frame with 256 colours and alphaIndex 0 needs
		// 768 + 272 + 80 + 13 = 1133 bytes.
		pngLength = paletteSize * 3 + (width + 1) * height + 80;

		if (alphaIndex > -1) {
			pngLength += 13 + alphaIndex;
		}

		pngBuffer = new byte[pngLength];

		for (int i = 0; i < pngHeader.length; i++) {
			pngBuffer[i] = pngHeader[i];
		}

		// Big-endian width and height patched into the copied header.
		pngBuffer[16] = (byte) ((width & 0xFF000000) >> 24);
		pngBuffer[17] = (byte) ((width & 0xFF0000) >> 16);
		pngBuffer[18] = (byte) ((width & 0xFF00) >> 8);
		pngBuffer[19] = (byte) (width & 0xFF);

		pngBuffer[20] = (byte) ((height & 0xFF000000) >> 24);
		pngBuffer[21] = (byte) ((height & 0xFF0000) >> 16);
		pngBuffer[22] = (byte) ((height & 0xFF00) >> 8);
		pngBuffer[23] = (byte) (height & 0xFF);

		writePos = 29;

		// CRC of the 17 header bytes from offset 12, including the patched size, written at offset
		// 29.
		writeInt(crc32(pngBuffer, 12, 17));

		// PLTE chunk
		writeInt(paletteSize * 3);
		// Chunk CRCs cover the type and data but not the length, so chunkStart is taken after the
		// length is written.
		chunkStart = writePos;
		writeInt(0x504C5445);

		for (int i = 0; i < paletteSize * 3; i++) {
			pngBuffer[writePos++] = paletteData[i];
		}

		writeInt(crc32(pngBuffer, chunkStart, writePos - chunkStart));

		// tRNS chunk: the entry at alphaIndex is transparent
		if (alphaIndex > -1) {
			writeInt(alphaIndex + 1);
			chunkStart = writePos;
			writeInt(0x74524E53);

			// Entries before alphaIndex are opaque (255) and entry alphaIndex is fully
			// transparent; later entries are left out, which PNG treats as opaque.
			for (int i = 0; i < alphaIndex; i++) {
				pngBuffer[writePos++] = -1;
			}

			pngBuffer[writePos++] = 0;

			writeInt(crc32(pngBuffer, chunkStart, writePos - chunkStart));
		}

		// IDAT chunk holding a single stored (uncompressed) deflate block
		int rawLength = (width + 1) * height;
		// rawLength + 11 covers the 2-byte stream header, the block header byte, the 4 length
		// bytes and the 4-byte Adler-32. A stored block holds at most 65535 bytes, so (width + 1)
		// * height must stay within that: 114 by 48 gives 5520.
		writeInt(rawLength + 11);
		chunkStart = writePos;
		writeInt(0x49444154);

		pngBuffer[writePos++] = 0x78;
		pngBuffer[writePos++] = (byte) 0xDA;
		pngBuffer[writePos++] = 0x01;

		pngBuffer[writePos++] = (byte) (rawLength & 0xFF);
		pngBuffer[writePos++] = (byte) (rawLength >>> 8 & 0xFF);

		// These two bytes are the one's complement of the two length bytes, as a stored block
		// requires.
		pngBuffer[writePos] = (byte) ~pngBuffer[writePos - 2];
		writePos++;
		pngBuffer[writePos] = (byte) ~pngBuffer[writePos - 2];
		writePos++;

		int startPos = writePos;

		// Each scanline starts with filter byte 0
		switch (rotation) {
			// Rotation 0 copies the rows as stored.
			case 0: {
				for (int h = 0, pixelIndex = frameOffset; h < height; h++) {
					pngBuffer[writePos++] = 0;
	
					for (int w = 0; w < width; w++) {
						pngBuffer[writePos++] = rawPixels[pixelIndex++];
					}
				}
				break;
			}
			
			// Output row h is source column h read from the bottom row up, a quarter turn
			// clockwise; stepping by height moves one source row, since height now holds the
			// source width.
			case 1: {
				for (int wIndex = (width - 1) * height + frameOffset, h = 0; h < height; wIndex++, h++) {
					pngBuffer[writePos++] = 0;

					for (int w = 0, col = wIndex; w < width; w++) {
						pngBuffer[writePos++] = rawPixels[col];
						col -= height;
					}
				}
				break;
			}
			
			// Source rows in reverse order, each read backwards: a half turn.
			case 2: {
				for (int h = 0; h < height; h++) {
					int pixelIndex = (height - h) * width - 1 + frameOffset;
					pngBuffer[writePos++] = 0;
	
					for (int w = 0; w < width; w++) {
						pngBuffer[writePos++] = rawPixels[pixelIndex--];
					}
				}
				break;
			}
			// Output row h is source column (source width - 1 - h) read top down: a quarter turn
			// anticlockwise.
			case 3: {
				for (int wIndex = height + frameOffset - 1, h = 0; h < height; wIndex--, h++) {
					pngBuffer[writePos++] = 0;

					for (int w = 0, col = wIndex; w < width; w++) {
						pngBuffer[writePos++] = rawPixels[col];
						col += height;
					}
				}
				break;
			}
			
			// Each row read backwards: a left-right mirror.
			case 4: {
				for (int h = 0; h < height; h++) {
					int pixelIndex = (h + 1) * width - 1 + frameOffset;
					pngBuffer[writePos++] = 0;
	
					for (int w = 0; w < width; w++) {
						pngBuffer[writePos++] = rawPixels[pixelIndex--];
					}
				}
				break;
			}
			// Starts at the last pixel: output row h is source column (source width - 1 - h) read
			// bottom up.
			case 5: {
				for (int wIndex = width * height - 1 + frameOffset, h = 0; h < height; wIndex--, h++) {
					pngBuffer[writePos++] = 0;

					for (int w = 0, col = wIndex; w < width; w++) {
						pngBuffer[writePos++] = rawPixels[col];
						col -= height;
					}
				}
				break;
			}
			// Rows in reverse order, each read forwards: an upside-down mirror.
			case 6: {
				for (int h = 0; h < height; h++) {
					int pixelIndex = (height - h - 1) * width + frameOffset;
					pngBuffer[writePos++] = 0;
	
					for (int w = 0; w < width; w++) {
						pngBuffer[writePos++] = rawPixels[pixelIndex++];
					}
				}
				break;
			}
			// Output row h is source column h read top down, swapping rows and columns.
			case 7: {
				for (int wIndex = frameOffset, h = 0; h < height; wIndex++, h++) {
					pngBuffer[writePos++] = 0;

					for (int w = 0, col = wIndex; w < width; w++) {
						pngBuffer[writePos++] = rawPixels[col];
						col += height;
					}
				}
				break;
			}
			default:
				break;
		}

		// Adler-32 of the uncompressed data
		int sumA = 1;
		int sumB = 0;
		for (int i = 0; i < rawLength; i++) {
			sumB += sumA += pngBuffer[startPos + i] & 255;

			if (sumA >= 65521) {
				sumA %= 65521;
			}

			if (sumB >= 65521) {
				sumB %= 65521;
			}

		}

		writeInt(sumB << 16 | sumA);

		// The IDAT CRC covers the type, the stream bytes and the Adler-32 just written.
		writeInt(crc32(pngBuffer, chunkStart, writePos - chunkStart));

		for (int i = 0; i < 12; i++) {
			pngBuffer[writePos++] = pngTrailer[i];
		}

		// pngBuffer is dropped once the image exists, so its bytes can be collected.
		Image img = Image.createImage(pngBuffer, 0, writePos);
		pngBuffer = null;
		return img;
	}

    /**
     * Writes the low 32 bits of val big-endian at writePos and advances it by 4.
     */
    private static void writeInt(long val) {
        pngBuffer[writePos++] = (byte) (val >>> 24 & 255L);
        pngBuffer[writePos++] = (byte) (val >>> 16 & 255L);
        pngBuffer[writePos++] = (byte) (val >>> 8 & 255L);
        pngBuffer[writePos++] = (byte) (val & 255L);
    }

    /**
     * Table-driven CRC-32 over len bytes from off: start from all ones, fold in each byte through
     * the table, invert at the end and return the result as an unsigned value in a long.
     */
    private static long crc32(byte[] data, int off, int len) {
        int crc = -1;
        while (--len >= 0) {
            crc = crcTable[(crc ^ data[off++]) & 255] ^ crc >>> 8;
        }
        return ~crc & 4294967295L;
    }

}
