/**
 * A bonus actor that, on its first hit, makes the player scene invincible with invincibleTimer
 * 999999 and plays its hit animation. When that ends, it enters state 3 and lowers stageIndex by
 * one, never below zero. It is marked ended after the state 3 animation. Its listener is ticked
 * except in state 3.
 */
public final class Turret extends Enemy {
    public Turret(NinjaStage level)
    { super(level); this.reset(); }

    public final void reset() {
        if (this.skin == null) {
            this.skin = new SpriteSheet();
            this.skin.image = this.level.bonusImage2;
            this.skin.load(this.level.bonusAnim2);
        }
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
                this.setState((byte)3);
                ((StageScene)this.target2).stageIndex--;
                if (((StageScene)this.target2).stageIndex < 0) {
                    ((StageScene)this.target2).stageIndex = 0;
                }
            }
        } else if (this.state == 3) {
            if (this.skin.isFrameDone()) {
                this.ended = true;
            }
        }
        if (this.state != 3 && this.listener != null) {
            this.listener.tick();
        }
    }

    public final void takeHit(byte direction) {
        // Hits in state 2 or 3 are ignored, so invincibility is set only once.
        if (this.state != 2 && this.state != 3) {
            this.setState((byte)2);
            ((StageScene)this.target2).invincible = true;
            ((StageScene)this.target2).invincibleTimer = 999999;
        }
    }
}
