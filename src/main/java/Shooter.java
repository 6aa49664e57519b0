/**
 * An enemy with walkSpeed 0 that faces the player's side and fires one type -3 projectile on frame
 * 4 of its attack animation. It returns to rest when the animation ends. While state2 is 4, its
 * shotRule and swordRule change with the frame.
 */
public final class Shooter extends Enemy {
    public Shooter(NinjaStage level)
    { super(level); this.reset(); }

    public final void update() {
        super.update();
        // During the attack, shotRule is 0 and swordRule is 1, except on frames 0, 4, 5 and 6,
        // where it is 0. Outside the attack they return to 2 and 1.
        if (this.state2 == 4) {
            this.shotRule = 0;
            if (this.skin.getFrame() != 0 &&
                    this.skin.getFrame() != 4 &&
                    this.skin.getFrame() != 5 &&
                    this.skin.getFrame() != 6) {
                this.swordRule = 1;
            } else {
                this.swordRule = 0;
            }
        } else {
            this.shotRule = 2;
            this.swordRule = 1;
        }
    }

    /**
     * An empty override, so the base release does nothing for this enemy.
     */
    public final void release() {}

    public final void chaseStep() {
        this.velocityX = 0;
        // frame 4 of the attack spawns the projectile
        if (this.skin.getFrame() == 4) {
            PlayerActor projectile = (PlayerActor)this.level.createActor((byte)-3);
            int spawnX = 0;
            int spawnY = 0;
            // Spawn 48 pixels to the facing side and 40 above; any renderMode other than 8 counts
            // as right.
            if (this.renderMode == 8) {
                spawnX = this.x + -48;
            } else {
                spawnX = this.x + 48;
            }
            spawnY = this.y + -40;
            projectile.setPosition(spawnX, spawnY);
            projectile.shooter = this;
            if (this.renderMode == 2) {
                projectile.velocityX = (byte)projectile.maxSpeed;
            } else {
                projectile.velocityX = (byte)(-projectile.maxSpeed);
            }
            projectile.setFrame(this.frameIndex);
            this.level.addActor(projectile);
        }
        if (this.skin.isFrameDone()) this.resetState();
    }

    /**
     * An empty override, so this enemy does not charge.
     */
    public final void startCharge() { }

    public final void tryAttack() { super.tryAttack(); }

    public final void reset() {
        if (this.skin == null) {
            this.skin = new SpriteSheet();
            this.skin.image = this.level.zako04Image;
            this.skin.load(this.level.zako04Anim);
        }
        super.reset();
        this.shotRule = 2;
        this.scoreValue = 500;
        this.aggroRange = 120;
        this.cooldownLimit = 30;
        // The timer equals the limit, so the first attack is not delayed.
        this.cooldownTimer = 30;
        this.maxSpeed = 1;
        this.walkSpeed = 0;
    }

    public final void updateDirection() {
        // Faces renderMode 8 when right of the target and 2 otherwise, including at equal x.
        if (this.x > this.target2.x) {
            this.renderMode = 8;
        } else {
            this.renderMode = 2;
        }
    }
}
