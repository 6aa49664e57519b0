/*
 * Drives a tile-map enemy frame by frame. update() applies gravity (or a saved launch motion while
 * inactive), ticks the attack cooldown, runs the listener and landing checks, calls the handler
 * picked by state2, then moves the sprite and resolves tile collisions. state2 is written beside
 * setState by resetState (0), startWalk (1), takeHit (2 or 3), tryAttack (4), startCharge (5),
 * startRetreat (6) and turnAround (7), and dispatchState reads it. resolveCollisions records
 * touched sides in prevState bits (8 left, 2 right, 1 top, 4 floor), which the next frame's
 * handlers read to start hops, falls and landings.
 */
import javax.microedition.lcdui.Graphics;

public class Enemy extends Sprite {
	public int[] jumpSteps;
	public int speed;
	/**
	 * The sprite the enemy reacts to; it is set to level.player and cast to StageScene by takeHit,
	 * dropReward and ChaseTrigger.
	 */
	public Sprite target2;
	public int aggroRange;
	/**
	 * tickCooldown counts cooldownTimer up to cooldownLimit and stops there; tryAttack needs it
	 * full and empties it.
	 */
	public int cooldownLimit;
	public int cooldownTimer;
	public int scoreValue;
	/**
	 * When false, updateAi and dispatchState do nothing and applyVelocity uses savedVelocity and
	 * savedOffset; resumeActive turns it back on after a landing.
	 */
	public boolean active;
	public int savedVelocity;
	public int savedOffset;
	/**
	 * Optional hook that updateAi ticks first on each active frame.
	 */
	public Updatable listener;
	public int[] walkSteps;
	public int walkSpeed;
	public int hopIndex;
	public byte swordRule;
	public byte bodyRule;
	public byte attackRule;
	public byte shotRule;
	public byte state2;
	public boolean mirrored;
	public NinjaStage level;
	public boolean missile;
	public boolean stationary;
	public boolean friendly;
	public byte hopHeight;
	public int stepIndex;

	/**
	 * Marks the enemy ended once the box's bottom row (y + box top + box height - 1) passes the
	 * map's last pixel row; it also returns an ended flag set elsewhere, such as by
	 * checkPlayerTouch.
	 */
	public boolean isEnded() {
		if((this.y + this.bufferA[1] + this.bufferA[3] - 1) > TileMap.mapPixelHeight - 1)
		this.ended = true;
		return this.ended;
	}

	public Enemy(NinjaStage level) {
		speed = 4;
		// Vertical speed per frame of the state2 2 and 7 arcs, indexed by stepIndex and clamped to
		// the last entry, so from stepIndex 9 on it stays 60.
		jumpSteps = new int[] {-12, -4, 4, 12, 20, 28, 36, 44, 52, 60};
		walkSpeed = 2;
		// Vertical speed per frame of a hop, indexed by hopIndex and clamped to the last entry
		// (36) in the same way.
		walkSteps = new int[] {-24, -16, -8, 4, 12, 20, 28, 36};
		hopHeight = 2;
		active = true;
		this.level = level;
		target2 = this.level.player;
		this.target = new int[2];
		renderMode = 8;
		mirrored = false;
		this.target = new int[2];
		missile = false;
		swordRule = 0;
		bodyRule = 0;
		attackRule = 0;
		stationary = false;
		friendly = false;
		// timer acts as hit points: each takeHit lowers it by 1, or by 2 while the player is
		// invincible, so a default enemy falls to one hit.
		timer = 1;
		hopHeight = 2;
		active = true;
	}

	public void resetState() {
		this.velocityX = 0;
		this.phase = 0;
		this.setState((byte) 0);
		this.state2 = 0;
	}

	public void startWalk() {
		this.setState((byte) 1);
		this.state2 = 1;
	}

	public void takeHit(byte direction) {
		// Hits that land during action 2 or 3 are ignored, so knockbacks and defeats cannot stack.
		if(this.state != 2 && this.state != 3) {
			this.timer -= ((StageScene) this.target2).invincible ? 2 : 1;
			// Zero or below defeats the enemy; for example timer 1 hit while the player is
			// invincible drops to -1. The reward is paid before the state switch.
			if(this.timer <= 0) {
				this.dropReward();
				this.setState((byte) 3);
				this.state2 = 3;
			} else {
				this.setState((byte) 2);
				this.stepIndex = 0;
				this.state2 = 2;
			}

			this.velocityX = 0;
			this.velocityY = 0;
			// Direction 8 turns the enemy to face +x (renderMode 2) and 2 turns it to face -x;
			// patrolStep then pushes it against that facing.
			if(direction == 8) {
				this.renderMode = 2;
			} else if(direction == 2) {
				this.renderMode = 8;
			}

		}
	}

