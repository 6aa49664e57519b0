/**
 * An enemy that walks, hops and throws projectiles. tryAttack is gated by cooldownTimer against
 * cooldownLimit and moves the enemy from rest into an attack: states 0 or 1 go to attackState, 9
 * goes to 5, and 10 goes to 8. chaseStep runs the attack and spawns a type -2 actor on animation
 * frames 2, 6 and 10. When the animation ends it calls resetState, which returns attackState and 2
 * to 0, 5 to 9, and 8 to 10. updateGroundState picks a random idle animation, while startChaseStep
 * and turnAround drive a hop through the jumpSteps table.
 */
public final class Ninja extends Enemy {
    public Ninja(NinjaStage level)
    { super(level); this.reset(); }

    public final void reset() {
        if (this.skin == null) {
            this.skin = new SpriteSheet();
            this.skin.image = this.level.zako01Image;
            this.skin.load(this.level.zako01Anim);
        }
        super.reset();
        this.scoreValue = 100;
        this.aggroRange = 999;
        this.cooldownLimit = 15;
        // cooldownTimer starts above cooldownLimit, so the first tryAttack is allowed at once.
        this.cooldownTimer = 30;
        this.maxSpeed = 1;
        this.speed = 10;
    }

    public final void update() { super.update(); }

    public final void chaseStep() {
        if (this.state == this.attackState) {
            if (this.skin.getFrame() == 2 ||
                    this.skin.getFrame() == 6 ||
                    this.skin.getFrame() == 10) {
                Enemy actorA = level.createActor((byte)-2);
                int spawnX = 0; int spawnY = 0;
                // Spawn 24 pixels to the facing side and 44 above; with a renderMode other than 2
                // or 8, spawnX stays 0.
                if (this.renderMode == 8) spawnX = this.x - 24;
                else if (this.renderMode == 2) spawnX = this.x + 24;
                spawnY = this.y - 44;
                actorA.setPosition(spawnX, spawnY);
                // The projectile moves at its own maxSpeed, rightward for renderMode 2 and
                // leftward otherwise; setFrame gives it the thrower's frameIndex.
                if (this.renderMode == 2) actorA.velocityX = (byte)actorA.maxSpeed;
                else actorA.velocityX = (byte)-actorA.maxSpeed;
                actorA.setFrame(this.frameIndex);
                level.addActor(actorA);
            }
        }
        // States 5 and 8 throw the same way from lower points: 24 to the side and 24 above, or 16
        // to the side and 8 above.
        if (this.state == 5) {
            if (this.skin.getFrame() == 2 ||
                    this.skin.getFrame() == 6 ||
                    this.skin.getFrame() == 10) {
                Enemy actorA = this.level.createActor((byte)-2);
                int spawnX = 0; int spawnY = 0;
                if (this.renderMode == 8) spawnX = this.x - 24;
                else if (this.renderMode == 2) spawnX = this.x + 24;
                spawnY = this.y - 24;
                actorA.setPosition(spawnX, spawnY);
                if (this.renderMode == 2) actorA.velocityX = (byte)actorA.maxSpeed;
                else actorA.velocityX = (byte)-actorA.maxSpeed;
                actorA.setFrame(this.frameIndex);
                level.addActor(actorA);
            }
        }
        if (this.state == 8) {
            if (this.skin.getFrame() == 2 ||
                    this.skin.getFrame() == 6 ||
                    this.skin.getFrame() == 10) {
                Enemy actorA = level.createActor((byte)-2);
                int spawnX = 0; int spawnY = 0;
                if (this.renderMode == 8) spawnX = this.x - 16;
                else if (this.renderMode == 2) spawnX = this.x + 16;
                spawnY = this.y - 8;
                actorA.setPosition(spawnX, spawnY);
                if (this.renderMode == 2) actorA.velocityX = (byte)actorA.maxSpeed;
                else actorA.velocityX = (byte)-actorA.maxSpeed;
                actorA.setFrame(this.frameIndex);
                level.addActor(actorA);
            }
        }
        this.velocityX = 0;
        if (this.skin.isFrameDone()) {
            this.resetState();
        }
    }

    /**
     * In state 8 the call does nothing; otherwise the base setKind runs.
     */
    public final void setKind(byte kind)
    { if (this.state != 8) { super.setKind(kind); } }

    public final void resetState() {
        this.phase = 0;
        if (this.state == this.attackState) this.setState((byte)0);
        else if (this.state == 5)
            this.setState((byte)9);
        else if (this.state == 8)
            this.setState((byte)10);
        else if (this.state == 2)
            this.setState((byte)0);
        this.state2 = 0;
    }

    public final void tryAttack() {
        // Both checks return before cooldownTimer is reset, so a refused attack uses no cooldown.
        if (this.cooldownTimer < this.cooldownLimit) return;
        if (this.state == 3) return;
        this.cooldownTimer = 0;
        if (this.state == 0 || this.state == 1) this.setState(this.attackState);
        if (this.state == 9) this.setState((byte)5);
        if (this.state == 10) this.setState((byte)8);
        // state2 4 keeps Patroller and Tracker, which act only on state2 0 or 1, from driving the
        // enemy during the attack.
        this.state2 = 4;
    }

    public final void updateGroundState() {
        // at frame 5 pick the next animation at random
        if (this.skin.getFrame() == 5) {
            // Values 0 to 2 all pick animation 0, 3 picks 6, and 4 picks 16.
            int i =Sound.randomInt(5);
            if (i == 0) {
                skin.setAnimState((byte)0);
            } else if (i == 1) {
                skin.setAnimState((byte)0);
            }else if (i == 2) {
                skin.setAnimState((byte)0);
            } else if (i == 3) {
                skin.setAnimState((byte)6);
            } else if (i == 4) {
                skin.setAnimState((byte)16);
            }
        }
        if (this.skin.getFrame() == 6 ||
                this.skin.getFrame() == 7 ||
                this.skin.getFrame() == 8 ||
                this.skin.getFrame() == 9 ||
                this.skin.getFrame() == 16)
            this.velocityX = 0;
        super.updateGroundState();
    }

    public final void startChaseStep() {
        if (this.renderMode == 2) {
            // The step goes against the facing: renderMode 2 moves left by speed and renderMode 8
            // moves right.
            this.velocityX = -this.speed;
        } else if (this.renderMode == 8) {
            this.velocityX = this.speed;
        }
        // The index is clamped to the last entry, so with 4 entries stepIndex 7 reads
        // jumpSteps[3], and later steps repeat that value.
        this.velocityY = this.jumpSteps[(this.stepIndex > this.jumpSteps.length - 1) ? this.jumpSteps.length - 1
                : this.stepIndex];
        // After the first step, a set 4 bit in prevState ends the hop by going back to walking.
        if (this.stepIndex != 0
                && (this.prevState & 4) != 0)
            this.startWalk();
        this.stepIndex++;
    }

    public final void startWalk() {
        this.setState((byte)1);
        this.state2 = 1;
    }

    public final void turnAround(byte direction) {
        this.setState((byte)12);
        if (direction == 8) this.renderMode = 2;
        else if (direction == 2) this.renderMode = 8;
        this.stepIndex = 0;
        this.state2 = 7;
    }
}
