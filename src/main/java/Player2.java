import javax.microedition.lcdui.Graphics;

/**
 * A walking enemy that removes itself on reaching a map edge, leaving the enlarged view area, or
 * finishing its hit or death animation. release() also lowers the scene's retryCount.
 */
public final class Player2 extends Enemy
{
    public Player2(NinjaStage stage)
    {
        super(stage);
        this.reset();
    }

    public final void update()
    {
        // State 1 with a running timer is sent straight to the hit state.
        if (this.state == 1 && this.timer != 0)
        {
            this.bounce();
        }

        // States 2 (hit) and 3 (dead) stand still and end once their animation frame completes.
        if (this.state == 3)
        {
            this.velocityX = 0;
            if (this.sprite.isFrameDone())
            {
                this.markDead();
            }
        }
        else if (this.state == 2)
        {
            this.velocityX = 0;
            if (this.sprite.isFrameDone())
            {
                this.markDead();
            }
        }

        this.moveHorizontal();
        // Direction 2 faces right and 8 faces left, matching velocity sign. Zero velocity keeps
        // the last direction.
        if (this.velocityX > 0)
        {
            this.direction = 2;
        }
        else if (this.velocityX < 0)
        {
            this.direction = 8;
        }

        int[] ownBox;
        int[] otherBox;
        Enemy other;
        int i;
        if (this.level.enemies != null)
        {
            ownBox = new int[4];
            otherBox = new int[4];

            for (i = 0; i < this.level.enemies.size(); ++i)
            {
                other = (Enemy) this.level.enemies.elementAt(i);
                if (this.state == 2 || this.state == 3)
                {
                    break;
                }

                // Only live, active, touchable enemies of the same group within 50 px beyond the
                // view are tested. Both boxes must exist. The loop stops at the first contact.
                if (other.state != 2 && other.state != 3 && other.active && other.group == this.group
                        && !other.ignored && !other.disabled && !other.untouchable
                        && other.screenX <= TileMap.viewWidth + 50
                        && other.screenX >= -50
                        && other.screenY <= TileMap.viewHeight + 50
                        && other.screenY >= -50 && this.attackBox != null
                        && other.hurtBox != null)
                {
                    ownBox[0] = this.attackBox[0] + this.x;
                    ownBox[1] = this.attackBox[1] + this.y;
                    ownBox[2] = this.attackBox[2];
                    ownBox[3] = this.attackBox[3];
                    otherBox[0] = other.hurtBox[0] + other.x;
                    otherBox[1] = other.hurtBox[1] + other.y;
                    otherBox[2] = other.hurtBox[2];
                    otherBox[3] = other.hurtBox[3];
                    // Against a mirrored enemy, its altBox is tried first unless the level stance
                    // is 18. A hit there damages both and stops. Otherwise the normal hurtBox is
                    // tested.
                    if (other.mirrored)
                    {
                        if (other.altBox != null)
                        {
                            if (this.level.stance != 18)
                            {
                                otherBox[0] = other.altBox[0] + other.x;
                                otherBox[1] = other.altBox[1] + other.y;
                                otherBox[2] = other.altBox[2];
                                otherBox[3] = other.altBox[3];
                                if (Sound.rectsIntersect(ownBox, otherBox))
                                {
                                    this.velocityX = 0;
                                    other.takeHit(this.direction);
                                    this.takeHit(other.direction);
                                    break;
                                }

                                otherBox[0] = other.hurtBox[0] + other.x;
                                otherBox[1] = other.hurtBox[1] + other.y;
                                otherBox[2] = other.hurtBox[2];
                                otherBox[3] = other.hurtBox[3];
                            }

                            if (Sound.rectsIntersect(ownBox, otherBox))
                            {
                                if (other.collisionType == 1)
                                {
                                    this.bounce();
                                }
                                else
                                {
                                    other.takeHit(this.direction);
                                    this.takeHit(other.direction);
                                }

                                this.velocityX = 0;
                                break;
                            }
                        }
                    }
                    else if (Sound.rectsIntersect(ownBox, otherBox))
                    {
                        // Snaps to the near edge of the other box so the two stop overlapping.
                        if (other.direction == 8)
                        {
                            this.x = otherBox[0];
                        }
                        else if (other.direction == 2)
                        {
                            this.x = otherBox[0] + otherBox[2];
                        }

                        this.velocityX = 0;
                        // With the stage invincible, both take damage whatever the collisionType.
                        // Each hit takes 2 points in that case, per takeHit.
                        if (this.level.stage.invincible)
                        {
                            other.takeHit(this.direction);
                            this.takeHit(this.direction);
                            break;
                        }

                        switch (other.collisionType)
                        {
                            case 0:
                                other.takeHit(this.direction);
                                this.takeHit(this.direction);
                                break;
                            case 1:
                                this.bounce();
                                break;
                            // Type 2 pushes the other back against its own walking direction by
                            // twice its knockback.
                            case 2:
                                this.bounce();
                                if (other.direction == 8 && other.velocityX < 0)
                                {
                                    other.x += other.knockback * 2;
                                }
                                else if (other.direction == 2 && other.velocityX > 0)
                                {
                                    other.x -= other.knockback * 2;
                                }
                        }

                        break;
                    }
                }
            }
        }

        // Physics run after collisions, so a zeroed velocity takes effect this frame.
        this.applyGravity();
        this.clampVelocity();
        this.advance();
        this.resolveCollisions();
    }

