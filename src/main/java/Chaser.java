/**
 * Updatable controller that aims its enemy at the player scene's position when it is built. On
 * each tick it hits its own enemy with direction 8 once the player is on the same frame, not in
 * state 3, in phase 0 or 1, and within aggroRange on both axes. The triggered flag limits this to
 * a single hit.
 */
public final class Chaser implements Updatable {
    private Enemy EntityObject;
    private StageScene GameCanvas2Object;
    private boolean triggered = false;

    public Chaser(Enemy EntityObject_) {
        this.EntityObject = EntityObject_;
        this.GameCanvas2Object = (StageScene)EntityObject_.target2;
        this.EntityObject.setTarget(this.GameCanvas2Object.x,
                this.GameCanvas2Object.y);
    }

    public final void tick() {
        int dx = this.EntityObject.target2.x - this.EntityObject.x;
        int dy = this.EntityObject.target2.y - this.EntityObject.y;
        // triggers only once, when the target comes within range
        if (this.EntityObject.target2.frameIndex == this.EntityObject.frameIndex
                && this.EntityObject.target2.state != 3
                && (this.EntityObject.level.player.phase == 0
                || this.EntityObject.level.player.phase == 1)
                && Math.abs(dx) <= this.EntityObject.aggroRange
                && Math.abs(dy) <= this.EntityObject.aggroRange
                && !this.triggered) {
            this.EntityObject.takeHit((byte)8);
            this.triggered = true;
        }
    }
}
