/**
 * One-shot proximity trigger used as an enemy listener: it aims the enemy at its StageScene
 * target, then calls takeHit(8) once, on the first tick where the target shares its frameIndex, is
 * not in action 3, player phase is 0 or 1, and both axis gaps are within aggroRange.
 */
public final class ChaseTrigger implements Updatable {
	private Enemy enemy;
	private StageScene player;
	private boolean triggered = false;

	public ChaseTrigger(Enemy enemy) {
		this.enemy = enemy;
		this.player = (StageScene) this.enemy.target2;
		this.enemy.setTarget(this.player.x, this.player.y);
	}

	public final void tick() {
		int dx = this.enemy.target2.x - this.enemy.x;
		int dy = this.enemy.target2.y - this.enemy.y;
		if(this.enemy.target2.frameIndex == this.enemy.frameIndex && this.enemy.target2.state != 3) {
			if(this.enemy.level.player.phase == 0 || this.enemy.level.player.phase == 1) {
				if(Math.abs(dx) <= this.enemy.aggroRange && Math.abs(dy) <= this.enemy.aggroRange &&
					!this.triggered) {
					this.enemy.takeHit((byte) 8);
					this.triggered = true;
				}
			}
		}

	}
}
