/**
 * A sprite with per-update physics in 16.16 fixed point, where 65536 is one pixel: updateFrame
 * clamps and integrates velocity, applies drag and gravity, snaps to the grid or resolves tile
 * collisions, steps the walk animation and lets shooters fire. The controlled flag splits sprites
 * tied to the level's companion from autonomous walkers, which turn at walls and ledges via
 * isBlocked. Sprites whose typeIndex equals spriteTypeCount are projectiles that skip gravity and
 * expire. kick and awardScore start a knockback, which updateFrame clamps and ends on landing.
 */
public class Player extends Sprite {
	public int velocityX = 131072;
	public int velocityY = 0;
	public int frameScroll = 0;
	public boolean knockedBack = false;
	public boolean canTurn = true;
	public boolean damping = false;
	public boolean controlled;
	public short cooldown;
	public boolean landed;
	public boolean skipSnap;

	public void reset(GameLevel gameLevel) {
		super.reset(gameLevel);
		if (gameLevel.spriteTypes[typeIndex].category == 1) {
			velocityX = 65536 << 1;
		} else {
			velocityX = 0;
		}
		this.velocityY = 0;
		this.knockedBack = false;
		this.canTurn = true;
		this.damping = false;
		this.controlled = false;
		cooldown = 0;
	}

	public boolean isSolidAt(GameLevel gameLevel, int x2, int y2) {
		// The +8 samples the middle of a 16-pixel column, and the row probed is tilesHigh below y,
		// under the sprite's feet. Only controlled sprites ever report ground, and only tile
		// values 1 to 3 count.
		int tileX = ((x2 / 65536) + 8) / 16;
		int tileY = (y2 / 65536) / 16;
		if (!controlled || tileX < 0 || tileY < 0)
			return false;
		byte tile = gameLevel.tiles[tileY + tilesHigh][tileX];
		if (tile < 1 || tile > 3)
			return false;
		return true;
	}

	public void updateFrame(GameLevel gameLevel) {
		if (isBlocked(gameLevel) && canTurn && !controlled) {
			velocityX = -velocityX;
		}
		if (!controlled && velocityX == 0 && gameLevel.spriteTypes[typeIndex].category == 1) {
			velocityX = facingLeft ? -(65536 << 1) : (65536 << 1);
		}
		grounded = isSolidAt(gameLevel, x, y);
		boolean wallAbove = isSolidAt(gameLevel, x, y - (65536 << 4));
		if (knockedBack) {
			velocityX = Math.min(Math.max(velocityX, -(65536 << 2)), (65536 << 2));
		}
		velocityY = Math.min(Math.max(velocityY, -(65536 * 9)), 65536 * 9);
		if (controlled && gameLevel.touchedEnemy && !knockedBack && !grounded) {
			velocityY = 0;
		}
		if (grounded) {
			velocityY = FixedMath.multiply(velocityY, 32768);
		}
		x = FixedMath.add(x, velocityX);
		y = FixedMath.add(y, velocityY);
		if (controlled) {
			if (grounded && !wallAbove && !skipSnap) {
				// Rounds y down to a 16-pixel row, e.g. 37.5 px becomes 32 px, so the sprite rests
				// on the tile grid.
				y = y / 65536 / 16;
				y = y * 65536 * 16;
			}
			if (grounded) {
				knockedBack = false;
				landed = true;
			}
		}
		// Airborne sprites, or ones under a wall on a skip-snap update, are kept inside the level
		// width and pushed out of tiles; sprites that cannot turn skip this.
		if ((!grounded && !landed || (wallAbove && skipSnap)) && canTurn) {
			if (x < 0) {
				x = 0;
			}
			if (x > 65536 * (gameLevel.widthPx - 16)) {
				x = 65536 * (gameLevel.widthPx - 16);
			}
			resolveCollisions(gameLevel);
		}
		if (frame == 2) {
			frame = 0;
			if (controlled) {
				gameLevel.companion.active = false;
			}
		}
		if (getHeight() != 32) {
			if (knockedBack) {
				frame = 1;
			} else {
				this.frameScroll = FixedMath.add(frameScroll, velocityX);
				// Every 8 px of travel flips between frames 0 and 1 with the remainder carried; at
				// 2 px per update the fifth update steps, leaving 2 px.
				if (this.frameScroll > (65536 << 3)) {
					this.frameScroll -= (65536 << 3);
					frame++;
					if (frame >= 2) {
						frame = 0;
					}
				} else if (this.frameScroll < -(65536 << 3)) {
					this.frameScroll += (65536 << 3);
					frame--;
					if (frame < 0) {
						frame = 1;
					}
				}
			}
		} else if (gameLevel.attacking) {
			frame = 1;
		} else {
			frame = 0;
		}
		if (velocityX != 0) {
			facingLeft = velocityX < 0;
		}
		// Projectiles count down cooldown and vanish at zero or when the pixel at their leading
		// edge is solid.
		if (typeIndex == gameLevel.spriteTypeCount) {
			frame = 0;
			cooldown--;
			if (cooldown <= 0) {
				active = false;
			} else if (gameLevel.isSolidAt(FixedMath.toInt(x) + (facingLeft ? 0 : getWidth()), FixedMath.toInt(y))) {
				active = false;
			}
		}
		if (damping) {
			// Factor 10000 keeps about 15% of speed per update; 65536 leaves it unchanged while
			// knocked back.
			velocityX = FixedMath.multiply(velocityX, knockedBack ? 65536 : 10000);
		}
		velocityY = FixedMath.multiply(velocityY, 65300);
		if (typeIndex != gameLevel.spriteTypeCount) {
			velocityY = FixedMath.add(velocityY, 59000);
		}
		if (grounded) {
			velocityY = FixedMath.multiply(velocityY, 0);
		}
		if (!controlled && gameLevel.spriteTypes[typeIndex].frameCount == 4) {
			if (cooldown > 0) {
				cooldown--;
			} else {
				// Shooters fire when the player is ahead, under 120 px away and within 17 px
				// vertically; deltaX is negated when facing left so positive means ahead, and
				// 32-high shooters first turn toward the player.
				int deltaX = gameLevel.player.x - x;
				if (getHeight() == 32) {
					facingLeft = deltaX < 0;
				}
				if (facingLeft) {
					deltaX = -deltaX;
				}
				if (deltaX > 0 && deltaX < (120 << 16)
						&& Math.abs(gameLevel.player.y - y) < (17 << 16)) {
					shoot(gameLevel);
					frame = 2;
				}
			}
		}
		if (!grounded) {
			landed = false;
		}
		skipSnap = false;
	}

