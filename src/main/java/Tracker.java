/**
 * Drives an enemy toward a point 10 pixels beside the player, on whichever side the enemy stands,
 * and makes it attack once in range. An alert latches when the horizontal gap first falls below
 * alertRange. When enemy and player share a frame, the enemy attacks within aggroRange or else
 * walks toward the target. When their frames differ by one, it tries findLedgeState both ways and
 * calls reset2 if either finds a state, and resetState otherwise.
 */
public final class Tracker implements Updatable {
    private Enemy enemyRef;
    private StageScene playerRef;
    private boolean alerted;
    private int alertRange;

    public Tracker(Enemy entity, int radius) {
        this.enemyRef = entity;
        this.playerRef = (StageScene)entity.target2;

        // Example: enemy at 300 and player at 200 gives target 210.
        if (this.enemyRef.x - this.playerRef.x > 0) {
            this.enemyRef.setTarget(this.playerRef.x + 10, this.playerRef.y);
        } else {
            this.enemyRef.setTarget(this.playerRef.x - 10, this.playerRef.y);
        }

        this.alerted = false;
        this.alertRange = radius;
    }

    public final void tick() {
        // aim just beside the player, on the side the enemy stands
        if (this.enemyRef.target2.phase == 0 &&
                this.enemyRef.x - this.playerRef.x > 0) {
            // The target follows the player only while the player's phase is 0; otherwise the last
            // target stays.
            this.enemyRef.setTarget(this.playerRef.x + 10, this.playerRef.y);
        } else if (this.enemyRef.target2.phase == 0 &&
                this.enemyRef.x - this.playerRef.x <= 0) {
            this.enemyRef.setTarget(this.playerRef.x - 10, this.playerRef.y);
        }
        if (Math.abs(enemyRef.x - playerRef.x) < this.alertRange) {
            this.alerted = true;
        }
        // Either side in state 3 stops horizontal motion, and this check comes before any attack.
        if (this.enemyRef.state == 3 ||
                this.enemyRef.target2.state == 3) {
            this.enemyRef.velocityX = 0;
        } else if (this.alerted) {
            if (this.enemyRef.target2.frameIndex ==
                    this.enemyRef.frameIndex) {
                // Only state2 0 or 1 lets the tracker act, so an attack in progress is not
                // restarted.
                if (this.enemyRef.state2 == 0 ||
                        this.enemyRef.state2 == 1) {
                    int distanceX =
                            this.enemyRef.target2.x - this.enemyRef.x;
                    if (distanceX > 0 &&
                            Math.abs(distanceX) <= this.enemyRef.aggroRange) {
                        this.enemyRef.tryAttack();
                    } else if (distanceX <= 0 &&
                            Math.abs(distanceX) <= this.enemyRef.aggroRange) {
                        this.enemyRef.tryAttack();
                    } else {
                        this.enemyRef.startWalk();
                        this.enemyRef.moveTowardTarget();
                    }
                }
            } else if (Math.abs(this.enemyRef.target2.frameIndex -
                    this.enemyRef.frameIndex) == 1) {
                int distanceX = this.enemyRef.target2.x - this.enemyRef.x;
                if (this.enemyRef.state2 == 0 ||
                        this.enemyRef.state2 == 1) {
                    // Searches with true first, then false.
                    if (this.enemyRef.findLedgeState(true) != -1) {
                        this.enemyRef.reset2();
                    } else if (this.enemyRef.findLedgeState(false) != -1) {
                        this.enemyRef.reset2();
                    } else {
                        this.enemyRef.resetState();
                        if (Math.abs(distanceX) <= this.enemyRef.aggroRange) {
                            return;
                        }
                    }
                }
            }
        }
    }
}
