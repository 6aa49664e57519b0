/*
 * Runs a four-phase boss enemy. Each update call refreshes the hit boxes from the current
 * animation frame, dispatches on bossPhase to one phase routine, tests contact with target2, and
 * then runs the shared movement steps. Each phase routine is a state machine over state, where
 * state 2 is a knockback recoil and state 3 a death animation; when a death animation finishes,
 * the routine swaps the sprite sheet, resets lives and moves to the next phase. takeHit decides
 * when a hit counts, using lives in phases 0 to 2 and timer in phase 3. The step field is one tick
 * counter shared by all states to index the velocity tables, so most transitions set it before the
 * next state reads it.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A multi-phase enemy: bossPhase selects the behaviour (0 idle jump, 1 hop, 2 fly, 3 ground fight)
 * and each phase ends when its death animation (state 3) finishes.
 */
public final class Monkey extends Enemy {

    /**
     * swingAnim, hopAnim and flyAnim become skin in phases 3, 1 and 2. effect is set to the same
     * sheet on each phase change, receives every setState animation, and in phase 0 is drawn as an
     * extra layer.
     */
    public SpriteSheet swingAnim, hopAnim, flyAnim, effect;
    public int bossPhase;
    /**
     * swayTick indexes swayTable while hopping. step is the per-state tick counter that indexes
     * walkTable, jumpTable and pacingTable.
     */
    public int swayTick, step;
    /**
     * In phase 2 the first finished hang only sets fired, so the first cycle throws nothing and
     * later cycles throw while throwCount is below 2.
     */
    public boolean fired = false;

    // sway ticks at which a drop is spawned while hopping
    public int[] branchTimes;

    /**
     * Counted hits left in phases 0 to 2 before the death animation starts; set back to 3 when
     * phases 1 and 2 begin.
     */
    public int lives = 3;

    /**
     * Per-tick vertical velocities indexed by step. Apart from the leading 0, each entry is 14
     * more than the one before, so an arc built from them reverses direction midway (jumpTable
     * index 5 is -7, index 6 is 7).
     */
    public int[] jumpTable, walkTable;
    /**
     * Horizontal hop speeds, 39 entries, negated when renderMode is 8; the first 12 are negative
     * and the rest are zero or positive, giving a back-and-forth sway.
     */
    public int[] swayTable;

    public Monkey(NinjaStage map)
    {
        super(map);

        branchTimes = new int[3];

        jumpTable = new int[] { 0, -63,-49,-35,-21,-7,7,21,35,49,63,77,91 };
        walkTable = new int[] { 0, -49,-35,-21,-7,7,21,35,49 };
        swayTable = new int[] { -1,-2,-3,-4,-5,-6,-6,-5,-4,-3,-2,-1,
        0, 1,3,5,6,6,7,7,8,8,9,9,8,8,7,6,6,6,5,5,4,3,3,2,2,1,0 };

        stunTicks = 0;

        // reset loads swingAnim from the level and puts the boss straight into phase 3.
        reset();
    }

