/**
 * Moves an enemy back and forth between two waypoints once the player first comes within
 * activationRange horizontally. It makes the enemy attack and turn when the player shares its
 * frame, neither is in state 3, and the player is within aggroRange. Movement and attacks run only
 * while the enemy's state2 is 0 or 1.
 */
public final class Patroller implements Updatable {
    private Enemy EntityObject;
    private StageScene player;
    private boolean activated;
    private int[][] matrixWaypoints = new int[3][3];
    private int waypointIndex = 0;
    private int activationRange = 100;

    public Patroller(Enemy entityObject, int range, int x1, int y1,
                     int x2, int y2) {
        this.EntityObject = entityObject;
        this.matrixWaypoints[0][0] = x1;
        this.matrixWaypoints[0][1] = y1;
        this.matrixWaypoints[1][0] = x2;
        this.matrixWaypoints[1][1] = y2;
        this.waypointIndex = 0;
        this.player = (StageScene)this.EntityObject.target2;
        this.EntityObject.setTarget(this.matrixWaypoints[this.waypointIndex][0],
                this.matrixWaypoints[this.waypointIndex][1]);
        this.activationRange = range;
    }

    public final void tick() {
        // activated latches; moving away later does not clear it.
        if (Math.abs(this.EntityObject.x - this.player.x) < this.activationRange)
            this.activated = true;
        if (this.activated
                && (this.EntityObject.state2 == 0 || this.EntityObject.state2 == 1)) {
            if (this.EntityObject.moveTowardTarget()) {
                // switch to the other waypoint
                this.waypointIndex = (Math.abs(this.waypointIndex - 1));
                this.EntityObject.setTarget(this.matrixWaypoints[this.waypointIndex][0],
                        this.matrixWaypoints[this.waypointIndex][1]);
            }
            int distanceX = this.EntityObject.target2.x - this.EntityObject.x;
            // Beyond seven tenths of the view width, for example 168 of 240, no attack is tried.
            if (Math.abs((this.EntityObject.target2.x - this.EntityObject.x)) > TileMap.viewWidth
                    * 7 / 10)
                return;
            if (this.EntityObject.target2.frameIndex == this.EntityObject.frameIndex
                    && this.EntityObject.state != 3
                    && this.EntityObject.target2.state != 3
                    && (this.EntityObject.level.player.phase == 0
                    || this.EntityObject.level.player.phase == 1)) {
                // A positive distanceX gives kind 2, and zero or negative gives 8; tryAttack runs
                // before setKind in both cases.
                if (distanceX > 0
                        && Math.abs(distanceX) <= this.EntityObject.aggroRange) {
                    this.EntityObject.tryAttack();
                    this.EntityObject.setKind((byte)2);
                    return;
                }
                if (distanceX <= 0
                        && Math.abs(distanceX) <= this.EntityObject.aggroRange) {
                    this.EntityObject.tryAttack();
                    this.EntityObject.setKind((byte)8);
                }
            }
        }
    }
}
