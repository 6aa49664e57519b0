/*
 * Runs the six-mode special effect that StageScene starts. start(mode) binds two SpriteSheets to
 * the owner's loaded assets. isDone() must be called once per tick to advance a small step machine
 * and the particles it spawns. paintParticles() and drawSprites() draw whatever the current step
 * shows. Modes 0 and 3 use Burst and Splitter particles, modes 1 and 4 use Arc waves, and modes 2
 * and 5 use Dart waves built from the owner's pattern tables. The timing counters and the particle
 * vector belong to the owner and are shared, so start() and reset() both clear them.
 */
import javax.microedition.lcdui.Graphics;

public final class EffectSequence
{

    /**
     * Slot 0 holds the opening animation that every mode plays first. Slot 1 holds the mode's
     * second animation, chosen in start().
     */
    public SpriteSheet[] sprites;
    /**
     * Step 0 plays the opening. Step 1 waits for slot 1's intro, in modes 1, 2, 4 and 5 only. Step
     * 2 runs the particles for 30 ticks, and step 3 finishes.
     */
    public int step;
    public int mode;
    /**
     * Starts true, so a sequence that was never started draws nothing and reports itself finished.
     */
    public boolean done;
    public final StageScene owner;

    public EffectSequence(StageScene owner)
    {
        this.owner = owner;
        this.sprites = new SpriteSheet[2];
        this.done = true;

        for (int index = 0; index < this.sprites.length; ++index)
        {
            this.sprites[index] = new SpriteSheet();
        }

    }

    /**
     * Ends the sequence without its closing animation. It empties the shared particle vector and
     * zeroes the shared timer, so the next start() begins clean.
     */
    public final void reset()
    {
        this.step = 0;
        this.owner.effectTimer = 0;
        this.done = true;
        this.owner.sprites.removeAllElements();
    }

    /**
     * effectsVisible is raised here. isDone() lowers it when the opening animation ends, and
     * StageScene uses that to resume enemies.
     */
    public final void start(int mode)
    {
        this.mode = mode;
        this.step = 0;
        this.done = false;
        this.owner.effectsVisible = true;
        this.owner.effectTimer = 0;
        this.owner.sprites.removeAllElements();
        this.sprites[0].image = this.owner.imgEffect;
        this.sprites[0].load(this.owner.animEffect);

        // Modes n and n + 3 share a second sheet. Within each pair, only the particles that
        // isDone() spawns differ.
        switch(this.mode)
        {
        case 0:
        case 3:
            this.sprites[1].image = this.owner.imgEffect2;
            this.sprites[1].load(this.owner.animEffect2);
            break;

        case 1:
        case 4:
            this.sprites[1].image = this.owner.imgBurst;
            this.sprites[1].load(this.owner.animBurst);
            break;

        case 2:
        case 5:
            this.sprites[1].image = this.owner.imgSpark;
            this.sprites[1].load(this.owner.animSpark);
        }

    }