    public final void update() {

        // The hit boxes must match this tick's frame before the contact test below reads bufferA
        // and bufferB.
        refreshData();

        // The default vertical velocity for every tick; the phase routines overwrite it whenever a
        // table drives the motion.
        velocityY = 5;

        if (bossPhase == 0)
        {
            updateIdle();
        }
        else if (bossPhase == 1)
        {
            updateHopping();
        }
        else if (bossPhase == 2)
        {
            updateSwinging();
        }
        else if (bossPhase == 3)
        {
            updateFalling();
        }

        // contact with the target
        if (state != 3 && state != 2 && target2.state != 3 && target2.phase != 2 && target2.frameIndex == frameIndex)
        {
            // Boxes are frame-relative, so both are shifted by their owner's position before the
            // overlap test; this boss's attack box (bufferB) is tested against the target's body
            // box.
            if (bufferB != null && target2.bufferA != null)
            {
                int[] myTemp = new int[4];
                myTemp[0] = bufferB[0] + x;
                myTemp[1] = bufferB[1] + y;
                myTemp[2] = bufferB[2];
                myTemp[3] = bufferB[3];

                int[] targetTemp = new int[4];
                targetTemp[0] = target2.bufferA[0] + target2.x;
                targetTemp[1] = target2.bufferA[1] + target2.y;
                targetTemp[2] = target2.bufferA[2];
                targetTemp[3] = target2.bufferA[3];

                if (Sound.rectsIntersect(myTemp, targetTemp))
                {
                    // Outside phase 2 the target is hit without bounceReady. In phase 2 a touch
                    // also sets bounceReady and throws this boss into recoil, which is the only
                    // way the flying phase takes knockback from contact.
                    if (bossPhase != 2)
                    {
                        ((StageScene)target2).bounceReady = false;
                        ((StageScene)target2).onHit(renderMode);
                    }
                    else
                    {
                        ((StageScene)target2).bounceReady = true;
                        ((StageScene)target2).onHit(renderMode);

                        setState((byte) 2);
                    }
                }
            }

            // In phase 3 the boss's own body box also hurts, except during the stun window after a
            // recoil. The direction passed to onHit is flipped: 8 becomes 2, and anything else
            // becomes 8.
            if (bossPhase == 3 && !stunned && bufferA != null && target2.bufferA != null)
            {
                int[] myTemp = new int[4];
                myTemp[0] = bufferA[0] + x;
                myTemp[1] = bufferA[1] + y;
                myTemp[2] = bufferA[2];
                myTemp[3] = bufferA[3];

                int[] targetTemp = new int[4];
                targetTemp[0] = target2.bufferA[0] + target2.x;
                targetTemp[1] = target2.bufferA[1] + target2.y;
                targetTemp[2] = target2.bufferA[2];
                targetTemp[3] = target2.bufferA[3];

                if (Sound.rectsIntersect(myTemp, targetTemp))
                {
                    ((StageScene)target2).bounceReady = true;

                    ((StageScene)target2).onHit((renderMode == 8) ? (byte) 2 : (byte) 8);

                    setState((byte) 2);
                }
            }
        }

        // The shared movement steps run after the phase logic so the velocities set this tick are
        // the ones clamped and applied.
        updateDirectionFlags();
        clampVelocity();
        advance();
        resolveCollisions();
    }

    private void updateIdle()
    {
        // Phase 0 intro: when state 5 finishes, the boss jumps 93 px toward the side it faces and
        // starts jump attacks aimed at the target's x.
        if (state == 5 && skin.isFrameDone())
        {
            if (renderMode == 8)
            {
                setPosition(x - 93, y);
            }
            else
            {
                setPosition(x + 93, y);
            }

            setState((byte) 4);
            setTarget(target2.x,y);
        }

        if (state == 3)
        {
            velocityX = 0;

            if (skin.isFrameDone())
            {
                // Phase 1 starts with these damage rules, the hop sheet, fresh drop ticks and full
                // lives.
                swordRule = 1;
                bodyRule = 1;
                shotRule = 0;
                attackRule = 0;

                bossPhase = 1;

                skin = hopAnim;
                effect = skin;

                setState((byte) 1);

                lives = 3;

                // Each drop tick is a random offset after the previous tick plus one. For example,
                // if randomInt returns 2, then 3 and 4, the ticks are 9, 13 and 18.
                branchTimes[0] = Sound.randomInt(6)+7;
                branchTimes[1] = Sound.randomInt(28-branchTimes[0])+branchTimes[0]+1;
                branchTimes[2] = Sound.randomInt(31-branchTimes[1])+branchTimes[1]+1;

                // re-enter from just outside the view
                if (x <= 688)
                {
                    // A boss with x up to 688 re-enters 10 px past the right edge of the view;
                    // otherwise it re-enters 10 px left of the scroll position.
                    setPosition(TileMap.scrollX+(TileMap.viewWidth)+10,y);
                }
                else
                {
                    setPosition(TileMap.scrollX-10,y);
                }
            }
        }
        else if (state == 2)
        {
            // Recoil pushes the boss 5 px per tick opposite to its facing while walkTable sets the
            // vertical speed. Once step reaches 8, horizontal motion stops and the vertical speed
            // stays at the last entry, 49.
            if (renderMode == 8)
            {
                velocityX = 5;
            }
            else
            {
                velocityX = -5;
            }

            if (step + 1 > (walkTable.length - 1))
            {
                velocityX = 0;

                velocityY = walkTable[walkTable.length - 1];
            }
            else
            {
                velocityY = walkTable[step];
                step++;
            }

            // Bit 0x04 of prevState ends the recoil, but only after at least four knockback
            // ticks.
            if ((prevState & 0x04) != 0) {
                if (step > 3)
                {
                    step = 0;

                    setState((byte) 4);
                    setTarget(target2.x,y);
                }
            }
        }

        // Outside recoil and death the boss faces the target and moves toward its set target
        // point.
        if (state != 3 && state != 2)
        {
            updateDirection();
            moveTowardTarget();

            if (state == 4)
            {
                // From frame 18 of the jump animation, swordRule is cleared, and takeHit only
                // counts a hit from the same frame.
                if (skin.getFrame() >= 18)
                {
                    swordRule = 0;
                }

                // Frames 0 to 12 take their vertical speed from jumpTable; later frames hold still
                // until the animation ends.
                if (skin.getFrame() < jumpTable.length)
                {
                    velocityY = jumpTable[skin.getFrame()];
                }
                else
                {
                    velocityX = 0;
                    velocityY = 5;

                    if (skin.isFrameDone())
                    {
                        swordRule = 1;

                        skin.setAnimState((byte) 0);

                        velocityY = jumpTable[0];

                        setTarget(target2.x,y);

                        // maxSpeed is rescaled so the next jump spans the gap in one table's worth
                        // of ticks; a 260 px gap gives 260 / 13 = 20.
                        maxSpeed = Math.abs(target2.x-x)/jumpTable.length;
                    }
                }
            }
        }
    }