	public void kick(int dx, int dy, int rate) {
		if (!knockedBack) {
			// Applies only when not already knocked back, and rate must be nonzero; with rate 1
			// the impulse is 100 px per update per unit, which updateFrame clamps to 4 and 9 px.
			velocityY -= (100 << 16) / rate * dy;
			knockedBack = true;
			velocityX = (100 << 16) / rate * dx;
		}
	}

	public void resolveCollisions(GameLevel gameLevel) {
		boolean collided = true;
		int iterations = 0;
		while (collided && ++iterations <= 4) {
			collided = false;
			int tileX = x / (16 << 16);
			int tileY = y / (16 << 16);
			for (int dy = tilesHigh; dy >= 0; dy--) {
				for (int dx = tilesWide; dx >= 0; dx--) {
					if (gameLevel.isSolidTile(tileY + dy, tileX + dx)) {
						int tileLeft = (tileX + dx) * (16 << 16);
						int tileTop = (tileY + dy) * (16 << 16);
						// Tiles whose edge lies within 4 px of the sprite's opposite side are
						// grazing contacts and are skipped.
						if (Math.abs(tileLeft - FixedMath.addPixels(x, getWidth())) < (4 << 16)
								|| Math.abs(tileLeft + (16 << 16) - x) < (4 << 16))
							continue;
						int deltaX = 0;
						int deltaY = 0;
						boolean hitHorizontal = false;
						boolean hitVertical = false;
						if (tileLeft > x) {
							if (velocityX > 0) {
								hitHorizontal = true;
								deltaX = FixedMath.addPixels(x, getWidth() - 2) - tileLeft;
							}
						} else if (velocityX < 0) {
							hitHorizontal = true;
							deltaX = -(tileLeft + (14 << 16) - x);
						}
						if (hitHorizontal) {
							// Scales the penetration by vy/vx to get the matching vertical travel;
							// velocityX is nonzero here. If backing out along that line leaves no
							// vertical overlap with the tile, the contact is not horizontal.
							deltaY = FixedMath.divide(FixedMath.multiply(deltaX, velocityY), velocityX);
							if (FixedMath.addPixels(y - deltaY, getHeight()) < tileTop
									|| y - deltaY >= tileTop + (16 << 16)) {
								hitHorizontal = false;
							}
						}
						int savedDeltaX = deltaX;
						int savedDeltaY = deltaY;
						if (tileTop > y) {
							if (velocityY > 0) {
								hitVertical = true;
								deltaY = FixedMath.addPixels(y, getHeight()) - tileTop;
							}
						} else if (velocityY < 0) {
							hitVertical = true;
							deltaY = -(tileTop + (16 << 16) - y);
						}
						if (hitVertical) {
							int correction = FixedMath.divide(FixedMath.multiply(deltaY, velocityX), velocityY);
							if (FixedMath.addPixels(x - correction, getWidth()) < tileLeft
									|| x - correction > tileLeft + (16 << 16)) {
								hitVertical = false;
							}
						}
						// A vertical hit wins. A horizontal one pushes x back by the penetration
						// less 1 px, e.g. x 30 px, width 16, tile at 32 px moving right gives 12
						// px, so x becomes 19 px.
						if (hitHorizontal && !hitVertical) {
							x -= savedDeltaX - 65536;
						} else if (hitVertical) {
							y -= deltaY;
							if (deltaY > 0) {
								knockedBack = false;
							}
						}
						if (hitHorizontal) {
							collided = true;
						}
					}
				}
			}
		}
	}