	/**
	 * Only an idle or walking enemy (state2 0 or 1) with a full cooldown starts an attack, and
	 * doing so empties the cooldown.
	 */
	public void tryAttack() {
		if(this.cooldownTimer >= this.cooldownLimit) {
			if(this.state2 == 0 || this.state2 == 1) {
				this.cooldownTimer = 0;
				this.setState(this.attackState);
				this.state2 = 4;
			}
		}
	}

	public void startCharge() {
		this.hopIndex = 0;
		int solid;
		// The enemy hops only when fewer than hopHeight + 1 solid cells stand in the column ahead
		// (fewer than 3 by default); otherwise it just enters the charge state and keeps its
		// current vertical speed.
		if((solid = this.countSolidAhead()) < this.hopHeight + 1) {
			this.velocityY =
				this.walkSteps[this.hopIndex > this.walkSteps.length - 1 ?
					this.walkSteps.length - 1 : this.hopIndex];
		}

		this.setState((byte) 6);
		this.state2 = 5;
	}

	/**
	 * Enters the walkSteps arc at index 3 (speed 4, already moving down), so the enemy falls from
	 * here; updateTurnStep carries the arc on until it lands.
	 */
	public final void startRetreat() {
		this.hopIndex = 3;
		this.velocityY =
			this.walkSteps[this.hopIndex > this.walkSteps.length - 1 ?
				this.walkSteps.length - 1 : this.hopIndex];
		this.setState((byte) 7);
		this.state2 = 6;
	}

	/**
	 * Uses the same facing rule as takeHit but deals no damage; state2 7 then runs startChaseStep,
	 * which follows jumpSteps from stepIndex 0.
	 */
	public void turnAround(byte direction) {
		this.setState((byte) 2);
		if(direction == 8) {
			this.renderMode = 2;
		} else if(direction == 2) {
			this.renderMode = 8;
		}

		this.stepIndex = 0;
		this.state2 = 7;
	}

	public final void dropReward() {
		((StageScene) this.target2).addProgress(this.level.scaleByMode(this.mirrored ? 5 : 4, this.scoreValue));
	}

	/**
	 * renderMode doubles as the facing: 2 while moving toward +x, 8 toward -x; a zero speed keeps
	 * the last facing.
	 */
	public void updateDirection() {
		if(this.velocityX > 0) {
			this.renderMode = 2;
		} else if(this.velocityX < 0) {
			this.renderMode = 8;
		}

	}

	public void loadEntry(int[] points) {}

	public final void reset2() {
		this.resetState();
	}

	/**
	 * Runs on each hop frame. From startCharge, hopIndex 1, 2 and 3 give speeds -16, -8 and 4; at
	 * 3 the hop is handed to startRetreat.
	 */
	public void updateWalk() {
		if(this.renderMode == 2) {
			this.velocityX = this.walkSpeed;
		} else if(this.renderMode == 8) {
			this.velocityX = -this.walkSpeed;
		}

		this.hopIndex++;
		this.velocityY =
			this.walkSteps[this.hopIndex > this.walkSteps.length - 1 ?
				this.walkSteps.length - 1 : this.hopIndex];
		if(this.hopIndex >= 3) {
			this.startRetreat();
		}

	}