    private void updateHopping()
    {
        // When phase 1's death animation ends, phase 2 begins in the hang state, placed 100 px
        // outside the view on the side chosen by the same 688 test.
        if (state == 3)
        {
            velocityX = 0;

            if (skin.isFrameDone())
            {
                swordRule = 0;
                bodyRule = 0;
                shotRule = 0;
                attackRule = 3;

                bossPhase = 2;

                skin = flyAnim;
                effect = skin;

                setState((byte) 4);

                lives = 3;

                if (x <= 688)
                {
                    setPosition(TileMap.scrollX+(TileMap.viewWidth)+100,y);
                }
                else
                {
                    setPosition(TileMap.scrollX-100,y);
                }
            }
        }
        else if (state == 2)
        {
            if (renderMode == 8)
            {
                velocityX = 5;
            }
            else
            {
                velocityX = -5;
            }

            if (step + 1 > (walkTable.length - 1))
            {
                velocityX = 0;

                velocityY = walkTable[walkTable.length - 1];
            }
            else
            {
                velocityY = walkTable[step];
                step++;
            }

            // After at least four recoil ticks the boss plays state 5, and state 5 returns it to
            // hopping once its animation ends.
            if ((prevState & 0x04) != 0) {
                if (step > 3)
                {
                    step = 0;

                    setState((byte) 5);
                }
            }
        }
        else if (state == 5)
        {
            if (skin.isFrameDone())
            {
                setState((byte) 1);
            }
        }

        if (state != 3 && state != 2)
        {
            // swayTick counts sway ticks; after the last table entry it wraps to 0 and new drop
            // ticks are drawn.
            swayTick++;

            updateDirection();

            if (swayTick >= swayTable.length)
            {
                branchTimes[0] = Sound.randomInt(6)+7;
                branchTimes[1] = Sound.randomInt(28-branchTimes[0])+branchTimes[0]+1;
                branchTimes[2] = Sound.randomInt(31-branchTimes[1])+branchTimes[1]+1;

                swayTick = 0;
            }

            if (renderMode == 8)
            {
                // The wrap above keeps swayTick below the table length, so the clamp here only
                // guards the index.
                velocityX = -swayTable[(swayTick < swayTable.length) ? swayTick : swayTable.length-1];
            }
            else
            {
                velocityX = swayTable[(swayTick < swayTable.length) ? swayTick : swayTable.length-1];
            }

            // A drop spawns on each tick equal to one of the three drawn ticks, so up to three
            // drops fall per sway cycle.
            for (int i = 0; i < branchTimes.length; i++)
            {
                if (branchTimes[i] == swayTick)
                {
                    spawnDrop();
                }
            }
        }
    }

    /**
     * Phase 2 counts projectiles thrown and caps them at 2. Phase 3 reuses it in states 6 to 8 to
     * pick a jump arc (0) or a walk arc (other values).
     */
    public int throwCount;