	public boolean isBlocked(GameLevel gameLevel) {
		// A walker is blocked near the level border, when the foot-row tile ahead is 6 or less or
		// 15, or when the tile above it is over 6 and not 15.
		int tileX = x / (16 << 16);
		int tileY = (y / (16 << 16)) + tilesHigh;
		if (tileY < 1 || tileY >= gameLevel.rows || tileX < 1
				|| tileX + tilesWide >= gameLevel.columns - 1)
			return true;
		byte tileAheadUpper;
		byte tileAheadLower;
		if (velocityX > 0) {
			tileAheadLower = gameLevel.tiles[tileY][tileX + tilesWide];
			if (tileAheadLower <= 6 || tileAheadLower == 15)
				return true;
			tileAheadUpper = gameLevel.tiles[tileY - 1][tileX + tilesWide];
			if (tileAheadUpper > 6 && tileAheadUpper != 15)
				return true;
		} else {
			tileAheadLower = gameLevel.tiles[tileY][tileX];
			if (tileAheadLower <= 6 || tileAheadLower == 15)
				return true;
			tileAheadUpper = gameLevel.tiles[tileY - 1][tileX];
			if (tileAheadUpper > 6 && tileAheadUpper != 15)
				return true;
		}
		return false;
	}

	public void awardScore(GameLevel gameLevel) {
		// The base class removes and scores the sprite; it is then revived and flung up and away
		// in the player's facing direction, with turning off and damping on.
		super.awardScore(gameLevel);
		active = true;
		damping = true;
		canTurn = false;
		kick(gameLevel.player.facingLeft ? -1 : 1, 1, 1);
		gameLevel.damaged = true;
		gameLevel.pendingHit = true;
	}

	public void shoot(GameLevel gameLevel) {
		frame = 2;
		if (controlled) {
			gameLevel.companion.active = true;
			gameLevel.companion.x = x + (65536 * (facingLeft ? -width + 1 : width - 1));
			gameLevel.companion.y = y;
			gameLevel.companion.facingLeft = facingLeft;
		} else {
			// The cast needs findFreeActor to return a Player. The 16-by-16 projectile is
			// bottom-aligned with the shooter, moves 3 px per update and lives 100 updates while
			// the shooter waits 200.
			Player projectile = (Player) gameLevel.findFreeActor();
			projectile.setBounds(anchorX + anchorY * gameLevel.tileImage.getWidth() + 48, 16, 16);
			projectile.active = true;
			projectile.x = x + (65536 * (facingLeft ? -width + 1 : width - 1));
			projectile.y = y + ((getHeight() - 16) * 65536);
			projectile.facingLeft = facingLeft;
			projectile.velocityX = facingLeft ? -(65536 * 3) : (65536 * 3);
			projectile.velocityY = 0;
			projectile.canTurn = false;
			projectile.knockedBack = false;
			projectile.damping = false;
			cooldown = 200;
			projectile.cooldown = 100;
		}
	}
}