    /**
     * Each call advances the current mode by at most one step and returns done. Each mode puts
     * only one particle class into the shared vector, which is what lets the casts in step 2 hold.
     */
    public final boolean isDone()
    {
        switch(this.mode)
        {
        case 0:
            switch(this.step)
            {
            case 0:
                if (this.sprites[0].isFrameDone())
                {
                    this.owner.effectsVisible = false;
                    // Mode 0 has no step-1 intro. It jumps straight to step 2 with a single root
                    // Burst at x 120, which later splits itself four ways.
                    this.step = 2;
                    this.owner.effectTimer = 0;
                    Burst burst = new Burst(this.owner);
                    burst.start(120, 0, 0);
                    this.owner.sprites.addElement(burst);
                }
                break;

            case 1:
            case 4:
            default:
                break;

            case 2:
                // Walking the vector from the end lets a particle remove itself or append new
                // pieces during its own update without any element being skipped.
                for (int index = this.owner.sprites.size() - 1; index >= 0; --index)
                {
                    Burst burst = (Burst)this.owner.sprites.elementAt(index);
                    burst.update();
                }

                ++this.owner.effectTimer;

                // Step 2 lasts 30 calls, counted on the owner's effectTimer from 0, before the
                // closing step.
                if (this.owner.effectTimer >= 30)
                {
                    this.step = 3;
                }
                break;

            case 3:
                // Mode 0 closes immediately without waiting for any animation.
                this.owner.sprites.removeAllElements();
                this.done = true;
            }

            break;

        case 1:
            Arc arc;

            switch(this.step)
            {
            case 0:
                if (this.sprites[0].isFrameDone())
                {
                    this.owner.effectsVisible = false;
                    this.step = 1;
                }
                break;

            case 1:
                // The wave is held back until slot 1's intro animation has ended.
                if (this.sprites[1].isFrameDone())
                {
                    this.step = 2;
                    this.owner.effectTimer = 0;

                    for (int index = 0; index < 10; ++index)
                    {
                        arc = new Arc(this.owner);
                        // startY is 60 plus 15 per index plus a random offset, so the ten arcs
                        // start in 15-pixel bands from y 60 downward. Each also gets its own
                        // random delay, which staggers their launch.
                        arc.start(60 + index * 15 + Sound.randomInt(15), Sound.randomInt(10), 0);
                        this.owner.sprites.addElement(arc);
                    }
                }
                break;

            case 2:
                for (int index = this.owner.sprites.size() - 1; index >= 0; --index)
                {
                    arc = (Arc)this.owner.sprites.elementAt(index);
                    arc.update();
                }

                ++this.owner.effectTimer;

                if (this.owner.effectTimer >= 30)
                {
                    this.step = 3;
                }
                break;

            case 3:
                // The closing step lasts until slot 1's animation, which drawSprites() shows as
                // animation 2, is finished.
                if (this.sprites[1].isFrameDone())
                {
                    this.owner.sprites.removeAllElements();
                    this.done = true;
                }
            case 4:
            default:
                break;
            }

            break;

        case 2:
            Dart dart;

            switch(this.step)
            {
            case 0:
                if (this.sprites[0].isFrameDone())
                {
                    this.owner.effectsVisible = false;
                    this.step = 1;
                }
                break;

            case 1:
                if (this.sprites[1].isFrameDone())
                {
                    this.step = 2;
                    this.owner.effectTimer = 0;
                    // spawnCount restarts so the waves begin at the first pattern.
                    this.owner.spawnCount = 0;
                }
                break;

            case 2:
                for (int index = this.owner.sprites.size() - 1; index >= 0; --index)
                {
                    dart = (Dart)this.owner.sprites.elementAt(index);
                    dart.update();
                }

                // a new wave every second tick
                if (this.owner.effectTimer % 2 == 0 && this.owner.spawnCount < 15)
                {
                    // One dart is created per entry of the chosen pattern. Waves fire on timer 0,
                    // 2, ..., 28, which is exactly 15 waves before the timer reaches 30, and they
                    // cycle three times through the five patterns of patternsA.
                    for (int index = this.owner.patternsA[this.owner.spawnCount % this.owner.patternsA.length].length - 1; index >= 0; --index)
                    {
                        dart = new Dart(this.owner);
                        dart.start(this.owner.patternsA, this.owner.spawnCount % this.owner.patternsA.length, index);
                        this.owner.sprites.addElement(dart);
                    }

                    ++this.owner.spawnCount;
                }

                ++this.owner.effectTimer;

                if (this.owner.effectTimer >= 30)
                {
                    this.step = 3;
                }
                break;

            case 3:
                if (this.sprites[1].isFrameDone())
                {
                    this.owner.sprites.removeAllElements();
                    this.done = true;
                }
                break;

            case 4:
            default:
                break;
            }

            break;

        case 3:
            Splitter splitter;

            switch(this.step)
            {
            case 0:
                if (this.sprites[0].isFrameDone())
                {
                    this.owner.effectsVisible = false;
                    this.step = 2;
                    this.owner.effectTimer = 0;

                    // Three Splitters start at x 60, 120 and 180. Each plays in place and then
                    // splits into a left and a right mover.
                    for (int index = 0; index < 3; ++index)
                    {
                        splitter = new Splitter(this.owner);
                        splitter.start(index * 60 + 60, 0);
                        this.owner.sprites.addElement(splitter);
                    }
                }
                break;

            case 1:
            default:
                break;

            case 2:
                for (int index = this.owner.sprites.size() - 1; index >= 0; --index)
                {
                    splitter = (Splitter)this.owner.sprites.elementAt(index);
                    splitter.update();
                }

                ++this.owner.effectTimer;

                if (this.owner.effectTimer >= 30)
                {
                    this.step = 3;
                }
                break;

            case 3:
                // Like mode 0, mode 3 closes without waiting for slot 1.
                this.owner.sprites.removeAllElements();
                this.done = true;
            }

            break;

        case 4:
            Arc wave;

            switch(this.step)
            {
            case 0:
                if (this.sprites[0].isFrameDone())
                {
                    this.owner.effectsVisible = false;
                    this.step = 1;
                }
                break;

            case 1:
                if (this.sprites[1].isFrameDone())
                {
                    this.step = 2;
                    this.owner.effectTimer = 0;

                    for (int index = 0; index < 10; ++index)
                    {
                        wave = new Arc(this.owner);
                        // Two rows of ten arcs are spawned. Mode-0 arcs with heights from 100
                        // downward travel right, and mode-1 arcs from 0 downward start at 265 and
                        // travel left. Heights are spaced 15 apart with a small random offset, and
                        // each arc gets a random delay.
                        wave.start(100 + index * 15 + Sound.randomInt(5), Sound.randomInt(10), 0);
                        this.owner.sprites.addElement(wave);
                    }

                    for (int index = 0; index < 10; ++index)
                    {
                        wave = new Arc(this.owner);
                        wave.start(0 + index * 15 + Sound.randomInt(5), Sound.randomInt(10), 1);
                        this.owner.sprites.addElement(wave);
                    }
                }
                break;

            case 2:
                for (int index = this.owner.sprites.size() - 1; index >= 0; --index)
                {
                    wave = (Arc)this.owner.sprites.elementAt(index);
                    wave.update();
                }

                ++this.owner.effectTimer;

                if (this.owner.effectTimer >= 30)
                {
                    this.step = 3;
                }
                break;

            case 3:
                if (this.sprites[1].isFrameDone())
                {
                    this.owner.sprites.removeAllElements();
                    this.done = true;
                }
            case 4:
            default:
                break;
            }

            break;

        case 5:
            Dart spark;

            switch(this.step)
            {
            case 0:
                if (this.sprites[0].isFrameDone())
                {
                    this.owner.effectsVisible = false;
                    this.step = 1;
                }
                break;

            case 1:
                if (this.sprites[1].isFrameDone())
                {
                    this.step = 2;
                    this.owner.effectTimer = 0;
                    this.owner.spawnCount = 0;
                }
                break;

            case 2:
                for (int index = this.owner.sprites.size() - 1; index >= 0; --index)
                {
                    spark = (Dart)this.owner.sprites.elementAt(index);
                    spark.update();
                }

                // the last pattern is kept for one final wave
                if (this.owner.effectTimer % 2 == 0 && this.owner.spawnCount < 10)
                {
                    // patternsB has six patterns, so spawnCount % 5 cycles through the first five.
                    // The ten waves land on timer 0, 2, ..., 18. With spawnCount then at 10, the
                    // branch below fires the sixth pattern once, at timer 23.
                    for (int index = this.owner.patternsB[this.owner.spawnCount % (this.owner.patternsB.length - 1)].length - 1; index >= 0; --index)
                    {
                        spark = new Dart(this.owner);
                        spark.start(this.owner.patternsB, this.owner.spawnCount % (this.owner.patternsB.length - 1), index);
                        this.owner.sprites.addElement(spark);
                    }

                    ++this.owner.spawnCount;
                }
                else if (this.owner.spawnCount == 10 && this.owner.effectTimer == 23)
                {
                    // Timer 23 is odd, so the branch above cannot also fire on that tick.
                    for (int index = this.owner.patternsB[this.owner.patternsB.length - 1].length - 1; index >= 0; --index)
                    {
                        spark = new Dart(this.owner);
                        spark.start(this.owner.patternsB, this.owner.patternsB.length - 1, index);
                        this.owner.sprites.addElement(spark);
                    }
                }

                ++this.owner.effectTimer;

                if (this.owner.effectTimer >= 30)
                {
                    this.step = 3;
                }
                break;

            case 3:
                if (this.sprites[1].isFrameDone())
                {
                    this.owner.sprites.removeAllElements();
                    this.done = true;
                }
                break;

            case 4:
            default:
            }
        }

        return this.done;
    }