    /**
     * Phase 2 loops through hang (4), launch (5), fall (6) and back to hang; it leaves the loop
     * only through recoil or death.
     */
    private void updateSwinging()
    {
        if (state == 3)
        {
            velocityX = 0;

            if (skin.isFrameDone())
            {
                // Phase 3 begins with these rules and maxSpeed 20, placed 176 px to one side of
                // the target.
                swordRule = 0;
                bodyRule = 4;
                shotRule = 0;

                bossPhase = 3;

                throwCount = 0;

                setState((byte) 1);

                maxSpeed = 20;

                skin = swingAnim;
                effect = skin;

                if (x <= 688)
                {
                    setPosition(target2.x+176,y);
                }
                else
                {
                    setPosition(target2.x-176,y);
                }
            }
        }
        else if (state == 2)
        {
            if (renderMode == 8)
            {
                velocityX = 5;
            }
            else
            {
                velocityX = -5;
            }

            if (step + 1 > (walkTable.length - 1))
            {
                velocityX = 0;

                velocityY = walkTable[(step < walkTable.length) ? step : walkTable.length-1];
            }
            else
            {
                velocityY = walkTable[(step < walkTable.length) ? step : walkTable.length-1];
                step++;
            }

            if ((prevState & 0x04) != 0) {
                if (step > 3)
                {
                    step = 0;

                    updateDirection();

                    // The boss faces the target again before going back to the hang state, so the
                    // next launch heads toward it.
                    setState((byte) 4);
                    setTarget(target2.x,y);
                }
            }
        }
        else if (state == 4)
        {
            velocityX = 0;
            velocityY = 0;

            if (skin.isFrameDone())
            {
                // Setting step to 1 makes state 5 compute its horizontal speed once, on its first
                // tick.
                step = 1;

                if (fired && throwCount < 2)
                {
                    spawnThrow();
                }

                fired = true;

                setState((byte) 5);
            }
        }
        else if (state == 5)
        {
            if (step == 1)
            {
                // lead the target when it is moving towards this side
                if (target2.renderMode == 8 && x-target2.x > 0 || target2.renderMode == 2 && target2.x-x > 0)
                {
                    // When the target heads toward the boss, the launch leads it. Example: a 200
                    // px gap with the target moving at maxSpeed 4 gives 200 + 40 = 240, then (240
                    // + 24) / 10 = 26 px per tick; a still target gives (200 + 20) / 10 = 22.
                    int targetDist = Math.abs(x-target2.x);

                    targetDist += (target2.velocityX == 0) ? 0 : target2.maxSpeed*10;

                    int finalDist = ((targetDist + (targetDist/10))/10);

                    if (renderMode == 8)
                    {
                        velocityX = -finalDist;
                    }
                    else
                    {
                        velocityX = finalDist;
                    }
                }
                else
                {
                    // Otherwise the boss covers a tenth of the gap per tick; 200 px gives 20.
                    int finalDist = Math.abs(x-target2.x)/10;

                    if (renderMode == 8)
                    {
                        velocityX = -finalDist;
                    }
                    else
                    {
                        velocityX = finalDist;
                    }
                }
            }

            // State 5 uses jumpTable indices 1 to 6 (-63 up to 7), and state 6 continues with 7 to
            // 12 (21 to 91). After index 12, step is reset and the boss hangs again.
            velocityY = jumpTable[(step < jumpTable.length) ? step : jumpTable.length-1];
            step++;

            if (step > 6)
            {
                setState((byte) 6);
            }
        }
        else if (state == 6)
        {
            velocityY = jumpTable[(step < jumpTable.length) ? step : jumpTable.length-1];
            step++;

            if (step > jumpTable.length-1)
            {
                step = 0;

                updateDirection();

                setState((byte) 4);
            }
        }
    }

    /**
     * Counts ticks of the stun window that follows a phase 3 recoil.
     */
    public int stunTicks;

