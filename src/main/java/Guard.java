/**
 * A walking enemy that moves each frame, faces the way it moves, and is removed when it leaves the
 * map or goes more than 20 pixels outside the view. A hit lowers timer by 2 while the player scene
 * is invincible and by 1 otherwise. It reacts in state 2, or, once timer reaches zero, drops its
 * reward and enters state 3. In either state it stops and ends when the animation finishes.
 */
public final class Guard extends Enemy {
    public Guard(NinjaStage level)
    { super(level); this.reset(); }

    public final void update() {
        // Entering state 1 after any non-zero previous state is turned into state 2 at once.
        if (this.state == 1 && this.prevState != 0) this.setState((byte)2);
        if (this.state == 2) {
            this.velocityX = 0;
            if (this.skin.isFrameDone()) this.ended = true;
        } else if (this.state == 3) {
            this.velocityX = 0;
            if (this.skin.isFrameDone()) this.ended = true;
        } else {
        this.refreshData();
        this.startWalk();
        if (this.state != 3) {
            // A zero velocity keeps the last facing.
            if (this.velocityX > 0) this.renderMode = 2;
            else if (this.velocityX < 0) this.renderMode = 8;
        }
        this.updateDirectionFlags();
        this.clampVelocity();
        this.advance();
        this.resolveCollisions();
        }
    }

    public final void reset() {
        if (this.skin == null) {
            this.skin = new SpriteSheet();
            this.skin.image = this.level.zidanImage;
            this.skin.load(this.level.zidanAnim);
        }
        super.reset();
        this.shotRule = 3;
        this.swordRule = 1;
        this.attackRule = 1;
        this.missile = true;
        this.maxSpeed = 10;
        this.startWalk();
    }

    public final void advance() {
        super.advance();
        // leaving the map on either side removes the guard
        if (this.x <= 0) {
            this.ended = true;
        } else if (this.x >= TileMap.mapPixelWidth - (this.bufferA[0] + this.bufferA[2])) {
            this.ended = true;
        }
    }

    public final boolean isEnded() {
        if (this.bufferA != null) {
            int[] spriteRect_ = new int[4];
            int[] viewArea = new int[4];
            spriteRect_[0] = this.bufferA[0] + this.x;
            spriteRect_[1] = this.bufferA[1] + this.y;
            spriteRect_[2] = this.bufferA[2];
            spriteRect_[3] = this.bufferA[3];
            viewArea[0] = TileMap.scrollX - 20;
            viewArea[1] = TileMap.scrollY - 20;
            viewArea[2] = TileMap.viewWidth + 40;
            viewArea[3] = TileMap.viewHeight + 40;
            // ended once the sprite is outside the view plus a 20 pixel margin
            if (!Sound.rectsIntersect(spriteRect_, viewArea))
                this.ended = true;
        }
        return this.ended;
    }

    public final void takeHit(byte direction) {
        if (this.state != 2 && this.state != 3) {
            this.timer -= ((StageScene)this.target2).invincible ? 2 : 1;
            // Example: timer 2 while invincible drops to 0, so the reward drops and state 3 starts
            // on that same hit.
            if (this.timer <= 0) {
                this.dropReward();
                this.setState((byte)3);
            } else {
                this.setState((byte)2);
            }
            // Direction 8 gives renderMode 2 and direction 2 gives renderMode 8; any other
            // direction keeps the current facing.
            if (direction == 8) {
                this.renderMode = 2;
            } else if (direction == 2) {
                this.renderMode = 8;
            }
        }
    }
}