    /**
     * Particles are drawn only while the sequence runs and only in step 2. Each mode casts the
     * vector's elements to its own particle class.
     */
    public final void paintParticles(Graphics graphics)
    {
        if (!this.done)
        {
            int index;

            switch(this.mode)
            {
            case 0:
                switch(this.step)
                {
                case 2:
                    for (index = 0; index < this.owner.sprites.size(); ++index)
                    {
                        Burst burst = (Burst)this.owner.sprites.elementAt(index);
                        burst.paint(graphics);
                    }
                case 1:
                case 3:
                case 4:
                default:
                    break;
                }

                return;

            case 1:
            case 4:
                switch(this.step)
                {
                case 2:
                    for (index = 0; index < this.owner.sprites.size(); ++index)
                    {
                        Arc arc = (Arc)this.owner.sprites.elementAt(index);
                        arc.paint(graphics);
                    }
                case 1:
                case 3:
                case 4:
                default:
                    break;
                }

                return;

            case 2:
            case 5:
                switch(this.step)
                {
                case 2:
                    for (index = 0; index < this.owner.sprites.size(); ++index)
                    {
                        Dart dart = (Dart)this.owner.sprites.elementAt(index);
                        dart.paint(graphics);
                    }
                case 1:
                case 3:
                case 4:
                default:
                    break;
                }

                return;

            case 3:
                switch(this.step)
                {
                case 2:
                    for (index = 0; index < this.owner.sprites.size(); ++index)
                    {
                        Splitter splitter = (Splitter)this.owner.sprites.elementAt(index);
                        splitter.paint(graphics);
                    }
                case 0:
                case 1:
                case 3:
                case 4:
                }
            }
        }

    }