    private void updateFalling()
    {
        // The stun window lasts seven ticks: stunTicks is compared before the increment, so 6 > 5
        // first holds on the seventh call. While stunned, takeHit ignores hits and contact damage
        // is off.
        if (stunned)
        {
            swordRule = 1;

            if (stunTicks++ > 5)
            {
                swordRule = 0;
                stunned = false;
                stunTicks = 0;
            }
        }

        if (state == 3)
        {
            // The death fall drifts 2 px per tick away from the facing side until step reaches 28.
            if (renderMode == 8)
            {
                velocityX = 2;
            }
            else
            {
                velocityX = -2;
            }

            // The stage is cleared once the death fall reaches the last entry of pacingTable.
            if (step >= pacingTable.length-1)
            {
                ((StageScene)target2).clearStage();
            }

            // pacingTable supplies 37 vertical speeds running from -12 to 25. The clearStage check
            // above reads step before this increment.
            velocityY = pacingTable[(step < pacingTable.length) ? step : pacingTable.length-1];
            step++;

            // The animation sub-state follows step: ticks 0 to 11 use 0, 12 to 27 use 1, 28 to 30
            // use 2, and 31 onward use 3, with horizontal drift stopped from 28.
            if (step < 12)
            {
                skin.setAnimState((byte) 0);
            }
            else if (step < 28)
            {
                skin.setAnimState((byte) 1);
            }
            else if (step < 31)
            {
                velocityX = 0;

                skin.setAnimState((byte) 2);
            }
            else
            {
                velocityX = 0;
                skin.setAnimState((byte) 3);
            }
        }
        else if (state == 2)
        {
            if (renderMode == 8)
            {
                velocityX = 5;
            }
            else
            {
                velocityX = -5;
            }

            if (step + 1 > (walkTable.length - 1))
            {
                velocityX = 0;

                velocityY = walkTable[(step < walkTable.length) ? step : walkTable.length-1];
            }
            else
            {
                velocityY = walkTable[(step < walkTable.length) ? step : walkTable.length-1];
                step++;
            }

            if ((prevState & 0x04) != 0) {
                if (step > 3)
                {
                    step = 0;

                    // After a phase 3 recoil the boss is stunned and starts with a dash (pulling),
                    // then chases.
                    stunned = true;

                    pulling = true;

                    updateDirection();

                    setState((byte) 1);
                    setTarget(target2.x,y);
                }
            }
        }
        else if (state == 1)
        {
            // The dash moves at maxSpeed toward the side updateDirection last chose. step counts 0
            // to 4, so it lasts five ticks.
            if (pulling)
            {
                if (renderMode == 8)
                {
                    velocityX = -maxSpeed;
                }
                else
                {
                    velocityX = maxSpeed;
                }

                if (step++ > 3)
                {
                    pulling = false;
                }
            }
            else
            {
                updateDirection();
                moveTowardTarget();

                // Distance bands: within 80 px the boss aims 50 px to the target's near side and,
                // inside aggroRange, picks attack state 4 or 5 at random. From 81 to 120 px it
                // stops and starts the leap (6). Beyond 120 px each band sets the same near-side
                // point.
                int targetDist = Math.abs(x-target2.x);

                if (targetDist <= 80)
                {
                    if (renderMode == 8)
                    {
                        setTarget(target2.x - 50, target2.y);
                    }
                    else
                    {
                        setTarget(target2.x + 50, target2.y);
                    }

                    if (Math.abs(x-target2.x) <= aggroRange)
                    {
                        if (Sound.randomInt(2) == 0)
                        {
                            setState((byte) 4);
                        }
                        else
                        {
                            setState((byte) 5);
                        }

                        velocityX = 0;
                    }
                }
                else if (targetDist <= 120)
                {
                    velocityX = 0;

                    setState((byte) 6);
                }
                else if (targetDist <= 150)
                {
                    if (renderMode == 8)
                    {
                        setTarget(target2.x - 50, target2.y);
                    }
                    else
                    {
                        setTarget(target2.x + 50, target2.y);
                    }
                }
                else if (targetDist <= 175)
                {
                    if (renderMode == 8)
                    {
                        setTarget(target2.x - 50, target2.y);
                    }
                    else
                    {
                        setTarget(target2.x + 50, target2.y);
                    }
                }
                else
                {
                    if (renderMode == 8)
                    {
                        setTarget(target2.x - 50, target2.y);
                    }
                    else
                    {
                        setTarget(target2.x + 50, target2.y);
                    }
                }

                // wait while a friendly actor is above the target and close to this one
                for (int i = 0; i < level.actors.size(); i++) {
                    // A friendly actor more than 22 px above the target and within 35 px of this
                    // boss sends it to the waiting state 9.
                    Enemy temp = (Enemy) level.actors.elementAt(i);

                    if (temp.friendly)
                    {
                        if (temp.y < target2.y-22 && Math.abs(temp.x - x) < 35)
                        {
                            setState((byte) 9);
                            return;
                        }
                    }
                }
            }
        }
        else if (state == 6)
        {
            // The arc choice is redrawn on every tick of the leap wind-up, and the draw made on
            // the tick the animation ends is the one that stands.
            throwCount = Sound.randomInt(2);

            if (skin.isFrameDone())
            {
                step = 0;

                setState((byte) 7);
            }
        }
        else if (state == 7)
        {
            // The rising half ends at step 6 on the jump arc (jumpTable 1 to 6) or step 5 on the
            // walk arc (walkTable 1 to 5); the velocity for that last step is still set before the
            // switch to state 8.
            boolean finished = false;
            step++;

            if (renderMode == 8)
            {
                velocityX = -maxSpeed;
            }
            else
            {
                velocityX = maxSpeed;
            }

            if (throwCount == 0)
            {
                if (step >= 6)
                {
                    finished = true;
                }

                velocityY = jumpTable[(step < jumpTable.length) ? step : jumpTable.length-1];
            }
            else
            {
                if (step >= 5)
                {
                    finished = true;
                }

                velocityY = walkTable[(step < walkTable.length) ? step : walkTable.length-1];
            }

            if (finished)
            {
                setState((byte) 8);
                return;
            }
        }
        else if (state == 8)
        {
            // The falling half keeps counting step until the table's last index: 12 for the jump
            // arc, 8 for the walk arc.
            step++;

            if (renderMode == 8)
            {
                velocityX = -maxSpeed;
            }
            else
            {
                velocityX = maxSpeed;
            }

            boolean landed = false;

            if (throwCount == 0)
            {
                if (step >= jumpTable.length-1)
                {
                    landed = true;
                }

                velocityY = jumpTable[(step < jumpTable.length) ? step : jumpTable.length-1];
            }
            else
            {
                if (step >= walkTable.length-1)
                {
                    landed = true;
                }

                velocityY = walkTable[(step < walkTable.length) ? step : walkTable.length-1];
            }

            if (landed)
            {
                // If the boss is still on the same side of the target it rests (state 0). If it
                // leapt past, it plays the turn animation (10) first.
                int tempDist = x - target2.x;

                if (renderMode == 8)
                {
                    if (tempDist > 0)
                    {
                        setState((byte) 0);
                    }
                    else
                    {
                        setState((byte) 10);
                    }
                }
                else
                {
                    if (tempDist < 0)
                    {
                        setState((byte) 0);
                    }
                    else
                    {
                        setState((byte) 10);
                    }
                }
            }
        }
        else if (state == 10)
        {
            velocityX = 0;

            if (skin.isFrameDone())
            {
                updateDirection();
                setState((byte) 0);
            }
        }
        else if (state == 0)
        {
            // state 0 does not reset step, so the rest length depends on how it was entered: after
            // a jump arc step is 12 and the rest lasts one tick; after a walk arc step is 8 and it
            // lasts three.
            velocityX = 0;
            step++;

            if (step > 10)
            {
                setState((byte) 1);
            }
        }
        else if (state == 9)
        {
            // The boss stays put until no friendly actor meets the same above-and-near test used
            // in the chase.
            velocityX = 0;

            boolean skip = true;

            for (int i = 0; i < level.actors.size(); i++) {
                Enemy temp = (Enemy) level.actors.elementAt(i);

                if (temp.friendly)
                {
                    if (temp.y < target2.y-22 && Math.abs(temp.x - x) < 35)
                    {
                        skip = false;
                    }
                }
            }

            if (skip)
            {
                setState((byte) 1);
            }
        }
        else if (state == 4 || state == 5)
        {
            // Both close attacks hold still until their animation ends, then return to the chase
            // with step cleared.
            velocityX = 0;

            if (skin.isFrameDone())
            {
                step = 0;

                setState((byte) 1);
            }
        }
    }