	// Counts solid tiles in the column just ahead, from the current row upwards.
	public final int countSolidAhead() {
		// The probe sits 32 pixels past the front edge: the left edge minus 32 when facing -x,
		// otherwise the pixel after the right edge plus 32.
		int probeX = this.x + (int) this.bufferA[0] +
			(int) (this.renderMode == 8 ? (byte) 0 : this.bufferA[2]) + (this.renderMode == 8 ? -32 : 32);
		int probeY = this.y;
		int count = 0;

		// Checks the probe cell and the five above it, so the count runs from 0 to 6; cells with a
		// positive low byte count.
		for(int row = 0; row < 6; row++) {
			int tile;
			if((tile = this.level.scrollMap
				.lowByteAtCell(probeX / 32, probeY / 32 - row, this.level.mapWidth)) > 0) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Each side is tested only when its directionFlags bit is set, and its prevState bit is
	 * cleared first and set again only on a hit, so no contact carries over from an earlier frame.
	 */
	public void resolveCollisions() {
		this.prevState &= -9;
		int hit;
		if((this.directionFlags & 8) != 0 &&
			(hit = this.findTileLeft(this.bufferA, this.frameSlotsA)) !=
				-1) {
			// The column comes from the top 12 bits of the packed hit. The box's left edge moves
			// to column * cell width + cell width + 1; column 3 with 32-pixel cells puts it at
			// 129, past the tile's last pixel, 127.
			if((hit & 255) == 0) {
				this.x = ((hit & -1048576) >> 20) * this.level.scrollMap.mapInfo[0] +
					this.level.scrollMap.mapInfo[0] - (int) this.bufferA[0] + 1;
			} else if((hit & 255) == 1) {
				this.x = ((hit & -1048576) >> 20) * this.level.scrollMap.mapInfo[0] +
					this.level.scrollMap.mapInfo[0] - (int) this.bufferA[0] + 1;
			}

			this.prevState |= 8;
		}

		this.prevState &= -3;
		if((this.directionFlags & 2) != 0 &&
			(hit = this.findBlockingTileX(this.bufferA, this.frameSlotsB)) !=
				-1) {
			// Puts the box's right edge at column * cell width - 2; column 5 with 32-pixel cells
			// gives 158, left of the tile's first pixel, 160.
			if((hit & 255) == 0) {
				this.x = ((hit & -1048576) >> 20) * this.level.scrollMap.mapInfo[0] -
					(int) this.bufferA[0] - this.bufferA[2] - 1;
			} else if((hit & 255) == 1) {
				this.x = ((hit & -1048576) >> 20) * this.level.scrollMap.mapInfo[0] -
					(int) this.bufferA[0] - this.bufferA[2] - 1;
			}

			this.prevState |= 2;
		}

		this.prevState &= -2;
		if((this.directionFlags & 1) != 0 &&
			(hit = this.findTileYUp(this.bufferA, this.frameSlotsC)) !=
				-1) {
			// The row is bits 8 to 19 of the hit; the box's top moves to the first pixel below
			// that tile row.
			this.y = ((hit & 1048320) >> 8) * this.level.scrollMap.mapInfo[1] +
				this.level.scrollMap.mapInfo[1] - (int) this.bufferA[1];
			this.prevState |= 1;
		}

		this.prevState &= -5;
		if((this.directionFlags & 4) != 0 &&
			(hit = this.findTileY(this.bufferA, this.frameSlotsD)) != -1) {
			// Puts the box's bottom edge exactly on the tile row's top pixel (row * cell height);
			// row 5 with 32-pixel cells gives 160.
			int floorY = ((hit & 1048320) >> 8) * this.level.scrollMap.mapInfo[1] -
				(int) this.bufferA[1] - this.bufferA[3] + 1;
			if((hit & 255) == 0) {
				this.y = floorY;
				this.velocityY = 0;
				this.prevState |= 4;
			} else if((hit & 255) == 1) {
				this.y = floorY;
				this.velocityY = 0;
				this.prevState |= 4;
			} else if((hit & 255) == 2) {
				this.y = floorY;
				this.velocityY = 0;
				// Tile entry 2 also rescales the horizontal move made since prevX by prevY / y.
				this.x = (this.x - this.prevX) * this.prevY / this.y + this.prevX;
				this.prevState |= 4;
			}
		}

		// The box is then kept inside the map's pixel width whatever tiles were hit.
		int left = this.x + (int) this.bufferA[0];
		int right = this.x + (int) this.bufferA[0] + (int) this.bufferA[2] - 1;
		if(left < 0) {
			this.x = -((int) this.bufferA[0]);
		}

		if(right > TileMap.mapPixelWidth - 1) {
			this.x = TileMap.mapPixelWidth - 1 - (int) this.bufferA[0] - this.bufferA[2];
		}
	}

	/**
	 * Searches the strip swept by the box's right edge between prevX and x, over the box's rows at
	 * prevY minus its bottom pixel, which floor resolution rests on a floor tile's top row. The
	 * first packed hit from findTileIndex is returned, or -1.
	 */
	public final int findBlockingTileX(byte[] box, short[][] tiles) {
		int result = -1;
		int left = Math.min(this.x + (int) box[0] + box[2] - 1, this.prevX + (int) box[0] + box[2] - 1);
		int top = Math.min(this.prevY + (int) box[1], this.prevY + (int) box[1]);
		int right = Math.max(this.x + box[0] + box[2] - 1, this.prevX + box[0] + box[2] - 1);
		int bottom = Math.max(this.prevY + box[1] + box[3] - 1, this.prevY + box[1] + box[3] - 1) - 1;

		// Samples step one cell at a time and are clamped to the far edge, so the edge is always
		// tested. With left 100, right 140 and 32-pixel cells the samples are 100, 132 and 140.
		for(int col = left; col < right + this.level.scrollMap.mapInfo[0];
			col += this.level.scrollMap.mapInfo[0]) {
			col = Math.min(col, right);
			// When the box moved up (prevY > y), rows are scanned from bottom to top; otherwise
			// from top to bottom.
			if(this.prevY > this.y) {
				int row;
				for(row = bottom; row > top - this.level.scrollMap.mapInfo[1];
					row -= this.level.scrollMap.mapInfo[1]) {
					row = Math.max(row, top);
					if((result = this.findTileIndex(col, row, this.level.mapWidth, tiles)) != -1) {
						return result;
					}
				}
			} else {
				int row;
				for(row = top; row < bottom + this.level.scrollMap.mapInfo[1];
					row += this.level.scrollMap.mapInfo[1]) {
					row = Math.min(row, bottom);
					if((result = this.findTileIndex(col, row, this.level.mapWidth, tiles)) != -1) {
						return result;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Mirrors findBlockingTileX for the left edge, scanning columns from right to left.
	 */
	public final int findTileLeft(byte[] box, short[][] tiles) {
		int result = -1;
		int left = Math.min(this.x + (int) box[0], this.prevX + (int) box[0]);
		int top = Math.min(this.prevY + box[1], this.prevY + (int) box[1]);
		int right = Math.max(this.x + (int) box[0], this.prevX + (int) box[0]);
		int bottom = Math.max(this.prevY + box[1] + box[3] - 1, this.prevY + box[1] + box[3] - 1) - 1;

		for(int col = right; col > left - this.level.scrollMap.mapInfo[0];
			col -= this.level.scrollMap.mapInfo[0]) {
			col = Math.max(col, left);
			if(this.prevY > this.y) {
				int row;
				for(row = bottom; row > top - this.level.scrollMap.mapInfo[1];
					row -= this.level.scrollMap.mapInfo[1]) {
					row = Math.max(row, top);
					if((result = this.findTileIndex(col, row, this.level.mapWidth, tiles)) != -1) {
						return result;
					}
				}
			} else {
				int row;
				for(row = top; row < bottom + this.level.scrollMap.mapInfo[1];
					row += this.level.scrollMap.mapInfo[1]) {
					row = Math.min(row, bottom);
					if((result = this.findTileIndex(col, row, this.level.mapWidth, tiles)) != -1) {
						return result;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Searches the strip swept by the bottom edge between prevY and y, top row first, starting
	 * each row on the side the box came from.
	 */
	public final int findTileY(byte[] box, short[][] tiles) {
		int result = -1;
		int left = Math.min(this.x + (int) box[0], this.prevX + (int) box[0]);
		int top = Math.min(this.y + (int) box[1] + box[3] - 1,
			this.prevY + (int) box[1] + box[3] - 1);
		int right = Math.max(this.x + (int) box[0] + box[2] - 1,
			this.prevX + (int) box[0] + box[2] - 1);
		int bottom = Math.max(this.y + box[1] + box[3] - 1, this.prevY + box[1] + box[3] - 1);

		for(int row = top; row < bottom + this.level.scrollMap.mapInfo[1];
			row += this.level.scrollMap.mapInfo[1]) {
			row = Math.min(row, bottom);
			int col;
			if(this.prevX > this.x) {
				for(col = right; col > left - this.level.scrollMap.mapInfo[0];
					col -= this.level.scrollMap.mapInfo[0]) {
					col = Math.max(col, left);
					if((result = this.findTileIndex(col, row, this.level.mapWidth, tiles)) != -1) {
						return result;
					}
				}
			} else {
				for(col = left; col < right + this.level.scrollMap.mapInfo[0];
					col += this.level.scrollMap.mapInfo[0]) {
					col = Math.min(col, right);
					if((result = this.findTileIndex(col, row, this.level.mapWidth, tiles)) != -1) {
						return result;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Searches the strip swept by the top edge, lowest row first, with the same column order as
	 * findTileY.
	 */
	public final int findTileYUp(byte[] box, short[][] tiles) {
		int result = -1;
		int left = Math.min(this.x + (int) box[0], this.prevX + (int) box[0]);
		int top = Math.min(this.y + (int) box[1], this.prevY + (int) box[1]);
		int right = Math.max(this.x + box[0] + box[2] - 1, this.prevX + box[0] + box[2] - 1);
		int bottom = Math.max(this.y + (int) box[1], this.prevY + (int) box[1]);

		for(int row = bottom; row > top - this.level.scrollMap.mapInfo[1];
			row -= this.level.scrollMap.mapInfo[1]) {
			row = Math.max(row, top);
			int col;
			if(this.prevX > this.x) {
				for(col = right; col > left - this.level.scrollMap.mapInfo[0];
					col -= this.level.scrollMap.mapInfo[0]) {
					col = Math.max(col, left);
					if((result = this.findTileIndex(col, row, this.level.mapWidth, tiles)) != -1) {
						return result;
					}
				}
			} else {
				for(col = left; col < right + this.level.scrollMap.mapInfo[0];
					col += this.level.scrollMap.mapInfo[0]) {
					col = Math.min(col, right);
					if((result = this.findTileIndex(col, row, this.level.mapWidth, tiles)) != -1) {
						return result;
					}
				}
			}
		}

		return result;
	}

	// Packs the matching tile as (column << 20) + (row << 8) + index into tiles, or -1.
	public final int findTileIndex(int px, int py, int layer, short[][] tiles) {
		int low = this.level.scrollMap.lowByteAtPixel(px, py, layer);
		int high = this.level.scrollMap.highByteAtPixel(px, py, layer);

		for(int i = 0; i < tiles.length; i++) {
			// An entry matches an equal low byte when its second value is -1 (any high byte) or
			// equals the high byte. For example, column 3, row 5 and entry 1 give (3 << 20) + (5
			// << 8) + 1 = 3147009.
			if(tiles[i][0] == low && tiles[i][1] == -1 ||
				tiles[i][0] == low && tiles[i][1] == high) {
				return (px / this.level.scrollMap.mapInfo[0] << 20) +
					(py / this.level.scrollMap.mapInfo[1] << 8) + i;
			}
		}

		return -1;
	}

	public final void stopHorizontal() {
		this.velocityX = 0;
	}

	/**
	 * Walking handler: a wall on the side being faced starts a hop and a wall behind is ignored;
	 * with no wall and no floor, startRetreat begins a fall.
	 */
	public void updateGroundState() {
		if((this.prevState & 8) != 0 || (this.prevState & 2) != 0) {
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
		} else {
			if((this.prevState & 4) == 0) {
				this.startRetreat();
			}

		}
	}

	/**
	 * Knockback handler for state2 2: it moves at speed against the facing and follows jumpSteps.
	 * Once it lands after the first frame, it goes idle when the animation finishes. While
	 * airborne, or on the first frame, it holds animation frame 0.
	 */
	public final void patrolStep() {
		if(this.renderMode == 2) {
			this.velocityX = -this.speed;
		} else if(this.renderMode == 8) {
			this.velocityX = this.speed;
		}

		this.velocityY =
			this.jumpSteps[this.stepIndex > this.jumpSteps.length - 1 ?
				this.jumpSteps.length - 1 : this.stepIndex];
		if(this.stepIndex != 0 && (this.prevState & 4) != 0) {
			if(this.skin.isFrameDone()) {
				this.resetState();
			}
		} else {
			this.skin.setAnimState((byte) 0);
		}

		++this.stepIndex;
	}

	/**
	 * Defeat handler for state2 3: the enemy stands still and holds frame 0 while airborne, then
	 * is marked ended once it has landed and the animation has finished.
	 */
	public void checkPlayerTouch() {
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
	 * Attack handler for state2 4: the enemy holds still until the animation finishes, then goes
	 * idle.
	 */
	public void chaseStep() {
		this.velocityX = 0;
		if(this.skin.isFrameDone()) {
			this.resetState();
		}

	}

	/**
	 * Handler for state2 5: the hop continues, and a landing returns the enemy to walking.
	 */
	public final void updateWalkAndTurn() {
		this.updateWalk();
		if((this.prevState & 4) != 0) {
			this.startWalk();
		}

	}

	/**
	 * Handler for state2 6: the walkSteps arc continues from index 3 up to its clamped last speed,
	 * 36, until the enemy lands.
	 */
	public final void updateTurnStep() {
		this.hopIndex++;
		this.velocityY =
			this.walkSteps[this.hopIndex > this.walkSteps.length - 1 ?
				this.walkSteps.length - 1 : this.hopIndex];
		if((this.prevState & 4) != 0) {
			this.startWalk();
		}

	}

	/**
	 * Like patrolStep, but the enemy goes idle as soon as it lands after the first frame, without
	 * waiting for the animation.
	 */
	public void startChaseStep() {
		if(this.renderMode == 2) {
			this.velocityX = -this.speed;
		} else if(this.renderMode == 8) {
			this.velocityX = this.speed;
		}

		this.velocityY =
			this.jumpSteps[this.stepIndex > this.jumpSteps.length - 1 ?
				this.jumpSteps.length - 1 : this.stepIndex];
		if(this.stepIndex != 0 && (this.prevState & 4) != 0) {
			this.resetState();
		}

		++this.stepIndex;
	}

	public final void stopIfTouching() {
		this.velocityX = 0;
		if(this.skin.isFrameDone()) {
			this.resetState();
		}

	}

	/**
	 * Gravity adds 5 per frame. It runs before dispatchState, so a handler that sets velocityY
	 * from a step table replaces it; only handlers that leave velocityY alone build it up.
	 */
	public final void applyVelocity() {
		if(this.active) {
			this.velocityY += 5;
		} else {
			// While inactive, the horizontal speed is pinned to savedVelocity and savedOffset
			// serves as gravity.
			this.velocityX = this.savedVelocity;
			this.velocityY += this.savedOffset;
		}

	}

	public final void tickCooldown() {
		if(this.cooldownTimer < this.cooldownLimit) {
			++this.cooldownTimer;
		}

	}

	/**
	 * Reads last frame's floor bit: a landed idle or walking enemy goes idle when stopped and
	 * starts walking when moving.
	 */
	public final void updateAi() {
		if(!this.active) return;
		if(this.listener != null) {
			this.listener.tick();
		}

		if((this.prevState & 4) != 0) {
			if(this.velocityX == 0) {
				if(this.state2 == 0 || this.state2 == 1) {
					this.resetState();
				}
			} else if(this.state2 == 0 || this.state2 == 1) {
				this.startWalk();
			}
		}

	}

	public final void dispatchState(byte mode) {
		if(!this.active) return;
		switch(mode) {
			case 0:
				this.stopHorizontal();
				break;
			case 1:
				this.updateDirection();
				this.updateGroundState();
				break;
			case 2:
				this.patrolStep();
				break;
			case 3:
				this.checkPlayerTouch();
				break;
			case 4:
				this.chaseStep();
				break;
			case 5:
				this.updateWalkAndTurn();
				break;
			case 6:
				this.updateTurnStep();
				break;
			case 7:
				this.startChaseStep();
				break;
			case 8:
				break;
			case 9:
				this.stopIfTouching();
		}

	}

	/**
	 * It runs after this frame's motion has been chosen, so reactivation takes effect from the
	 * next frame's applyVelocity.
	 */
	public final void resumeActive() {
		if(!this.active) {
			if((this.prevState & 4) != 0) {
				this.active = true;
			}

		}
	}

	public final void updateAll() {
		this.clampVelocity();
		this.updateDirectionFlags();
		this.advance();
		this.resolveCollisions();
	}

	/**
	 * Movement and collision come last, so the next frame's AI and handlers see fresh prevState
	 * bits.
	 */
	public void update() {
		this.refreshData();
		this.applyVelocity();
		this.tickCooldown();
		this.updateAi();
		this.dispatchState(this.state2);
		this.resumeActive();
		this.updateAll();
	}

	public void paint(Graphics g) {
		// Actions 0 and 1 set the skin's looping flag; all other actions clear it.
		switch(this.state) {
			case 0:
			case 1:
				this.skin.setLooping(true);
				if(this.overlay != null) {
					this.overlay.setLooping(true);
				}
				break;
			case 2:
			case 3:
				this.skin.setLooping(false);
				if(this.overlay != null) {
					this.overlay.setLooping(false);
				}
				break;
			default:
				this.skin.setLooping(false);
				if(this.overlay != null) {
					this.overlay.setLooping(false);
				}
		}
		this.paintEntity(g);
	}

	/**
	 * Converts the world position to a screen position by subtracting the map scroll, then defers
	 * to Sprite.paint; nothing is drawn while Sprite.isEnabled() is false.
	 */
	public void paintEntity(Graphics g) {
		if(Sprite.isEnabled()) {
			this.screenX = this.x - TileMap.scrollX;
			this.screenY = this.y - TileMap.scrollY;
			super.paint(g);
		}
	}

	// Finds the row of a tile under the enemy that links to the layer above (up) or below it.
	public final byte findLedgeState(boolean up) {
		byte result = -1;
		int found = 0;
		// mapHeight is passed as the second layer; -1 means there is none, so no row can be found.
		if(this.level.mapHeight == -1) {
			return -1;
		}
		int left;
		int right;
		if(up) {
			left = this.x + this.bufferA[0];
			right = this.x + (int) this.bufferA[0] + (int) this.bufferA[2] - 1;

			for(byte row = 0; row < TileMap.mapPixelHeight / 32; row++) {
				// Visits each cell column the box overlaps. With left 40 and right 100 it samples
				// 40, 72 and 104, which are cells 1, 2 and 3.
				for(int col = left; col / 32 <= right / 32; col += 32) {
					if(found == 0) {
						switch(this.level.scrollMap.lowByteAtCell(col / 32, row, this.level.mapWidth)) {
							case 1:
							case 2:
								int link;
								int marker;
								// A cell with low byte 1 or 2 whose high byte equals frameIndex +
								// 1 counts only if the second layer holds 5 with high byte 0 or 2.
								// Rows are scanned from the top, so the topmost match is returned.
								if((link = this.level.scrollMap.highByteAtCell(col / 32, row, this.level.mapWidth))
									== this.frameIndex + 1 && (marker =
										this.level.scrollMap.lowByteAtCell(col / 32, row, this.level.mapHeight)) == 5) {
									switch(this.level.scrollMap
										.highByteAtCell(col / 32, row, this.level.mapHeight)) {
										case 0:
										case 2:
											result = row;
											found = 1;
										case 1:
									}
								}
							default:
						}
					}
				}

				if(found != 0) {
					return result;
				}
			}
		} else if(this.frameIndex != 0) {
			left = this.x + (int) this.bufferA[0];
			right = this.x + (int) this.bufferA[0] + (int) this.bufferA[2] - 1;

			for(byte row = 0; row < TileMap.mapPixelHeight / 32; row++) {
				for(int col = left; col / 32 <= right / 32; col += 32) {
					if(found == 0) {
						cell: {
							int link;
							int marker;
							switch(this.level.scrollMap.lowByteAtCell(col / 32, row, this.level.mapWidth)) {
								case 1:
								case 2:
								case 6:
									if((link = this.level.scrollMap.highByteAtCell(col / 32, row, this.level.mapWidth))
										== this.frameIndex - 1 && (marker =
											this.level.scrollMap.lowByteAtCell(col / 32, row, this.level.mapHeight)) == 5) {
										switch(this.level.scrollMap
											.highByteAtCell(col / 32, row, this.level.mapHeight)) {
											case 0:
											case 1:
												result = row;
												found = 1;
											default:
												break cell;
										}
									}
								default:
							}
						}
					}
				}

				if(found != 0) {
					return result;
				}
			}
			return result;
		}

		return -1;
	}

	public void setPaused(boolean value) {
		if(this.skin != null) {
			this.skin.setPaused(value);
		}

	}

	public void release() {
		super.release();
		this.jumpSteps = null;
		this.walkSteps = null;
	}
}
