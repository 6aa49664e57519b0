/*
 * An Enemy subtype that moves horizontally, hits the first qualifying actor it overlaps, and ends
 * itself after a state 2 or 3 animation or when it leaves the map or the wide area around the
 * view. update drives each frame: it resolves states 2 and 3, sets facing from velocity, scans
 * level.actors for a collision, then runs the movement steps, whose advance override checks the
 * map edges. takeHit counts timer down, by 2 when the StageScene is invincible, and picks state 2
 * or 3; paint stops looping in those states. release lowers the scene's retryCount.
 */
import javax.microedition.lcdui.Graphics;

public final class Player2 extends Enemy
{
    public Player2(NinjaStage stage)
    {
        super(stage);
        this.reset();
    }

    public final void update()
    {
        // State 1 with a contact bit set in prevState is sent straight to the hit state.
        if (this.state == 1 && this.prevState != 0)
        {
            this.bounce();
        }

        // States 2 and 3 freeze horizontal motion and end the actor once the skin reports its
        // frame done.
        if (this.state == 3)
        {
            this.velocityX = 0;
            if (this.skin.isFrameDone())
            {
                this.markDead();
            }
        }
        else if (this.state == 2)
        {
            this.velocityX = 0;
            if (this.skin.isFrameDone())
            {
                this.markDead();
            }
        }

        this.refreshData();
        // Facing follows velocity: positive gives renderMode 2, negative gives 8, zero keeps the
        // last facing.
        if (this.velocityX > 0)
        {
            this.renderMode = 2;
        }
        else if (this.velocityX < 0)
        {
            this.renderMode = 8;
        }

        int[] ownBox;
        int[] otherBox;
        Enemy other;
        int i;
        if (this.level.actors != null)
        {
            ownBox = new int[4];
            otherBox = new int[4];

            for (i = 0; i < this.level.actors.size(); ++i)
            {
                other = (Enemy) this.level.actors.elementAt(i);
                // Once in state 2 or 3 this actor does no collision checks.
                if (this.state == 2 || this.state == 3)
                {
                    break;
                }

                // Targets must be out of states 2 and 3, active, on the same frameIndex, none of
                // missile, stationary or friendly, and within 50 px beyond the view on each side;
                // both boxes must exist.
                if (other.state != 2 && other.state != 3 && other.active && other.frameIndex == this.frameIndex
                        && !other.missile && !other.stationary && !other.friendly
                        && other.screenX <= TileMap.viewWidth + 50
                        && other.screenX >= -50
                        && other.screenY <= TileMap.viewHeight + 50
                        && other.screenY >= -50 && this.bufferA != null
                        && other.bufferB != null)
                {
                    // Boxes are x, y, width, height: this actor uses bufferA and the target
                    // bufferB, each offset by its owner's position.
                    ownBox[0] = this.bufferA[0] + this.x;
                    ownBox[1] = this.bufferA[1] + this.y;
                    ownBox[2] = this.bufferA[2];
                    ownBox[3] = this.bufferA[3];
                    otherBox[0] = other.bufferB[0] + other.x;
                    otherBox[1] = other.bufferB[1] + other.y;
                    otherBox[2] = other.bufferB[2];
                    otherBox[3] = other.bufferB[3];
                    // A mirrored target without bufferC is never tested. With bufferC and phase
                    // not 18, bufferC is tested first and an overlap damages both sides at once;
                    // the bufferB test follows.
                    if (other.mirrored)
                    {
                        if (other.bufferC != null)
                        {
                            if (this.level.phase != 18)
                            {
                                otherBox[0] = other.bufferC[0] + other.x;
                                otherBox[1] = other.bufferC[1] + other.y;
                                otherBox[2] = other.bufferC[2];
                                otherBox[3] = other.bufferC[3];
                                if (Sound.rectsIntersect(ownBox, otherBox))
                                {
                                    this.velocityX = 0;
                                    other.takeHit(this.renderMode);
                                    this.takeHit(other.renderMode);
                                    break;
                                }

                                otherBox[0] = other.bufferB[0] + other.x;
                                otherBox[1] = other.bufferB[1] + other.y;
                                otherBox[2] = other.bufferB[2];
                                otherBox[3] = other.bufferB[3];
                            }

                            if (Sound.rectsIntersect(ownBox, otherBox))
                            {
                                // shotRule 1 sends this actor to state 2 without damaging the
                                // target.
                                if (other.shotRule == 1)
                                {
                                    this.bounce();
                                }
                                else
                                {
                                    other.takeHit(this.renderMode);
                                    this.takeHit(other.renderMode);
                                }

                                this.velocityX = 0;
                                break;
                            }
                        }
                    }
                    else if (Sound.rectsIntersect(ownBox, otherBox))
                    {
                        // Snaps this actor to the target box edge chosen by the target's facing:
                        // renderMode 8 uses the left edge, 2 the right, so a box at 200 wide 16
                        // gives x 216 for renderMode 2.
                        if (other.renderMode == 8)
                        {
                            this.x = otherBox[0];
                        }
                        else if (other.renderMode == 2)
                        {
                            this.x = otherBox[0] + otherBox[2];
                        }

                        this.velocityX = 0;
                        // With the stage invincible, both take damage whatever the shotRule.
                        // Each hit takes 2 points in that case, per takeHit.
                        if (this.level.player.invincible)
                        {
                            other.takeHit(this.renderMode);
                            this.takeHit(this.renderMode);
                            break;
                        }

                        // Rule 0 damages both, 1 only bounces this actor, and 2 bounces it and
                        // pushes the target 2 * maxSpeed against its velocity when it moves the
                        // way its renderMode faces, e.g. maxSpeed 6 moves it 12 px; other values
                        // do nothing further.
                        switch (other.shotRule)
                        {
                            case 0:
                                other.takeHit(this.renderMode);
                                this.takeHit(this.renderMode);
                                break;
                            case 1:
                                this.bounce();
                                break;
                            case 2:
                                this.bounce();
                                if (other.renderMode == 8 && other.velocityX < 0)
                                {
                                    other.x += other.maxSpeed * 2;
                                }
                                else if (other.renderMode == 2 && other.velocityX > 0)
                                {
                                    other.x -= other.maxSpeed * 2;
                                }
                        }

                        // Only the first overlapping target is handled per frame.
                        break;
                    }
                }
            }
        }

        this.updateDirectionFlags();
        this.clampVelocity();
        // advance is the override below, so an actor crossing the map edge ends in this same
        // frame.
        this.advance();
        this.resolveCollisions();
    }