    /**
     * Spawns a dropping actor at a randomly weighted height above the boss: a roll below 6 gives
     * 16 px, below 51 gives 40, below 81 gives 64, and anything else 88. The drop shares this
     * boss's frame and kind.
     */
    private void spawnDrop()
    {
        int dropHeight = 0;

        Enemy drop = level.createActor((byte)-12);

        int roll = Sound.randomInt(100);

        if (roll < 6)
        {
            dropHeight = 16;
        }
        else if (roll < 51)
        {
            dropHeight = 40;
        }
        else if (roll < 81)
        {
            dropHeight = 64;
        }
        else
        {
            dropHeight = 88;
        }

        drop.setPosition(x,y-dropHeight);
        drop.setKind(renderMode);

        if (renderMode == 2)
        {
            // A boss with renderMode 2 sends the drop toward negative x; otherwise it goes toward
            // positive x.
            drop.velocityX = (byte)-drop.maxSpeed;
        }
        else
        {
            drop.velocityX = (byte)drop.maxSpeed;
        }

        drop.setFrame(frameIndex);

        level.addActor(drop);
    }

    /**
     * The count is raised before spawning, so the cap check in updateSwinging sees this throw.
     */
    private void spawnThrow()
    {
        throwCount++;

        Enemy projectile = level.createActor((byte)-13);
        projectile.setPosition(x,y);
        projectile.setFrame(frameIndex);
        projectile.setKind(renderMode);
        level.addActor(projectile);
    }

