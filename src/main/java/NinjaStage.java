/*
 * Runs one play session of a side-scrolling stage as a small state machine held in state: screens
 * that wait for a key, a one-tick pass-through state, and the play state. In play it loads a tile
 * map and spawns actors from the map's attribute entries near the camera. Each play tick updates
 * the player, the actors and the camera, and feeds the hud through a GameHud. update advances one
 * tick and returns a code, paint draws the current state, and setState resets stateTimer and runs
 * enterPhase to free or load resources. Spawning keeps per-entry flag arrays plus activeIndices,
 * which must stay aligned index by index with the actors Vector. Lives, score, items and settings
 * move in through loadState and out through saveState.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NinjaStage {
	   /**
	    * Loaded only once, in initResources, and kept when that method runs again.
	    */
	   public BitmapFont font = null;
	   public Image numberImage = null;
    public TileMap scrollMap;
    public boolean isScrolling;
    /**
     * When true on entry to play state, enterPhase reuses the map and entriesBackup instead of
     * reloading, and keeps the player's stageIndex; that same entry clears it, so it covers only
     * one restart.
     */
    public boolean hasCachedLayout;
    /**
     * Incremented for each animation file loadAssets reads, except biao1 and the boss data;
     * nothing here resets it.
     */
    public int loadCount;
    /**
     * Player spawn record, the first map entry of type 0. It is set while entering play state and
     * nulled before that entry returns, and initRenderer reads its [10] to [12] in between.
     */
    private int[] spawnEntry;
    /**
     * One int array per map object: [0] type, [1] x, [2] y, then fields read by spawnActor. Type 0
     * is the spawn record, and removed objects have their type set to 0.
     */
    private int[][] entries;
    /**
     * After a map load this refers to the same array as entries, not a copy, so a type zeroed
     * through either name is seen by both and also holds on a cached restart.
     */
    private int[][] entriesBackup;
    /**
     * removedFlags, activeFlags, spawnedIds and activeIndices are reallocated at entries.length by
     * spawnInitial. removed means gone for good; active means an actor exists for that entry right
     * now.
     */
    private boolean[] removedFlags;
    private boolean[] activeFlags;
    private short[] spawnedIds;
    /**
     * activeIndices[i] is the entry index of the actor at position i in actors. Spawning appends
     * and freeSlot shifts left, in step with Vector.addElement and removeElementAt.
     */
    private short[] activeIndices;
    private String resourcePath = "/";
    public String levelPrefix = "shinobi_";
    public int mapWidth;
    public int mapHeight;
    public int layerCount;
    public StageScene player;
    /**
     * Gates updateCamera in the play tick; enterPhase sets it true on every play-state entry.
     */
    public boolean needsCameraUpdate = true;
    /**
     * When true, updateCamera skips its scroll but still sets isScrolling from the map's deltas.
     */
    public boolean cameraLocked = false;
    public Vector actors;
    public Image zako01Image;
    public Image zidanImage;
    public Image zako02Image;
    public Image zako03Image;
    public Image zako04Image;
    public Image feidaoImage;
    public Image bonusImage;
    public Image bonusImage2;
    public Image zako08Image;
    public Image bossImage;
    public Image biaoImage;
    public LevelData zako01Anim;
    public LevelData zidanAnim;
    public LevelData zako02Anim;
    public LevelData zako03Anim;
    public LevelData zako04Anim;
    public LevelData feidaoAnim;
    public LevelData bonusAnim;
    public LevelData bonusAnim2;
    public LevelData zako08Anim;
    public LevelData bossAnim;
    public LevelData biao1Anim;
    public LevelData biao2Anim;
    /**
     * Selects the map file, the levelData row and, at 4, the spawn-everything mode. The play tick
     * raises it after a clear and wraps it to 0 after phase 4.
     */
    public int phase;
    public GameHud renderer;
    /**
     * Counts play ticks 0 to 9 for the timeLeft countdown; its parity also gates stateTimer.
     */
    public int frameTick;
    /**
     * Set to 240 on each play-state entry. It drops by 1 every 10 ticks and is turned into score
     * during the clear tally.
     */
    public int timeLeft;
    public boolean sawEnemy;
    /**
     * 0 and 1 wait for a key, 6 passes straight to 2, 2 is play, and 3 is handled by updateBoss;
     * see update, enterPhase and paint.
     */
    public int state;
    public int stateTimer;
    public boolean dying;
    public int dyingTimer;
    public boolean intro;
    public int introTimer;
    public boolean hurt;
    public int hurtTimer;
    public boolean stageClear;
    public int stageClearTimer;
    public boolean missionComplete;
    public int missionCompleteTimer;
    public boolean gameOver;
    public int gameOverTimer;
    public boolean invincible;
    /**
     * Expected to be 0, 1 or 2; scaleByMode returns 0 for any other value.
     */
    public byte difficulty;
    public byte characterType = 1;
    public byte chapter;
    public int frameCount;
    /**
     * The caller's own array. [0] to [8] are tileBuffer bytes, [9] chapter, [10] characterType,
     * [11] phase, [12] difficulty, [13] lives, [14] score.
     */
    private int[] savedState;
    public int[][] levelData;
    /**
     * Cull window centre, recomputed from the scroll position by spawnInitial and spawnNearby. The
     * half-extents below are twice the view size and are set once per play entry by spawnInitial.
     */
    private int cullCenterX;
    private int cullCenterY;
    private int cullHalfW;
    private int cullHalfH;

    /**
     * Scales a tuning value by difficulty through one of eight curves chosen by type. Types 0, 3
     * and 5 pass the value through. Type 1 gives 1, value, value + 1. Type 2 gives half, value,
     * one and a half times. Types 4 and 7 give half, value, double. Type 6 gives value, value,
     * double. Halving is an arithmetic shift, so odd values round down: type 2 with 7 at
     * difficulty 2 gives 7 + 3 = 10. Any other type or difficulty falls through to the final
     * return 0.
     */
    public final int scaleByMode(int type, int value) {
        switch (type) {
            case 0: {
                switch (difficulty) {
                    case 0: 
                    case 1: 
                    case 2: {
                        return value;
                    }
                }
                break;
            }
            case 1: {
                switch (difficulty) {
                    case 0: {
                        return 1;
                    }
                    case 1: {
                        return value;
                    }
                    case 2: {
                        return value + 1;
                    }
                }
                break;
            }
            case 2: {
                switch (difficulty) {
                    case 0: {
                        return value >> 1;
                    }
                    case 1: {
                        return value;
                    }
                    case 2: {
                        return value + (value >> 1);
                    }
                }
                break;
            }
            case 3: {
                switch (difficulty) {
                    case 0: {
                        return value;
                    }
                    case 1: {
                        return value;
                    }
                    case 2: {
                        return value;
                    }
                }
                break;
            }
            case 4: {
                switch (difficulty) {
                    case 0: {
                        return value >> 1;
                    }
                    case 1: {
                        return value;
                    }
                    case 2: {
                        return value << 1;
                    }
                }
                break;
            }
            case 5: {
                switch (difficulty) {
                    case 0: {
                        return value;
                    }
                    case 1: {
                        return value;
                    }
                    case 2: {
                        return value;
                    }
                }
                break;
            }
            case 6: {
                switch (difficulty) {
                    case 0: {
                        return value;
                    }
                    case 1: {
                        return value;
                    }
                    case 2: {
                        return value << 1;
                    }
                }
                break;
            }
            case 7: {
                switch (difficulty) {
                    case 0: {
                        return value >> 1;
                    }
                    case 1: {
                        return value;
                    }
                    case 2: {
                        return value << 1;
                    }
                }
                break;
            }
        }
        return 0;
	}

	/**
	 * Copies the saved lives, score and nine tileBuffer bytes back onto the player, in the inverse
	 * of saveState's slot order: slots 6 to 8 feed bytes 0 to 2, and slots 0 to 5 feed bytes 3 to
	 * 8. Both player and savedState must already be set.
	 */
	private void restorePlayer() {
        // 回充体力池
        player.lives = savedState[13];
        // 回充攻击时间
        player.setScore(savedState[14]);
        // 回充物品
        player.tileBuffer[0] = (byte) savedState[6];
        player.tileBuffer[1] = (byte) savedState[7];
        player.tileBuffer[2] = (byte) savedState[8];
        player.tileBuffer[3] = (byte) savedState[0];
        player.tileBuffer[4] = (byte) savedState[1];
        player.tileBuffer[5] = (byte) savedState[2];
        player.tileBuffer[6] = (byte) savedState[3];
        player.tileBuffer[7] = (byte) savedState[4];
        player.tileBuffer[8] = (byte) savedState[5];  
	}

	/**
	 * Keeps a reference to saveData rather than copying it, and reads only the four session
	 * settings. The player values are applied later by restorePlayer, when the player is first
	 * built in enterPhase.
	 */
	public final void loadState(int[] saveData) {
        savedState = saveData;
        phase = savedState[11];
        difficulty = (byte) savedState[12];
        characterType = (byte) savedState[10];
        chapter = (byte) savedState[9];	}

	/**
	 * Writes the player's tileBuffer, lives and score, plus the session settings, back into the
	 * array given to loadState and returns that same array. Bytes widen to int with their sign, so
	 * a negative byte comes back negative.
	 */
	public final int[] saveState() {
        savedState[0] = player.tileBuffer[3];
        savedState[1] = player.tileBuffer[4];
        savedState[2] = player.tileBuffer[5];
        savedState[3] = player.tileBuffer[6];
        savedState[4] = player.tileBuffer[7];
        savedState[5] = player.tileBuffer[8];
        savedState[6] = player.tileBuffer[0];
        savedState[7] = player.tileBuffer[1];
        savedState[8] = player.tileBuffer[2];
        savedState[9] = chapter;
        savedState[10] = characterType;
        savedState[11] = phase;
        savedState[12] = difficulty;
        savedState[13] = player.lives;
        savedState[14] = player.score;
        return this.savedState;	}

    /**
     * Fills the per-phase levelData table, applies the save array, then creates the actor list and
     * hud and enters state 1.
     */
    public NinjaStage(GameCanvas2 main, int[] saveData) {
        // Per-phase table of 19 five-int rows, indexed by phase in paintGame; [4] is compared with
        // the player's layer and the whole row is passed to collidesWith.
        int[][] objArray = new int[19][];
        int[] iArray = new int[5];
        iArray[0] = 1756;
        iArray[1] = 0;
        iArray[2] = 1904;
        iArray[3] = 288;
        iArray[4] = 0;
        objArray[0] = iArray;
        int[] iArray2 = new int[5];
        iArray2[0] = 1900;
        iArray2[1] = 0;
        iArray2[2] = 2048;
        iArray2[3] = 272;
        iArray2[4] = 0;
        objArray[1] = iArray2;
        int[] iArray3 = new int[5];
        iArray3[0] = 0;
        iArray3[1] = 0;
        iArray3[2] = 0;
        iArray3[3] = 0;
        iArray3[4] = 0;
        objArray[2] = iArray3;
        int[] iArray4 = new int[5];
        iArray4[0] = 1888;
        iArray4[1] = 0;
        iArray4[2] = 2048;
        iArray4[3] = 112;
        iArray4[4] = 0;
        objArray[3] = iArray4;
        int[] iArray5 = new int[5];
        iArray5[0] = 0;
        iArray5[1] = 0;
        iArray5[2] = 228;
        iArray5[3] = 192;
        iArray5[4] = 4;
        objArray[4] = iArray5;
        int[] iArray6 = new int[5];
        iArray6[0] = 1916;
        iArray6[1] = 0;
        iArray6[2] = 2048;
        iArray6[3] = 144;
        iArray6[4] = 0;
        objArray[5] = iArray6;
        int[] iArray7 = new int[5];
        iArray7[0] = 0;
        iArray7[1] = 0;
        iArray7[2] = 0;
        iArray7[3] = 0;
        iArray7[4] = 0;
        objArray[6] = iArray7;
        int[] iArray8 = new int[5];
        iArray8[0] = 1804;
        iArray8[1] = 0;
        iArray8[2] = 2048;
        iArray8[3] = 336;
        iArray8[4] = 0;
        objArray[7] = iArray8;
        int[] iArray9 = new int[5];
        iArray9[0] = 828;
        iArray9[1] = 768;
        iArray9[2] = 992;
        iArray9[3] = 992;
        iArray9[4] = 0;
        objArray[8] = iArray9;
        int[] iArray10 = new int[5];
        iArray10[0] = 1916;
        iArray10[1] = 0;
        iArray10[2] = 2048;
        iArray10[3] = 320;
        iArray10[4] = 0;
        objArray[9] = iArray10;
        // levelData and objArray are the same array, so rows 10 to 18 are filled through
        // levelData; row 10 stays all zeros.
        levelData = objArray;
        levelData[10] = new int[5];
        levelData[11] = new int[]{1852, 0, 2048, 224, 0};
        int[] iArray11 = new int[5];
        iArray11[0] = 1900;
        iArray11[1] = 0;
        iArray11[2] = 2048;
        iArray11[3] = 352;
        iArray11[4] = 0;
        levelData[12] = iArray11;
        int[] iArray12 = new int[5];
        iArray12[0] = 1916;
        iArray12[1] = 0;
        iArray12[2] = 2048;
        iArray12[3] = 240;
        iArray12[4] = 0;
        levelData[13] = iArray12;
        int[] iArray13 = new int[5];
        iArray13[0] = 0;
        iArray13[1] = 0;
        iArray13[2] = 0;
        iArray13[3] = 0;
        iArray13[4] = 0;
        levelData[14] = iArray13;
        int[] iArray14 = new int[5];
        iArray14[0] = 1836;
        iArray14[1] = 0;
        iArray14[2] = 2048;
        iArray14[3] = 256;
        iArray14[4] = 0;
        levelData[15] = iArray14;
        int[] iArray15 = new int[5];
        iArray15[0] = 1868;
        iArray15[1] = 0;
        iArray15[2] = 2048;
        iArray15[3] = 224;
        iArray15[4] = 0;
        levelData[16] = iArray15;
        int[] iArray16 = new int[5];
        iArray16[0] = 1952;
        iArray16[1] = 0;
        iArray16[2] = 2048;
        iArray16[3] = 128;
        iArray16[4] = 1;
        levelData[17] = iArray16;
        int[] iArray17 = new int[5];
        iArray17[0] = 0;
        iArray17[1] = 0;
        iArray17[2] = 0;
        iArray17[3] = 0;
        iArray17[4] = 0;
        levelData[18] = iArray17;
        new Vector<Enemy>();
        // loadState runs first so that phase, difficulty and characterType are set before any
        // state is entered.
        loadState(saveData);
        initResources();
    }

	/**
	 * Creates a fresh actor list and the hud, then enters state 1. The font loads only when null
	 * and numberImage loads on every call. An IOException is printed and ends the method after the
	 * state change has already happened.
	 */
	private void initResources() {
        this.actors = new Vector<Enemy>();
        // Runs while state is still 0, so it only creates the hud and loads snow. The hud must
        // exist before setState(1), because that enterPhase calls renderer.setOverlay and
        // resetGrid.
        initRenderer();
        setState(1);
        try {
            if (font == null) {
                font = new BitmapFont("/3.bmf", "bf3");
            }
            numberImage = Image.createImage("/25.png");
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
	}

	/**
	 * Prepares the state chosen by setState. States 0, 1 and 3 drop the map and cached images, and
	 * state 1 also clears actors. State 2 builds the level, 5 and 6 only change hud overlays, and
	 * 4 has no case here.
	 */
	public final void enterPhase() {
        switch (state) {
            case 0: {
                releaseMap();
                releaseImages();
                renderer.setOverlay(false, false);
                renderer.resetGrid(false);
                return;
            }
            case 1: {
                releaseMap();
                releaseImages();
                removeAllActors();
                renderer.setOverlay(false, false);
                renderer.resetGrid(false);
                return;
            }
            case 2: {
                // Restarts the counter that plays the stage sound when update counts it to 5.
                frameCount = 0;
                // A cached restart keeps the map and reuses the shared entries array, so objects
                // whose type was zeroed stay gone. Otherwise the map, images and actors are
                // dropped, collection is requested, hud icons are released, and the map for this
                // phase is loaded.
                if (hasCachedLayout) {
                    entries = entriesBackup;
                    removeAllActors();
                } else {
                    releaseMap();
                    releaseImages();
                    removeAllActors();
                    collectGarbage();
                    flushRenderer();
                    loadMap();
                    // layerCount, found by loadMap, picks which layer's attributes become the
                    // entries.
                    entries = scrollMap.getAttributes(layerCount);
                    entriesBackup = entries;
                }
                // The player is built once per NinjaStage. On that first build the saved lives,
                // score and items are restored; later entries only reset it.
                if (player == null) {
                    initPlayer();
                    if (savedState != null) {
                        restorePlayer();
                    }
                } else {
                    player.reset();
                }
                // The first type-0 entry is the spawn record. Spawn passes skip it as well, since
                // type 0 never creates an actor.
                for (int i = 0; i < entries.length; i++) {
                    if (entries[i][0] != 0) continue;
                    spawnEntry = entries[i];
                    break;
                }
                // Must follow the spawn search, because in state 2 initRenderer reads
                // spawnEntry[10] to [12] and loads the phase icons.
                initRenderer();
               player.effects.reset();
                TileMap.setViewport(8, 8, 240, 240);
                // Places the camera so the spawn point sits at 2/5 of the view width and 4/7 of
                // its height. These match cameraY's usual anchor and cameraX's renderMode 2
                // anchor.
                scrollMap.scrollTo(spawnEntry[1] - scrollMap.viewWidth * 2 / 5, spawnEntry[2] - scrollMap.viewHeight * 4 / 7);
                scrollMap.renderLayers();
                // spawnInitial centres its cull window on the scroll position set just above, so
                // it must come after scrollTo.
                spawnInitial();
              player.setPosition(spawnEntry[1], spawnEntry[2]);
                // Spawn record fields: [3] maxSpeed, [4] frame, [5] directionFlags and renderMode,
                // [7] stageIndex, [8] maxRecoil, [9] gameMode.
                player.maxSpeed = spawnEntry[3];
                player.frameIndex = (short) spawnEntry[4];
                player.setFrame(spawnEntry[4]);
                player.directionFlags = player.renderMode = (byte) spawnEntry[5];
                // A cached restart keeps whatever stageIndex the player already had.
                if (!hasCachedLayout) {
                    player.stageIndex = (byte) spawnEntry[7];
                }
                player.maxRecoil = spawnEntry[8];
                player.gameMode = spawnEntry[9];
                spawnEntry = null;
                sawEnemy = false;
                // Resets the countdown and every end-of-stage flag and timer, so a restart begins
                // from the same point as a first entry.
                timeLeft = 240;
                needsCameraUpdate = true;
                dying = false;
                dyingTimer = 0;
                intro = true;
                introTimer = 0;
                hurt = false;
                hurtTimer = 0;
                stageClear = false;
                stageClearTimer = 0;
                missionComplete = false;
                missionCompleteTimer = 0;
                gameOver = false;
                gameOverTimer = 0;
                invincible = false;
                // Actors stay paused through the 30-tick intro; update unpauses them when the
                // intro ends.
                setActorsPaused(true);
                renderer.setOverlay(false, true);
                renderer.resetGrid(false);
                // Cleared here, so only the next single play entry can reuse the cached layout.
                hasCachedLayout = false;
                return;
            }
            case 3: {
                releaseMap();
                releaseImages();
                renderer.setOverlay(false, false);
                renderer.resetGrid(false);
                return;
            }
            case 5: {
                renderer.setOverlay(false, false);
                renderer.resetGrid(false);
                return;
            }
            case 6: {
                renderer.setOverlay(true, false);
                return;
            }
        }
	}

	/**
	 * Reallocates the per-entry tables, then spawns entries inside a window four view widths by
	 * four view heights, centred on the view. Phase 4 instead spawns every entry with no window
	 * and no slot tracking. Expects an empty actor list, which enterPhase ensures by removing all
	 * actors first.
	 */
	private void spawnInitial() {
        this.removedFlags = new boolean[this.entries.length];
        this.activeFlags = new boolean[this.entries.length];
        this.spawnedIds = new short[this.entries.length];
        this.activeIndices = new short[this.entries.length];
        // The window centre is the middle of the view in map coordinates.
        this.cullCenterX = this.scrollMap.scrollX + (this.scrollMap.viewWidth >> 1);
        this.cullCenterY = this.scrollMap.scrollY + (this.scrollMap.viewHeight >> 1);
        this.cullHalfW = this.scrollMap.viewWidth * 2;
        this.cullHalfH = this.scrollMap.viewHeight * 2;
        short slot = 0;
        if (phase != 4) {
            for (short z = 0; z < this.entries.length; z++) {
                if (this.entries[z][0] == 0 || Math.abs(this.entries[z][1] - this.cullCenterX) > this.cullHalfW || Math.abs(this.entries[z][2] - this.cullCenterY) > this.cullHalfH) continue;
                this.spawnedIds[z] = (short)this.entries[z][0];
                this.activeFlags[z] = true;
                this.activeIndices[slot] = z;
                this.spawnActor(this.entries[z], true, 0, 0);
                // slot follows actors.size() rather than a counter. An entry that produced no
                // actor therefore leaves its slot to be overwritten by the next one.
                slot = (short)this.actors.size();
            }
        } else {
            this.spawnAll(this.entries);
        }
	}

    /**
     * Called from updateActors while the camera moves. Re-centres the cull window on the current
     * view, keeps the half-extents set by spawnInitial, and appends each new spawn at the end of
     * activeIndices. Entries marked removed or already active are never spawned. Phase 4 spawns
     * nothing here, because spawnAll placed everything at entry.
     */
    private void spawnNearby() {
        this.cullCenterX = this.scrollMap.scrollX + (this.scrollMap.viewWidth >> 1);
        this.cullCenterY = this.scrollMap.scrollY + (this.scrollMap.viewHeight >> 1);
        if (phase != 4) {
            for (short z = 0; z < this.entries.length; z++) {
                // only entries inside the cull area but outside the visible half-view are spawned
                if (this.entries[z][0] == 0 || this.removedFlags[z] || this.activeFlags[z] || this.entries[z][0] == 0 || Math.abs(this.entries[z][1] - this.cullCenterX) > this.cullHalfW || Math.abs(this.entries[z][2] - this.cullCenterY) > this.cullHalfH || Math.abs(this.entries[z][1] - this.cullCenterX) < this.scrollMap.viewWidth >> 1 && Math.abs(this.entries[z][2] - this.cullCenterY) < this.scrollMap.viewHeight >> 1) continue;
                short slot = (short)this.actors.size();
                // With no slot free the entry stays inactive and is tried again on a later tick.
                if (slot >= this.activeIndices.length) continue;
                this.spawnedIds[z] = (short)this.entries[z][0];
                this.activeFlags[z] = true;
                this.activeIndices[slot] = z;
                this.spawnActor(this.entries[z], true, 0, 0);
            }
        }
    }

	/**
	 * Drops the activeIndices slot of an actor just removed from the Vector at actorIdx, keeping
	 * the two aligned. removeForGood marks the entry so spawnNearby never respawns it. Otherwise
	 * both flags are cleared, so the entry can spawn again when it re-enters the window. Indices
	 * past the table are ignored.
	 */
	private void freeSlot(short actorIdx, boolean removeForGood) {
        if (actorIdx >= this.activeIndices.length) {
            return;
        }
        if (removeForGood) {
            this.removedFlags[this.activeIndices[actorIdx]] = true;
            this.activeFlags[this.activeIndices[actorIdx]] = false;
            // Types 4, 5, 7 and 8 also have their type zeroed in the shared entries array, which
            // keeps them out of a cached restart too.
            if (this.entries[this.activeIndices[actorIdx]][0] == 4 || this.entries[this.activeIndices[actorIdx]][0] == 5 || this.entries[this.activeIndices[actorIdx]][0] == 7 || this.entries[this.activeIndices[actorIdx]][0] == 8) {
                this.entriesBackup[this.activeIndices[actorIdx]][0] = 0;
            }
            // Shifts later slots down by one, in step with Vector.removeElementAt.
            for (short z = actorIdx; z < this.entries.length - 1; z++) {
                this.activeIndices[z] = this.activeIndices[z + 1];
            }
        } else {
            this.removedFlags[this.activeIndices[actorIdx]] = false;
            this.activeFlags[this.activeIndices[actorIdx]] = false;
            for (short z = actorIdx; z < this.entries.length - 1; z++) {
                this.activeIndices[z] = this.activeIndices[z + 1];
            }
        }
	}

	/**
	 * Advances one tick of the current state and returns a code. -1 means nothing to report. -4
	 * comes after the game-over delay. -5 comes after the last phase is cleared, or from
	 * updateBoss at phase 18. The new phase number comes after a stage clear.
	 */
	public final int update() {
        int result = -1;
        switch (state) {
            case 0: {
                updateIntro();
                break;
            }
            case 1: {
                updateTitle();
                break;
            }
            case 2: {
                // frameCount counts only while sound flag 0 is 1, so the stage sound at count 5
                // plays once per play entry, and only with that flag set.
                if (Sound.soundFlags[0] == 1) {
                    ++frameCount;
                }
                if (frameCount == 5) {
                    Sound.playSound(3, (Sound.soundFlags[1] + 1) * 30);
                }
                // The countdown, clear check, actors, camera and player run only when no intro,
                // end or death sequence is active; the timers below keep running either way.
                if (!intro && !stageClear && !missionComplete && !gameOver && !dying) {
                    if (!invincible) {
                        ++frameTick;
                    }
                    // Energy drops once every 10 ticks; frameTick does not advance while
                    // invincible, so timeLeft is frozen then.
                    if (frameTick >= 10) {
                        frameTick = 0;
                        --timeLeft;
                        if (timeLeft < 0) {
                            timeLeft = 0;
                            dying = true;
                        }
                    }
                    // A finished stage-clear pose sets both stageClear and missionComplete, which
                    // begins the end-of-phase tally below.
                    if (player.isClearPoseDone()) {
                        stageClear = true;
                        missionComplete = true;
                        // The 5000 bonus is added only when attackCooldown is above zero at the
                        // moment of the clear.
                        if (player.attackCooldown > 0) {
                            player.addProgress(5000);
                        }
                    }
                    // actors stand still in action states 20 and 33, and in 19 or 27 while effects are visible
                    if (player.state != 20 && player.state != 33 && (player.state != 19 && player.state != 27 || !player.effectsVisible)) {
                        updateActors();
                    }
                    // Actors update before the camera, so spawnNearby inside updateActors sees
                    // isScrolling from the previous tick's camera move.
                    if (needsCameraUpdate) {
                        updateCamera();
                    }
                    if (!sawEnemy) {
                        updatePlayer();
                    }
                }
                // A player that has ended starts the game-over banner, whichever sequence is
                // running.
                if (player.isEnded()) {
                    gameOver = true;
                }
                // After the intro, hurt follows whether stageIndex is 0. hurtTimer counts while
                // hurt holds, and paintGame blinks drawNext during its first 30 ticks.
                if (!intro) {
                    if (player.stageIndex == 0) {
                        hurt = true;
                    } else {
                        hurt = false;
                    }
                }
                // stateTimer advances on ticks where frameTick is even. While frameTick is frozen
                // (intro, end sequences, invincible), stateTimer advances every tick or not at
                // all, depending on the frozen value.
                if (frameTick % 2 == 0) {
                    ++stateTimer;
                }
                if (dying) {
                    ++dyingTimer;
                }
                // The intro lasts until introTimer reaches 30; then actors are unpaused and
                // gameplay runs from the next tick.
                if (intro) {
                    ++introTimer;
                    if (introTimer < 30) {
                        intro = true;
                    } else {
                        setActorsPaused(false);
                        intro = false;
                    }
                }
                if (hurt) {
                    ++hurtTimer;
                }
                if (stageClear) {
                    ++stageClearTimer;
                }
                if (missionComplete) {
                    ++missionCompleteTimer;
                }
                if (gameOver) {
                    ++gameOverTimer;
                }
                // Thirty ticks after time runs out, a player with lives left gets finishLevel;
                // otherwise the death becomes game over.
                if (dyingTimer > 30) {
                    if (player.lives > 0) {
                        player.finishLevel();
                    } else {
                        gameOver = true;
                        dying = false;
                    }
                }
                // Once gameOverTimer passes 30, actors are cleared and -4 is returned, and again
                // on every later tick until the state changes.
                if (gameOverTimer > 30) {
                    removeAllActors();
                    result = -4;
                }
                if (!stageClear && !missionComplete) {
                    break;
                }
                // For 50 frames, the time left is converted to score 5 units at a time at
                // scaleByMode(7, 30) per unit (150 per frame at difficulty 1). Pressing key bits
                // 0x20 or 0x10000 before frame 37 converts all of it at once and jumps the timers
                // to 37.
                if (stageClearTimer <= 50 && missionCompleteTimer <= 50) {
                    if (timeLeft > 5) {
                        player.addProgress(scaleByMode(7, 30) * 5);
                        timeLeft -= 5;
                    } else {
                        player.addProgress(timeLeft * scaleByMode(7, 30));
                        timeLeft = 0;
                    }
                    if (stageClearTimer >= 37 && missionCompleteTimer >= 37 || (ImageLoader.keysPressed & 0x20) == 0 && (ImageLoader.keysPressed & 0x10000) == 0) {
                        break;
                    }
                    player.addProgress(timeLeft * scaleByMode(7, 30));
                    timeLeft = 0;
                    if (stageClear) {
                        stageClearTimer = 37;
                    }
                    if (missionComplete) {
                        missionCompleteTimer = 37;
                    }
                    break;
                }
                // After the tally's 50 ticks, phase 4 is the last, so phase wraps to 0 and -5 is
                // returned. Otherwise, clearing phase 0 for example moves to phase 1, enters state
                // 1 (which paints stage number 2) and returns 1.
                if (phase >= 4) {
                    phase = 0;
                    return -5;
                }
                ++phase;
                setState(1);
                result = phase;
                break;
            }
            case 3: {
                result = updateBoss();
                break;
            }
            case 6: {
                updateEnd();
                break;
            }
        }
        return result;
	}

    /**
     * Waits 30 ticks and turns the overlay on at exactly tick 30. After that, any of key bits
     * 0x20, 0x20000 or 0x10000 moves to state 1.
     */
    private void updateIntro() {
        if (++stateTimer < 30) {
            return;
        }
        if (stateTimer == 30) {
            renderer.setOverlay(true, false);
        }
        if ((ImageLoader.keysPressed & 0x20) != 0 || (ImageLoader.keysPressed & 0x20000) != 0 || (ImageLoader.keysPressed & 0x10000) != 0) {
            setState(1);
        }
    }

    /**
     * Same pattern with a 20-tick wait; a key leads to state 6, whose next update enters play
     * state 2.
     */
    private void updateTitle() {
        if (++stateTimer < 20) {
            return;
        }
        if (stateTimer == 20) {
            renderer.setOverlay(true, false);
        }
        if ((ImageLoader.keysPressed & 0x20) != 0 || (ImageLoader.keysPressed & 0x20000) != 0 || (ImageLoader.keysPressed & 0x10000) != 0) {
            setState(6);
        }
    }

    /**
     * Turns the overlay on at its first tick. Phase 18 clears actors, resets phase to 0 and
     * returns -5. Any other phase enters state 4, for which update, enterPhase and paint have no
     * case.
     */
    private int updateBoss() {
        int result = -1;
        ++stateTimer;
        if (stateTimer == 1) {
            renderer.setOverlay(true, false);
        }
        if (phase == 18) {
            phase = 0;
            removeAllActors();
            result = -5;
        } else {
           setState(4);
        }
        return result;
    }

    /**
     * State 6 lasts one update; it enters play state 2 straight away.
     */
    private void updateEnd() {
        setState(2);
    }

	/**
	 * Moves the camera by the clamped anchor distances rounded to an even step. (v + 1) / 2 * 2
	 * turns 5 into 6, 4 into 4 and -3 into -2, since integer division truncates toward zero. With
	 * the clamps, horizontal steps range from -10 to 12 and vertical ones from -8 to 10.
	 * isScrolling reports whether the map moved and gates spawnNearby.
	 */
	private void updateCamera() {
        isScrolling = false;
        if (!cameraLocked) {
            int dx = (cameraX() + 1) / 2 * 2;
            int dy = (cameraY() + 1) / 2 * 2;
           scrollMap.scrollBy(dx, dy);
        }
        if (scrollMap.deltaX != 0 || scrollMap.deltaY != 0) {
            isScrolling = true;
        }
	}

	/**
	 * Pauses or resumes every actor in the list; enterPhase and update use it to hold actors still
	 * during the intro.
	 */
	public final void setActorsPaused(boolean paused) {
        if (actors != null) {
            for (int i = 0; i < actors.size(); i++) {
                ((Enemy)actors.elementAt(i)).setPaused(paused);
            }
        }
	}

	/**
	 * Horizontal distance from the player to the camera anchor, 2/5 of the view when
	 * renderMode is 2 and 3/5 otherwise, clamped to ±11 per frame.
	 */
	private int cameraX() {
		int val;
        if (player.renderMode == 2) {
            val = player.screenX - scrollMap.viewWidth * 2 / 5;
        } else {
                val = player.screenX - scrollMap.viewWidth * 3 / 5;
        }
        if (val > 11) {
            val = 11;
        } else if (val < -11) {
            val = -11;
        }
        return val;
	}

	/**
	 * Vertical distance from the player to the camera anchor, clamped to ±10 per tick. In player
	 * states 14, 15, 6, 8 and 10 the anchor is 13/28 of the view height instead of 4/7 (16/28), so
	 * the camera holds the player 3/28 of the view higher on screen.
	 */
	private int cameraY() {
        int val;
        if (player.state == 14 || player.state == 15 || player.state == 6 || player.state == 8 || player.state == 10) {
                val = player.screenY - this.scrollMap.viewHeight * 13 / 28;
        } else {
                val = player.screenY - this.scrollMap.viewHeight * 4 / 7;
        }
        if (val > 10) {
            val = 10;
        } else if (val < -10) {
            val = -10;
        }
        return val;
	}

	private void updatePlayer() {
        this.player.update();
    }

	/**
	 * Walks actors from the end so removing one does not skip the next; freeSlot shifts
	 * activeIndices the same way, keeping slot z matched to actor z.
	 */
	private void updateActors() {
        // spawnNearby runs only while the camera moves, since the cull window is otherwise
        // unchanged.
        if (isScrolling) {
            spawnNearby();
        }
        if (this.actors != null) {
            for (int z = this.actors.size() - 1; z > -1; --z) {
                Enemy core = (Enemy)this.actors.elementAt(z);
                if (!core.isEnded()) {
                    core.update();
                    // Type 7 and 8 entries whose actor reaches states 3 to 6 have their type
                    // zeroed, so they never spawn again, even before the actor ends.
                    if (z < this.activeIndices.length && (core.state == 3 || core.state == 4 || core.state == 5 || core.state == 6) && (this.entries[this.activeIndices[z]][0] == 7 || this.entries[this.activeIndices[z]][0] == 8)) {
                        this.entries[this.activeIndices[z]][0] = 0;
                    }
                    // Live actors that drift outside the cull window are dropped with
                    // removeForGood false, so they can respawn from their entry; in phase 4 actors
                    // are kept wherever they are.
                    if ((Math.abs(core.x - this.cullCenterX) > this.cullHalfW || Math.abs(core.y - this.cullCenterY) > this.cullHalfH) && this.phase != 4) {
                        ((Enemy)this.actors.elementAt(z)).release();
                        this.actors.removeElementAt(z);
                        this.freeSlot((short)z, false);
                    }
                    core = null;
                    continue;
                }
                ((Enemy)this.actors.elementAt(z)).release();
                this.actors.removeElementAt(z);
                // Ended actors are freed for good, except in phase 4, where no slots were
                // recorded.
                if (this.phase == 4) continue;
                this.freeSlot((short)z, true);
            }
        }
    }

	    /**
	     * Clears to the background and draws the current state. States 0, 1 and 3 draw the hud
	     * grid, state 1 adds the blinking stage number, state 2 draws map, actors and hud, and
	     * state 6 draws nothing more. Hud overlays are drawn last for every state.
	     */
	    public final void paint(Graphics graphics) {
        switch (state) {
            case 0: {
                clearScreen(graphics);
                renderer.drawGrid(graphics);
                break;
            }
            case 1: {
                clearScreen(graphics);
                renderer.drawGrid(graphics);
                paintStageNumber(graphics, phase + 1, System.currentTimeMillis());
                break;
            }
            case 2: {
                clearScreen(graphics);
                paintFrame(graphics);
                paintGame(graphics);
                break;
            }
            case 3: {
                clearScreen(graphics);
                renderer.drawGrid(graphics);
                break;
            }
            case 6: {
                clearScreen(graphics);
                break;
            }
        }
        renderer.drawOverlays(graphics);
    }

	/**
	 * Fills the 128 by 128 screen area with the shared background colour.
	 */
	private static void clearScreen(Graphics g){
        g.setColor(ImageLoader.bgColor);
        g.fillRect(0, 0, 128, 128);

    }
	/**
	 * Draws the hud over the frame. It pushes timeLeft and player values into the renderer, then
	 * draws time and hud. Phase 4 adds its gauge and mission text; other phases add lives, next
	 * and stage-clear text. Ready, time-over and game-over banners follow for whichever sequences
	 * are active.
	 */
	private void paintGame(Graphics g) {
        // paintIntroPan may scroll the map, which shows only in the next frame because paintFrame
        // has already drawn it.
        paintIntroPan(g);
        renderer.timeLeft = timeLeft;
        renderer.setState(player.score, player.lives, player.timer, player.attackCooldown, player.stageIndex, player.maxRecoil, player.invincible, player.tileBuffer);
        renderer.drawTime(g);
        renderer.drawHud(g);
        if (phase == 4) {
            renderer.drawGauge(g);
            if (missionComplete) {
                renderer.drawMissionCompleted(g);
                if (phase != 18 && player.attackCooldown > 0) {
                    renderer.drawScore(g);
                }
            }
        } else {
            // The lives display blinks on odd stateTimer only while the player is on the
            // phase row's layer, has a nonzero stage index and touches that row.
            if (player.frameIndex != levelData[phase][4] || player.stageIndex == 0 || !player.collidesWith(levelData[phase]) || stateTimer % 2 == 0) {
            	renderer.drawLives(g);
            }
            // drawNext blinks every other tick during the first 30 ticks of hurt.
            if (hurt && hurtTimer % 2 == 0 && hurtTimer < 30) {
            	renderer.drawNext(g);
            }
            if (stageClear) {
              renderer.drawStageClear(g);
                if (player.attackCooldown > 0) {
                    renderer.drawScore(g);
                }
            }
        }
        if (intro) {
        	renderer.drawReady(g);
        }
        // Time over blinks on even dyingTimer values.
        if (dying && dyingTimer % 2 == 0) {
            renderer.drawTimeOver(g);
        }
        if (gameOver) {
            renderer.drawBanner(g, gameOverTimer);
        }
    }

    /**
     * Draws map, actors, player and particles, then a 4-pixel black border around the 128 by 128
     * area. The border comes last so it covers anything drawn past the edges.
     */
    private void paintFrame(Graphics gfx) {
        scrollMap.render(gfx);
        paintActors(gfx);
        player.effects.paintParticles(gfx);
        gfx.setColor(0, 0, 0);
        gfx.fillRect(0, 0, 128, 4);
        gfx.fillRect(0, 0, 4, 128);
        gfx.fillRect(0, 124, 128, 4);
        gfx.fillRect(124, 0, 4, 128);
    }

	/**
	 * While sawEnemy is set, pans the map toward the first mirrored actor and masks the screen
	 * with the background colour outside a band near it. update skips the player in the meantime.
	 */
	private void paintIntroPan(Graphics g) {
        if (sawEnemy) {
            int y = 0;
            int i = 0;
            // pan the camera towards the first mirrored actor
            while (i < actors.size()) {
                Enemy actor = (Enemy)actors.elementAt(i);
                Sprite s = actor;
                if (!actor.mirrored) {
                    i++;
                    continue;
                }
                y = s.screenY;
                int dx = 0;
                int dy = 0;
                // The target scroll is the actor position minus 120, and a distance within ±5
                // leaves that axis still. For example, scrollX 300 with actor x 400 gives 300 -
                // 280 = 20, so the step is -5.
                int dist = scrollMap.scrollX - (s.x - 120);
                if (dist > 5) {
                    dx = -5;
                } else if (dist < -5) {
                    dx = 5;
                }
                dist = scrollMap.scrollY - (s.y - 120);
                if (dist > 5) {
                    dy = -5;
                } else if (dist < -5) {
                    dy = 5;
                }
                scrollMap.scrollBy(dx, dy);
                break;
            }
            g.setClip(0, 0, 128, 128);
            // hy averages marginY with the actor's screenY, or with 0 when no mirrored actor
            // exists; the screen is left open from hy - 32 to hy + 12.
            int hy = (scrollMap.marginY + y) / 2;
            Sound.fillRect(g, 0, 0, 128, hy - 32, ImageLoader.bgColor);
            Sound.fillRect(g, 0, hy + 12, 128, 128, ImageLoader.bgColor);
        }
    }

	/**
	 * Actors are drawn in list order, so later spawns appear over earlier ones; the go sprite and
	 * then the player are drawn last, on top.
	 */
	private void paintActors(Graphics gfx) {
        int i;
        if (actors != null) {
            for (i = 0; i < actors.size(); ++i) {
                Enemy core = (Enemy)actors.elementAt(i);
                core.paint(gfx);
                core = null;
            }
        }
        renderer.drawGoSprite(gfx);
        player.paint(gfx);
    }

	/**
	 * Builds the player once, with a sprite sheet chosen by characterType 0 or 1; any other value
	 * leaves the skin unset. Every call then loads the shared biao assets and resets the player.
	 */
	private void initPlayer() {
        if (player == null) {
            player = new StageScene(this);
            SpriteSheet sheet = new SpriteSheet();
            new SpriteSheet();
            if (this.characterType == 0) {
                sheet.loadImage("/ninjia.png");
                sheet.readFrom(Runtime.getRuntime().getClass().getResourceAsStream("/ninjia.dat"));
                player.skin = sheet;
            } else if (this.characterType == 1) {
                sheet.loadImage("/nvren.png");
                sheet.readFrom(Runtime.getRuntime().getClass().getResourceAsStream("/nvren.dat"));
                player.skin = sheet;
            }
        }
        loadAssets((byte)-1);
        player.reset();
	}

	/**
	 * Creates the hud only once and reloads its snow on every call. In play state it also reads
	 * spawnEntry[10] to [12] to set up the go sprite, and loads the icons for the phase and
	 * character.
	 */
	private void initRenderer() {
        if (renderer == null) {
            renderer = new GameHud(this);
        }
        renderer.loadSnow();
        if (state == 2) {
        	renderer.showGo((short)spawnEntry[10], new short[]{(short)spawnEntry[11], (short)spawnEntry[12]});
        	renderer.loadIcons(phase, characterType);
        }
	}

	/**
	 * Phase 4 path: spawns every entry regardless of distance and without recording slots;
	 * spawnActor skips types 0 and 25.
	 */
	private void spawnAll(int[][] data) {
        int i;
        try {
            for (i = 0; i < data.length; ++i) {
                spawnActor(data[i], true, 0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	public final void addActor(Enemy actor) {
		this.actors.addElement(actor);
	}

	/**
	 * Loads the image and animation data an actor type needs, each only while its field is still
	 * null, so repeated spawns share one copy. Type 2 also loads the -2 assets and type 5 the -3
	 * assets; -1 holds the shared biao assets. An exception is printed and leaves the rest of that
	 * type unloaded.
	 */
	private void loadAssets(byte type) {
        try {
            switch (type) {
                case -1: {
                    if (biaoImage == null) {
                        biaoImage = Image.createImage(String.valueOf(resourcePath) + "biao.png");
                    }
                    if (biao1Anim == null) {
                        InputStream is = Runtime.getRuntime().getClass().getResourceAsStream(String.valueOf(resourcePath) + "biao1.dat");
                        biao1Anim = new LevelData(is);
                        is = null;
                    }
                    if (biao2Anim == null) {
                        InputStream is = Runtime.getRuntime().getClass().getResourceAsStream(String.valueOf(resourcePath) + "biao2.dat");
                        biao2Anim = new LevelData(is);
                        ++loadCount;
                        is = null;
                    }
                    return;
                }
                case 2: {
                    if (zako01Image == null) {
                        zako01Image = ImageLoader.loadImage(String.valueOf(resourcePath) + "zako01.png");
                    }
                    if (zako01Anim == null) {
                        InputStream is = Runtime.getRuntime().getClass().getResourceAsStream(String.valueOf(resourcePath) + "zako01.dat");
                        zako01Anim = new LevelData(is);
                        ++loadCount;
                        is = null;
                    }
                    loadAssets((byte)-2);
                    return;
                }
                case 3: {
                    if (zako02Image == null) {
                        zako02Image = ImageLoader.loadImage(String.valueOf(resourcePath) + "zako02.png");
                    }
                    if (zako02Anim == null) {
                        InputStream is = Runtime.getRuntime().getClass().getResourceAsStream(String.valueOf(resourcePath) + "zako02.dat");
                        zako02Anim = new LevelData(is);
                        ++loadCount;
                        is = null;
                    }
                    return;
                }
                case 4: {
                    if (zako03Image == null) {
                        byte[][][] table = ImageLoader.loadTable("/GuardShinobi.bin");
                        // Type 4's image is built from zako04.png with a palette taken from the
                        // table file.
                        zako03Image = ImageLoader.loadPngWithPalette(String.valueOf(resourcePath) + "zako04.png", table[1], 0xAC8);
                    }
                    if (zako03Anim == null) {
                        InputStream is = Runtime.getRuntime().getClass().getResourceAsStream(String.valueOf(resourcePath) + "zako03.dat");
                        zako03Anim = new LevelData(is);
                        ++loadCount;
                        is = null;
                    }
                    return;
                }
                case 5: {
                    if (zako04Image == null) {
                        zako04Image = ImageLoader.loadImage(String.valueOf(resourcePath) + "zako04.png");
                    }
                    if (zako04Anim == null) {
                        InputStream is = Runtime.getRuntime().getClass().getResourceAsStream(String.valueOf(resourcePath) + "zako04.dat");
                        zako04Anim = new LevelData(is);
                        ++loadCount;
                        is = null;
                    }
                    loadAssets((byte)-3);
                    return;
                }
                case 7: {
                    if (bonusImage == null) {
                        bonusImage = Image.createImage(String.valueOf(resourcePath) + "bonus.png");
                    }
                    if (bonusAnim == null) {
                        InputStream is = Runtime.getRuntime().getClass().getResourceAsStream(String.valueOf(resourcePath) + "bonus.dat");
                        bonusAnim = new LevelData(is);
                        ++loadCount;
                        is = null;
                    }
                    return;
                }
                case 8: {
                    if (bonusImage2 == null) {
                        bonusImage2 = Image.createImage(String.valueOf(resourcePath) + "bonus.png");
                    }
                    if (bonusAnim2 == null) {
                        InputStream is = Runtime.getRuntime().getClass().getResourceAsStream(String.valueOf(resourcePath) + "bonus.dat");
                        bonusAnim2 = new LevelData(is);
                        ++loadCount;
                        is = null;
                    }
                    return;
                }
                case 26: {
                    if (zako08Image == null) {
                        zako08Image = Image.createImage(String.valueOf(resourcePath) + "zako08.png");
                    }
                    if (zako08Anim == null) {
                        InputStream is = Runtime.getRuntime().getClass().getResourceAsStream(String.valueOf(resourcePath) + "zako08.dat");
                        zako08Anim = new LevelData(is);
                        ++loadCount;
                        is = null;
                    }
                    return;
                }
                case 24: {
                    if (bossImage == null) {
                        bossImage = Image.createImage(String.valueOf(resourcePath) + "boss04_3.png");
                    }
                    if (bossAnim == null) {
                        InputStream is = Runtime.getRuntime().getClass().getResourceAsStream(String.valueOf(resourcePath) + "boss04_3.dat");
                        bossAnim = new LevelData(is);
                        is = null;
                    }
                    return;
                }
                // Types 0 and 25 need no assets.
                case 0:
                case 25: {
                    return;
                }
                case -2: {
                    if (zidanImage == null) {
                        zidanImage = ImageLoader.loadImage(String.valueOf(resourcePath) + "zidan.png");
                    }
                    if (zidanAnim == null) {
                        InputStream is = Runtime.getRuntime().getClass().getResourceAsStream(String.valueOf(resourcePath) + "zidan.dat");
                        zidanAnim = new LevelData(is);
                        ++loadCount;
                        is = null;
                    }
                    return;
                }
                case -3: {
                    if (feidaoImage == null) {
                        feidaoImage = ImageLoader.loadImage(String.valueOf(resourcePath) + "zako04.png");
                    }
                    if (feidaoAnim == null) {
                        InputStream is = Runtime.getRuntime().getClass().getResourceAsStream(String.valueOf(resourcePath) + "feidao.dat");
                        feidaoAnim = new LevelData(is);
                        ++loadCount;
                        is = null;
                    }
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops most cached enemy assets and requests collection. The zako04, feidao, zako08 and boss
     * assets are not cleared here, so they stay loaded across phases.
     */
    private void releaseImages() {
    	  zako01Image = null;
          zidanImage = null;
          zako02Image = null;
          zako03Image = null;
          bonusImage = null;
          bonusImage2 = null;
          biaoImage = null;
          zako01Anim = null;
          zidanAnim = null;
          zako02Anim = null;
          zako03Anim = null;
          bonusAnim = null;
          bonusAnim2 = null;
          System.gc();
    }

	/**
	 * Dropping the map lets the play state's loadMap build a fresh one; System.gc only requests a
	 * collection.
	 */
	private void releaseMap() {
        scrollMap = null;
        System.gc();
	}

	private void collectGarbage() {
       System.gc();
	}

	/**
	 * Releases the hud's phase icons before a new map is loaded.
	 */
	private void flushRenderer() {
		renderer.releaseIcons();
	        System.gc();	
	}

	/**
	 * Releases and removes actors from the end of the list, then requests collection. The
	 * per-entry flags and activeIndices are left as they are; the next spawnInitial reallocates
	 * them.
	 */
	private void removeAllActors() {
        if (actors != null) {
            for (int i = actors.size() - 1; i > -1; --i) {
                ((Enemy)actors.elementAt(i)).release();
                actors.removeElementAt(i);
            }
            System.gc();
        }
	}

	/**
	 * Builds one actor from a map entry: [0] type, [1] x, [2] y; mirrored actors take the whole
	 * entry through loadEntry, others read [3] as an initial state (0 means keep the default) and
	 * [4] as the AI id. Types 0 and 25 never produce an actor, and any exception is caught and the
	 * entry is printed so one bad record does not abort the spawn pass.
	 */
	private void spawnActor(int[] data, boolean active, int savedVelocity, int savedOffset) {
        int aiId = 0;
        int index2 = 0;
        Updatable ai = null;
        Enemy actor = null;
        try {
        	if (data[0] == 0) {
        		return;
        	}
        	if (data[0] == 25) {
        		return;
        	}
        	
            // createActor loads the type's assets first. A type with no case there comes back null
            // and ends in the catch below, which prints the entry.
            actor = createActor((byte)data[index2++]);
                             
            int posX = data[index2++];
            int posY = data[index2++];
            if (actor.mirrored) {
            	actor.loadEntry(data);
                actor.setPosition(posX, posY);
                addActor(actor);
                // The hud keeps the most recently spawned mirrored actor as its owner.
                renderer.owner = ((Enemy)actors.elementAt(actors.size() - 1));
            } else {
                // For non-mirrored entries, readSpawnParams sets the position and reads the
                // id-specific fields. index2 then restarts at 0 to walk the returned params.
                if (data[index2] != 0) {
                	actor.setState((byte)data[index2]);
                }
                index2++;
                aiId = data[index2];
                int[] aiData = readSpawnParams(actor, data, 4);
                index2 = 0;
               
                // AI ids 0 and 2 take five and one params from the entry's tail, ids 5 and 6 take
                // none, and any other id leaves listener null.
                switch (aiId) {
                    case 0: {
                        ai = new Patroller(actor, aiData[index2++], aiData[index2++], aiData[index2++], aiData[index2++], aiData[index2++]);
                        break;
                    }
                    case 2: {
                        ai = new Tracker(actor, aiData[index2++]);
                        break;
                    }    
                    case 5: {
                         ai = new ChaseTrigger(actor);
                         break;
                    }
                    case 6: {
                    	 ai = new Chaser(actor);
                    	 break;
                    	
                    }
                }
                // Every caller here passes active true and zero for both saved values.
                actor.listener = ai;
                actor.savedVelocity = savedVelocity;
                actor.savedOffset = savedOffset;
                actor.active = active;
                addActor(actor);
            }
        } catch (Exception e) {
            System.out.println("err aiId = " + aiId);
            System.out.println("err index = " + index2);
            for (int i = 0; i < data.length; ++i) {
                System.out.println("is[" + i + "] = " + data[i]);
            }
            e.printStackTrace();
        }
    }

	  /**
	   * Sets position and the AI-specific fields from the entry, and returns the fields after them
	   * for the AI constructor. Ids 0 and 2 read [5] maxSpeed, [6] cooldownLimit, [7] frame, [8]
	   * rate and [9] directionFlags/renderMode, then return everything from [10] on; a 15-int
	   * entry gives 5 params, enough for a Patroller. Ids 5 and 6 read frame, rate and flags from
	   * [5] to [7] and return null. Other ids only set the position. An exception is printed, and
	   * params is returned as it stood.
	   */
	  private int[] readSpawnParams(Enemy enemy, int[] iArray, int aiIdIndex) {
	        if (iArray == null) {
	            return null;
	        }
	        int aiId = iArray[aiIdIndex];
	        int[] params = null;
	        int posX = iArray[1];
	        int posY = iArray[2];
	        int z = 0;
	        enemy.setPosition(posX, posY);
	        try {
	            switch (aiId) {
	                case 0: {
	                    enemy.maxSpeed = iArray[5];
	                    enemy.cooldownLimit = iArray[6];
	                    enemy.setFrame(iArray[7]);
	                    int rate;
	                    // A zero rate becomes 1. For ids 0 and 2 it is then scaled by difficulty:
	                    // rate 3 gives 1, 3 or 4 at difficulty 0, 1 or 2. Ids 5 and 6 use the rate
	                    // unscaled.
	                    if ((rate = iArray[8]) == 0) {
	                        rate = 1;
	                    }
	                    enemy.timer = scaleByMode(1, rate);
	                    enemy.directionFlags = enemy.renderMode = (byte)iArray[9];
	                    params = new int[iArray.length - 9 - 1];
	                    for (z = 0; z < iArray.length - 9 - 1; z++) {
	                        params[z] = iArray[z + 9 + 1];
	                    }
	                    break;
	                }
	                case 2: {
	                    enemy.maxSpeed = iArray[5];
	                    enemy.cooldownLimit = iArray[6];
	                    enemy.setFrame(iArray[7]);
	                    int rate;
	                    if ((rate = iArray[8]) == 0) {
	                        rate = 1;
	                    }
	                    enemy.timer = scaleByMode(1, rate);
	                    enemy.directionFlags = enemy.renderMode = (byte)iArray[9];
	                    params = new int[iArray.length - 9 - 1];
	                    for (z = 0; z < iArray.length - 9 - 1; z++) {
	                        params[z] = iArray[z + 9 + 1];
	                    }
	                    break;
	                }
	                case 5: {
	                    enemy.setFrame(iArray[5]);
	                    int rate;
	                    if ((rate = iArray[6]) == 0) {
	                        rate = 1;
	                    }
	                    enemy.timer = rate;
	                    enemy.directionFlags = enemy.renderMode = (byte)iArray[7];
	                    params = null;
	                    break;
	                }
	                case 6: {
	                    enemy.setFrame(iArray[5]);
	                    int rate;
	                    if ((rate = iArray[6]) == 0) {
	                        rate = 1;
	                    }
	                    enemy.timer = rate;
	                    enemy.directionFlags = enemy.renderMode = (byte)iArray[7];
	                    params = null;
	                    break;
	                }
	            }
	        }
	        catch (Exception e) {
	            System.out.println("InitMst err---AiID = " + aiId + ",  z = " + z);
	            e.printStackTrace();
	        }
	        return params;
	    }

	
	/**
	 * Loads a type's assets, then maps the type to an Enemy subclass. Codes 2, 3, 4, 5, 7, 8, 24,
	 * -1, -2 and -3 each have a case. Any other type, or a constructor exception, returns null.
	 */
	public final Enemy createActor(byte type) {
        Enemy core = null;
        loadAssets(type);
        try {
            switch (type) {
                case 2: {
                    core = new Ninja(this);
                    break;
                }
                case 3: {
                    core = new PatrolEnemy(this);
                    break;
                }
                case 5: {
                    core = new Shooter(this);
                    break;
                }
                case 24: {
                    core = new Monkey(this);
                    break;
                }
                case 4: {
                    core = new EnemyActor(this);
                    break;
                }
                case 7: {
                    core = new Archer(this);
                    break;
                }
                case 8: {
                    core = new Turret(this);
                    break;
                }
                case -2: {
                    core = new Guard(this);
                    break;
                }
                case -3: {
                    core = new PlayerActor(this);
                    break;
                }
                case -1:{
                	core = new Player2(this);
                	break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return core;
	}


	/**
	 * Loads the map named by levelPrefix and the 1-based phase, so phase 0 reads shinobi_1.gms. It
	 * then stores the results of the two type-two layer lookups and the attribute layer index used
	 * to build entries.
	 */
	private void loadMap() {
        this.scrollMap = new TileMap();
    	this.scrollMap.load(this.levelPrefix + (this.phase + 1) + ".gms"); 
        this.mapWidth = this.scrollMap.findTypeTwoLayer((byte)0);
        this.mapHeight = this.scrollMap.findTypeTwoLayer((byte)1);
        this.layerCount = this.scrollMap.findAttributeLayer();
	}
	
	/**
	 * Resets stateTimer before enterPhase runs inside this call, so entering play state reloads
	 * the level before setState returns.
	 */
	public final void setState(int state) {
        this.stateTimer = 0;
        this.state = state;
        this.enterPhase();
	}

	/**
	 * Draws the stage label and the last digit of stageNumber from numberImage. The image is cut
	 * into six equal rows and, for digits, ten equal columns; each part switches between two rows
	 * every 100 ms.
	 */
	private void paintStageNumber(Graphics g, int stageNumber, long now) {
		// offset is 1 for the first 100 ms of every 200, giving rows 3 and 5; otherwise it is 0,
		// giving rows 2 and 4.
		int offset = now % 200 < 100 ? 1 : 0;
        Sound.drawImageRegion(g, 19, 57, numberImage, 0, numberImage.getHeight() / 6 * (2 + offset), 68, numberImage.getHeight() / 6, 0);
        // Stage 12 shows digit 2, whose column starts at 2 * width / 10.
        Sound.drawImageRegion(g, 95, 57, numberImage, stageNumber % 10 * (numberImage.getWidth() / 10), numberImage.getHeight() / 6 * (4 + offset), numberImage.getWidth() / 10, numberImage.getHeight() / 6, 0);
	}
}