    public final void reset()
    {
        // The skin is built once and kept across resets; its animations are chosen by the scene's
        // invincible flag at that moment. level and target2 are read here, and the constructor
        // calls this right after super(stage).
        if (this.skin == null)
        {
            this.skin = new SpriteSheet();
            this.skin.image = this.level.biaoImage;
            this.skin.load(((StageScene) this.target2).invincible
                             ? this.level.biao2Anim : this.level.biao1Anim);
        }

        super.reset();
        this.shotRule = 3;
        this.swordRule = 3;
        this.attackRule = 1;
        this.missile = true;
        this.friendly = true;
        this.maxSpeed = 18;
        this.startWalk();
    }

    public final void advance()
    {
        super.advance();
        // Ends at x 0 or less, or once the box's right side reaches the map width; with width
        // 1000, bufferB[0] 2 and bufferB[2] 20 that is x 978. bufferB must be set whenever x is
        // positive.
        if (this.x <= 0)
        {
            this.markDead();
        }
        else if (this.x >= TileMap.mapPixelWidth - (this.bufferB[0] + this.bufferB[2]))
        {
            this.markDead();
        }
    }

    public final boolean isEnded()
    {
        if (this.bufferB != null)
        {
            int[] box = new int[4];
            int[] visibleArea = new int[4];
            box[0] = this.bufferB[0] + this.x;
            box[1] = this.bufferB[1] + this.y;
            box[2] = this.bufferB[2];
            box[3] = this.bufferB[3];
            // The kept area starts half a view left and up of the scrolled position and spans
            // three views; with view width 128, scrollX 100 and marginX 0 it runs from x 36 to
            // 420. Without bufferB only ended is reported.
            visibleArea[0] = TileMap.marginX + TileMap.scrollX - (TileMap.viewWidth >> 1);
            visibleArea[1] = TileMap.marginY + TileMap.scrollY - (TileMap.viewHeight >> 1);
            visibleArea[2] = TileMap.viewWidth * 3;
            visibleArea[3] = TileMap.viewHeight * 3;
            if (!Sound.rectsIntersect(box, visibleArea))
            {
                this.markDead();
            }
        }

        return this.ended;
    }

    private void markDead()
    {
        this.ended = true;
    }

    public final void takeHit(byte attackerDirection)
    {
        if (this.state != 2 && this.state != 3)
        {
            // Example: timer 3 in an invincible scene drops to 1 and enters state 2; the next hit
            // reaches -1, drops the reward and enters state 3.
            this.timer -= ((StageScene) this.target2).invincible ? 2 : 1;
            if (this.timer <= 0)
            {
                this.dropReward();
                this.setState((byte) 3);
                this.state2 = 3;
            }
            else
            {
                this.setState((byte) 2);
                this.state2 = 2;
            }

            this.velocityX = 0;
            // Takes the opposite renderMode to the attacker's, 8 giving 2 and 2 giving 8; other
            // values keep the facing.
            if (attackerDirection == 8)
            {
                this.renderMode = 2;
            }
            else if (attackerDirection == 2)
            {
                this.renderMode = 8;
            }
        }
    }

    private void bounce()
    {
        this.setState((byte) 2);
    }

    public final void paint(Graphics g)
    {
        // States 2 and 3 play without looping, and update ends the actor in those states once
        // skin.isFrameDone is true.
        if (this.state == 0)
        {
            this.skin.setLooping(true);
        }
        else if (this.state == 1)
        {
            this.skin.setLooping(true);
        }
        else if (this.state == 2)
        {
            this.skin.setLooping(false);
        }
        else if (this.state == 3)
        {
            this.skin.setLooping(false);
        }

        int flip = 0;
        // screenX and screenY are also read by other actors' collision filters; drawing halves
        // world minus scroll plus margin, and facing 8 draws flipped.
        this.screenX = this.x - TileMap.scrollX;
        this.screenY = this.y - TileMap.scrollY;
        if (this.renderMode == 8)
        {
            flip = 8192;
        }

        this.skin.draw(g, (this.screenX + TileMap.marginX) / 2,
                         (this.screenY + TileMap.marginY) / 2, (short) flip);
    }

    public final void release()
    {
        super.release();
        ((StageScene) this.target2).retryCount--;
    }
}