    /**
     * Here deflecting marks a hit that counts. It applies in phase 0 only from frame 18 of the
     * jump, always in phases 1 and 2, and in phase 3 only outside the stun window; hits during
     * recoil or death are ignored.
     */
    public final void takeHit(byte amount)
    {
        boolean deflecting = false;

        if (state == 3 || state == 2)
        {
            return;
        }

        if (bossPhase == 0)
        {
            if (state == 4)
            {
                if (skin.getFrame() >= 18)
                {
                    deflecting = true;
                }
            }
        }
        else if (bossPhase == 1)
        {
            deflecting = true;
        }
        else if (bossPhase == 2)
        {
            deflecting = true;
        }
        else if (bossPhase == 3)
        {
            if (!stunned)
            {
                step = 0;
                deflecting = true;
            }
        }

        if (deflecting)
        {
            step = 0;

            if (bossPhase == 3)
            {
                // timer is the phase 3 hit budget (1 after reset, or scaled from the entry data).
                // It drops by 2 while the target is invincible and by 1 otherwise.
                timer -= (((StageScene)target2).invincible) ? 2 : 1;

                if (timer <= 0)
                {
                    // The final hit starts the death fall, locks the camera and parks the target
                    // off screen at the far end of the map. Example: a map 2000 px wide with the
                    // boss at x 600 puts the target at x 1900.
                    level.invincible = true;

                    dropReward();

                    setState((byte) 3);

                    bodyRule = 2;

                    level.sawEnemy = true;
                    level.cameraLocked = true;

                    target2.screenX = -1000;
                    target2.screenY = -1000;

                    if (x < TileMap.mapPixelWidth / 2)
                    {
                        target2.x = TileMap.mapPixelWidth-100;
                    }
                    else
                    {
                        target2.x = 100;
                    }

                    ((StageScene)target2).setState((byte) 0);

                    ((StageScene)target2).effects.reset();

                    return;
                }
                else
                {
                    setState((byte) 2);

                    velocityY = -10;

                    return;
                }
            }

            // In phases 0 to 2 the third counted hit starts the death animation; earlier hits
            // cause a recoil with an upward kick of -10.
            lives--;

            if (lives <= 0)
            {
                setState((byte) 3);

                bodyRule = 2;

                return;
            }
            else
            {
                setState((byte) 2);

                velocityY = -10;
            }
        }
    }

    /**
     * step is not touched here, so callers that need a fresh count clear it themselves.
     */
    public final void setState(byte newState)
    {
        state = newState;

        skin.setAnimation(state);

        if (effect != null)
        {
            effect.setAnimation(state);
        }
    }

    /**
     * When renderMode is 8, the first entry of each box is passed through transformValue. bufferC
     * is filled from skin only while effect is set.
     */
    public final void refreshData()
    {
        bufferA = skin.getFrameBoxes();

        if (overlay != null)
        {
            bufferB = overlay.getFrameData();
        }
        else
        {
            bufferB = skin.getFrameData();
        }

        if (renderMode == 8)
        {
            bufferA[0] = transformValue(bufferA);

            if (bufferB != null)
            {
                bufferB[0] = transformValue(bufferB);
            }
        }

        if (effect != null)
        {
            bufferC = skin.getFrameBoxes();
            bufferC[0] = transformValue(bufferC);
        }
    }

    /**
     * A charge starts only once cooldownTimer reaches cooldownLimit and the boss is not dying; it
     * restarts the cooldown and jumps at the target.
     */
    public final void startCharge()
    {
        if (cooldownTimer < cooldownLimit)
        {
            return;
        }

        if (state == 3)
        {
            return;
        }

        cooldownTimer = 0;

        setState((byte) 4);
        setTarget(target2.x,y);
    }

