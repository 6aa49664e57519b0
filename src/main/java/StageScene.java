/*
 * Drives the player character of one stage. Each tick, update() first settles transitions driven
 * by the current state, then applies gravity or the jump speed table. It then runs
 * updatePhysics(), which reads keys through handleInput(), moves the player, resolves tile
 * collisions and tests hit boxes against every enemy in game.actors. Movement has three phases: 0
 * on the ground, 1 airborne stepping through animSpeeds, and 2 moving to a neighbouring frameIndex
 * layer via findGroundTile() and startRowChange(). fire() starts the shared EffectSequence and
 * pauses the enemies until update() sees it end. The class also owns the effect assets and
 * particle vector, and it keeps score and lives.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageScene extends Sprite
{

    public NinjaStage game;
    public int scoreLevel;
    public int score;
    /**
     * Passed to effects.start() as the effect mode, so it selects which of EffectSequence's six
     * modes fire() runs.
     */
    public int maxRecoil;
    /**
     * Only gameMode 0 lets a goal tile (entry 2) clear the stage in moveAndCollide().
     */
    public int gameMode;
    /**
     * clearStage() uses it to pick the pose: 0 gives state 20 and 1 gives state 33.
     */
    public int clearPoseType;
    public boolean forward;
    /**
     * Row returned by findGroundTile(). Phase 2 snaps y to (tileRow - 1) * 32 when the row change
     * finishes.
     */
    public int tileRow;
    /**
     * While set, attacks use their alternate states. Each shot spawned lowers invincibleTimer, and
     * the flag clears once the timer drops below 1.
     */
    public boolean invincible;
    public int invincibleTimer;
    /**
     * Counts shots spawned since reset(). Once it reaches 4, decideAction() stops starting shot
     * attacks, though melee attacks against an enemy ahead remain available.
     */
    public int retryCount;
    public int walkSpeed;
    public int slideSpeed;
    public int startLives;
    /**
     * Passed together with 0 to game.scaleByMode() in reset(). The result seeds timer, the hit
     * counter that onHit() spends.
     */
    public int maxJumps;
    /**
     * The keysHeld value seen when a walk last began from standing, used to detect a change of
     * held keys.
     */
    public int lastKeys;
    /**
     * Counts grounded ticks. It is held at 6 while airborne and reset to 0 on landing and when a
     * walk begins.
     */
    public byte idleFrame;
    /**
     * Number of special attacks left. reset() gives 1 and each fire() spends one.
     */
    public byte attackCooldown;
    /**
     * 0 for no air steering. 1 and 2 record a jump started by pressed bit 2 or 8, and phase 1 then
     * forces velocityX to minus or plus walkSpeed.
     */
    public int moveDirection;
    /**
     * upHeldFrames and downHeldFrames count ticks with those bits held. holdFrames counts the
     * ticks checkKeyHold() has waited, and it decides at 5.
     */
    public int upHeldFrames;
    public int turnCount;
    /**
     * Counts grace ticks up to 40 while bounceActive is set. paint() skips the player on odd
     * values, so the player blinks.
     */
    public int blinkTimer;
    public int holdFrames;
    public int downHeldFrames;
    /**
     * Ticks spent standing in state 0. After 21 of them the player switches to state 24.
     */
    public int idleTimer;
    public int lives;
    // Bonus items left to collect: set by NinjaStage, lowered by Archer and Turret, shown by the HUD.
    public byte stageIndex;
    /**
     * Grace after a hit: onHit() ignores every hit while it is set, and updatePhysics() clears it
     * after 40 ticks.
     */
    public boolean bounceActive;
    /**
     * Set by body contact and cleared by attack contact. When set, onHit() knocks the player
     * upward with state 18 instead of spending a hit, and the recovery that follows starts no
     * grace period.
     */
    public boolean bounceReady;
    /**
     * When set, the end of update() calls finishLevel(). It is set by a fatal hit or by falling
     * below the map.
     */
    public boolean exitRequested;
    public byte[] tileBuffer;
    public Image imgEffect;
    public Image imgEffect2;
    public Image imgBurst;
    public Image imgSpark;
    public LevelData animEffect;
    public LevelData animEffect2;
    public LevelData animBurst;
    public LevelData animSpark;
    /**
     * Index into animSpeeds during phase 1. update() advances it once per airborne tick, and
     * indices past the end reuse the last entry.
     */
    public int animStep;
    public int[] animSpeeds;
    public EffectSequence effects;
    public boolean effectsVisible;
    public Vector sprites;
    /**
     * effectTimer and spawnCount are worked by EffectSequence. setEnemiesPaused() reads the timer
     * to time hits on mirrored enemies.
     */
    public int effectTimer;
    /**
     * Pairs of x offset and delay for the four pieces a root Burst splits into, in order of piece
     * index.
     */
    public short[][] burstOffsets;
    public byte spawnCount;
    /**
     * Dart waves for effect mode 2: five patterns whose entries are frame, x, y, velocityX and
     * velocityY, in the order Dart.start() reads them.
     */
    public short[][][] patternsA;
    /**
     * Dart waves for effect mode 5. Its six patterns follow the same layout, and the last one is
     * reserved for the closing wave.
     */
    public short[][][] patternsB;

    /**
     * Sets only the persistent tuning, the tables and the assets. reset() sets up the per-attempt
     * state.
     */
    public StageScene(NinjaStage game)
    {
        this.invincible = false;
        this.retryCount = 0;
        this.maxJumps = 2;
        this.startLives = 4;
        // Vertical speeds indexed by animStep while airborne. Index 1 is the jump (-45),
        // index 5 starts a fall (12), and the last value, 45, caps the fall speed for every step
        // past the end.
        this.animSpeeds = new int[] { 5, -45, -27, -9, 0, 12, 25, 35, 45, 45, 45, 45, 45, 45 };
        this.exitRequested = false;
        this.tileBuffer = new byte[9];
        this.effects = new EffectSequence(this);
        this.sprites = new Vector();
        this.burstOffsets = new short[][] { { 5, 10 }, { 15, 5 }, { -15, 5 }, { -5, 10 } };
        this.patternsA = new short[][][] { { { 11, 240, 0, -10, 20 }, { 10, 160, 0, -10, 10 }, { 4, 0, 240, 10, -20 }, { 3, 80, 240, 10, -10 } }, { { 1, 0, 30, 20, 0 }, { 8, 240, 90, -20, 0 }, { 1, 0, 150, 20, 0 }, { 8, 240, 210, -20, 0 } }, { { 14, 0, 20, 20, 10 }, { 14, 80, 0, 20, 10 }, { 7, 240, 220, -20, -10 }, { 7, 160, 240, -20, -10 } }, { { 9, 240, 0, -20, 10 }, { 12, 0, 0, 10, 20 }, { 2, 0, 240, 20, -10 }, { 5, 240, 240, -10, -20 } }, { { 13, 80, 0, 13, 13 }, { 3, 0, 80, 10, -10 }, { 1, 0, 80, 20, 0 }, { 6, 160, 240, -13, -13 }, { 10, 240, 160, -10, 10 }, { 8, 240, 160, -20, 0 } } };
        this.patternsB = new short[][][] { { { 2, 0, 100, 20, -10 }, { 2, 0, 140, 20, -10 }, { 9, 240, 100, -20, 10 }, { 9, 240, 140, -20, 10 }, { 12, 100, 0, 10, 20 }, { 12, 140, 0, 10, 20 }, { 5, 100, 240, -10, -20 }, { 5, 140, 240, -10, -20 } }, { { 1, 0, 30, 20, 0 }, { 1, 0, 90, 20, 0 }, { 1, 0, 150, 20, 0 }, { 1, 0, 210, 20, 0 }, { 8, 240, 60, -20, 0 }, { 8, 240, 120, -20, 0 }, { 8, 240, 180, -20, 0 } }, { { 13, 0, 0, 13, 13 }, { 13, 80, 0, 13, 13 }, { 10, 160, 0, -13, 13 }, { 10, 240, 0, -13, 13 }, { 3, 0, 240, 13, -13 }, { 3, 80, 240, 13, -13 }, { 6, 160, 240, -13, -13 }, { 6, 240, 240, -13, -13 } }, { { 12, 0, 0, 10, 20 }, { 11, 240, 0, -10, 20 }, { 2, 0, 120, 20, -10 }, { 14, 0, 120, 20, 10 }, { 1, 0, 120, 20, 0 }, { 7, 240, 120, -20, -10 }, { 9, 240, 120, -20, 10 }, { 8, 240, 120, -20, 0 }, { 4, 0, 240, 10, -20 }, { 5, 240, 240, -10, -20 } }, { { 12, 30, 0, 10, 20 }, { 11, 90, 0, 10, 20 }, { 12, 150, 0, -10, 20 }, { 11, 210, 0, -10, 20 }, { 4, 30, 240, 10, -20 }, { 5, 90, 240, 10, -20 }, { 4, 150, 240, -10, -20 }, { 5, 210, 240, -10, -20 } }, { { 1, 240, 80, -20, 0 }, { 2, 240, 20, -20, 10 }, { 3, 200, 0, -13, 13 }, { 4, 140, 0, -10, 20 }, { 5, 20, 0, 10, 20 }, { 6, 0, 40, 13, 13 }, { 7, 0, 100, 20, 10 }, { 8, 0, 160, 20, 0 }, { 9, 0, 220, 20, -10 }, { 10, 40, 240, 13, -13 }, { 11, 100, 240, 10, -20 }, { 12, 220, 240, -10, -20 }, { 13, 240, 200, -13, -13 }, { 14, 240, 140, -20, 0 } } };
        this.game = game;
        this.lives = this.startLives;
        this.maxSpeed = 6;
        this.walkSpeed = 12;
        this.slideSpeed = 5;
        // target mirrors the last position given to setPosition().
        this.target = new int[2];
        this.loadImages();
    }

    /**
     * Each attempt starts grounded in state 0, facing renderMode 2, with one special attack, a hit
     * counter from scaleByMode(0, maxJumps), an unlocked camera and no queued exit.
     */
    public final void reset()
    {
        super.reset();
        this.renderMode = 2;
        this.idleFrame = 6;
        this.attackCooldown = 1;
        this.lastKeys = 0;
        this.directionFlags = 0;
        this.prevState = 0;
        this.upHeldFrames = 0;
        this.downHeldFrames = 0;
        this.holdFrames = 0;
        this.frameIndex = 0;
        this.blinkTimer = 0;
        this.invincibleTimer = 0;
        this.timer = this.game.scaleByMode(0, this.maxJumps);
        this.retryCount = 0;
        this.bounceActive = false;
        this.invincible = false;
        this.bounceReady = false;
        this.game.cameraLocked = false;
        this.exitRequested = false;
        this.setState((byte)0);
        this.phase = 0;
    }

    /**
     * Turns the ImageLoader key bit fields into velocity and state changes. updatePhysics() calls
     * it only in states that accept input. Phase 0 handles walking, crouching, jumps, taps and
     * attacks, phase 1 steers in the air, and phase 2 ignores input.
     */
    private void handleInput()
    {
        switch(this.phase)
        {
        // In the nested checks below, a held bit-4096/4 key wins over bit-32768/256, which wins
        // over the two horizontal pairs.
        case 0:
            // Held bits 4096 or 4 count frames in upHeldFrames, and held bits 32768 or 256 count
            // frames in downHeldFrames. checkKeyHold() uses these counts to tell a tap from a hold.
            if ((ImageLoader.keysHeld & 4096) == 0 && (ImageLoader.keysHeld & 4) == 0)
            {
                if ((ImageLoader.keysHeld & 32768) == 0 && (ImageLoader.keysHeld & 256) == 0)
                {
                    // Bits 8192/16 face renderMode 8 with negative speed, and bits 16384/64 face
                    // renderMode 2 with positive speed.
                    if ((ImageLoader.keysHeld & 16384) == 0 && (ImageLoader.keysHeld & 64) == 0)
                    {
                        if ((ImageLoader.keysHeld & 8192) != 0 || (ImageLoader.keysHeld & 16) != 0)
                        {
                            this.renderMode = 8;
                            // The default speed is maxSpeed (6). State 21 overrides it with
                            // walkSpeed (12) and state 15 with slideSpeed (5).
                            this.velocityX = (byte)(0 - this.maxSpeed);

                            if (this.state == 21)
                            {
                                this.velocityX = -this.walkSpeed;
                            }
                            else if (this.state == 15)
                            {
                                this.velocityX = -this.slideSpeed;
                            }
                            else if (this.state != 0 && this.state != 24 && this.state != 24)
                            {
                                if (this.state == 14)
                                {
                                    this.idleFrame = 0;
                                    this.setState((byte)15);
                                }
                            }
                            else if (this.lastKeys != ImageLoader.keysHeld)
                            {
                                this.lastKeys = ImageLoader.keysHeld;
                                this.idleFrame = 0;
                                this.setState((byte)1);
                            }
                            else if (this.idleFrame < 6)
                            {
                                this.idle();
                            }
                            else
                            {
                                this.idleFrame = 0;
                                this.setState((byte)1);
                            }
                        }
                    }
                    else
                    {
                        this.renderMode = 2;
                        this.velocityX = this.maxSpeed;

                        if (this.state == 21)
                        {
                            this.velocityX = this.walkSpeed;
                        }
                        else if (this.state == 15)
                        {
                            this.velocityX = this.slideSpeed;
                        }
                        else if (this.state != 0 && this.state != 24 && this.state != 24)
                        {
                            if (this.state == 14)
                            {
                                this.idleFrame = 0;
                                this.setState((byte)15);
                            }
                        }
                        else if (this.lastKeys != ImageLoader.keysHeld)
                        {
                            this.lastKeys = ImageLoader.keysHeld;
                            this.idleFrame = 0;
                            this.setState((byte)1);
                        }
                        else if (this.idleFrame < 6)
                        {
                            this.idle();
                        }
                        else
                        {
                            this.idleFrame = 0;
                            this.setState((byte)1);
                        }
                    }
                }
                else
                {
                    // Holding a bit-32768/256 key keeps the player in crouch state 14 and counts
                    // the hold for checkKeyHold().
                    this.setState((byte)14);
                    ++this.downHeldFrames;
                }
            }
            else
            {
                // Holding clears any air direction. Whether this is a tap or a hold is decided on
                // release below or by checkKeyHold().
                ++this.upHeldFrames;
                this.moveDirection = 0;
            }

            // keysPressed holds the bits newly pressed this frame.
            if ((ImageLoader.keysPressed & 1024) != 0)
            {
                this.fire();
            }

            if ((ImageLoader.keysPressed & 32) == 0 && (ImageLoader.keysPressed & 65536) == 0)
            {
                // A newly pressed bit 2 or 8 jumps facing negative or positive x. moveDirection
                // then steers the jump, and input ends for this tick.
                if ((ImageLoader.keysPressed & 2) != 0)
                {
                    this.moveDirection = 1;
                    this.renderMode = 8;
                    this.jump();
                    return;
                }

                if ((ImageLoader.keysPressed & 8) != 0)
                {
                    this.moveDirection = 2;
                    this.renderMode = 2;
                    this.jump();
                    return;
                }

                if ((ImageLoader.keysReleased & 4) != 0 || (ImageLoader.keysReleased & 4096) != 0)
                {
                    // A release after 1 to 5 held ticks counts as a tap. From crouch (14 or 15) it
                    // stands up into state 24, and from standing or walking it jumps. A hold that
                    // checkKeyHold() already handled has reset the counter to 0 and does nothing
                    // here.
                    if (this.upHeldFrames < 6 && this.upHeldFrames != 0)
                    {
                        this.moveDirection = 0;
                        this.upHeldFrames = 0;
                        this.holdFrames = 0;

                        if (this.state == 14 || this.state == 15)
                        {
                            this.setState((byte)24);
                            return;
                        }

                        if (this.state == 0 || this.state == 24 || this.state == 1)
                        {
                            this.jump();
                            return;
                        }
                    }

                    return;
                }

                // A short down tap also crouches. Either way, the release ends input handling for
                // this tick.
                if ((ImageLoader.keysReleased & 256) != 0 || (ImageLoader.keysReleased & 32768) != 0)
                {
                    if (this.downHeldFrames < 6 && this.downHeldFrames != 0)
                    {
                        this.downHeldFrames = 0;
                        this.holdFrames = 0;
                        this.setState((byte)14);
                    }

                    return;
                }

                if ((ImageLoader.keysReleased & 16) != 0 || (ImageLoader.keysReleased & 8192) != 0)
                {
                    // Releasing the facing direction during a state-21 run brakes into state 22.
                    // updatePhysics() then slides 3 pixels per tick until that animation ends.
                    if (this.state == 21 && this.renderMode == 8)
                    {
                        this.setState((byte)22);
                    }

                    return;
                }

                if (((ImageLoader.keysReleased & 64) != 0 || (ImageLoader.keysReleased & 16384) != 0) && this.state == 21 && this.renderMode == 2)
                {
                    this.setState((byte)22);
                }

                return;
            }

            this.decideAction();
            return;

        // Airborne, only a jump started without a direction is steered by held keys, at walkSpeed.
        // Attack and special keys still work.
        case 1:
            if (this.moveDirection == 0)
            {
                if ((ImageLoader.keysHeld & 16384) != 0 || (ImageLoader.keysHeld & 64) != 0)
                {
                    this.velocityX = this.walkSpeed;
                }
                else if ((ImageLoader.keysHeld & 8192) != 0 || (ImageLoader.keysHeld & 16) != 0)
                {
                    this.velocityX = -this.walkSpeed;
                }
            }

            if ((ImageLoader.keysPressed & 32) != 0 || (ImageLoader.keysPressed & 65536) != 0)
            {
                this.decideAction();
            }

            if ((ImageLoader.keysPressed & 1024) != 0)
            {
                this.fire();
            }

        // Phase 2, the row change, ignores input.
        default:
        }
    }

    /**
     * Order per tick: state-driven transitions, vertical speed, updatePhysics(), phase
     * transitions, then any queued finishLevel(). Bit 4 of prevState is the ground contact that
     * moveAndCollide() sets.
     */
    public final void update()
    {
        // States 20 and 33 are the stage-clear poses (see clearStage()). They freeze the update.
        if (this.state == 20)
        {
            return;
        }
        else if (this.state == 33)
        {
            return;
        }
        else
        {
            // State 3 is the fatal hit. When its animation ends on the ground, the game ends if no
            // lives remain, otherwise the level exits at the end of this tick.
            if (this.state == 3)
            {
                if (this.skin.isFrameDone() && (this.prevState & 4) != 0)
                {
                    if (this.lives <= 0)
                    {
                        this.ended = true;
                        return;
                    }

                    this.exitRequested = true;
                }
            }
            else if (this.state == 2)
            {
                // State 2 recovers to standing. Unless the hit was a bounce, it starts the 40-tick
                // blinking grace.
                if (this.skin.isFrameDone() && (this.prevState & 4) != 0)
                {
                    this.setState((byte)0);
                    this.blinkTimer = 0;

                    if (!this.bounceReady)
                    {
                        this.bounceActive = true;
                    }

                    this.bounceReady = false;
                }
            }
            else if (this.state == 18)
            {
                // State 18, the bounce, also waits until the player has stopped rising.
                if (this.skin.isFrameDone() && (this.prevState & 4) != 0 && this.velocityY >= 0)
                {
                    this.setState((byte)0);
                    this.blinkTimer = 0;

                    if (!this.bounceReady)
                    {
                        this.bounceActive = true;
                    }

                    this.bounceReady = false;
                }
            }
            else if (this.state == 19)
            {
                // State 19 is the wind-up of the special attack. When its animation ends, state 27
                // runs the effect.
                if (this.skin.isFrameDone())
                {
                    this.setState((byte)27);
                }
            }
            else if (this.state == 27)
            {
                // effects.isDone() is what advances the effect, once per tick here, and the player
                // stands again when it reports done.
                if (this.effects.isDone())
                {
                    this.setState((byte)0);
                    this.idleTimer = 0;
                    this.bounceReady = false;
                }

                // Once the opening animation has ended, enemies are resumed on every tick of state
                // 27. Each call also hits on-screen enemies as setEnemiesPaused() describes.
                if (!this.effectsVisible)
                {
                    this.setEnemiesPaused(false);
                }
            }

            this.refreshData();

            if (this.phase == 0)
            {
                // On the ground, gravity adds 5 every tick, so moveAndCollide() keeps probing
                // downward and a missing floor is noticed below.
                this.velocityY += 5;
            }
            else
            {
                // Example: animStep 3 gives -9, and animStep 20 is clamped to the last index and
                // gives 45.
                this.velocityY = this.animSpeeds[this.animStep < this.animSpeeds.length - 1 ? this.animStep : this.animSpeeds.length - 1];
            }

            this.updatePhysics();

            switch(this.phase)
            {
            case 0:
                // Grounded, animStep stays 0 so the next jump or fall starts fresh.
                this.animStep = 0;
                ++this.idleFrame;

                if (this.velocityX == 0)
                {
                    // A finished attack ends with state 24. A horizontal velocity left by
                    // handleInput() this tick skips all of these idle transitions.
                    if (this.state == this.attackState)
                    {
                        if (this.skin.isFrameDone() && (this.prevState & 4) != 0)
                        {
                            this.setState((byte)24);
                        }
                    }
                    else if (this.state == 7 || this.state == 9 || this.state == 11 || this.state == 25 || this.state == 23 || this.state == 2 || this.state == 3 || this.state == 18)
                    {
                        // Melee, landing and hit states return to standing once their animation
                        // ends on the ground.
                        if (this.skin.isFrameDone() && (this.prevState & 4) != 0)
                        {
                            this.setState((byte)0);
                            this.idleTimer = 0;
                            this.bounceReady = false;
                        }
                    }
                    else if (this.state != 6 && this.state != 8 && this.state != 10)
                    {
                        if (this.state == 15)
                        {
                            this.setState((byte)14);
                        }
                        else if (this.state == 0)
                        {
                            // Example: standing still for 21 ticks moves to state 24 and restarts
                            // the count.
                            ++this.idleTimer;

                            if (this.idleTimer > 20)
                            {
                                this.setState((byte)24);
                                this.idleTimer = 0;
                            }
                        }
                        else if (this.state != 14 && this.state != 20 && this.state != 33 && this.state != 22 && this.state != 16 && this.state != 24 && this.state != 19 && this.state != 27)
                        {
                            this.idleTimer = 0;
                            this.setState((byte)0);
                        }
                        else if (this.state == 17 && (this.prevState & 4) != 0)
                        {
                            this.idleTimer = 0;
                            this.setState((byte)0);
                        }
                    }
                    else if (this.skin.isFrameDone())
                    {
                        this.setState((byte)14);
                    }
                }

                // Losing ground contact outside the hit and effect states starts a fall at
                // animStep 5, speed 12, in phase 1.
                if (this.state != 2 && this.state != 3 && this.state != 19 && this.state != 27 && this.state != 18 && (this.prevState & 4) == 0)
                {
                    this.animStep = 5;
                    this.velocityY = this.animSpeeds[this.animStep];
                    this.phase = 1;
                    this.setState((byte)13);
                }

                break;

            case 1:
                // Airborne, animStep walks the speed table once per tick. A jump from step 1 rises
                // at -45, -27 and -9, stalls at 0 on step 4 and falls from step 5.
                ++this.animStep;
                this.idleFrame = 6;

                // Air attacks 5, 29 and 31 settle into falling state 13, and 28, 30 and 32 into
                // rising state 12, once their animation ends. Other non-hit states follow the sign
                // of velocityY.
                if (this.state != 5 && this.state != 29 && this.state != 31)
                {
                    if (this.state != 28 && this.state != 30 && this.state != 32)
                    {
                        if (this.state != 3 && this.state != 2 && this.state != 18)
                        {
                            if (this.state != 5 && this.state != 28 && this.state != 29 && this.state != 30 && this.state != 31 && this.state != 32 && this.state != 2 && this.state != 13 && this.state != 19 && this.state != 27 && this.state != 3 && this.state != 2 && this.state != 18 && this.velocityY > 0)
                            {
                                this.setState((byte)13);
                            }
                            else if (this.state != 5 && this.state != 28 && this.state != 29 && this.state != 30 && this.state != 12 && this.state != 19 && this.state != 27 && this.state != 3 && this.state != 2 && this.state != 18 && this.velocityY < 0)
                            {
                                this.setState((byte)12);
                            }
                        }
                    }
                    else if (this.skin.isFrameDone())
                    {
                        this.setState((byte)12);
                    }
                }
                else if (this.skin.isFrameDone())
                {
                    this.setState((byte)13);
                }

                // checkTurn() acts only at the apex, where velocityY is 0.
                if (this.state == 12)
                {
                    this.checkTurn();
                }

                // A directional jump keeps full walkSpeed for its whole flight, overriding
                // handleInput().
                if (this.moveDirection == 1)
                {
                    this.velocityX = -this.walkSpeed;
                }
                else if (this.moveDirection == 2)
                {
                    this.velocityX = this.walkSpeed;
                }

                if (this.state == 19 || this.state == 27)
                {
                    this.idleFrame = 0;
                    this.velocityX = 0;
                }

                // Touching ground ends phase 1 and stops horizontal motion. Outside hit and effect
                // states it plays landing state 23.
                if ((this.prevState & 4) != 0)
                {
                    this.phase = 0;
                    this.idleFrame = 0;
                    this.velocityX = 0;

                    if (this.state != 19 && this.state != 27 && this.state != 3 && this.state != 2 && this.state != 18)
                    {
                        this.setState((byte)23);
                    }
                }

                break;

            // phase 2 is the row change started by startRowChange(). It snaps the player to the row
            // found by findGroundTile, 32-pixel rows, and moves frameIndex up or down by one.
            case 2:
                if (this.state == 16)
                {
                    if (this.skin.isFrameDone())
                    {
                        if (this.forward)
                        {
                            // Example: tileRow 5 puts y at 128. Moving to a lower layer,
                            // frameIndex stops at 0 and never goes negative.
                            this.y = (this.tileRow - 1) * 32;
                            this.setFrame(++this.frameIndex);
                        }
                        else
                        {
                            this.y = (this.tileRow - 1) * 32;

                            if (this.frameIndex > 0)
                            {
                                this.setFrame(--this.frameIndex);
                            }
                        }

                        this.setState((byte)17);
                    }
                }
                else if (this.state == 17)
                {
                    if (this.skin.isFrameDone())
                    {
                        this.phase = 0;

                        // After the closing animation of the row change, the player stands if on
                        // ground and otherwise falls.
                        if ((this.prevState & 4) != 0)
                        {
                            this.setState((byte)0);
                        }
                        else
                        {
                            this.setState((byte)13);
                        }
                    }
                }
                else if (this.state == 0)
                {
                    // Reaching state 0 while in phase 2 simply returns to phase 0.
                    this.phase = 0;
                }
            }

            // The exit is queued during the tick and handled here, after all movement.
            if (this.exitRequested)
            {
                this.finishLevel();
            }

        }
    }

    /**
     * Looping is chosen per state before drawing. Idle, walk, air and effect-running states loop,
     * and single-shot states do not. Any other state keeps the overlay looping while the main skin
     * plays once.
     */
    public final void paint(Graphics graphics)
    {
        switch(this.state)
        {
        case 0:
        case 1:
        case 12:
        case 13:
        case 15:
        case 21:
        case 24:
        case 27:
            this.skin.setLooping(true);

            if (this.overlay != null)
            {
                this.overlay.setLooping(true);
            }

            break;

        case 2:
        case 3:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 16:
        case 17:
        case 19:
            this.skin.setLooping(false);

            if (this.overlay != null)
            {
                this.overlay.setLooping(false);
            }

            break;

        default:
            this.skin.setLooping(false);

            if (this.overlay != null)
            {
                this.overlay.setLooping(true);
            }
        }

        // Drawing is clipped to the map view.
        graphics.setClip(0, 0, TileMap.viewWidth, TileMap.viewHeight);

        // While blinking, the player is drawn only on even blinkTimer frames. Clear poses are
        // always drawn.
        if (this.blinkTimer % 2 == 0 || this.state == 20 || this.state == 33)
        {
            super.paint(graphics);
        }

        // The large effect animations are drawn from the moment fire() starts the effect in state
        // 19, although isDone() only advances it in state 27.
        if (this.state == 27 || this.state == 19)
        {
            this.effects.drawSprites(graphics);
        }
    }

    /**
     * Keeps target in step with every position set on the sprite.
     */
    public final void setPosition(int x, int y)
    {
        this.target[0] = x;
        this.target[1] = y;
        super.setPosition(x, y);
    }

    /**
     * Ignored during grace and in hit or effect states. Direction 8 makes the player face
     * renderMode 2, and direction 2 faces renderMode 8.
     */
    public final void onHit(byte direction)
    {
        if (!this.bounceActive && this.state != 2 && this.state != 3 && this.state != 19 && this.state != 27 && this.state != 18)
        {
            if (direction == 8)
            {
                this.renderMode = 2;
            }
            else if (direction == 2)
            {
                this.renderMode = 8;
            }

            // A bounce only lifts the player and costs nothing. Otherwise one hit is spent from
            // timer.
            if (this.bounceReady)
            {
                this.velocityY = -15;
            }
            else
            {
                --this.timer;
            }

            // Example: with timer at 1, the first hit leaves 0 and state 2, and a second hit after
            // grace leaves -1 and fatal state 3.
            if (this.timer < 0)
            {
                this.setState((byte)3);
            }
            else if (this.bounceReady)
            {
                this.setState((byte)18);
            }
            else
            {
                this.setState((byte)2);
            }
        }
    }

    /**
     * Runs the grace countdown, the grounded braking, key hold decisions and input, then moves and
     * collides. It finishes with hit box tests against every actor.
     */
    private void updatePhysics()
    {
        if (this.bounceActive)
        {
            ++this.blinkTimer;

            if (this.blinkTimer >= 40)
            {
                this.bounceActive = false;
                this.blinkTimer = 0;
            }
        }

        if (this.phase == 0)
        {
            // On the ground, horizontal speed is rebuilt every tick from input, so releasing the
            // keys stops the player at once.
            this.velocityX = 0;

            // Braking state 22 slides 3 pixels per tick in the facing direction until its
            // animation ends.
            if (this.state == 22)
            {
                if (this.renderMode == 8)
                {
                    this.velocityX = -3;
                }
                else if (this.renderMode == 2)
                {
                    this.velocityX = 3;
                }

                if (this.skin.isFrameDone())
                {
                    this.setState((byte)0);
                }
            }

            this.checkKeyHold();
        }

        // After an attack, characterType 0 returns to state 24 and other characters return to 0.
        if (this.state == this.attackState)
        {
            if (this.skin.isFrameDone() && (this.prevState & 4) != 0)
            {
                if (this.game.characterType == 0)
                {
                    this.setState((byte)24);
                }
                else
                {
                    this.setState((byte)0);
                }
            }
        }

        // A bounce pushes away from the facing side at 10 per tick. Facing renderMode 8 moves
        // toward positive x.
        if ((this.state == 2 || this.state == 18) && this.bounceReady)
        {
            if (this.renderMode == 8)
            {
                this.velocityX = 10;
            }
            else
            {
                this.velocityX = -10;
            }
        }

        // Input is read only in states where the player may act. Attack, hit, row change, landing,
        // braking, clear and effect states ignore it.
        if (this.state != this.attackState && this.state != 5 && this.state != 6 && this.state != 7 && this.state != 8 && this.state != 9 && this.state != 10 && this.state != 11 && this.state != 2 && this.state != 25 && this.state != 3 && this.state != 19 && this.state != 16 && this.state != 17 && this.state != 23 && this.state != 22 && this.state != 20 && this.state != 33 && this.state != 18 && this.state != 27)
        {
            this.handleInput();
        }

        // The order matters: direction flags and clamping come before moving, collision corrects the
        // position after it, and the screen position is derived from the final position.
        this.updateDirectionFlags();
        this.clampVelocity();
        this.advance();
        this.moveAndCollide();
        this.updateScreenPos();

        // Each enemy on the player's frameIndex layer and on screen gets three box tests: player
        // attack box against enemy body, enemy attack box against player body, and body against
        // body.
        if (this.game.actors != null)
        {
            int[] ownBox = new int[4];
            int[] otherBox = new int[4];

            for (int index = 0; index < this.game.actors.size(); ++index)
            {
                Enemy enemy = (Enemy)this.game.actors.elementAt(index);

                // In hit and row-change states no enemy contact is tested at all this tick.
                if (this.state == 2 || this.state == 3 || this.state == 16 || this.state == 17 || this.state == 18)
                {
                    break;
                }

                // Enemies are skipped if they are stationary with state2 2 or 3, moving with state
                // 2 or 3, friendly, on another layer, or off screen.
                if (!enemy.stationary || enemy.state2 != 2 && enemy.state2 != 3)
                {
                    if (!enemy.stationary && (enemy.state == 2 || enemy.state == 3))
                    {
                        continue;
                    }

                    if (enemy.friendly)
                    {
                        continue;
                    }

                    if (enemy.frameIndex != this.frameIndex)
                    {
                        continue;
                    }

                    if (enemy.screenX > TileMap.viewWidth || enemy.screenX < 0 || enemy.screenY > TileMap.viewHeight || enemy.screenY < 0)
                    {
                        continue;
                    }

                    // Own bufferA against the enemy's bufferB. swordRule 0 means the player's box
                    // damages the enemy.
                    if (this.bufferA != null && enemy.bufferB != null)
                    {
                        // Each box is x, y, width and height. The buffer offsets are relative to
                        // the owner's position, so x and y are added.
                        ownBox[0] = this.bufferA[0] + this.x;
                        ownBox[1] = this.bufferA[1] + this.y;
                        ownBox[2] = this.bufferA[2];
                        ownBox[3] = this.bufferA[3];
                        otherBox[0] = enemy.bufferB[0] + enemy.x;
                        otherBox[1] = enemy.bufferB[1] + enemy.y;
                        otherBox[2] = enemy.bufferB[2];
                        otherBox[3] = enemy.bufferB[3];

                        if (Sound.rectsIntersect(ownBox, otherBox))
                        {
                            switch(enemy.swordRule)
                            {
                            case 0:
                                enemy.takeHit(this.renderMode);
                                break;

                            default:
                                break;
                            }
                        }
                    }

                    if (this.bufferB != null && enemy.bufferA != null)
                    {
                        ownBox[0] = this.bufferB[0] + this.x;
                        ownBox[1] = this.bufferB[1] + this.y;
                        ownBox[2] = this.bufferB[2];
                        ownBox[3] = this.bufferB[3];
                        otherBox[0] = enemy.bufferA[0] + enemy.x;
                        otherBox[1] = enemy.bufferA[1] + enemy.y;
                        otherBox[2] = enemy.bufferA[2];
                        otherBox[3] = enemy.bufferA[3];

                        if (Sound.rectsIntersect(ownBox, otherBox))
                        {
                            // Any attack contact returns at once, so later enemies are not tested
                            // this tick. Rule 1 also hits the enemy back from the opposite side.
                            switch(enemy.attackRule)
                            {
                            case 0:
                                this.bounceReady = false;

                                // The enemy hits from whichever edge of the player's box is closer
                                // to enemy.x. The left edge gives direction 2 and the right
                                // edge gives direction 8.
                                if (Math.abs(ownBox[0] - enemy.x) < Math.abs(ownBox[0] + ownBox[2] - enemy.x))
                                {
                                    this.onHit((byte)2);
                                }
                                else
                                {
                                    this.onHit((byte)8);
                                }

                                return;

                            case 1:
                                this.bounceReady = false;

                                if (Math.abs(ownBox[0] - enemy.x) < Math.abs(ownBox[0] + ownBox[2] - enemy.x))
                                {
                                    this.onHit((byte)2);
                                    enemy.takeHit((byte)8);
                                }
                                else
                                {
                                    this.onHit((byte)8);
                                    enemy.takeHit((byte)2);
                                }

                                return;

                            case 2:
                                this.bounceReady = false;

                                if (Math.abs(ownBox[0] - enemy.x) < Math.abs(ownBox[0] + ownBox[2] - enemy.x))
                                {
                                    this.onHit((byte)2);
                                }
                                else
                                {
                                    this.onHit((byte)8);
                                }

                                return;

                            default:
                                return;
                            }
                        }
                    }

                    if (this.bufferB != null && enemy.bufferB != null)
                    {
                        ownBox[0] = this.bufferB[0] + this.x;
                        ownBox[1] = this.bufferB[1] + this.y;
                        ownBox[2] = this.bufferB[2];
                        ownBox[3] = this.bufferB[3];
                        otherBox[0] = enemy.bufferB[0] + enemy.x;
                        otherBox[1] = enemy.bufferB[1] + enemy.y;
                        otherBox[2] = enemy.bufferB[2];
                        otherBox[3] = enemy.bufferB[3];

                        if (Sound.rectsIntersect(ownBox, otherBox))
                        {
                            // Body contact sets bounceReady, so onHit() bounces instead of
                            // spending a hit. Rule 0 also turns the enemy, rule 3 only hits the
                            // enemy, rule 4 bounces toward the opposite side and rule 2 does
                            // nothing. Unlike attack contact, the loop then goes on to the
                            // remaining enemies.
                            switch(enemy.bodyRule)
                            {
                            case 0:
                                this.bounceReady = true;

                                if (Math.abs(ownBox[0] - enemy.x) < Math.abs(ownBox[0] + ownBox[2] - enemy.x))
                                {
                                    this.onHit((byte)2);
                                    enemy.turnAround((byte)8);
                                }
                                else
                                {
                                    this.onHit((byte)8);
                                    enemy.turnAround((byte)2);
                                }
                                break;

                            case 1:
                                this.bounceReady = true;

                                if (Math.abs(ownBox[0] - enemy.x) < Math.abs(ownBox[0] + ownBox[2] - enemy.x))
                                {
                                    this.onHit((byte)2);
                                }
                                else
                                {
                                    this.onHit((byte)8);
                                }
                                break;

                            case 2:
                            default:
                                break;

                            case 3:
                                this.bounceReady = true;
                                enemy.takeHit((byte)2);
                                break;

                            case 4:
                                this.bounceReady = true;

                                if (Math.abs(ownBox[0] - enemy.x) < Math.abs(ownBox[0] + ownBox[2] - enemy.x))
                                {
                                    this.onHit((byte)8);
                                }
                                else
                                {
                                    this.onHit((byte)2);
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Decides a held key after holdFrames passes 4. A steady hold from the first tick reaches
     * holdFrames 5 on the sixth tick with the held count at 5, so it tries a layer change up or
     * down. If no link row is found it falls back to a jump or a crouch. Shorter counts jump,
     * stand up or crouch instead.
     */
    private void checkKeyHold()
    {
        if (this.upHeldFrames > 0 && (this.state == 0 || this.state == 24 || this.state == 14))
        {
            ++this.holdFrames;

            if (this.holdFrames > 4)
            {
                if (this.upHeldFrames < 5)
                {
                    if (this.state != 14)
                    {
                        this.jump();
                    }
                    else
                    {
                        this.setState((byte)0);
                    }

                    this.upHeldFrames = 0;
                }
                else
                {
                    // findGroundTile() returns -1 when the layer above has no link under the
                    // player, and the hold then acts as a jump.
                    this.tileRow = this.findGroundTile(true);

                    if (this.tileRow == -1)
                    {
                        this.jump();
                    }
                    else
                    {
                        this.startRowChange(true);
                    }

                    this.upHeldFrames = 0;
                }

                this.holdFrames = 0;
            }
        }
        else if (this.downHeldFrames > 0 && (this.state == 0 || this.state == 24 || this.state == 14))
        {
            ++this.holdFrames;

            if (this.holdFrames > 4)
            {
                if (this.downHeldFrames < 5)
                {
                    this.setState((byte)14);
                }
                else
                {
                    this.tileRow = this.findGroundTile(false);

                    if (this.tileRow == -1)
                    {
                        this.setState((byte)14);
                    }
                    else
                    {
                        this.startRowChange(false);
                    }
                }

                this.downHeldFrames = 0;
                this.holdFrames = 0;
            }
        }

    }

    /**
     * The special attack, limited by attackCooldown. It pauses enemies, cancels grace and starts
     * effect mode maxRecoil. update() then carries it through states 19 and 27.
     */
    private void fire()
    {
        if (this.attackCooldown > 0)
        {
            this.setEnemiesPaused(true);
            this.setState((byte)19);
            this.bounceActive = false;
            this.blinkTimer = 0;
            this.effects.start(this.maxRecoil);
            --this.attackCooldown;
        }

    }

    /**
     * Pauses or resumes every actor's animation. When resuming, each on-screen enemy is hit:
     * moving enemies on every call (timer set to 0 first), mirrored ones (the boss) only on ticks
     * 1, 10 and 20.
     */
    private void setEnemiesPaused(boolean paused)
    {
        for (int index = 0; index < this.game.actors.size(); ++index)
        {
            Enemy enemy = (Enemy)this.game.actors.elementAt(index);
            enemy.setPaused(paused);

            if (!paused && enemy.isOnScreen())
            {
                if (!enemy.mirrored)
                {
                    if (!enemy.stationary)
                    {
                        // update() calls this every tick of state 27 once the opening has ended. A
                        // moving on-screen enemy is therefore hit on each of those ticks, while a
                        // mirrored one is hit at most three times as effectTimer passes 1, 10 and
                        // 20.
                        enemy.timer = 0;
                        enemy.takeHit(this.renderMode);
                    }
                }
                // mirrored enemies (the boss) only take damage on a few ticks of the effect
                else if ((this.effectTimer == 1 || this.effectTimer == 10 || this.effectTimer == 20) && enemy.isOnScreen())
                {
                    enemy.takeHit(this.renderMode);
                }
            }
        }

    }

    /**
     * This does nothing in hit states 2 and 3. A clearPoseType other than 0 or 1 leaves the state
     * unchanged, but the camera and actors are still frozen.
     */
    public final void clearStage()
    {
        if (this.state != 2)
        {
            if (this.state != 3)
            {
                this.blinkTimer = 0;
                this.bounceActive = false;
                this.velocityX = 0;

                if (this.clearPoseType == 0)
                {
                    this.setState((byte)20);
                }
                else if (this.clearPoseType == 1)
                {
                    this.setState((byte)33);
                }

                // The camera lock and paused actors freeze the scene while the pose plays. reset()
                // unlocks the camera again.
                this.game.cameraLocked = true;
                this.phase = 0;
                this.effects.reset();
                this.game.setActorsPaused(true);
            }
        }
    }

    /**
     * A jump starts at animSpeeds[1] (-45) in rising state 12. update() then advances animStep
     * once per airborne tick.
     */
    private void jump()
    {
        this.setState((byte)12);
        this.animStep = 1;
        this.velocityY = this.animSpeeds[this.animStep];
        this.phase = 1;
    }

    /**
     * Clearing prevState drops the old contact bits, and moveAndCollide() sets fresh ones on the
     * next tick.
     */
    private void startRowChange(boolean forward)
    {
        this.prevState = 0;
        this.phase = 2;
        this.forward = forward;
        this.setState((byte)16);
    }

    /**
     * At the apex (velocityY 0) the player switches to state 26, stops horizontal motion and
     * toggles turnCount between 0 and 1.
     */
    private void checkTurn()
    {
        if (this.phase == 1)
        {
            if (this.velocityY == 0)
            {
                this.setState((byte)26);
                this.velocityX = 0;
            }

            if (this.velocityY == 0)
            {
                ++this.turnCount;
                this.velocityX = 0;

                if (this.turnCount > 1)
                {
                    this.turnCount = 0;
                }
            }
        }

    }

    private void idle()
    {
        this.setState((byte)1);
    }

    /**
     * Spends a life, stops the effect and switches the game to state 2. update() calls it after a
     * fatal hit on the ground or a fall below the map, provided lives remain.
     */
    public final void finishLevel()
    {
        this.game.hasCachedLayout = true;
        --this.lives;
        this.effects.reset();
        this.game.setState(2);
    }

    /**
     * Looks for any live, visible, moving enemy on this layer. The enemy's 1-pixel column at x
     * must overlap a 60-pixel strip on the facing side at body height.
     */
    private boolean hasEnemyAhead()
    {
        for (int index = 0; index < this.game.actors.size(); ++index)
        {
            Enemy enemy = (Enemy)this.game.actors.elementAt(index);

            if (enemy.state != 2 && enemy.state != 3 && enemy.active && enemy.frameIndex == this.frameIndex && enemy.swordRule != 1 && !enemy.missile && !enemy.stationary && enemy.screenX <= TileMap.viewWidth && enemy.screenX >= 0 && enemy.screenY <= TileMap.viewHeight && enemy.screenY >= 0 && this.bufferB != null && enemy.bufferB != null)
            {
                int[] ownBox = new int[4];
                int[] otherBox = new int[4];

                // 60 pixel wide strip in front of the player
                if (this.renderMode == 8)
                {
                    // Example: x 100 facing renderMode 8 tests a strip starting at x 40 with width
                    // 60. A renderMode of 2 starts the strip at x itself.
                    ownBox[0] = -60 + this.x;
                }
                else if (this.renderMode == 2)
                {
                    ownBox[0] = this.x;
                }

                // The strip spans the same height as the player's body box, and the enemy counts
                // as a 1-pixel column at its x.
                ownBox[1] = this.bufferB[1] + this.y;
                ownBox[2] = 60;
                ownBox[3] = this.bufferB[3];
                otherBox[0] = enemy.x;
                otherBox[1] = enemy.bufferB[1] + enemy.y;
                otherBox[2] = 1;
                otherBox[3] = enemy.bufferB[3];

                if (Sound.rectsIntersect(ownBox, otherBox))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * rect holds left, top, right and bottom and is converted to position and size before testing
     * against the body box. Example: {10, 20, 50, 60} becomes x 10, y 20, width 40, height 40.
     */
    public final boolean collidesWith(int[] rect)
    {
        if (rect == null)
        {
            return false;
        }
        else
        {
            int[] otherBox = new int[4];
            int[] ownBox = new int[4];
            otherBox[0] = rect[0];
            otherBox[1] = rect[1];
            otherBox[2] = rect[2] - rect[0];
            otherBox[3] = rect[3] - rect[1];
            ownBox[0] = this.bufferB[0] + this.x;
            ownBox[1] = this.bufferB[1] + this.y;
            ownBox[2] = this.bufferB[2];
            ownBox[3] = this.bufferB[3];
            return Sound.rectsIntersect(otherBox, ownBox);
        }
    }

    /**
     * Picks the attack for the current phase. It uses a melee state when hasEnemyAhead() finds a
     * target and a shot state otherwise, with separate states when invincible or crouching. A shot
     * actor is then spawned on the first frame of a shot attack.
     */
    private void decideAction()
    {
        boolean enemyAhead;

        if (this.game.actors == null)
        {
            enemyAhead = false;
        }
        else
        {
            // While actors exist, a running player in state 21 always turns the attack into run
            // attack 11, or 25 when invincible, and spawns nothing.
            if (this.state == 21)
            {
                if (this.invincible)
                {
                    this.setState((byte)25);
                }
                else
                {
                    this.setState((byte)11);
                }

                return;
            }

            enemyAhead = this.hasEnemyAhead();
        }

        if (this.phase == 0)
        {
            this.velocityX = 0;

            if (enemyAhead)
            {
                if (this.invincible)
                {
                    if (this.state != 14 && this.state != 15)
                    {
                        this.setState((byte)9);
                    }
                    else
                    {
                        this.setState((byte)10);
                    }
                }
                else if (this.state != 14 && this.state != 15)
                {
                    this.setState((byte)7);
                }
                else
                {
                    this.setState((byte)8);
                }
            }
            else
            {
                // Once 4 shots have been spawned, further shot attacks are refused until reset().
                if (this.retryCount >= 4)
                {
                    return;
                }

                if (this.invincible)
                {
                    if (this.state != 14 && this.state != 15)
                    {
                        this.setState(this.attackState);
                    }
                    else
                    {
                        this.setState((byte)6);
                    }
                }
                else if (this.state != 14 && this.state != 15)
                {
                    this.setState(this.attackState);
                }
                else
                {
                    this.setState((byte)6);
                }
            }
        }
        else if (this.phase == 1)
        {
            // Airborne, rising state 12 picks melee 30 and falling 13 or apex 26 pick melee 29.
            // The invincible variants are 32 and 31, and the shot attacks are 28 and 5.
            if (enemyAhead)
            {
                if (this.invincible)
                {
                    if (this.state == 12)
                    {
                        this.setState((byte)32);
                    }
                    else if (this.state == 13)
                    {
                        this.setState((byte)31);
                    }
                    else if (this.state == 26)
                    {
                        this.setState((byte)31);
                    }
                }
                else if (this.state == 12)
                {
                    this.setState((byte)30);
                }
                else if (this.state == 13)
                {
                    this.setState((byte)29);
                }
                else if (this.state == 26)
                {
                    this.setState((byte)29);
                }
            }
            else
            {
                if (this.retryCount >= 4)
                {
                    return;
                }

                if (this.invincible)
                {
                    if (this.state == 12)
                    {
                        this.setState((byte)28);
                    }
                    else if (this.state == 13)
                    {
                        this.setState((byte)5);
                    }
                    else if (this.state == 26)
                    {
                        this.setState((byte)5);
                    }
                }
                else if (this.state == 12)
                {
                    this.setState((byte)28);
                }
                else if (this.state == 13)
                {
                    this.setState((byte)5);
                }
                else if (this.state == 26)
                {
                    this.setState((byte)5);
                }
            }
        }

        // The shot is spawned only when no enemy is ahead and the new animation is on frame 0.
        // Each spawn counts toward retryCount and wears down invincibility.
        if (!enemyAhead && this.skin.getFrame() == 0)
        {
            ++this.retryCount;
            Enemy shot = this.game.createActor((byte) - 1);

            if (this.invincible)
            {
                --this.invincibleTimer;

                if (this.invincibleTimer < 1)
                {
                    this.invincible = false;
                }
            }

            int spawnX = 0;
            int spawnY = 0;

            // The spawn point is 24 pixels ahead of x on the facing side. Its height is 22 above y
            // when crouching (state 6), 31 in the air (5 or 28), and 44 or 36 for the standing
            // attack depending on characterType.
            if (this.state == 6)
            {
                if (this.renderMode == 8)
                {
                    spawnX = this.x - 24;
                }
                else if (this.renderMode == 2)
                {
                    spawnX = this.x + 24;
                }

                spawnY = this.y - 22;
            }
            else if (this.state != 5 && this.state != 28)
            {
                if (this.state == this.attackState)
                {
                    if (this.renderMode == 8)
                    {
                        spawnX = this.x - 24;
                    }
                    else if (this.renderMode == 2)
                    {
                        spawnX = this.x + 24;
                    }

                    if (this.game.characterType == 0)
                    {
                        spawnY = this.y - 44;
                    }
                    else
                    {
                        spawnY = this.y - 36;
                    }
                }
            }
            else
            {
                if (this.renderMode == 8)
                {
                    spawnX = this.x - 24;
                }
                else if (this.renderMode == 2)
                {
                    spawnX = this.x + 24;
                }

                spawnY = this.y - 31;
            }

            shot.setPosition(spawnX, spawnY);

            // The shot flies in the facing direction at its own maxSpeed.
            if (this.renderMode == 2)
            {
                shot.velocityX = (byte)shot.maxSpeed;
            }
            else
            {
                shot.velocityX = (byte)( - shot.maxSpeed);
            }

            // setFrame puts the shot on the player's layer, which the enemy tests compare through
            // frameIndex.
            shot.setFrame(this.frameIndex);
            this.game.addActor(shot);
        }

    }

    // Tile hits are packed as column << 20 | row << 8 | tile entry index.
    private void moveAndCollide()
    {
        // Each direction clears its prevState bit (8 left, 2 right, 1 up, 4 down) and sets it
        // again only when a tile is hit this tick. Only directions flagged in directionFlags are
        // searched.
        this.prevState &= -9;

        if ((this.directionFlags & 8) != 0)
        {
            int leftHit = this.findTileLeft(this.bufferB, this.frameSlotsA);

            if (leftHit != -1)
            {
                if ((leftHit & 255) == 0)
                {
                    // Example: with tiles 16 wide, a hit in column 3 with bufferB[0] of 4 puts
                    // x at 4 * 16 - 4 + 1 = 61, one pixel past the tile's right edge.
                    this.x = (((leftHit & -1048576) >> 20) + 1) * this.game.scrollMap.mapInfo[0] - this.bufferB[0] + 1;
                }
                else if ((leftHit & 255) == 1)
                {
                    this.x = (((leftHit & -1048576) >> 20) + 1) * this.game.scrollMap.mapInfo[0] - this.bufferB[0] + 1;
                }

                this.velocityX = 0;
                this.prevState |= 8;
            }
        }

        this.prevState &= -3;

        if ((this.directionFlags & 2) != 0)
        {
            int rightHit = this.findTileRight(this.bufferB, this.frameSlotsB);

            if (rightHit != -1)
            {
                if ((rightHit & 255) == 0)
                {
                    // Example: with tiles 16 wide, a hit in column 10, bufferB[0] 4 and bufferB[2]
                    // 12 give x = 160 - 4 - 12 - 1 = 143. The box's right edge then sits at 158,
                    // one pixel clear of the tile starting at 160.
                    this.x = ((rightHit & -1048576) >> 20) * this.game.scrollMap.mapInfo[0] - this.bufferB[0] - this.bufferB[2] - 1;
                }
                else if ((rightHit & 255) == 1)
                {
                    this.x = ((rightHit & -1048576) >> 20) * this.game.scrollMap.mapInfo[0] - this.bufferB[0] - this.bufferB[2] - 1;
                }

                this.velocityX = 0;
                this.prevState |= 2;
            }
        }

        this.prevState &= -2;

        if ((this.directionFlags & 1) != 0)
        {
            int upHit = this.findTileUp(this.bufferB, this.frameSlotsC);

            if (upHit != -1)
            {
                // A head hit moves the box top to the first pixel below the tile. Example: row 4,
                // tiles 16 high and bufferB[1] -40 give y = 80 + 40 = 120, with the top at 80.
                this.y = (((upHit & 1048320) >> 8) + 1) * this.game.scrollMap.mapInfo[1] - this.bufferB[1];
                this.velocityY = 0;
                this.prevState |= 1;
            }
        }

        this.prevState &= -5;

        if ((this.directionFlags & 4) != 0)
        {
            int downHit = this.findTileDown(this.bufferB, this.frameSlotsD);

            if (downHit != -1)
            {
                // landingY puts the box bottom on the tile's top pixel row. Example: row 6 with
                // 16-pixel tiles gives a bottom at 96, so the next downward probe meets the same
                // tile and ground contact continues.
                int landingY = ((downHit & 1048320) >> 8) * this.game.scrollMap.mapInfo[1] - this.bufferB[1] - this.bufferB[3] + 1;

                if ((downHit & 255) == 0)
                {
                    this.y = landingY;
                    this.velocityY = 0;
                    // This rescales the horizontal movement by prevY / y after landing. y of
                    // 0 would divide by zero.
                    this.x = (this.x - this.prevX) * this.prevY / this.y + this.prevX;
                }
                else if ((downHit & 255) == 1)
                {
                    this.y = landingY;
                    this.velocityY = 0;
                    this.x = (this.x - this.prevX) * this.prevY / this.y + this.prevX;
                }
                else if ((downHit & 255) == 2)
                {
                    this.y = landingY;
                    this.velocityY = 0;
                    this.x = (this.x - this.prevX) * this.prevY / this.y + this.prevX;

                    // Tile entry 2 (the goal) clears the stage only in gameMode 0.
                    if (this.gameMode == 0)
                    {
                        this.clearStage();
                    }
                }

                // Entry 3 is excluded from ground contact. findTileDown also skips it while
                // searching.
                if ((downHit & 255) != 3)
                {
                    this.prevState |= 4;
                }
            }
        }

        // The box is kept inside the map horizontally and at the top, but nothing stops it falling
        // below the map.
        int left = this.x + this.bufferB[0];
        int top = this.y + this.bufferB[1];
        int right = this.x + this.bufferB[0] + this.bufferB[2] - 1;
        int bottom = this.y + this.bufferB[1] + this.bufferB[3] - 1;

        if (left < 0)
        {
            this.x = -this.bufferB[0];
        }

        if (right > TileMap.mapPixelWidth - 1)
        {
            this.x = TileMap.mapPixelWidth - 1 - this.bufferB[0] - this.bufferB[2];
        }

        if (top < 0)
        {
            this.y = -this.bufferB[1];
        }

        // Example: with a map 480 pixels high, a box bottom past 580 locks the camera and then
        // queues finishLevel(), or ends the game when no lives remain.
        if (bottom > TileMap.mapPixelHeight + 100)
        {
            this.game.cameraLocked = true;

            if (this.lives > 0)
            {
                this.exitRequested = true;
            }
            else
            {
                this.ended = true;
            }
        }

    }

    /**
     * Sweeps the right edge from its previous x to its new x, one tile width at a time. The last
     * step is clamped to maxX, so the far edge is always tested. Vertical samples cover the box
     * height at prevY, taken from the bottom first when moving up. Returns the first packed hit
     * from matchTile() or -1.
     */
    private int findTileRight(byte[] box, short[][] tiles)
    {
        int result = -1;
        int minX = Math.min(this.x + box[0] + box[2] - 1, this.prevX + box[0] + box[2] - 1);
        int minY = Math.min(this.prevY + box[1], this.prevY + box[1]);
        int maxX = Math.max(this.x + box[0] + box[2] - 1, this.prevX + box[0] + box[2] - 1);
        // The extra -1 stops the samples one pixel above the bottom row, so a floor tile level
        // with the feet is not taken for a wall.
        int maxY = Math.max(this.prevY + box[1] + box[3] - 1, this.prevY + box[1] + box[3] - 1) - 1;

        for (int px = minX; px < maxX + this.game.scrollMap.mapInfo[0]; px += this.game.scrollMap.mapInfo[0])
        {
            px = Math.min(px, maxX);
            int py;

            if (this.prevY > this.y)
            {
                for (py = maxY; py > minY - this.game.scrollMap.mapInfo[1]; py -= this.game.scrollMap.mapInfo[1])
                {
                    py = Math.max(py, minY);
                    result = this.matchTile(px, py, this.game.mapWidth, tiles);

                    if (result != -1)
                    {
                        return result;
                    }
                }
            }
            else
            {
                for (py = minY; py < maxY + this.game.scrollMap.mapInfo[1]; py += this.game.scrollMap.mapInfo[1])
                {
                    py = Math.min(py, maxY);
                    result = this.matchTile(px, py, this.game.mapWidth, tiles);

                    if (result != -1)
                    {
                        return result;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Mirror of findTileRight() for the left edge. It sweeps from maxX down to minX, so when
     * moving left the previous edge is tested first and the first tile met along the path is
     * returned.
     */
    private int findTileLeft(byte[] box, short[][] tiles)
    {
        int result = -1;
        int minX = Math.min(this.x + box[0], this.prevX + box[0]);
        int minY = Math.min(this.prevY + box[1], this.prevY + box[1]);
        int maxX = Math.max(this.x + box[0], this.prevX + box[0]);
        int maxY = Math.max(this.prevY + box[1] + box[3] - 1, this.prevY + box[1] + box[3] - 1) - 1;

        for (int px = maxX; px > minX - this.game.scrollMap.mapInfo[0]; px -= this.game.scrollMap.mapInfo[0])
        {
            px = Math.max(px, minX);
            int py;

            if (this.prevY > this.y)
            {
                for (py = maxY; py > minY - this.game.scrollMap.mapInfo[1]; py -= this.game.scrollMap.mapInfo[1])
                {
                    py = Math.max(py, minY);
                    result = this.matchTile(px, py, this.game.mapWidth, tiles);

                    if (result != -1)
                    {
                        return result;
                    }
                }
            }
            else
            {
                for (py = minY; py < maxY + this.game.scrollMap.mapInfo[1]; py += this.game.scrollMap.mapInfo[1])
                {
                    py = Math.min(py, maxY);
                    result = this.matchTile(px, py, this.game.mapWidth, tiles);

                    if (result != -1)
                    {
                        return result;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Sweeps the box bottom from its previous to its new row, one tile height at a time. Within
     * each row it scans columns starting from the side of the previous x.
     */
    private int findTileDown(byte[] box, short[][] tiles)
    {
        int result = -1;
        int minX = Math.min(this.x + box[0], this.prevX + box[0]);
        int minY = Math.min(this.y + box[1] + box[3] - 1, this.prevY + box[1] + box[3] - 1);
        int maxX = Math.max(this.x + box[0] + box[2] - 1, this.prevX + box[0] + box[2] - 1);
        int maxY = Math.max(this.y + box[1] + box[3] - 1, this.prevY + box[1] + box[3] - 1);

        for (int py = minY; py < maxY + this.game.scrollMap.mapInfo[1]; py += this.game.scrollMap.mapInfo[1])
        {
            py = Math.min(py, maxY);
            int px;

            if (this.prevX > this.x)
            {
                for (px = maxX; px > minX - this.game.scrollMap.mapInfo[0]; px -= this.game.scrollMap.mapInfo[0])
                {
                    px = Math.max(px, minX);
                    result = this.matchTile(px, py, this.game.mapWidth, tiles);

                    // Entry-3 tiles are passed over so the search can reach a solid tile further
                    // along.
                    if (result != -1 && (result & 255) != 3)
                    {
                        return result;
                    }
                }
            }
            else
            {
                for (px = minX; px < maxX + this.game.scrollMap.mapInfo[0]; px += this.game.scrollMap.mapInfo[0])
                {
                    px = Math.min(px, maxX);
                    result = this.matchTile(px, py, this.game.mapWidth, tiles);

                    if (result != -1 && (result & 255) != 3)
                    {
                        return result;
                    }
                }
            }
        }

        // When nothing else matches, this is the last probe's result, which can be an entry-3 hit.
        // moveAndCollide() neither snaps to it nor sets ground contact.
        return result;
    }

    /**
     * Same sweep for the top edge, from the previous top toward the new one, so when rising the
     * lowest ceiling is found first.
     */
    private int findTileUp(byte[] box, short[][] tiles)
    {
        int result = -1;
        int minX = Math.min(this.x + box[0], this.prevX + box[0]);
        int minY = Math.min(this.y + box[1], this.prevY + box[1]);
        int maxX = Math.max(this.x + box[0] + box[2] - 1, this.prevX + box[0] + box[2] - 1);
        int maxY = Math.max(this.y + box[1], this.prevY + box[1]);

        for (int py = maxY; py > minY - this.game.scrollMap.mapInfo[1]; py -= this.game.scrollMap.mapInfo[1])
        {
            py = Math.max(py, minY);
            int px;

            if (this.prevX > this.x)
            {
                for (px = maxX; px > minX - this.game.scrollMap.mapInfo[0]; px -= this.game.scrollMap.mapInfo[0])
                {
                    px = Math.max(px, minX);
                    result = this.matchTile(px, py, this.game.mapWidth, tiles);

                    if (result != -1)
                    {
                        return result;
                    }
                }
            }
            else
            {
                for (px = minX; px < maxX + this.game.scrollMap.mapInfo[0]; px += this.game.scrollMap.mapInfo[0])
                {
                    px = Math.min(px, maxX);
                    result = this.matchTile(px, py, this.game.mapWidth, tiles);

                    if (result != -1)
                    {
                        return result;
                    }
                }
            }
        }

        return result;
    }

    /**
     * tiles lists {low byte, high byte} pairs, and the index of the first matching pair fills the
     * low 8 bits of the result. Example: with 16x16 tiles, px 50, py 100 and entry 1, the result
     * is (3 << 20) + (6 << 8) + 1.
     */
    private int matchTile(int px, int py, int layer, short[][] tiles)
    {
        int low = this.game.scrollMap.lowByteAtPixel(px, py, layer);
        int high = this.game.scrollMap.highByteAtPixel(px, py, layer);

        for (int index = 0; index < tiles.length; ++index)
        {
            // an entry with -1 as second value matches any high byte
            if (tiles[index][0] == low && tiles[index][1] == -1 || tiles[index][0] == low && tiles[index][1] == high)
            {
                return (px / this.game.scrollMap.mapInfo[0] << 20) + (py / this.game.scrollMap.mapInfo[1] << 8) + index;
            }
        }

        return -1;
    }

    /**
     * Searches rows from the top for a cell under the player's columns that links to the layer
     * above (up) or below. A link means low byte 1 or 2 (also 6 going down), a high byte equal to
     * the target layer, and low byte 5 in the mapHeight link layer. Returns the row, or -1.
     */
    private byte findGroundTile(boolean up)
    {
        byte foundRow = -1;
        boolean found = false;

        // A mapHeight of -1 means there is no link layer to consult, so no row change is possible.
        if (this.game.mapHeight == -1)
        {
            return -1;
        }

        if (up)
        {
            int left = this.x + this.bufferB[0];
            int right = this.x + this.bufferB[0] + this.bufferB[2] - 1;

            for (byte row = 0; row < TileMap.mapPixelHeight / 32; ++row)
            {
                // Each 32-pixel column the box spans is tested once. Example: left 40 and right 70
                // test columns 1 and 2.
                for (int px = left; px / 32 <= right / 32; px += 32)
                {
                    if (!found)
                    {
                        switch(this.game.scrollMap.lowByteAtCell(px / 32, row, this.game.mapWidth))
                        {
                        case 1:
                        case 2:
                            if (this.game.scrollMap.highByteAtCell(px / 32, row, this.game.mapWidth) == this.frameIndex + 1 && this.game.scrollMap.lowByteAtCell(px / 32, row, this.game.mapHeight) == 5)
                            {
                                // Going up accepts link high bytes 0 and 2, and going down accepts
                                // 0 and 1.
                                switch(this.game.scrollMap.highByteAtCell(px / 32, row, this.game.mapHeight))
                                {
                                case 0:
                                case 2:
                                    foundRow = row;
                                    found = true;
                                    break;

                                default:
                                    break;
                                }
                            }
                            break;

                        default:
                            break;
                        }
                    }
                }

                if (found)
                {
                    return foundRow;
                }
            }

            return foundRow;
        }

        // Layer 0 has no layer below it.
        if (this.frameIndex == 0)
        {
            return -1;
        }

        int left = this.x + this.bufferB[0];
        int right = this.x + this.bufferB[0] + this.bufferB[2] - 1;

        for (byte row = 0; row < TileMap.mapPixelHeight / 32; ++row)
        {
            for (int px = left; px / 32 <= right / 32; px += 32)
            {
                if (!found)
                {
                    switch(this.game.scrollMap.lowByteAtCell(px / 32, row, this.game.mapWidth))
                    {
                    case 1:
                    case 2:
                    case 6:
                        if (this.game.scrollMap.highByteAtCell(px / 32, row, this.game.mapWidth) == this.frameIndex - 1 && this.game.scrollMap.lowByteAtCell(px / 32, row, this.game.mapHeight) == 5)
                        {
                            switch(this.game.scrollMap.highByteAtCell(px / 32, row, this.game.mapHeight))
                            {
                            case 0:
                            case 1:
                                foundRow = row;
                                found = true;
                                break;

                            default:
                                break;
                            }
                        }
                        break;

                    default:
                        break;
                    }
                }
            }

            if (found)
            {
                break;
            }
        }

        return foundRow;
    }

    /**
     * The enemy tests use screen positions like this one to skip actors outside the view.
     */
    private void updateScreenPos()
    {
        this.screenX = this.x - TileMap.scrollX;
        this.screenY = this.y - TileMap.scrollY;
    }

    /**
     * True once clear pose 20 or 33 has finished its animation, and false in any other state.
     */
    public final boolean isClearPoseDone()
    {
        boolean finished = false;

        if (this.state == 20)
        {
            if (this.skin.isFrameDone())
            {
                finished = true;
            }
        }
        else if (this.state == 33)
        {
            if (this.skin.isFrameDone())
            {
                finished = true;
            }
        }

        return finished;
    }

    /**
     * scoreLevel counts how many thresholds have been passed. Each threshold is
     * scaleByMode(6, 10) * 10000: 100000, or 200000 at difficulty 2.
     */
    public final void setScore(int value)
    {
        this.score = value;
        this.scoreLevel = value / (this.game.scaleByMode(6, 10) * 10000);
    }

    /**
     * Awards at most one extra life per call, even if amount jumps past several thresholds, and
     * later calls catch up one level each. Example: with a threshold of 100000 and scoreLevel 0,
     * adding 10000 to 95000 gives 105000, so scoreLevel becomes 1 and a life is added.
     */
    public final void addProgress(int amount)
    {
        this.score += amount;

        if (this.score >= (this.scoreLevel + 1) * this.game.scaleByMode(6, 10) * 10000)
        {
            ++this.scoreLevel;
            ++this.lives;
            this.capLives();
        }

    }

    /**
     * Called after each extra life, it caps lives at 9.
     */
    private void capLives()
    {
        if (this.lives >= 9)
        {
            this.lives = 9;
        }

    }

    /**
     * Each effect has an image and a matching animation data resource, loaded once here.
     * EffectSequence and its particles then share them through the owner.
     */
    private void loadImages()
    {
        this.imgEffect = ImageLoader.loadImage("/renshu.png");
        this.imgEffect2 = ImageLoader.loadImage("/renshu1.png");
        this.imgBurst = ImageLoader.loadImage("/renshu2.png");
        this.imgSpark = ImageLoader.loadImage("/renshu3.png");
        this.animEffect = new LevelData(this.getClass().getResourceAsStream("/renshu.dat"));
        this.animEffect2 = new LevelData(this.getClass().getResourceAsStream("/renshu1.dat"));
        this.animBurst = new LevelData(this.getClass().getResourceAsStream("/renshu2.dat"));
        this.animSpark = new LevelData(this.getClass().getResourceAsStream("/renshu3.dat"));
    }

}
