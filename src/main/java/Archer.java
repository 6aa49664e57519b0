/*
 * A bonus actor that waits to be hit, plays its hit animation in state 2, then switches to one of
 * three reward states, 4, 5 or 6, chosen at random when the hit landed. Entering a reward state
 * adds 200, 500 or 1000 to the player scene's progress and lowers its stageIndex by one, never
 * below zero. When the reward animation finishes, the actor is marked ended. takeHit starts the
 * sequence, update advances it each frame, and paintEntity draws the sprite at half its
 * scroll-relative position.
 */
import javax.microedition.lcdui.Graphics;

public final class Archer extends Enemy {
    /**
     * Offset from state 4 that picks the reward; set by the first hit and read when the hit
     * animation ends.
     */
    private int shurikenType;

    public Archer(NinjaStage level)
    { super(level); this.reset(); }

    public final void reset() {
        // The sheet is built only once, so reset can run again without reloading the image and
        // animation.
        if (this.skin == null) {
            this.skin = new SpriteSheet();
            this.skin.image = this.level.bonusImage;
            this.skin.load(this.level.bonusAnim);
        }
        // The fields below are set after super.reset, so these values hold whatever the base reset
        // assigns.
        super.reset();
        this.shotRule = 3;
        this.swordRule = 2;
        this.attackRule = 1;
        this.friendly = true;
        this.aggroRange = 30;
        this.cooldownLimit = 999;
        this.cooldownTimer = 999;
        this.renderMode = 2;
        this.maxSpeed = 0;
    }

    public final void update() {
        if (this.state == 2) {
            if (this.skin.isFrameDone()) {
                // For example, shurikenType 2 gives state 6, which adds 1000 progress.
                this.setState((byte)(4 + this.shurikenType));
                if (this.state == 4) {
                    ((StageScene)this.target2).addProgress(200);
                    ((StageScene)this.target2).stageIndex--;
                } else if (this.state == 5) {
                    ((StageScene)this.target2).addProgress(500);
                    ((StageScene)this.target2).stageIndex--;
                } else if (this.state == 6) {
                    ((StageScene)this.target2).addProgress(1000);
                    ((StageScene)this.target2).stageIndex--;
                }
                if (((StageScene)this.target2).stageIndex < 0) {
                    ((StageScene)this.target2).stageIndex = 0;
                }
            }
        } else if (this.state == 4) {
            if (this.skin.isFrameDone()) {
                ended = true;
            }
        } else if (this.state == 5) {
            if (this.skin.isFrameDone()) {
                ended = true;
            }
        } else if (this.state == 6) {
            if (this.skin.isFrameDone()) {
                ended = true;
            }
        }
        // The listener is not ticked in state 3.
        if (this.state != 3 && this.listener != null) {
            this.listener.tick();
        }
    }

    public final void takeHit(byte direction) {
        if (this.state < 2) {
            this.setState((byte)2);
            // A new reward type is drawn only on the first hit. Later hits, in state 2 or in the
            // reward states 4 to 6, are ignored (ninjutsu hits every tick).
            this.shurikenType = Sound.randomInt(3);
        }
    }

    public final void paintEntity(Graphics graphics) {
        int transform = 0;
        if (Sprite.isEnabled()) {
            screenX = this.x - TileMap.scrollX;
            screenY = this.y - TileMap.scrollY;
            // mirror when facing left, except in the reward states
            if (this.renderMode == 8) {
                if (this.state != 4) {
                if (this.state != 5) {
                    if (this.state != 6) {
                    transform = 8192;
                    }
                }
                }
            }
            skin.draw(graphics, (screenX + TileMap.marginX) / 2, (screenY + TileMap.marginY) / 2, (short)transform);
        }
    }
}