    public final void afterUpdate() {}

    public final void reset()
    {
        if (swingAnim == null)
        {
            swingAnim = new SpriteSheet();
            swingAnim.image = level.bossImage;
            swingAnim.load(level.bossAnim);
        }

        // bossPhase is forced to 3 here, so only the phase 3 branches below run on reset and the
        // phase 0 to 2 setup is never reached from this method.
        bossPhase = 3;

        if (bossPhase == 0)
        {
            swordRule = 1;
            bodyRule = 1;
            shotRule = 1;
            attackRule = 0;

            aggroRange = 200;

            maxSpeed = 5;
        }
        else if (bossPhase == 1)
        {
            skin = hopAnim;
            effect = skin;
        }
        else if (bossPhase == 2)
        {
            skin = flyAnim;
            effect = skin;
        }
        else if (bossPhase == 3)
        {
            swordRule = 0;
            bodyRule = 4;
            shotRule = 0;

            maxSpeed = 20;

            aggroRange = 50;

            skin = swingAnim;
            effect = skin;
        }

        // The skin is chosen before super.reset runs, and the opening state is set after it.
        super.reset();

        if (bossPhase == 0)
        {
            setState((byte) 5);
        }
        else if (bossPhase == 3)
        {
            setState((byte) 0);
        }

        // After reset, one counted hit in phase 3 starts the death fall, and a charge needs
        // cooldownTimer to climb from 30 to 80.
        scoreValue = 50400;
        timer = 1;

        cooldownLimit = 80;
        cooldownTimer = 30;

        mirrored = true;
    }

    /**
     * Equal x counts as renderMode 2.
     */
    public final void updateDirection() {
        if (x > target2.x)
        {
            renderMode = 8;
        }
        else
        {
            renderMode = 2;
        }
    }

    /**
     * Entry layout as read here: indices 1 and 2 give the position, 5 the frame, 6 the hit budget
     * (scaled by the level), and 7 both the direction flags and renderMode.
     */
    public final void loadEntry(int[] tempData)
    {
        x = tempData[1];
        y = tempData[2];
        setFrame(tempData[5]);
        timer = level.scaleByMode(2,tempData[6]);

        directionFlags = (byte)tempData[7];
        renderMode = (byte)tempData[7];
    }

    /**
     * All drawing halves the screen position plus the margin. The phase 0 effect layer is drawn
     * 150 px higher from jump frame 9 on, using the screenX and screenY stored by the previous
     * paint call.
     */
    public final void paint(Graphics g)
    {
        if (bossPhase == 0)
        {
            if (state == 4)
            {
                if (skin.getFrame() > 8)
                {
                    effect.setLooping(true);
                    effect.draw(g,(screenX + TileMap.marginX) / 2,(screenY-150 + TileMap.marginY) / 2,(short) 0);
                }
            }
        }

        // Only states 0 and 1 loop; every other state plays once so the phase routines can wait
        // for its end.
        switch (state)
        {
            case 0:
            case 1:
                skin.setLooping(true);
                break;
            default:
                skin.setLooping(false);
                break;
        }

        screenX = x - TileMap.scrollX;
        screenY = y - TileMap.scrollY;

        int flip = 0;

        // draw flipped horizontally when facing 8
        if (renderMode == 8)
        {
            flip = 8192;
        }

        skin.draw(g,(screenX + TileMap.marginX) / 2,(screenY + TileMap.marginY) / 2,(short) flip);
    }

    /**
     * Both sheets are paused together, so effect must already be set, as reset does for phase 3.
     */
    public final void setPaused(boolean flag)
    {
        skin.setPaused(flag);
        effect.setPaused(flag);
    }

    public final void release()
    {
        super.release();

        effect = null;

        hopAnim = null;
        flyAnim = null;
        swingAnim = null;

        walkTable = null;
        branchTimes = null;
        pacingTable = null;
    }

    /**
     * The death fall's vertical speeds, 37 entries; the stage clears once step reaches index 36.
     */
    public int[] pacingTable = new int[] {
        -12,-11,-10,-9,-8,-7,-6,-5,-4,-3,-2,-1,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25
    };

    /**
     * stunned marks the window after a phase 3 recoil, and pulling marks the dash that starts the
     * chase.
     */
    public boolean stunned;
    public boolean pulling;
}