    /**
     * Draws the large animations at the player's screen position, shifted by the margins and
     * halved. Modes 0 and 3 show only slot 0 during step 0. Modes 1 and 4 move slot 1 up by 80
     * pixels for its intro and by 90 for the wave and closing steps, switching animation per step.
     * Modes 2 and 5 draw nothing in step 2, when the darts are painted instead.
     */
    public final void drawSprites(Graphics graphics)
    {
        if (!this.done)
        {
            switch(this.mode)
            {
            case 0:
            case 3:
                switch(this.step)
                {
                case 0:
                    this.sprites[0].drawAnim(graphics, (byte)0, (this.owner.screenX + TileMap.marginX) / 2, (this.owner.screenY + TileMap.marginY) / 2, false, (short)0);
                case 1:
                case 2:
                default:
                    break;
                }

                return;

            case 1:
            case 4:
                switch(this.step)
                {
                case 0:
                    this.sprites[0].drawAnim(graphics, (byte)0, (this.owner.screenX + TileMap.marginX) / 2, (this.owner.screenY + TileMap.marginY) / 2, false, (short)0);
                    break;

                case 1:
                    // The intro is drawn 80 pixels above the player, and the later steps 90 above.
                    this.sprites[1].drawAnim(graphics, (byte)0, (this.owner.screenX + TileMap.marginX) / 2, (this.owner.screenY - 80 + TileMap.marginY) / 2, false, (short)0);
                    break;

                case 2:
                    this.sprites[1].drawAnim(graphics, (byte)1, (this.owner.screenX + TileMap.marginX) / 2, (this.owner.screenY - 90 + TileMap.marginY) / 2, true, (short)0);
                    break;

                case 3:
                    this.sprites[1].drawAnim(graphics, (byte)2, (this.owner.screenX + TileMap.marginX) / 2, (this.owner.screenY - 90 + TileMap.marginY) / 2, false, (short)0);
                }

                return;

            case 2:
            case 5:
                switch(this.step)
                {
                case 0:
                    this.sprites[0].drawAnim(graphics, (byte)0, (this.owner.screenX + TileMap.marginX) / 2, (this.owner.screenY + TileMap.marginY) / 2, false, (short)0);
                    break;

                case 1:
                    this.sprites[1].drawAnim(graphics, (byte)0, (this.owner.screenX + TileMap.marginX) / 2, (this.owner.screenY + TileMap.marginY) / 2, false, (short)0);
                    break;

                case 2:
                default:
                    break;

                case 3:
                    // Step 3 plays slot 1's animation 15, and isDone() waits for it to end before
                    // finishing.
                    this.sprites[1].drawAnim(graphics, (byte)15, (this.owner.screenX + TileMap.marginX) / 2, (this.owner.screenY + TileMap.marginY) / 2, false, (short)0);
                }
            }
        }

    }
}
