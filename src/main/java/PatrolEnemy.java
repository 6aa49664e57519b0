/**
 * Enemy variant with its own graphics and stats whose hop adapts to the wall ahead. A low wall
 * gets the shared walkSteps hop and a taller one the stronger patrolSteps jump, while a wall
 * filling the probed column flips maxSpeed for a few frames instead. The walking flag records
 * which arc the current hop uses, so updateWalk keeps following it, and walkDelay and
 * walkDelayTimer time the reversal in updateGroundState.
 */
public final class PatrolEnemy extends Enemy {
	/**
	 * High-jump arc that starts at -35 for two frames; updateWalk hands it to startRetreat at
	 * hopIndex 4 instead of 3.
	 */
	public int[] patrolSteps = new int[] {-35, -35, -15, -5, 4, 12, 20, 28, 36};

	public byte patrolLength;

	public boolean walking;

	public boolean walkDelay;

	public int walkDelayTimer;

	public PatrolEnemy(NinjaStage level) {
		super(level);
		this.patrolLength = 4;
		this.walking = true;
		this.walkDelay = false;
		this.reset();
	}

	/**
	 * The skin is built only on the first call, so calling reset again resets the stats without
	 * reloading graphics.
	 */
	public final void reset() {
		if(this.skin == null) {
			this.skin = new SpriteSheet();
			this.skin.image = this.level.zako02Image;
			this.skin.load(this.level.zako02Anim);
		}
		super.reset();
		this.startWalk();
		this.scoreValue = 100;
		this.aggroRange = 48;
		this.cooldownLimit = 30;
		// Starting with a full cooldown lets the enemy attack at once.
		this.cooldownTimer = 30;
		this.maxSpeed = 9;
		this.speed = 10;
		this.patrolLength = 4;
		this.hopIndex = 0;
	}

	public final void update() {
		super.update();
	}

	public final void updateWalk() {
		if(this.renderMode == 2) {
			this.velocityX = this.walkSpeed;
		} else if(this.renderMode == 8) {
			this.velocityX = -this.walkSpeed;
		}

		this.hopIndex++;
		if(this.walking) {
			this.velocityY =
				this.walkSteps[this.hopIndex > this.walkSteps.length - 1 ?
					this.walkSteps.length - 1 : this.hopIndex];
			if(this.hopIndex >= 3) {
				this.startRetreat();
			}

		} else {
			this.velocityY =
				this.patrolSteps[this.hopIndex > this.patrolSteps.length - 1 ?
					this.patrolSteps.length - 1 : this.hopIndex];
			if(this.hopIndex >= 4) {
				this.startRetreat();
			}

		}
	}

	public final void startCharge() {
		this.hopIndex = 0;
		int solid;
		// The wall height ahead picks the response: under hopHeight + 2 cells a normal hop, under
		// patrolLength + 2 a high jump, and anything taller a brief reversal of maxSpeed.
		if((solid = this.countSolidAhead()) < this.hopHeight + 2) {
			this.walking = true;
			this.setState((byte) 6);
			this.state2 = 5;
			this.velocityY =
				this.walkSteps[this.hopIndex > this.walkSteps.length - 1 ?
					this.walkSteps.length - 1 : this.hopIndex];
		} else if(solid < this.patrolLength + 2) {
			this.walking = false;
			this.setState((byte) 6);
			this.state2 = 5;
			this.velocityY =
				this.patrolSteps[this.hopIndex > this.patrolSteps.length - 1 ?
					this.patrolSteps.length - 1 : this.hopIndex];
		} else if(!this.walkDelay) {
			this.walkDelay = true;
			this.walkDelayTimer = 0;
			this.maxSpeed = -this.maxSpeed;
		}

	}

	/**
	 * Unlike Enemy.takeHit, this leaves velocityY and stepIndex as they were.
	 */
	public final void takeHit(byte direction) {
		if(this.state != 2 && this.state != 3) {
			this.timer -= ((StageScene) this.target2).invincible ? 2 : 1;
			if(this.timer <= 0) {
				this.dropReward();
				this.setState((byte) 3);
				this.state2 = 3;
			} else {
				this.setState((byte) 2);
				this.state2 = 2;
			}

			this.velocityX = 0;
			if(direction == 8) {
				this.renderMode = 2;
			} else if(direction == 2) {
				this.renderMode = 8;
			}

		}
	}

	/**
	 * Unlike the base handler, this keeps velocityX while waiting for the animation.
	 */
	public final void chaseStep() {
		if(this.skin.isFrameDone()) {
			this.resetState();
		}

	}

	public final void updateGroundState() {
		if((this.prevState & 8) != 0) {
			if(this.renderMode == 8) {
				this.startCharge();
			}
		}

		if((this.prevState & 2) != 0) {
			if(this.renderMode == 2) {
				this.startCharge();
			}
		}

		// The increment comes after the test, so the timer reads 0 to 6 over seven frames and
		// maxSpeed flips back on the seventh; the abs below keeps it positive whenever no reversal
		// is running.
		if(this.walkDelay && this.walkDelayTimer++ > 5) {
			this.walkDelay = false;
			this.maxSpeed = -this.maxSpeed;
		}

		if(!this.walkDelay) {
			this.maxSpeed = Math.abs(this.maxSpeed);
		}

		if((this.prevState & 4) == 0) {
			this.startRetreat();
		}

	}

	public final void checkPlayerTouch() {
		this.velocityX = 0;
		if((this.prevState & 4) != 0) {
			if(this.skin.isFrameDone()) {
				this.ended = true;
			}
		} else {
			this.skin.setAnimState((byte) 0);
		}

	}

	/**
	 * Also holds the attack while the target's phase is 1.
	 */
	public final void tryAttack() {
		if(this.cooldownTimer >= this.cooldownLimit) {
			if(this.state2 == 0 || this.state2 == 1) {
				if(this.target2.phase != 1) {
					this.cooldownTimer = 0;
					this.setState(this.attackState);
					this.state2 = 4;
				}
			}
		}
	}

	/**
	 * Uses action 7 where the base class uses 2.
	 */
	public final void turnAround(byte direction) {
		this.setState((byte) 7);
		if(direction == 8) {
			this.renderMode = 2;
		} else if(direction == 2) {
			this.renderMode = 8;
		}

		this.stepIndex = 0;
		this.state2 = 7;
	}
}