    public final void reset()
    {
        // The sprite is built once and reused on later resets. The animation set is chosen by the
        // scene's invincible flag at that time.
        if (this.sprite == null)
        {
            this.sprite = new SpriteSheet();
            this.sprite.image = this.level.playerImage;
            this.sprite.load(((StageScene) this.target2).invincible
                             ? this.level.invincibleAnim : this.level.normalAnim);
        }

        // super.reset() runs first, then these values override its defaults.
        super.reset();
        this.collisionType = 3;
        this.startHitPoints = 3;
        this.moveSpeed = 1;
        this.ignored = true;
        this.untouchable = true;
        this.knockback = 18;
        this.startWalk();
    }

    public final void advance()
    {
        super.advance();
        // Ends at the left edge, or when the hurt box's right side reaches the map width. hurtBox
        // must be non-null here.
        if (this.x <= 0)
        {
            this.markDead();
        }
        else if (this.x >= TileMap.mapPixelWidth - (this.hurtBox[0] + this.hurtBox[2]))
        {
            this.markDead();
        }
    }

    public final boolean isEnded()
    {
        if (this.hurtBox != null)
        {
            int[] box = new int[4];
            int[] visibleArea = new int[4];
            box[0] = this.hurtBox[0] + this.x;
            box[1] = this.hurtBox[1] + this.y;
            box[2] = this.hurtBox[2];
            box[3] = this.hurtBox[3];
            // The test area is three views wide and high, starting half a view left of and above
            // the scrolled origin. Leaving it ends the enemy.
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
        // Hits during the hit or death animation are ignored.
        if (this.state != 2 && this.state != 3)
        {
            this.hitPoints -= ((StageScene) this.target2).invincible ? 2 : 1;
            if (this.hitPoints <= 0)
            {
                this.dropReward();
                this.setState((byte) 3);
                // state2 is kept in step with the state just set.
                this.state2 = 3;
            }
            else
            {
                this.setState((byte) 2);
                this.state2 = 2;
            }

            this.velocityX = 0;
            // Turns to face opposite the attacker's direction. Any other value keeps the current
            // facing.
            if (attackerDirection == 8)
            {
                this.direction = 2;
            }
            else if (attackerDirection == 2)
            {
                this.direction = 8;
            }
        }
    }

    private void bounce()
    {
        this.setState((byte) 2);
    }

    public final void paint(Graphics g)
    {
        if (this.state == 0)
        {
            this.sprite.setPaused(true);
        }
        else if (this.state == 1)
        {
            this.sprite.setPaused(true);
        }
        else if (this.state == 2)
        {
            this.sprite.setPaused(false);
        }
        else if (this.state == 3)
        {
            this.sprite.setPaused(false);
        }

        int flip = 0;
        this.screenX = this.x - TileMap.scrollX;
        this.screenY = this.y - TileMap.scrollY;
        // 8192 is passed as the flip flag when facing left. Screen position is halved like other
        // sprites.
        if (this.direction == 8)
        {
            flip = 8192;
        }

        this.sprite.draw(g, (this.screenX + TileMap.marginX) / 2,
                         (this.screenY + TileMap.marginY) / 2, (short) flip);
    }

    public final void release()
    {
        super.release();
        ((StageScene) this.target2).retryCount--;
    }
}
