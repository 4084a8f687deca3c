/*
 * Runs one game entity: the player in slot 0, enemies, pickups, triggers and the strike effect,
 * all selected by type. load reads a 19-byte record into the actor. update is called each tick: it
 * moves the actor through the tile map in sub-steps, applies acceleration, then runs the behaviour
 * branch for its type. render draws the current frame, floating damage numbers, hit effects and
 * this actor's shots, then advances the animation through nextFrame. Actors reach each other
 * through LevelScene.sprites, where slot 0 is the player, and share game state through GameCanvas
 * statics. setState is the one place where a state's first frame, body box and motion values are
 * loaded.
 */
package gamePackage;

/**
 * Positions, velocities, accelerations and patrol bounds are fixed point with 8 fractional bits,
 * so value >> 8 gives pixels. Boxes and offsets are plain pixels relative to that point.
 */
public final class Actor  {
	/**
	 * Sheet taken from LevelScene.sheets by type. It supplies frame parts, per-frame boxes, frame
	 * durations and the per-state motion table.
	 */
	private SpriteSheet animation;
	/**
	 * Current frame value from the sheet. It is -1 after setState(-1); update and nextFrame treat
	 * -1 as inactive.
	 */
	private int frame;
	/**
	 * Calls spent on the current frame, compared with that frame's duration byte in nextFrame.
	 */
	private byte frameTick;
	public int posY;
	/**
	 * Index 0 is horizontal mirror and facing (keys masked 0x1010 set it), index 1 vertical
	 * mirror, index 3 active (update returns false while clear). All four come from the low bits
	 * of the record's status byte.
	 */
	public boolean[] flags =new boolean[4];
	/**
	 * Added to posY each update in sub-steps; the motion table reloads it on every setState.
	 */
	public int velY;
	public int velX;
	public int posX;
	/**
	 * Selects the sheet and the behaviour branch in update. setType also copies it into
	 * LevelScene.spriteTypeCodes[slot].
	 */
	public int type;
	/**
	 * state is both the behaviour state and the animation row in the sheet; frameIndex is the
	 * position inside that row's frame list.
	 */
	private int state=1, frameIndex;
	private int accelX, accelY;
	/**
	 * General tick counter: attack delay for enemies, key-hold count for the player, hand-back
	 * delay for camera markers.
	 */
	private int stateTimer;
	/**
	 * Body box [left, top, right, bottom] in pixels relative to the position, rebuilt by
	 * updateBounds and mirrored when flags[0] is set.
	 */
	private int[] hitBox=new int[4];
	/**
	 * Attack box in the same layout, filled only inside overlaps from bytes 4 to 7 of the frame's
	 * box record.
	 */
	private int[] attackBox=new int[4];
	private boolean animEnded;
	/**
	 * Set when the frame index wraps back to 0 and cleared by setState; behaviours use it to chain
	 * to the next state after one full play.
	 */
	private boolean animFinished;
	private int cooldown;
	/**
	 * params[0] and params[1] are signed bytes from the record, params[2] and params[3] signed
	 * shorts. Their meaning depends on type, e.g. door destination for triggers or level for
	 * enemies.
	 */
	public int[] params=new int[4];
	/**
	 * Kept at +44 or -44 to match flags[0]; setFacing negates it together with the velocities.
	 */
	public int flipOffset=44;
	public int offsetY=-34;
	public int spawnDelay;
	private boolean dead=false;
	public boolean visible=false;
	/**
	 * Step counter for enemy idle-to-walk and walk-to-attack decisions.
	 */
	private int counter;
	/**
	 * Record offset divided by 19, used as this actor's index into LevelScene.sprites. Slot 0 is
	 * the player, and slot + 1 is the neighbour that strikes and triggers reuse.
	 */
	public int slot;
	/**
	 * Counts strike repositions; state 1 of type 2 converts the strikes back after more than 8.
	 */
	private int spawnCount;

	/**
	 * Queues a second attack while the player is in attack state 6.
	 */
	private boolean hitFlag;

	/**
	 * [0] level, [1] hit points, [2] contact damage dealt to the player before playerStats[6] is
	 * subtracted, [3] defence subtracted from damage the player deals.
	 */
	private int[] stats =new int[4];
	/**
	 * Set to 1 after the one extra jump allowed in the air and reset on landing, so only one extra
	 * jump can be made before touching ground.
	 */
	private int subState = 0;
	/**
	 * Ticks left during which takeDamage returns early and attackPlayer ignores contact. update
	 * lowers it by one each tick even while the actor is inactive.
	 */
	private int invulnTimer;
	/**
	 * Up to 10 shots held in three blocks of 10: x pixels, y pixels, then direction (0 moves left
	 * 12 px, anything else moves right 12 px). An x of 0 marks a free entry.
	 */
	private int[] shots = new int[10 * 3];

	/**
	 * tickIdle reports true once every idleLimit calls; resetIdleTimer picks the limit from 20,
	 * 40, 60, 80 or 100.
	 */
	private int idleCounter =0, idleLimit =0;
	/**
	 * Patrol bounds from the record. When both are zero isAtLimit never reports a limit, and
	 * update only clamps movement when both are positive.
	 */
	private int minX, maxX;
	/**
	 * Tile types met above and below during the last move, or -1 when no probe ran. Player logic
	 * reads groundType 3 to 6 as standing.
	 */
	private int ceilingType, groundType;
	/**
	 * Tile types met on the left and right during the last move, or -1; update probes only sides
	 * that are still -1.
	 */
	private int wallHitLeft;
	private int wallHitRight;
	private boolean inAir =false;
	/**
	 * Eight records of four ints (damage, x, y, 0) written by takeDamage; a record whose first int
	 * is 0 counts as free.
	 */
	private int[] damageTaken = new int[8 * 4];

	private boolean damageNumbersActive=false;
	/**
	 * Records of six ints: [0] value (0 means free), [1] x and [2] y in world pixels, [3] rise in
	 * pixels, [4] packed drift, [5] vertical speed. In [4] the thousands digit is the sideways
	 * speed and direction, the remainder the sideways offset, and 10000 or more picks the larger
	 * digit image. render and showDamage use only the first 16 records.
	 */
	private int[] damageNumbers =new int[17 * 6];

	private int hitStep;
	/**
	 * [0] picks one of three effect images, [1] and [2] hold the world pixel point. hitStep counts
	 * render calls, and the drawn image frame is hitStep / 2.
	 */
	private int[] hitEffect =new int[4];
	private boolean hitEffectActive;

	public Actor() {
	}

	/**
	 * Puts the actor back into an inactive, empty condition: no sheet, state -1 and counter -1. It
	 * does not call setState, so frame stays 0 until load or setType runs.
	 */
	public final void reset()
	{
		this.animation = null;
		this.posX = 0;
		this.posY = 0;
		this.velX = 0;
		this.velY = 0;
		this.accelX = 0;
		this.accelY = 0;
		this.stateTimer = 0;
		for (int i = 0; i < 4; i++) {
			this.flags[i] = false;
			this.hitBox[i] = 0;
			this.attackBox[i] = 0;
		}
		this.frame = 0;
		this.frameTick = 0;
		this.state=-1;
		this.frameIndex = 0;
		this.type = 0;
		this.counter=-1;
		this.animEnded = false;
		this.animFinished = false;
		this.cooldown = 0;
	}

	/**
	 * Decodes one 19-byte record starting at dataStart: type, state, status bits, two skipped
	 * bytes, two byte params, then six big-endian shorts (x, y, minX, maxX and two more params).
	 * It then applies type-specific setup and finishes with setState so the first frame and motion
	 * are loaded.
	 */
	public final void load(byte[] data, int dataStart)
	{
		// Records are 19 bytes, so offset 38 gives slot 2.
		this.slot = dataStart / 19;
		this.type = data[dataStart++];
		// Record types 98 and 75 are folded into types 3 and 7 before the sheet is chosen.
		if(this.type==98) {
			this.type=3;
		}
		if(this.type==75){
			this.type=7;
		}
		this.animation = LevelScene.sheets[this.type];

		this.state = data[dataStart++];
		// Only the low four bits are used; flipOffset is set to match bit 0 right after.
		byte statusByte = data[dataStart++];
		this.flags[0] = (statusByte & 1) !=0;
		this.flags[1] = (statusByte & 2)!=0;
		this.flags[2] = (statusByte & 4) !=0;
		this.flags[3] = (statusByte & 8) !=0;
		this.flipOffset = this.flags[0]? -44 : 44;
		// Two record bytes are not read.
		dataStart++;
		dataStart++;
		this.params[0] = data[dataStart++];
		this.params[1] = data[dataStart++];

		// Coordinates are stored as pixels and shifted into fixed point here, while params[2] and
		// params[3] are kept unshifted.
		this.posX = GameCanvas.readShortFromBytes(data, dataStart) << 8;
		dataStart += 2;
		this.posY = GameCanvas.readShortFromBytes(data, dataStart) << 8;
		dataStart+=2;
		this.minX = GameCanvas.readShortFromBytes(data, dataStart) << 8;
		dataStart += 2;
		this.maxX= GameCanvas.readShortFromBytes(data, dataStart) << 8;
		dataStart+=2;
		this.params[2] = GameCanvas.readShortFromBytes(data, dataStart);
		dataStart+=2;
		this.params[3] = GameCanvas.readShortFromBytes(data, dataStart);
		// Clears leftover damage records, because an actor object can be loaded again for a later
		// level.
		for (int i = 0; i < this.damageTaken.length; i++) {
			this.damageTaken[i]=0;
		}
		for (int i = 0; i < this.damageNumbers.length; i++)
		{
			this.damageNumbers[i]=0;
		}
		// A type 3 record becomes type 3, 5 or 6 with equal chance; setType loads the matching
		// sheet and puts it in state 0.
		if (this.type == 3)
		{
			int variant = Math.abs(GameCanvas.random.nextInt() % 3);
			// Outside a new game, type 3 actors in even slots start inactive.
			if (slot%2 == 0&&!GameCanvas.newGame)
			{
				this.flags[3] = false;
			}
			switch (variant)
			{
				case 0:
					setType(3, 0, false);
					break;
				case 1:
					setType(5, 0, false);
					break;
				case 2:
					setType(6, 0, false);
					break;
			}
		}
		if (this.type == 7)
		{
			setType(7, 0, false);
		}
		// Slot 0 always takes its position and facing from GameCanvas.playerPosition, which door
		// triggers fill before a level change, rather than from the record.
		if (this.slot == 0)
		{
			this.posX = GameCanvas.playerPosition[1] << 8;
			this.posY = GameCanvas.playerPosition[2] << 8;
			this.flags[0] = (GameCanvas.playerPosition[0] != 0) ? true : false;
			if (this.type == 0)
			{
				setType(0, 0, false);
			}
		}
		// An entrance trigger whose params[1] / 10 matches the hundreds of the current stageCode,
		// once a level has started, places the player 40 px beside it, toward the screen centre.
		// For example a trigger at x 100 puts the player at x 140.
		if (this.type == 1 && this.state == 3)
		{
			if(GameCanvas.levelStarted&&GameCanvas.stageCode/100==params[1]/10)
			{
				LevelScene.sprites[0].posX = this.posX;
				LevelScene.sprites[0].posY = this.posY;
				if (LevelScene.sprites[0].posX >> 8 < 240)
				{
					LevelScene.sprites[0].posX += 40 << 8;
				}
				else
				{
					LevelScene.sprites[0].posX -= 40 << 8;
				}
				// Beyond x 240 the player is turned to face it; otherwise the trigger itself is
				// turned.
				if (this.posX >> 8 > 240)
					LevelScene.sprites[0].setFacing(true);
				else
					setFacing(true);
				// params[0] of 99 marks an entrance that is only a spawn point, so the trigger is
				// deactivated.
				if (this.params[0] == 99)
				{
					this.flags[3] =false;
				}
			}
		}
		// Enemy level comes from the current level plus a random 0 to 2. For currentLevel 5 it is
		// 15 to 17. From level 11 on the second formula replaces the first, so currentLevel 12
		// gives 24 to 26. Level 0 with a roll of 0 is raised to 1.
		if (this.type == 3 || this.type == 4 || this.type == 5 || this.type == 6 || this.type == 7 || this.type == 8)
		{
			int level = 0;
			if (GameCanvas.currentLevel==17)
			{
				level = 1;
			}
			if (GameCanvas.currentLevel<=20)
			{
				level = GameCanvas.currentLevel * 3 + Math.abs(GameCanvas.random.nextInt() % 3);
			}

			if (level==0)
			{
				level = 1;
			}
			if (GameCanvas.currentLevel>=11)
			{
				level = (GameCanvas.currentLevel<<1) + Math.abs(GameCanvas.random.nextInt() % 3);
			}
			// The level is stored in params[3], overwriting the value read from the record.
			this.params[3] = level;
			this.stats[0] = this.params[3];
			// For level 3: hit points 60 + 40 = 100, contact damage 19 + 8 + 3 = 30, defence 8 + 4
			// + 3 = 15.
			this.stats[1] = 60 + 20 * (this.stats[0] - 1);
			this.stats[2] = 19 + 4 * (this.stats[0] - 1) + this.stats[0];
			this.stats[3] = 8 + 2 * (this.stats[0] - 1) + this.stats[0];
			// Type 7 gets five times the hit points and type 8 four times, each with 50 more
			// contact damage.
			if (this.type == 7)
			{
				this.stats[1] = this.stats[1] * 5;
				this.stats[2] = this.stats[2]+50;
			}

			if (this.type == 8)
			{
				this.stats[1] = this.stats[1]<<2;
				this.stats[2] = this.stats[2]+50;
			}
			if (GameCanvas.currentLevel >= 17)
				this.stats[2] = this.stats[2]+30;

			// Hit points are doubled last, so level 3 ends with 200, or 1000 for type 7.
			this.stats[1] =this.stats[1]<<1;
		}
		// setType may already have changed the state, so this reloads whatever state is current,
		// along with its first frame, box and motion values.
		setState(this.state, 1);
	}

	/**
	 * Takes camera position in pixels. It draws, and it also updates per-render effects: damage
	 * number motion, hit effect steps, shot travel and, under the game-state checks at the end,
	 * the animation clock.
	 */
	public final void render( final int cameraX, final int cameraY)
	{
		// Types above 0 other than 4, 11 and 12 are skipped when outside the view margin that
		// isOnScreen tests, so the player is always drawn.
		if (this.type > 0 && this.type != 4 && this.type != 11 && this.type != 12&&!Actor.isOnScreen(this))
		{
			return;
		}
		int screenX = (this.posX >> 8) - cameraX;
		int screenY = (this.posY >> 8) - cameraY;

		SpriteSheet sheet = this.animation;
		boolean mirrorX = this.flags[0];
		boolean mirrorY = this.flags[1];

		// A frame is a list of 4-byte parts: region index, render-op bits, then signed x and y
		// offsets from the actor's point.
		byte[] parts = sheet.frameParts[this.frame];
		int destX, destY;
		int width = sheet.image.getWidth();
		int height = sheet.image.getHeight();
		for (int k = 0; k < parts.length; k += 4)
		{
			// Each region is four unsigned bytes in sheet.regions: texture x, texture y, width,
			// height.
			int regionIdx = (parts[k] & 0xFF) << 2;
			int renderOp = parts[k + 1] & 0xFF;
			int texX = (sheet.regions[regionIdx] & 0xFF);
			int texY = (sheet.regions[regionIdx + 1] & 0xFF);
			int w = (sheet.regions[regionIdx + 2] & 0xFF);
			int h = (sheet.regions[regionIdx + 3] & 0xFF);
			// Regions reaching past the image edge are cut to the image, and empty ones are
			// skipped.
			if (texX + w > width) w = width - texX;
			if (texY + h > height) h = height - texY;
			if (w <= 0 || h <= 0) continue;

			// Mirroring negates the part offset and toggles op bit 1 for horizontal or bit 2 for
			// vertical, so a part flipped twice draws unflipped.
			if (mirrorX)
			{
				destX = screenX - parts[k + 2];
				renderOp ^= 1;
			}
			else
			{
				destX = screenX + parts[k + 2];
			}
			if (mirrorY)
			{
				destY = screenY - parts[k + 3];
				renderOp ^= 2;
			}
			else
			{
				destY = screenY + parts[k + 3];
			}

			int adjW, adjH;
			// Op bit 4 marks a quarter turn: width and height swap, and the anchor moves to
			// whichever corner the flip bits now select.
			if ((renderOp & 4) != 0)
			{
				if ((renderOp & 1) == 0) destX -= h;
				if ((renderOp & 2) != 0) destY -= w;
				adjW = h;
				adjH = w;
			}
			else
			{
				if ((renderOp & 1) != 0) destX -= w;
				if ((renderOp & 2) != 0) destY -= h;
				adjW = w;
				adjH = h;
			}

			// The whole sheet image is drawn transformed, with a clip leaving only the region
			// visible. Each case turns the op bits into a drawRegion transform code and moves the
			// region's texture corner into the transformed image's coordinates, so destX - texX
			// places that corner at destX.
			int transform;
			switch (renderOp)
			{
				case 0:
					transform = 0;
					break;
				case 1:
					transform = 2;
					texX = width - texX - w;
					break;
				case 2:
					transform = 1;
					texY = height - texY - h;
					break;
				case 3:
					transform = 3;
					texX = width - texX - w;
					texY = height - texY - h;
					break;
				case 4:
					transform = 5;
					int srcXR180 = texX;
					texX = height - texY-h;
					texY = srcXR180;
					break;
				case 5:
					transform = 4;
					int srcXR90 = texX;
					texX = texY;
					texY = srcXR90;
					break;
				case 6:
					transform = 7;
					int srcXM180 = texX;
					texX = height - texY - h;
					texY = width - srcXM180 - w;
					break;
				case 7:
					transform = 6;
					int srcXM90 = texX;
					texX = texY;
					texY =  width - srcXM90-w;
					break;
				default:
					transform = 0;
					break;
			}

			// Parts fully above 0 or at or below 320 are skipped; partly visible ones get their
			// clip cut at those rows.
			if (destY + adjH < 0 || destY >= 320) continue;
			if (destY < 0)
			{
				GameCanvas.graphics.setClip(destX, 0, adjW, adjH + destY);
				GameCanvas.graphics.clipRect(destX, 0, adjW, adjH + destY);
			}
			else if (destY + adjH > 320)
			{
				GameCanvas.graphics.setClip(destX, destY, adjW, 320 - destY);
				GameCanvas.graphics.clipRect(destX, destY, adjW, 320 - destY);
			}
			else
			{
				GameCanvas.graphics.setClip(destX, destY, adjW, adjH);
				GameCanvas.graphics.clipRect(destX, destY, adjW, adjH);
			}

			if (transform == 0)
			{
				GameCanvas.graphics.drawImage(sheet.image, destX - texX, destY - texY,20);
			}
			else
			{
				GameCanvas.graphics.drawRegion(sheet.image, 0, 0, sheet.image.getWidth(), sheet.image.getHeight(), transform, destX - texX, destY - texY, 20);
			}
		}
		// Triggers (type 1) and types 11 and 12 show no damage numbers or hit effects.
		if (this.type != 1 && this.type != 12 && this.type != 11)
		{
			// floating damage numbers
			if (this.damageNumbersActive)
			{
				for (int i = 0; i < 16; i++)
				{
					if (this.damageNumbers[i * 6] > 0)
					{
						// Values below 10000 use the small digit image (11 by 14), others the
						// large one (13 by 21).
						if (this.damageNumbers[i * 6+4] / 10000 == 0)
						{
							// Drift digits 0 to 2 move the number right and 3 to 5 move it left.
							// For example 3002 draws 2 px left of x, then grows to 3005 and draws
							// 5 px left.
							if (this.damageNumbers[i * 6+4] / 1000 % 10 <= 2)
							{
								GameCanvas.drawDigits(GameCanvas.hpSmallImage, this.damageNumbers[i * 6], this.damageNumbers[i * 6 + 1] - LevelScene.cameraX + this.damageNumbers[i * 6 + 4] % 1000, this.damageNumbers[i * 6 + 2] - LevelScene.cameraY - this.damageNumbers[i * 6 + 3], 11, 14, 0);
							}
							if (this.damageNumbers[i * 6+4] / 1000 % 10 >= 3)
							{
								GameCanvas.drawDigits(GameCanvas.hpSmallImage, this.damageNumbers[i * 6], this.damageNumbers[i * 6 + 1] - LevelScene.cameraX - this.damageNumbers[i * 6 + 4] % 1000, this.damageNumbers[i * 6 + 2] - LevelScene.cameraY - this.damageNumbers[i * 6 + 3],  11, 14, 0);
							}
							this.damageNumbers[i * 6+4] += this.damageNumbers[i * 6+4] / 1000;
							// Rise grows by the speed while the speed drops by one each call: 10,
							// 19, 27 and so on, peaking after 10 calls, then falling back.
							this.damageNumbers[i * 6+3] += this.damageNumbers[i * 6+5];
							this.damageNumbers[i * 6+5]--;
							// Once the number's screen y passes 320 the record is zeroed and
							// becomes free for showDamage.
							if (this.damageNumbers[i * 6+2] - LevelScene.cameraY - this.damageNumbers[i * 6+3] > 320)
							{
								for (int j = 0; j < 6; j++)
								{
									this.damageNumbers[i * 6 + j]=0;
								}
							}
						}
						else
						{
							if (this.damageNumbers[i * 6 + 4] / 1000 % 10 <= 2)
							{
								GameCanvas.drawDigits(GameCanvas.hpBigImage, this.damageNumbers[i * 6], this.damageNumbers[i * 6 + 1] - LevelScene.cameraX + this.damageNumbers[i * 6 + 4] % 1000, this.damageNumbers[i * 6 + 2] - LevelScene.cameraY - this.damageNumbers[i * 6 + 3], 13, 21, 0);
							}
							if (this.damageNumbers[i * 6 + 4] / 1000 % 10 >= 3)
							{
								GameCanvas.drawDigits(GameCanvas.hpBigImage, this.damageNumbers[i * 6], this.damageNumbers[i * 6 + 1] - LevelScene.cameraX - this.damageNumbers[i * 6 + 4] % 1000, this.damageNumbers[i * 6 + 2] - LevelScene.cameraY - this.damageNumbers[i * 6 + 3], 13, 21, 0);
							}

							// The large branch adds only the thousands digit, while the small
							// branch adds [4] / 1000, which is the same for values below 10000.
							this.damageNumbers[i*6 +4]+=this.damageNumbers[i*6 +4]/1000%10 ;
							this.damageNumbers[i*6 +3]+=this.damageNumbers[i*6 +5];
							this.damageNumbers[i*6 +5]--;
							if (this.damageNumbers[i * 6 + 2] - LevelScene.cameraY - this.damageNumbers[i * 6 + 3] > 320)
							{
								for (int j = 0; j < 6; j++)
								{
									this.damageNumbers[i * 6 + j] = 0;
								}
							}
						}
					}
				}
			}

			// Each effect image holds frames side by side. hitStep / 2 picks the frame, so the
			// first two effects end after 8 calls (4 frames) and the third after 10 (5 frames).
			if (this.hitEffectActive)
			{
				switch (this.hitEffect[0])
				{
					case 0:
						GameCanvas.drawImageClipped(GameCanvas.hitEffectImages[0], this.hitEffect[1] - LevelScene.cameraX - 32, this.hitEffect[2] - LevelScene.cameraY - 60, 64, 64, (this.hitStep / 2) << 6, 0);
						this.hitStep++;
						if (this.hitStep >= 8)
						{
							this.hitEffectActive = false;
						}
						break;
					case 1:
						GameCanvas.drawImageClipped(GameCanvas.hitEffectImages[1], this.hitEffect[1] - LevelScene.cameraX - 25, this.hitEffect[2] - LevelScene.cameraY - 60, 51, 54, (this.hitStep / 2) * 51, 0);
						this.hitStep++;
						if (this.hitStep >= 8)
						{
							this.hitEffectActive = false;
						}
						break;
					case 2:
						GameCanvas.drawImageClipped(GameCanvas.hitEffectImages[2], this.hitEffect[1] - LevelScene.cameraX - 20, this.hitEffect[2] - LevelScene.cameraY - 60, 39, 77, (this.hitStep / 2) * 39, 0);
						this.hitStep++;
						if (this.hitStep >= 10)
						{
							this.hitEffectActive = false;
						}
						break;
				}
			}
		}
		// Shots are advanced here rather than in update, 12 px per render call, so their speed
		// follows the draw rate.
		for (int shot = 0; shot < this.shots.length/3; ++shot)
		{
			if (this.shots[shot] == 0)
			{
				continue;
			}
			int shotX = this.shots[shot];
			int shotY = this.shots[shot + this.shots.length/3];
			GameCanvas.drawImageClipped(GameCanvas.shotImage, shotX - LevelScene.cameraX, shotY - LevelScene.cameraY, 9, 9, 0, 0);
			this.shots[shot] += this.shots[shot + (this.shots.length/3) * 2] == 0 ? -12 : 12;

			// A shot is freed on reaching either camera edge (x at cameraX, or cameraX + 240).
			if (this.shots[shot] <= LevelScene.cameraX)
			{
				this.shots[shot] = 0;
				continue;
			}
			if (this.shots[shot] >= LevelScene.cameraX + 240)
			{
				this.shots[shot] = 0;
			}
		}
		// The animation clock runs only while GameCanvas.state is 7 with no event pending and no
		// level ending. The exception is levels 20 and 22, where it keeps running while the level
		// ends.
		if (GameCanvas.state == 7 && !GameCanvas.eventPending && !GameCanvas.levelEnding)
		{
			nextFrame(false);
		}
		else if (GameCanvas.levelEnding &&(GameCanvas.currentLevel == 22 || GameCanvas.currentLevel == 20) && !GameCanvas.eventPending && GameCanvas.state == 7)
		{
			nextFrame(false);
		}
	}

	// Advances the animation once the current frame's duration has elapsed.
	private int nextFrame(boolean ignored)
	{
		// A frame of -1 or a negative tick count freezes the animation and returns -1.
		if (this.frame == -1)
		{
			return -1;
		}
		if (this.frameTick < 0)
		{
			return -1;
		}
		// The duration comes from animationFrames[state] as (frame, duration) byte pairs. With a
		// duration of 3 the frame shows for three calls: ticks 1 and 2 are below 3, the third call
		// advances. A state or index out of range gives -1, so the frame advances on the next
		// call.
		this.frameTick++;
		byte tick = this.frameTick;
		SpriteSheet sheet = this.animation;
		int anim = this.state;
		int index = this.frameIndex;
		int duration = anim >= 0 && anim < sheet.frameCounts.length
				? (index >= 0 && index < sheet.frameCounts[anim] ? sheet.animationFrames[anim][(index << 1) + 1] : (byte) -1)
				: (byte) -1;
		if (tick < duration)
		{
			return this.frame;
		}
		// Wrapping past the row's frame count restarts at index 0 and sets animFinished; the
		// animation loops until a behaviour changes state.
		this.frameIndex++;
		if (this.frameIndex >= this.animation.frameCounts[this.state])
		{
			this.frameIndex = 0;
			this.animFinished = true;
		}
		// Frame values are read as unsigned bytes, so frames 128 to 255 stay positive.
		this.frame = this.animation.getFrameValue(this.state, this.frameIndex) & 0xff;
		this.frameTick = 0;
		return this.frame;
	}

	/**
	 * Behaviour for enemy types 3, 5 and 6. Contact damage to the player, then hits from the
	 * player's shots, then a state machine: 0 stand, 1 walk, 2 attack, 3 dying.
	 */
	private void think()
	{
		Actor target = LevelScene.sprites[0];
		// overlaps builds this enemy's attack box and tests it against the player's body box. The
		// state test passes for any player state up to 17.
		if (target.overlaps(this) && (target.state == 0 || target.state <= 17))
		{
			target.takeDamage(this.stats[2] - GameCanvas.playerStats[6], this.slot);
		}
		// Enemy types get a 48 px attack reach and 80 px chase reach; other types keep 0 for both.
		int attackRange = 0;
		int chaseRange = 0;
		switch (this.type)
		{
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 24:
				attackRange = 48;
				chaseRange = 80;
				break;
			default:
				break;
		}
		// At newGame dialog step 6 the chase reach widens to 220 px.
		if (GameCanvas.newGame && GameCanvas.dialogIndex == 6)
		{
			attackRange = 48;
			chaseRange = 220;
		}
		// Shot hits are not checked while in state 3 or 4.
		if (this.state != 3 && this.state != 4)
		{
			checkHit(target);
		}
		switch (this.state)
		{
			case 0:
			{
				// pushPlayer keeps the player out of this enemy's body before any decision is
				// made.
				pushPlayer();
				// Nothing happens unless the player is within 264 px horizontally. stateTimer
				// counts only those ticks.
				if (isNearPlayer())
				{
					this.stateTimer++;
					// attackPlayer returns true when this enemy was struck this tick; then no
					// decision is taken.
					if (!attackPlayer(target))
					{
						if (this.animFinished)
						{
							// Decisions wait for a full play of the standing animation. Within 48
							// px horizontally and 10 px vertically, while facing the player, the
							// enemy waits until stateTimer exceeds 16 (48 / 3). It then attacks
							// with chance 4 in 10 (a roll of 0 to 3 out of 0 to 9), otherwise
							// restarts standing.
							if (canAttack(attackRange, 10) && target.state != 24)
							{
								if (this.stateTimer > attackRange / 3)
								{
									if (Math.abs(GameCanvas.random.nextInt() % 10) <= 3)
									{
										setState(2, 1);
									}
									else
									{
										setState(0, 1);
									}
									this.stateTimer = 0;
									return;
								}
								break;
							}
							// isNearPlayerY(0) needs exactly equal y, so turning to face the
							// player only happens on the same ground height.
							if (isNearPlayerX(chaseRange << 8) && isNearPlayerY(0) && target.state != 24)
							{
								if (!isFacingPlayer(target))
								{
									setFacing(!this.flags[0]);
									return;
								}
							}
							else if (shouldTurn(this.flags[0]) || tickIdle() || isAtLimit())
							{
								setFacing(!this.flags[0]);
								setState(0, 1);
							}
							// After more than 6 finished standing loops the enemy starts walking
							// with a new idle limit.
							this.counter++;
							if (this.counter > 6)
							{
								setState(1, 1);
								this.counter = 0;
								resetIdleTimer();
								return;
							}
						}
					}
				}
				break;
			}
			// Walking turns back to standing once the player is in attack reach and faced. Within
			// chase reach on the same height it attacks with chance 4 in 10 every 11 ticks and
			// turns to face the player. Otherwise it turns back on a ledge, wall, idle timeout or
			// patrol limit.
			case 1:
			{
				pushPlayer();
				if (isNearPlayer() && !attackPlayer(target))
				{
					if (canAttack(attackRange, 0) && target.state != 24)
					{
						setState(0, 1);
						return;
					}
					if (isNearPlayerX(chaseRange << 8) && isNearPlayerY(0))
					{
						this.counter++;
						if (this.counter > 10)
						{
							if (Math.abs(GameCanvas.random.nextInt() % 10) <= 3)
							{
								setState(2, 1);
							}
							this.counter = 0;
						}
						if (!isFacingPlayer(target))
						{
							setFacing(!this.flags[0]);
							setState(0, 1);
							return;
						}
						break;
					}
					if (!shouldTurn(this.flags[0]) && !tickIdle() && !isAtLimit())
					{
						break;
					}
					setFacing(!this.flags[0]);
					setState(0, 1);
					return;
				}
				break;
			}
			// The attack state keeps checking for hits and returns to standing after one full
			// play.
			case 2:
			{
				pushPlayer();
				attackPlayer(target);
				if (this.animFinished)
				{
					setState(0, 1);
					return;
				}
				break;
			}
			// The dying state deactivates the actor once its animation has played once.
			case 3:
			{
				if (this.animFinished)
				{
					this.flags[3] = false;
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * The listed types always count as on screen. Others count when their body box lies within 100
	 * px outside the 240 by 320 view, tested in pixels.
	 */
	private static boolean isOnScreen(Actor actor)
	{
		if (actor.type == 7 || actor.type == 12 || actor.type == 11 || actor.type == 13 || actor.type == 14 || actor.type == 24 || actor.type == 25||actor.type==30 )
		{
			return true;
		}
		if ((actor.posX>>8) + actor.hitBox[0] <= LevelScene.cameraX + 240 +100 && (actor.posX >> 8) + actor.hitBox[2] >= LevelScene.cameraX - 100 && (actor.posY >> 8) + actor.hitBox[1] <= LevelScene.cameraY + 320 +100 && (actor.posY >> 8) + actor.hitBox[3] >= LevelScene.cameraY - 100)
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns false and does nothing more when the actor is inactive, has no frame, or is a type
	 * above 0 off screen; otherwise runs one tick and returns true.
	 */
	public final boolean update()
	{
		if (this.invulnTimer > 0)
		{
			this.invulnTimer--;
		}
		if (!this.flags[3])
		{
			return false;
		}
		if (this.frame==-1)
		{
			return false;
		}
		// Off-screen actors keep their velocity but do not move until they come back into range.
		if (this.type > 0 && !Actor.isOnScreen(this))
		{
			return false;
		}
		if (this.cooldown > 0)
		{
			this.cooldown--;
		}
		switch (this.type)
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 11:
			case 12:
			case 13:
			case 14:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			{
				Actor sprite = this;
				int steps = 0;

				// Movement and collision run only while the actor has some velocity, so a still
				// actor keeps its last wall and ground types.
				if (sprite.velX != 0 || sprite.velY != 0)
				{
					// move in steps of at most one tile so walls are not skipped
					steps = Math.max(Math.abs(sprite.velX /  GameCanvas.tileWidth) >> 8, Math.abs(sprite.velY / GameCanvas.tileHeight)  >> 8) + 1;
					// With velX 40 px and a tile width of 16: 10240 / 16 = 640, 640 >> 8 = 2, so 3
					// steps of 3413 each. No step moves more than one tile, so thin walls cannot
					// be skipped.
					int stepX = sprite.velX / steps, stepY = sprite.velY / steps;
					// Sides are reset to -1 so the probes after the loop run only for sides that
					// no step touched.
					sprite.wallHitLeft = -1;
					sprite.wallHitRight = -1;
					sprite.ceilingType = -1;
					sprite.groundType = -1;
					// Enemies and other non-listed types stop horizontally where the ground ends
					// ahead (unless moving vertically), against a wall, at the level edge, or when
					// leaving their patrol bounds outward.
					if (sprite.type != 0 && sprite.type != 1 && sprite.type != 9 && sprite.type != 13 && sprite.type != 18 && sprite.type != 17 && sprite.type != 20 && sprite.type != 16 && sprite.type != 23)
					{
						if (sprite.isGroundAhead(stepX > 0) || stepY != 0)
						{
							if (sprite.isBlockedAhead(stepX > 0) || Actor.isAtEdge((sprite.posX >> 8), stepX > 0))
							{
								stepX = 0;
							}
						}
						else
						{
							stepX = 0;
						}

						if (sprite.minX > 0 && sprite.maxX > 0)
						{
							if (sprite.posX < sprite.minX && stepX < 0)
							{
								stepX = 0;
							}
							if (sprite.posX > sprite.maxX && stepX > 0)
							{
								stepX = 0;
							}
						}
					}
					// x and y move one sub-step at a time. A blocked axis stops moving for the
					// remaining sub-steps; the wall check has already snapped the position flush.
					for (int z = 0; z < steps; z++)
					{
						sprite.posX += stepX;
						boolean blocked = false;
						if (sprite.velX != 0)
						{
							if (sprite.velX > 0)
							{
								blocked = sprite.checkWallX(1, false);
							}
							else
							{
								blocked = sprite.checkWallX(-1, false);
							}
							if (blocked)
							{
								stepX = 0;
							}
						}
						sprite.posY += stepY;
						blocked = false;
						if (sprite.velY != 0)
						{
							if (sprite.velY > 0)
							{
								blocked = sprite.checkWallY(1, false);
							}
							else
							{
								blocked = sprite.checkWallY(-1, false);
							}
							if (blocked)
							{
								stepY = 0;
							}
						}
					}

					// stepY is 0 after the loop when vertical movement was blocked, or when velY
					// was too small to split into steps. Landing while falling clears accelY, so
					// gravity stays off until a later setState loads new motion.
					if (stepY== 0)
					{
						if (sprite.velY > 0)
						{
							sprite.accelY = 0;
						}
						sprite.velY = 0;
					}
					// Probes one pixel past each untouched side in the direction of travel, so
					// wall, ceiling and ground types are recorded even without contact.
					if (sprite.wallHitLeft==-1 && sprite.velX <= 0)
					{
						sprite.checkWallX(-1, true);
					}
					if (sprite.wallHitRight == -1&& sprite.velX >= 0)
					{
						sprite.checkWallX(1, true);
					}
					if (sprite.ceilingType == -1 && sprite.velY<= 0)
					{
						sprite.checkWallY(-1, true);
					}
					if (sprite.groundType== -1 && sprite.velY>= 0)
					{
						sprite.checkWallY(1, true);
					}
				}
				break;
			}
			default:
				break;
		}

		// Acceleration applies after the move, so a velocity change shows on the next tick.
		// Falling speed is capped at 4096, which is 16 px per tick.
		this.velX += this.accelX;
		this.velY += this.accelY;

		if (this.velY > 4096)
		{
			this.velY = 4096;
		}
		int keys;
		// The label lets nested branches leave the whole type switch at once, skipping the
		// ground-point update at the end of the player branch.
		typeSwitch:
		switch (this.type)
		{
			case 3:
			case 5:
			case 6:
			{
				// In a new game these enemies stay still until dialogIndex reaches 3.
				if (GameCanvas.newGame)
				{
					if (GameCanvas.dialogIndex >= 3)
					{
						think();
					}
					break;
				}
				think();
			}
			break;

			// Player states: 0 idle, 1 walk, 2 jump rising, 3 jump top, 4 falling, 5 landing, 6
			// and 7 attacks, 8 casting, 9 hurt, 10 to 13 dying.
			case 0:
			{
				switch (this.state)
				{
					case 0:
					{
						// In the newGame dialog, holding right advances step 0 and holding left
						// advances step 1, while step 6 blocks walking.
						if (Actor.isWalkPressed(true))
						{
							if (GameCanvas.newGame)
							{
								if (Actor.isLeftPressed(false) && GameCanvas.dialogIndex == 1)
								{
									GameCanvas.dialogIndex++;
								}
								else if (Actor.isRightPressed(false) && GameCanvas.dialogIndex == 0)
								{
									GameCanvas.dialogIndex++;
								}
								else if (GameCanvas.dialogIndex == 6)
								{
									break typeSwitch;
								}
							}
							// Walk must be held for more than 2 ticks before the player turns to
							// the held direction and enters walk state 1.
							if (++this.stateTimer > 2)
							{
								if ((keys = GameCanvas.lastKeys & 0x1010) != 0)
								{
									this.flags[0] = true;
									this.flipOffset = -44;
								}
								else if ((keys = GameCanvas.lastKeys & 0x2040) != 0)
								{
									this.flipOffset = 44;
									this.flags[0] = false;
								}
								this.stateTimer = 0;
								this.setState(1, 1);
								this.counter = 0;
								break;
							}
						}

						// A fresh walk press turns the player and restarts the idle state at once,
						// so the player turns before the hold is long enough to walk.
						if (Actor.isWalkPressed(false))
						{
							if (GameCanvas.newGame && (!Actor.isLeftPressed(false) || GameCanvas.dialogIndex != 1) && (!Actor.isRightPressed(false) || GameCanvas.dialogIndex != 0) && GameCanvas.dialogIndex == 6)
							{
								break typeSwitch;
							}
							this.setFacing(Actor.isLeftPressed(true));
							this.setState(this.state, 1);
							this.counter = 0;
							break;
						}

						// A fresh attack press fires a shot while staying idle. A held attack
						// fires and enters attack state 6. Both need some recorded ground type and
						// GameCanvas.state other than 94.
						if (Actor.isAttackPressed(false) && this.groundType != -1 && GameCanvas.state != 94)
						{
							if (GameCanvas.newGame && GameCanvas.dialogIndex == 6)
							{
								break typeSwitch;
							}
							this.fireShot(this.slot);
						}
						else if (Actor.isAttackPressed(true) && this.groundType != -1 && GameCanvas.state != 94)
						{
							if (GameCanvas.newGame && GameCanvas.dialogIndex == 6)
							{
								break typeSwitch;
							}
							// Firing here uses the player's own slot, so the shot starts at the
							// player's position.
							this.fireShot(this.slot);
							this.setState(6, 1);
						}
						else if (Actor.isJumpPressed(true))
						{
							if (GameCanvas.newGame)
							{
								if (GameCanvas.dialogIndex == 2)
								{
									GameCanvas.dialogIndex++;
								}
								else if (GameCanvas.dialogIndex == 6)
								{
									break typeSwitch;
								}
							}
							this.setState(2, 1);
						}
						else
						{
							// Casting needs 80 or more of playerStats[3] and either key bit 1 or a
							// touch inside x 84 to 113, y 263 to 318. It costs 75, enters state 8
							// and turns the next slot into a strike at a random point in view.
							int thunderKey = !GameCanvas.eventPending && !GameCanvas.levelEnding && (GameCanvas.lastKeys & 1) != 0 ? 1 : 0;
							if ((thunderKey != 0 && GameCanvas.playerStats[3] >= 80) || (GameCanvas.pointerX > 83 && GameCanvas.pointerX < 114 && GameCanvas.pointerY > 262 && GameCanvas.pointerY < 319 && GameCanvas.playerStats[3] >= 80))
							{
								// The touch point is cleared so one touch casts only once.
								GameCanvas.pointerY = 0;
								GameCanvas.pointerX = 0;
								// In a new game casting is allowed only at dialog step 6, which it
								// then advances.
								if (GameCanvas.newGame)
								{
									if (GameCanvas.dialogIndex != 6)
									{
										break;
									}
									GameCanvas.dialogIndex++;
								}
								GameCanvas.playerStats[3] -= 75;
								GameCanvas.mapHidden = true;
								LevelScene.sprites[0].setState(8, 1);
								LevelScene.sprites[this.slot + 1].setType(2, 0, false);
								LevelScene.sprites[this.slot + 1].posX = (LevelScene.cameraX + Math.abs(GameCanvas.random.nextInt() % 240 + 1)) << 8;
								LevelScene.sprites[this.slot + 1].posY = (LevelScene.cameraY + Math.abs(GameCanvas.random.nextInt() % 320 + 1) / (GameCanvas.newGame ? 1 : 2)) << 8;
							}
						}
						// Without ground of type 0 or 3 to 6 under the feet, idle turns into
						// falling.
						if (this.groundType != 4 && this.groundType != 3&&this.groundType !=5&&this.groundType !=6&& this.groundType != 0)
						{
							this.setState(4, 1);
						}
						break;
					}
					case 1:
					{
						// Walking continues only while the walk keys are held.
						if (Actor.isWalkPressed(true))
						{
							this.counter++;
							// At newGame dialog step 5, reaching x over 560 px at y 330 or lower
							// locks the camera at 560, fires event 2 and lines up sprites 6 to 14
							// at y 335.
							if (GameCanvas.newGame && GameCanvas.dialogIndex == 5 && LevelScene.sprites[0].posX > 560 << 8 && LevelScene.sprites[0].posY >= 330 << 8)
							{
								LevelScene.cameraX = 560;
								LevelScene.lockCamera(-1,-1);
								GameCanvas.dialogIndex++;
								GameCanvas.triggerEvent(2);
								LevelScene.sprites[0].setState(0, 1);
								for (int z = 6; z < 15; z++)
								{
									LevelScene.sprites[z].posY = 335 << 8;
								}
							}
						}
						else
						{
							this.setState(0, 1);
						}

						// Unlike idle, walking also falls when the ground type is 0.
						if (this.groundType != 4 && this.groundType != 3&&this.groundType !=5&&this.groundType !=6)
						{
							for (int z = GameCanvas.levelCount; z < LevelScene.spriteCount; z++)
							{
								if (LevelScene.sprites[z] != null && LevelScene.sprites[z].type == 9)
								{
									Actor[] other = LevelScene.sprites;
								}
							}
							this.setState(4, 1);
						}
						break;
					}
					// During a jump or fall a jump press restarts the rise once; subState then
					// blocks further presses until landing. Dialog step 4 advances on this extra
					// jump and unlocks the camera.
					case 2:
					{
						if (Actor.isJumpPressed(true) && this.subState == 0)
						{
							if (GameCanvas.dialogIndex == 4)
							{
								GameCanvas.dialogIndex++;
								LevelScene.unlockCamera();
							}
							this.subState = 1;
							this.setState(2, 1);
							break typeSwitch;
						}

						// Rise plays once, then the top plays once, then falling lasts until
						// ground of type 3 to 6 is met.
						if (this.animFinished)
						{
							this.setState(3, 1);
						}
						break;
					}
					case 3:
					{
						if (Actor.isJumpPressed(true) && this.subState == 0)
						{
							if (GameCanvas.dialogIndex == 4)
							{
								GameCanvas.dialogIndex++;
								LevelScene.unlockCamera();
							}
							this.subState = 1;
							this.setState(2, 1);
							break typeSwitch;
						}

						if (this.animFinished)
						{
							this.setState(4, 1);
						}
						break;
					}
					case 4:
					{
						if (Actor.isJumpPressed(true) && this.subState == 0)
						{
							if (GameCanvas.dialogIndex == 4)
							{
								GameCanvas.dialogIndex++;
								LevelScene.unlockCamera();
							}
							this.subState = 1;
							this.setState(2, 1);
							break typeSwitch;
						}

						if (this.groundType != 3 && this.groundType != 4 && this.groundType != 5 && this.groundType != 6)
						{
							break;
						}
						this.setState(5, 1);
						break;
					}
					// Landing plays once, then returns to idle and allows the extra jump again.
					case 5:
					{
						if (this.animFinished)
						{
							this.setState(0, 1);
							this.subState = 0;
						}
						break;
					}
					case 6:
					{
						// An attack held more than one tick into state 6 queues the follow-up
						// attack 7, which starts when state 6 finishes.
						if (Actor.isAttackPressed(true) && this.stateTimer > 1)
						{
							this.hitFlag = true;
							this.stateTimer = 0;
						}
						this.stateTimer++;

						if (this.animFinished)
						{
							if (this.hitFlag)
							{
								this.setState(7, 1);
								this.hitFlag=false;
								break;
							}
							this.setState(0, 1);
						}
						break;
					}
					case 7:
					{
						if (this.animFinished)
						{
							this.setState(0, 1);
						}
						break;
					}
					case 9:
					{
						if (this.animFinished)
						{
							this.setState(0, 1);
						}
						break;
					}
					// States 10 and 11 chain forward after one play each. State 12 waits for
					// ground, and state 13 ends the game once hit points are 0 or less.
					case 10:
					{
						if (this.animFinished)
						{
							this.setState(this.state + 1, 1);
						}
						break;
					}
					case 11:
					{
						if (this.animFinished)
						{
							this.setState(this.state + 1, 1);
						}
						break;
					}
					case 12:
					{
						if (this.groundType == 3 || this.groundType == 4||this.groundType ==5||this.groundType ==6)
						{
							this.setState(this.state + 1, 1);
						}
						break;
					}
					case 13:
					{
						if (GameCanvas.playerStats[1]<=0)
						{
							GameCanvas.triggerGameOver();
						}
						break;
					}
					default:
						break;
				}
				// While standing on ground, the point 14 px behind the facing direction is
				// recorded in GameCanvas.lastGroundX and lastGroundY.
				if (this.groundType == 3 || this.groundType == 4||this.groundType ==5||this.groundType ==6)
				{
					GameCanvas.lastGroundX = this.posX + ((this.flags[0] ? 14 : -14) << 8);
					GameCanvas.lastGroundY = this.posY;
				}
				break;
			}
			// Triggers. In the states not listed they follow the player; in state 9 they follow
			// the sprite in slot params[1].
			case 1:
			{
				Actor sprite = this;
				Actor target = LevelScene.sprites[0];
				if (sprite.state != 0 && sprite.state != 3 && sprite.state != 6 && sprite.state != 2 && sprite.state != 9 && sprite.state != 5 && sprite.state != 4 && sprite.state != 7)
				{
					sprite.posX = target.posX;
					sprite.posY = target.posY;
				}
				else if (sprite.state == 9)
				{
					sprite.posX = LevelScene.sprites[sprite.params[1]].posX;
					sprite.posY = LevelScene.sprites[sprite.params[1]].posY;
				}

				switch (sprite.state)
				{
					case 0:
						// State 0 is a door. A 16 px overlap with an idle or walking player pauses
						// play, stores facing and position params[1] to params[3] as the next
						// spawn, sets doorCode to params[0] % 10 and ends the level.
						if ((target.posX >> 8) + 16 > sprite.posX >> 8 && target.posX >> 8 < (sprite.posX >> 8) + 16 && (target.posY >> 8) + 16 > sprite.posY >> 8 && target.posY >> 8 < (sprite.posY >> 8) + 16 && (target.state == 1 || target.state == 0))
						{
							GameCanvas.paused = true;
							target.setState(0, 1);
							GameCanvas.playerPosition[0] = sprite.params[1];
							GameCanvas.playerPosition[1] = sprite.params[2];
							GameCanvas.playerPosition[2] = sprite.params[3];
							GameCanvas.doorCode = sprite.params[0]%10;
							GameCanvas.levelEnding = true;
							GameCanvas.doorEntered = true;
						}
						break;
					// State 3 is an entrance. stageCode is params[0] plus params[1] % 10 times
					// 100; params[0] 4 with params[1] 12 gives 204. params[0] of 99 never
					// triggers. Entering hides slot 2 and ends the level.
					case 3:
						if (sprite.posX >> 8 <= 240)
						{
							sprite.setFacing(true);
						}
						if ((target.posX >> 8) + 16 > sprite.posX >> 8 && target.posX >> 8 < (sprite.posX >> 8) + 16 && (target.posY >> 8) + 16 > sprite.posY >> 8 && target.posY >> 8 < (sprite.posY >> 8) + 16 && (LevelScene.sprites[0].state == 0 || LevelScene.sprites[0].state == 1) && target.type==0&&sprite.params[0]!=99)
						{
							GameCanvas.levelStarted = true;
							GameCanvas.stageCode = sprite.params[0];
							GameCanvas.stageCode += (sprite.params[1] % 10) * 100;

							LevelScene.sprites[2].flags[3] = false;

							LevelScene.sprites[0].posX = sprite.posX;
							LevelScene.sprites[0].posY = sprite.posY;
							GameCanvas.levelEnding = true;
						}
						break;
					// State 4 markers come in pairs. A marker with params[1] 0 passes the camera
					// to slot + 1 once the player is to its right and at or above it. The marker
					// with params[1] 1 waits more than 10 ticks while it holds the camera and
					// loading is done, then hands the camera back, sets params[2] of slot - 1 and
					// deactivates itself.
					case 4:
					{
						if (sprite.params[1] == 0)
						{
							// Once handed back, the first marker stops checking the player and
							// resets cameraSlot to 0 whenever loading is done, clearing
							// hasStoryEnd when its params[0] is 0.
							if (sprite.params[2] == 1)
							{
								if ((!GameCanvas.levelLoading))
								{
									if (sprite.params[0] == 0)
									{
										GameCanvas.hasStoryEnd = false;
									}
									GameCanvas.cameraSlot = 0;
								}
								break;
							}
							if (target.posX > sprite.posX && target.posY <= sprite.posY && (LevelScene.sprites[0].state == 0 || LevelScene.sprites[0].state == 1))
							{
								LevelScene.sprites[0].setState(0, 1);
								GameCanvas.hasStoryEnd = true;
								GameCanvas.cameraSlot = sprite.slot + 1;
							}
						}
						else if (sprite.params[1] == 1)
						{
							if (GameCanvas.cameraSlot == sprite.slot && (!GameCanvas.levelLoading))
							{
								sprite. stateTimer++;
								if (sprite.stateTimer > 10)
								{
									GameCanvas.cameraSlot = sprite.slot - 1;
									LevelScene.sprites[sprite.slot - 1].params[2] = 1;
									sprite.stateTimer = 0;
									sprite. flags[3] =false;
								}
							}
						}
						break;
					}
					// State 5 starts scene params[0] and event params[1] once, when an idle or
					// walking player passes to its right at or above it.
					case 5:
						if (target.posX > sprite.posX && target.posY <= sprite.posY && (LevelScene.sprites[0].state == 0 || LevelScene.sprites[0].state == 1))
						{
							LevelScene.sprites[0].setState(0, 1);
							GameCanvas.startScene(sprite.params[0], sprite.slot);
							GameCanvas.triggerEvent(sprite.params[1]);
							sprite.flags[2] = false;
							sprite.flags[3] = false;
						}
						break;
					// State 6 fires event params[0] once the player passes it, whatever the
					// player's state. Event 1 also clears params[0] of the next slot.
					case 6:
						if (target.posX > sprite.posX && target.posY <= sprite.posY)
						{
							GameCanvas. triggerEvent(sprite.params[0]);
							sprite.flags[2] = false;
							sprite.flags[3] = false;
							if (sprite.params[0] == 1)
							{
								LevelScene.sprites[sprite.slot + 1].params[0] = 0;
							}
						}
						break;
				}
				break;
			}
			// Strikes. State 0 plays once, then moves to a random point in the upper half of the
			// view and enters state 3. State 3 enters state 1 and spreads a new strike into the
			// next slot up to slot 4. State 1 moves again and enters state 3.
			case 2:
			{
				Actor self = this;

				switch (self.state)
				{
					case 0:
					{
						if (self.animFinished)
						{
							self.setState(3, 1);
							self.posX = ( LevelScene.cameraX + Math.abs(GameCanvas.random.nextInt() % 240+1)) << 8;
							// abs(random % 320 / 2) lies between 0 and 159, so this first move
							// stays in the upper half of the view.
							self.posY = (LevelScene.cameraY + Math.abs(GameCanvas.random.nextInt() % 320 / 2)) << 8;
							self.spawnCount++;
							if (self.spawnCount > 3)
							{
								self.spawnCount = 0;
							}
						}
						break;
					}
					case 1:
					{
						if (self.animFinished)
						{
							self.setState(3, 1);
							self.posX = (LevelScene.cameraX + Math.abs(GameCanvas.random.nextInt() % 240+1)) << 8;
							self.posY = (LevelScene.cameraY + Math.abs(GameCanvas.random.nextInt() % 320+1)) << 8;
							self.spawnCount++;
							// On the ninth state 1 finish the strikes end: the player goes idle,
							// slots 1 to 4 become triggers in state 9 and the map is shown again.
							// This strike becomes a state 9 trigger in slot 2, a state 10 trigger
							// elsewhere.
							if (self.spawnCount > 8)
							{
								LevelScene.sprites[0].setState(0, 1);
								for (int z = 0; z < 4; z++)
								{
									LevelScene.sprites[z + 1].setType(1, 9, false);
								}
								GameCanvas.mapHidden = false;
								self.spawnCount = 0;
								if (self.slot == 2)
								{
									self.setType(1, 9, false);
								}
								else
								{
									self.setType(1, 10, false);
								}
							}
						}
						break;
					}
					case 3:
					{
						if (self.animFinished)
						{
							self.setState(1, 1);
							if (self.slot < 4)
							{
								LevelScene.sprites[self.slot + 1].setType(2, 0, false);
								LevelScene.sprites[self.slot + 1].posX = (LevelScene.cameraX + Math.abs(GameCanvas.random.nextInt() % 240+1)) << 8;
								LevelScene.sprites[self.slot + 1].posY = (LevelScene.cameraY + Math.abs(GameCanvas.random.nextInt() % 320+1)) << 8;
							}
						}
						break;
					}
				}
				break;
			}

			// Pickups. Touching the player while in state 0 gives 20 hit points capped at
			// playerStats[2]; any other state gives 60 of playerStats[3] capped at playerStats[4].
			// Either way the pickup then becomes a type 1 actor in state 1.
			case 4:
			{
				if (pushPlayer())
				{
					if (this.state == 0)
					{
						GameCanvas.saveNoticeTimer++;
						GameCanvas.playerStats[1] += 20;
						if ( GameCanvas.playerStats[1] > GameCanvas.playerStats[2])
						{
							GameCanvas.playerStats[1] = GameCanvas.playerStats[2];
						}
					}
					else
					{
						GameCanvas.saveNoticeTimer++;
						GameCanvas.playerStats[3] += 60;
						if ( GameCanvas.playerStats[3] > GameCanvas.playerStats[4])
						{
							GameCanvas.playerStats[3] = GameCanvas.playerStats[4];
						}
					}
					setType(1, 1, false);
					// In a new game, the second pickup taken at dialog step 7 advances the dialog
					// and unlocks the camera.
					if (GameCanvas.newGame && GameCanvas.dialogIndex == 7 && GameCanvas.saveNoticeTimer == 2)
					{
						GameCanvas.dialogIndex++;
						GameCanvas.saveNoticeTimer = 0;
						LevelScene.unlockCamera();
					}
				}
				break;
			}
			// Types 7 and 8 follow the same plan as think with a 58 px attack reach and 280 px
			// chase reach. They have two attack states, 3 and 4, and state 7, which ends the level
			// once played.
			case 7:
			case 8:
			{
				Actor enemy = this;

				Actor target = LevelScene.sprites[0];
				if (target.overlaps(enemy))
				{
					if (target.state == 0 || target.state <= 17)
					{
						target.takeDamage(enemy.stats[2] - GameCanvas.playerStats[6], enemy.slot);
					}
				}
				if (enemy.state != 3 && enemy.state != 4)
				{
					enemy.checkHit(target);
				}

				switch (enemy.state)
				{
					case 0:
					{
						enemy.pushPlayer();
						// Rolled every tick. When an attack is due, 0 to 2 picks attack 3, 3 to 5
						// picks attack 4, and 6 to 9 restarts standing.
						int animType = Math.abs(GameCanvas.random.nextInt() % 10);

						if (enemy.isNearPlayer())
						{
							enemy.stateTimer++;
							if (!enemy.attackPlayer(target))
							{
								if (enemy.animFinished)
								{
									if (enemy.canAttack(58, 10) && target.state != 24)
									{
										// An attack needs more than 19 ticks near the player,
										// counted from the last decision.
										if (enemy.stateTimer > 19)
										{
											if (animType <= 5)
											{
												if (animType < 3)
												{
													enemy.setState(3, 1);
												}
												else
												{
													enemy.setState(4, 1);
												}
											}
											else
											{
												enemy.setState(0, 1);
											}
											enemy.stateTimer = 0;
										}
									}
									else
									{
										if (enemy.isNearPlayerX(280 << 8) && enemy.isNearPlayerY(0) &&target.state != 24)
										{
											if (!enemy.isFacingPlayer(target) )
											{
												enemy.setFacing(!enemy.flags[0]);
												break;
											}
										}
										else if (enemy.shouldTurn(enemy.flags[0])||enemy.tickIdle() ||enemy.isAtLimit())
										{
											enemy.setFacing(!enemy.flags[0]);
											enemy.setState(0, 1);
										}
										enemy.counter++;
										if (enemy.counter > 6)
										{
											enemy.setState(1, 1);
											enemy.counter = 0;
											enemy.resetIdleTimer();
										}
									}
								}
							}
						}
						break;
					}
					case 1:
					{
						enemy.pushPlayer();
						if (enemy.isNearPlayer() && !enemy.attackPlayer(target))
						{
							if (enemy.canAttack(58, 0) && target.state != 24)
							{
								enemy.setState(0, 1);
							}
							else if (enemy.isNearPlayerX(280 << 8) && enemy.isNearPlayerY(0) && target.state != 24)
							{
								if (!enemy.isFacingPlayer(target))
								{
									enemy.setFacing(!enemy.flags[0]);
								}
							}
							else if (enemy.shouldTurn(enemy.flags[0]) || enemy.tickIdle() || enemy.isAtLimit())
							{
								enemy.setFacing(!enemy.flags[0]);
								enemy.setState(0, 1);
							}
						}
						break;
					}
					// Shot hits are not checked during attack states 3 and 4, so these enemies
					// ignore shots while attacking.
					case 3:
					{
						enemy.pushPlayer();
						enemy.attackPlayer(target);
						if (enemy.animFinished)
						{
							enemy.setState(0, 1);
						}
						break;
					}
					case 4:
					{
						enemy.pushPlayer();
						enemy.attackPlayer(target);
						if (enemy.animFinished)
						{
							enemy.setState(0, 1);
						}
						break;
					}
					// State 7 comes from a defeat on level 20. When it finishes, the actor
					// deactivates and the level ends with GameCanvas.taskNotice set.
					case 7:
					{
						if (enemy.animFinished)
						{
							enemy. flags[3]=false;
							GameCanvas.levelEnding = true;
							GameCanvas.taskNotice=true;
							enemy .setState(0, 1);
						}
						break;
					}
				}
				break;
			}
			default:
				break;
		}

		return true;
	}

	/**
	 * Reads lastKeys when isLast is true and pressedKeys otherwise, masked with 0x4020. Input is
	 * ignored while an event is pending or a level is ending.
	 */
	private static  boolean isAttackPressed(boolean isLast)
	{
		if (GameCanvas.eventPending || GameCanvas.levelEnding)
		{
			return false;
		}
		int keys=isLast ? GameCanvas.lastKeys : GameCanvas.pressedKeys;
		if ((keys & 0x4020) != 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Ignores its argument and always reads pressedKeys masked with 0x404. Only a pending event
	 * blocks it, so a jump can still start while a level ends.
	 */
	private static  boolean isJumpPressed(boolean isLast)
	{
		if (GameCanvas.eventPending )
		{
			return false;
		}
		int keys=(GameCanvas.pressedKeys);
		if ((keys &0x404 ) != 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Reads the opposite field to isAttackPressed and isWalkPressed: true selects pressedKeys,
	 * false selects lastKeys.
	 */
	private static boolean isLeftPressed(boolean isLast)
	{
		if (GameCanvas.eventPending || GameCanvas.levelEnding)
		{
			return false;
		}
		int keys=isLast ? GameCanvas.pressedKeys : GameCanvas.lastKeys;
		if ((keys & 0x1010) != 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * 0x3050 combines the left mask 0x1010 and the right mask 0x2040.
	 */
	private static boolean isWalkPressed(boolean isLast)
	{
		if (GameCanvas.eventPending || GameCanvas.levelEnding)
		{
			return false;
		}
		int keys=isLast ? GameCanvas.lastKeys : GameCanvas.pressedKeys;
		if ((keys &  0x3050) != 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Always reads lastKeys, whatever the argument.
	 */
	private static boolean isRightPressed(boolean isLast)
	{
		if (GameCanvas.eventPending || GameCanvas.levelEnding)
		{
			return false;
		}
		int keys=GameCanvas.lastKeys;
		if ((keys & 0x2040) != 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Turning negates horizontal velocity, acceleration and flipOffset, and rebuilds the body box
	 * because mirroring swaps its left and right edges.
	 */
	private void setFacing(boolean b) {
		if (this.flags[0] == b)
		{
			return;
		}
		this.flags[0] = b;
		this.velX = -this.velX;
		this.accelX = -this.accelX;
		this.flipOffset = -this.flipOffset;
		this.updateBounds();
	}

	/**
	 * Enters newState from its first frame. The second argument is not used. State -1 clears the
	 * frame and body box. Any other state reads four motion values at index state * 4: x velocity,
	 * y velocity, x accel, y accel. Mirroring negates x values through flags[0] and y values
	 * through flags[1]. State 2, for example, reads entries 8 to 11.
	 */
	final void setState( int newState, int fn) {
		animFinished = false;
		this.state=newState;

		if (this.state == -1)
		{
			this.frame=-1;
			this.frameIndex = -1;
			this.updateBounds();
			return;
		}

		this.frameIndex=0;
		this.frameTick=0;
		this.frame= this.animation.getFrameValue(this.state, this.frameIndex);
		this.animEnded=false;
		this.updateBounds();
		this.velX=this.animation.motion[this.state << 2];
		if (this.flags[0]) {
			this.velX= 0 - this.velX;
		}
		this.velY=this.animation.motion[(this.state << 2) + 1];
		if (this.flags[1]) {
			this.velY =0 - this.velY;
		}
		this.accelX=this.animation.motion[(this.state << 2) + 2];
		if (this.flags[0]) {
			this.accelX = 0 - this.accelX;
		}

		this.accelY=this.animation.motion[(this.state << 2) + 3];
		if (this.flags[1]) {
			this.accelY = 0 - this.accelY;
		}
	}

	private int[] updateBounds()
	{
		int i;
		for ( i = 0; i < 4; i++)
		{
			this.hitBox[i]=0;
		}

		// Each frame owns 8 bytes in frameBoxes: body box left, top, right, bottom, then the
		// attack box in the same order.
		byte[] data = this.animation.frameBoxes;
		if (this.frame == -1|| data == null)
		{
			return hitBox;
		}
		// The frame field itself is masked to its unsigned value here.
		frame&=0xff;
		this.hitBox[1] = data[(this.frame << 3) + 1];
		this.hitBox[3] = data[(this.frame << 3) + 3];

		// Mirroring maps left to the negated right and right to the negated left. A box from -10
		// to 6 becomes -6 to 10, and top and bottom keep their values.
		if (this.flags[0])
		{
			this.hitBox[0] = (byte)(-data[(this.frame << 3)+2]);
			this.hitBox[2] =(byte) (-data[this.frame << 3]);
		}
		else
		{
			this.hitBox[0] =data[this.frame << 3];
			this.hitBox[2] =data[(this.frame << 3) + 2];
		}
		return hitBox;
	}

	/**
	 * Tests the other actor's attack box against this actor's body box, both moved to this actor's
	 * pixel position. It also leaves the other's attack box filled. Edges that touch count as
	 * overlap. A box whose left equals its right counts as no attack box and returns false.
	 */
	final boolean overlaps(Actor other)
	{
		byte[] data = other.animation.frameBoxes;

		for (int i = 0; i < 4; i++)
		{
			other.attackBox[i]=0;
		}

		if (other.frame == -1|| data==null)
		{
			return false;
		}

		other.attackBox[1] = data[(other.frame << 3) + 4 + 1];
		other.attackBox[3] = data[(other.frame << 3) + 4 + 3];

		if (other.flags[0])
		{
			other.attackBox[0] = - (data[(other.frame << 3) + 4 + 2 ]);
			other.attackBox[2] = - (data[(other.frame << 3)  + 4]);
		}
		else
		{
			other.attackBox[0] = (data[(other.frame << 3)  + 4]);
			other.attackBox[2] = (data[(other.frame << 3) + 4 + 2]);
		}

		if (other.attackBox[0] != other.attackBox[2])
		{
			int[] bounds = this.getBounds();
			int dx = (other.posX - this.posX) >> 8;
			int dy = (other.posY - this.posY) >> 8;
			if (dx + other.attackBox[0] <= bounds[2] && dy + other.attackBox[1] <= bounds[3])
			{
				if (dx + other.attackBox[2] >= bounds[0] && dy + other.attackBox[3] >= bounds[1])
				{
					return true;
				}
				return false;
			}
			return false;
		}
		return false;
	}

	/**
	 * hitBox is created with the object, so this returns the box as last written by updateBounds.
	 */
	private int[] getBounds() {
		if (this.hitBox == null)
		{
			this.updateBounds();
		}

		return this.hitBox;
	}

	/**
	 * Damage to the player. damageHint at 0 or below is replaced by 1 + random % 3; random % 3
	 * lies between -2 and 2, and results of 0 or below become 1. A hint of -5 with a roll of -2
	 * therefore deals 1.
	 */
	private void takeDamage(int damageHint,int atkerSlot)
	{
		Actor sprite = this;
		Actor target = LevelScene.sprites[0];

		int damage ;
		if (this.invulnTimer!= 0)
		{
			return;
		}

		// State 8 ignores damage and leaves the invulnerability timer unchanged.
		if (this.state == 8)
		{
			return;
		}
		// Four ticks of invulnerability start before the type check, so even an ignored hit blocks
		// the next ones for a while.
		this.invulnTimer = 4;

		if (target.type == 22 || target.type == 24)
		{
			return;
		}

		damage = damageHint;
		if (damage <= 0 && (damage = 1 + GameCanvas.random.nextInt() % 3) <= 0)
		{
			damage = 1;
		}

		// Hit points are not reduced in a new game.
		if (!GameCanvas.newGame)
		{
			GameCanvas.playerStats[1] -= damage;
		}

		// A surviving player goes to hurt state 9, shows the number 10 px left and 48 px above its
		// point, and takes the first free of 8 damage records. When all 8 are in use the record is
		// dropped.
		if (GameCanvas.playerStats[1] > 0)
		{
			this.setType(0, 9, false);
			int damagePointX = (this.posX >>8)-10 ;
			int damagePointY = (this.posY >> 8) - 48;
			this.showDamage(damage, damagePointX, damagePointY, 0);
			int free = 0;

			for (int i = 0; i < 8 && this.damageTaken[i << 2] != 0; i++)
			{
				free++;
			}
			if (free< 8)
			{
				this.damageTaken[free << 2]=damage;
				this.damageTaken[(free << 2) + 1]=damagePointX;
				this.damageTaken[(free << 2) + 2]=damagePointY;
				this.damageTaken[(free << 2)+3] = 0;
			}
			return;
		}
		// With no hit points left the player enters state 10, the start of the dying chain.
		if (this.type == 17|| this.type == 18)
		{
			sprite.setType(0, 10, false);
		}
		else
		{
			sprite.setType(0, 10, false);
		}
	}

	/**
	 * Spawns a shot from the given slot's actor into the first free entry: 10 px ahead of its
	 * facing, 28 px above its point, with direction 0 when flags[0] is set. When all 10 entries
	 * are used nothing is fired.
	 */
	private void fireShot( int spriteIndex)
	{
		int posX = LevelScene.sprites[spriteIndex].posX >> 8;
		int posY = LevelScene.sprites[spriteIndex].posY >> 8;

		for (int i = 0; i < this.shots.length/3; ++i)
		{
			if (this.shots[i] == 0)
			{
				this.shots[i] = posX + (LevelScene.sprites[spriteIndex].flags[0] ? -10 : 10);
				this.shots[i + this.shots.length/3] = posY - 28;
				this.shots[i + (this.shots.length/3 << 1)]=LevelScene.sprites[spriteIndex].flags[0] ? 0 :1;
				break;
			}
		}
	}

	/**
	 * Checks the shooter's shots against this actor and uses at most one hit per call. The test
	 * box spans 10 px in x and 30 px in y, with this actor's y taken 16 px above its point.
	 */
	private boolean checkHit(Actor shooter)
	{
		int selfX = this.posX >> 8;
		int selfY = (this.posY >> 8) - 16;

		for (int i = 0; i < shooter.shots.length/3; ++i)
		{
			if (shooter.shots[i] == 0)
			{
				continue;
			}

			int shotX = shooter.shots[i];
			int shotY = shooter.shots[i + shooter.shots.length/3];
			if (selfX + 10 <= shotX || selfX >= shotX + 10 || selfY + 30 <= shotY || selfY >= shotY + 30)
			{
				continue;
			}
			shooter.shots[i]=0;
			// Damage is playerStats[5] plus a random bonus below a fifth of it, minus this actor's
			// defence. With 50 attack and 15 defence that is 35 to 44; results of 0 or below
			// become 1 to 5.
			int damage = GameCanvas.playerStats[5] + Math.abs(GameCanvas.random.nextInt() % (GameCanvas.playerStats[5] * 20 / 100))- this.stats[3];
			if (damage <= 0)
			{
				damage = Math.abs(GameCanvas.random.nextInt() % 5) + 1;
			}
			this.showDamage(damage,(this.posX >> 8) - 5, (this.posY >> 8) - 60, 0);
			this.stats[1] -= damage;
			// Two ticks of invulnerability. stateTimer restarts for all enemies except types 6, 7
			// and 8, delaying their next attack.
			this.invulnTimer = 2;
			if (this.type != 6 && this.type != 7 && this.type != 8)
			{
				this.stateTimer = 0;
			}
			// On levels 6 and 13, each hit that leaves hit points below zero adds to the player's
			// params[0]. Reaching 10 or 8 respectively ends the level with the next one ready.
			if (GameCanvas.currentLevel == 6 || GameCanvas.currentLevel == 13)
			{
				int killsNeeded = 0;
				switch (GameCanvas.currentLevel)
				{
					case 6:
						killsNeeded = 10;
						break;
					case 13:
						killsNeeded = 8;
						break;
				}

				if (this.stats[1]<0)
				{
					LevelScene.sprites[0].params[0]++;
					if (LevelScene.sprites[0].params[0] == killsNeeded)
					{
						GameCanvas.levelEnding = true;
						GameCanvas.nextLevelReady=true;
					}
				}
			}
			// On level 20 a defeat enters state 7 and nothing drops; elsewhere a defeat enters
			// dying state 3.
			if (GameCanvas.currentLevel == 20)
			{
				if (this.stats[1]<0)
				{
					this.setState(7, 1);
				}
			}
			else if (this.stats[1]<=0)
			{
				this.setState(3, 1);

				// In a new game, the defeat at dialog step 3 advances the dialog and makes the
				// player idle. Otherwise the actors in slots 7 and 13 turn into pickups of kind 0
				// and 1.
				if (GameCanvas.newGame)
				{
					if (GameCanvas.dialogIndex == 3)
					{
						GameCanvas.dialogIndex++;
						LevelScene.sprites[0].setState(0, 1);
					}
					else if (LevelScene.sprites[7] == this)
					{
						this.setType(4, 0, false);
					}
					else if (LevelScene.sprites[13] == this)
					{
						this.setType(4, 1, false);
					}
				}
				else
				{
					// Outside a new game, level * 30 is shown as floating text. A roll of 0 to 19
					// below 5 leaves a pickup: even rolls (0, 2, 4) give kind 0, odd rolls (1, 3)
					// kind 1.
					GameCanvas.addFloatingText(this.stats[0] * 30, this.posX >> 8, this.posY >> 8);
					int roll = Math.abs(GameCanvas.random.nextInt() % 20);
					if (roll < 5)
					{
						if (roll % 2 == 0)
						{
							this.setType(4, 0, false);
						}
						else
						{
							this.setType(4, 1, false);
						}
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Despite its name, this handles this actor being struck by whatever LevelScene.findCollider
	 * returns. It returns true when a qualifying collider was found and this actor was not
	 * invulnerable, and false otherwise.
	 */
	private boolean attackPlayer(Actor target)
	{
		Actor enemy = this;
		Actor collider=LevelScene.findCollider(enemy);
		if (target.state < 0)
		{
			return false;
		}

		if (collider==null) {
			return false;
		}

		// Colliders of type 0 or below and types 2, 12, 13, 14, 15, 18 and 31 count. Only types 0
		// and 2 deal damage, using the same formula as a shot hit.
		if (collider.type > 0 && collider.type != 12 && collider.type != 2 && collider.type != 13 && collider.type != 14 && collider.type != 15 && collider.type != 18 && collider.type != 31)
		{
			return false;
		}
		if (enemy.invulnTimer != 0)
		{
			return false;
		}

		int damage = 0;
		switch (collider.type)
		{
			case 0:
			case 2:
			{
				int dm=GameCanvas.playerStats[5] + Math.abs(GameCanvas.random.nextInt() % (GameCanvas.playerStats[5] * 20 / 100))-enemy.stats[3];
				if (dm <= 0)
				{
					dm=Math.abs(GameCanvas.random.nextInt() % 5) + 1;
				}
				enemy.showDamage(dm,(enemy.posX >> 8) - 5, (enemy.posY >> 8) - 60, 0);
				enemy.stats[1] -= dm;
				enemy.invulnTimer=2;
				break;
			}
		}

		// Every counted strike starts a random one of the three hit effects at this actor's point,
		// even when the collider dealt no damage.
		enemy.hitEffect[0]=Math.abs(GameCanvas.random.nextInt() % 3);
		enemy.hitEffect[1]=enemy.posX >> 8;
		enemy.hitEffect[2]=enemy.posY >> 8;
		enemy.hitEffect[3]=0;
		enemy.hitStep=0;
		enemy.hitEffectActive=true;
		// Enemy types 2 to 8 then apply the same kill rules as checkHit: kill counting on levels 6
		// and 13, state 7 on level 20, and dying state 3 with drops elsewhere.
		switch (enemy.type)
		{
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			{
				if (enemy.type != 6 && enemy.type != 7 && enemy.type != 8)
				{
					enemy.stateTimer = 0;
				}

				if (GameCanvas.currentLevel == 6 || GameCanvas.currentLevel == 13)
				{
					int killsNeeded = 0;
					switch (GameCanvas.currentLevel)
					{
						case 6:
							killsNeeded = 10;
							break;
						case 13:
							killsNeeded = 8;
							break;
					}

					if (enemy.stats[1]<0)
					{
						LevelScene.sprites[0].params[0]++;
						if (LevelScene.sprites[0].params[0] == killsNeeded)
						{
							GameCanvas.levelEnding = true;
							GameCanvas.nextLevelReady=true;
						}
					}
				}

				if (GameCanvas.currentLevel == 20)
				{
					if (enemy.stats[1]<0)
					{
						enemy.setState(7, 1);
					}
					break;
				}
				if (enemy.stats[1]<=0)
				{
					enemy.setState(3, 1);

					if (GameCanvas.newGame)
					{
						if (GameCanvas.dialogIndex == 3)
						{
							GameCanvas.dialogIndex++;
							LevelScene.sprites[0].setState(0, 1);
						}
						else if (LevelScene.sprites[7] == enemy)
						{
							enemy.setType(4,0, false);
						}
						else if (LevelScene.sprites[13] == enemy)
						{
							enemy.setType(4, 1, false);
						}
					}
					else
					{
						GameCanvas.addFloatingText(enemy.stats[0] * 30, enemy.posX >> 8, enemy.posY >> 8);
						int roll = Math.abs(GameCanvas.random.nextInt() % 20);
						if (roll < 5)
						{
							if (roll % 2 == 0)
							{
								enemy.setType(4, 0,false);
							}
							else
							{
								enemy.setType(4, 1,false);
							}
						}
					}
				}
				break;
			}
			// Types 19 to 23 count hits in params[2] and switch to state 4 unless already in state
			// 2 or 3.
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			{
				if (enemy.state != 2 && enemy.state != 3)
				{
					enemy.params[2]++;
					enemy.setState(4, 1);
				}
				break;
			}
			default:
				break;
		}

		return true;
	}

	/**
	 * Compares x only, in fixed point: 264 px is 264 * 256.
	 */
	private   boolean isNearPlayer(){ if (Math.abs(posX - LevelScene.sprites[0].posX) < 264 * 256) {
			return true;
		}
		return false;
	}

	/**
	 * n is a fixed-point distance, so callers shift pixel ranges by 8.
	 */
	private   boolean isNearPlayerX(int n){ if (Math.abs(posX - LevelScene.sprites[0].posX) <= n) {
			return true;
		}
		return false;
	}

	private   boolean isNearPlayerY(int n){ if (Math.abs(posY - LevelScene.sprites[0].posY) <= n) {
			return true;
		}
		return false;
	}

	private  void resetIdleTimer()
	{
		this.idleCounter=0;
		// Picks 20, 40, 60, 80 or 100 calls until tickIdle next reports true.
		this.idleLimit = Math.abs(GameCanvas.random.nextInt() % 5) * 20 + 20;
	}

	private boolean tickIdle()
	{
		this.idleCounter++;
		if (this.idleCounter >= this.idleLimit)
		{
			this.idleCounter=0;
			return true;
		}
		return false;
	}

	/**
	 * maxDistance and the y range x are pixels, shifted into fixed point here. Facing is required
	 * as well.
	 */
	private  boolean canAttack( int  maxDistance,int x)
	{
		Actor player = LevelScene.sprites[0];
		if (!isNearPlayerX(maxDistance << 8) || !isNearPlayerY(x << 8)||!isFacingPlayer(player))
		{
			return false;
		}
		return true;
	}

	/**
	 * True when this actor is left of the player with flags[0] set, or right of (or level with)
	 * the player with flags[0] clear.
	 */
	private  boolean isFacingPlayer( Actor player){ if ( posX - player.posX < 0 ? this.flags[0] : !this.flags[0]) {
			return true;
		}
		return false;
	}

	/**
	 * True when there is no ground at the given side, a wall is hit on the facing side, or the
	 * level edge is 16 px ahead. isBlockedAhead may snap the position while testing.
	 */
	private   boolean shouldTurn(boolean forward)
	{
		if ((isGroundAhead(forward)) && !isBlockedAhead(this.flags[0]) && !isAtEdge(posX >>8, this.flags[0]))
		{
			return false;
		}
		return true;
	}

	/**
	 * True on reaching minX while flags[0] is clear, or maxX while it is set. Both bounds zero
	 * means no limit.
	 */
	private   boolean isAtLimit(){ if (this.minX == 0 && this.maxX == 0)
		{
			return false;
		}
		if (this.posX <= this.minX && !this.flags[0] || this.posX >= this.maxX && this.flags[0])
		{
			return true;
		}
		return false;
	}

	private   boolean isGroundAhead(boolean forward)
	{
		// Looks at the tile row one pixel below the feet, in the column one pixel past the chosen
		// side of the body box.
		int footBottom = (posY >> 8) + hitBox[3] + 1;
		int tileRow = footBottom / GameCanvas.tileHeight;
		int frontEdge;
		if (!forward)
		{
			frontEdge = ((posX >> 8) + hitBox[0] - 1) / GameCanvas.tileWidth;
		}
		else
		{
			frontEdge = ((posX >> 8) + hitBox[2] + 1) / GameCanvas.tileWidth;
			// Past the right map edge there is never ground.
			if ((posX >> 8) + hitBox[2] + 1 >= GameCanvas.mapWidths[0] * GameCanvas.tileWidth) return false;
		}

		// The tile tested sits one column from the front edge, toward the right when flags[0] is
		// set and the left otherwise. Types 3 and above count as ground unless the front column's
		// tile below is a slope of type 5 or 6.
		int oneStepX = frontEdge + (flags[0] ? 1 : -1);
		if (GameCanvas.getTileType(oneStepX, tileRow) >= 3&& GameCanvas.getTileType(frontEdge, tileRow + 1) != 5&& GameCanvas.getTileType(frontEdge, tileRow + 1) != 6)
		{
			return true;
		}
		return false;
	}

	/**
	 * Uses checkWallX in probe mode, which also snaps the position flush and records the side type
	 * when a wall is found.
	 */
	private   boolean isBlockedAhead( boolean forward) {
		if (this.checkWallX( -1, true) && !forward)
		{
			return true;
		}
		if (this.checkWallX(1, true) && forward)
		{
			return true;
		}
		return false;
	}

	private   static boolean isAtEdge(int x, boolean forward) {
		int aheadX = x + (forward ? 16:-16);
		// The point 16 px ahead is compared with the camera's allowed range, extended by the 240
		// px view width on the right.
		if (aheadX >=LevelScene.maxCameraX+240 && forward || aheadX<=LevelScene.minCameraX&&!forward)
		{
			return true;
		}
		return false;
	}

	/**
	 * Looks for a type 3 tile along the left or right edge of the body box, one pixel further out
	 * when probeAhead is set. direction -1 is left and any other value right. A hit snaps the
	 * position flush against the tile. Returns true only for type 3.
	 */
	private  boolean checkWallX( int direction, boolean probeAhead) {

		// These types pass through walls.
		if (this.type == 11 || this.type == 12 || this.type == 13 || this.type == 14||this.type==23||this.type==24 ||
			(this.type==33&&this.state==6) || this.type == 16)
		{
			return false;
		}
		int posX = this.posX >>8 ;
		int probeX;
		if (direction == -1)
		{
			probeX = posX + this.hitBox[0];
			if (probeAhead) probeX--;
		}
		else
		{
			probeX = posX + this.hitBox[2];
			if (probeAhead) probeX++;
		}

		// Negative x maps to column -1, because integer division would round it to column 0.
		int tileX = (probeX < 0) ? -1 : probeX / GameCanvas.tileWidth;
		// Rows are inset one pixel at top and bottom so floor and ceiling tiles touching the box
		// do not count as walls. The scan runs from the lowest row up.
		int tileRowTop = ((this.posY >> 8) + this.hitBox[1] + 1) / GameCanvas.tileHeight;
		int tileRowBottom = ((this.posY >> 8) + this.hitBox[3] - 1) / GameCanvas.tileHeight;
		int wall = 0;
		for (int row = tileRowBottom; row >= tileRowTop; row--)
		{
			wall = GameCanvas.getTileType(tileX, row);
			if (wall != 3)
			{
				continue;
			}

			// Left contact puts the body's left edge at the tile's right boundary. With tile width
			// 16 and the wall in column 2, that is x 48. Right contact puts the right edge one
			// pixel before the tile starts.
			if (direction == -1 || direction == 0 && this.flags[0])
			{
				this.posX = ((tileX + 1) * GameCanvas.tileWidth - this.hitBox[0] << 8);
			}
			else
			{
				this.posX = (tileX * GameCanvas.tileWidth - 1 - this.hitBox[2] << 8);
			}
			// A hit forces the side type to be recorded even when the call was not a probe.
			probeAhead=true;
			break;
		}

		if (probeAhead)
		{
			if (direction == -1)
			{
				this.wallHitLeft =wall;
			}
			else if (direction == 1)
			{
				this.wallHitRight =wall;
			}
		}
		// After a scan that found nothing, wall holds the type of the top row's tile, so only type
		// 3 counts as a hit.
		return wall == 3;
	}

	/**
	 * Handles the vertical axis: direction below 0 checks the ceiling, above 0 the floor, and
	 * probeAhead looks one pixel further. Before the flat check, slope tiles (5 and 6) may lift or
	 * lower the actor onto the slope. Ceilings block only on type 3; floors block on types 3 and
	 * 4.
	 */
	private   boolean checkWallY( int direction, boolean probeAhead) {
		// These types pass through floors and ceilings.
		if (this.type == 13||this.type==11||this.type==12||this.type==14)
		{
			return false;
		}
		int posX = this.posX >>8 ;
		int posY = this.posY >>8 ;

		// Columns covered by the body box from left to right edge.
		int tileX1 = (posX + this.hitBox[0]) / GameCanvas.tileWidth;
		int tileX2 = (posX + this.hitBox[2]) / GameCanvas.tileWidth;

		int probeY = posY;
		if (direction < 0)
		{
			probeY += this.hitBox[1];
			if (probeAhead)
			{
				probeY--;
			}
		}
		else if (direction > 0)
		{
			probeY += this.hitBox[3];
			if (probeAhead)
			{
				probeY++;
			}
		}

		int tileY = probeY / GameCanvas.tileHeight;
		int wall = 0;
		// snap onto slope tiles (types 5 and 6)
		if ( this.velY >= 0 && (this.type <=GameCanvas.levelCount|| this.type == 5 || this.type == 7 || this.type == 6 || this.type == 17))
		{
			Actor actor =this;
			// flags[0] picks which foot row is one pixel lower. The offsets give the slope height
			// in pixels from the box edge to the tile's boundary, so the feet follow the slope
			// line as x changes.
			boolean slopeFlag = actor.flags[0];
			int rightTileX = ((actor.posX >>8)+actor.hitBox[2]) / GameCanvas.tileWidth;
			int rightOffset = GameCanvas.tileWidth - 1 - ((actor.posX >>8) + actor.hitBox[2]) % GameCanvas.tileWidth;
			int rightTileY = ((actor.posY >>8) + (slopeFlag ? 1 : 0)) / GameCanvas.tileHeight;
			int leftTileX = ((actor.posX >>8)+actor.hitBox[0]) / GameCanvas.tileWidth;
			int leftOffset = ((actor.posX >>8) + actor.hitBox[0]) % GameCanvas.tileWidth;
			int leftTileY = ((actor.posY >>8) + (slopeFlag ? 0 : 1)) / GameCanvas.tileHeight;
			boolean b;
			// On a type 5 tile the feet go to the tile top minus 1 plus rightOffset. With tile
			// height 16, row 10 and offset 5, the feet land at y 164.
			if (GameCanvas.getTileType(rightTileX,rightTileY) == 5)
			{
				actor.posY=(rightTileY* GameCanvas.tileHeight - 1 - actor.hitBox[3]+ rightOffset)<<8;
				b = true;
			}
			else if (GameCanvas.getTileType(leftTileX, leftTileY) == 6)
			{
				// Type 6 uses the offset from the tile's left boundary. Facing decides whether the
				// extra pixel is taken off.
				if (!slopeFlag)
				{
					actor.posY = (leftTileY * GameCanvas.tileHeight - 1 - actor.hitBox[3] + leftOffset)<<8;
				}
				else
				{
					actor.posY = (leftTileY * GameCanvas.tileHeight - actor.hitBox[3] + leftOffset)<<8;
				}
				b = true;
			}
			else if (slopeFlag)
			{
				// When neither foot tile is a slope, neighbouring rows and columns are checked, so
				// an actor crossing from one slope tile into the next stays attached.
				if (GameCanvas.getTileType(rightTileX, rightTileY + 1)  == 5)
				{
					actor.posY = ((rightTileY + 1) * GameCanvas.tileHeight - actor.hitBox[3] + rightOffset)<<8;
					b=true;
				}
				else if (GameCanvas.getTileType(rightTileX + 1, rightTileY) == 5)
				{
					actor.posY = ((rightTileY + 1) * GameCanvas.tileHeight - 1 - actor.hitBox[3])<<8;
					b = true;
				}
				else if (GameCanvas.getTileType(leftTileX,leftTileY - 1) == 6)
				{
					actor.posY=((leftTileY - 1) * GameCanvas.tileHeight - 1 - actor.hitBox[3] + leftOffset)<<8;
					b = true;
				}
				else
				{
					b = false;
				}
			}
			else if (GameCanvas.getTileType(rightTileX, rightTileY - 1) == 5)
			{
				actor.posY = ((rightTileY - 1) * GameCanvas.tileHeight - 1 - actor.hitBox[3] + rightOffset)<<8;
				b=true;
			}
			else if (GameCanvas.getTileType(leftTileX, leftTileY + 1) == 6)
			{
				actor.posY = ((leftTileY + 1) * GameCanvas.tileHeight - actor.hitBox[3] + leftOffset) << 8;
				b = true;
			}
			else if (GameCanvas.getTileType(leftTileX - 1, leftTileY) == 6)
			{
				actor.posY = ((leftTileY + 1) * GameCanvas.tileHeight - 1 - actor.hitBox[3])<<8;
				b = true;
			}
			else
			{
				b = false;
			}

			// A slope contact is reported as type 5. It skips the flat floor check, and checkWallY
			// then returns false, so vertical movement is not stopped.
			if (b)
			{
				wall=5;
				probeAhead = true;
			}
		}
		// Types 3, 4 and 20 run the same slope snapping with flags[0] reversed, whatever their
		// vertical speed.
		if (this.type == 4 || this.type == 3 || this.type == 20)
		{
			Actor actor = this;
			boolean slopeFlag = !actor.flags[0];
			int rightTileX = ((actor.posX >>8)+actor.hitBox[2]) / GameCanvas.tileWidth;
			int rightOffset = GameCanvas.tileWidth - 1 - ((actor.posX >>8) + actor.hitBox[2]) % GameCanvas.tileWidth;
			int rightTileY = ((actor.posY >>8) + (slopeFlag ? 1 : 0)) / GameCanvas.tileHeight;
			int leftTileX = ((actor.posX >>8)+actor.hitBox[0]) / GameCanvas.tileWidth;
			int leftOffset = ((actor.posX >>8) + actor.hitBox[0]) % GameCanvas.tileWidth;
			int leftTileY = ((actor.posY >>8) + (slopeFlag ? 0 : 1)) / GameCanvas.tileHeight;
			boolean b;
			if (GameCanvas.getTileType(rightTileX,rightTileY) == 5)
			{
				actor.posY=(rightTileY* GameCanvas.tileHeight - 1 - actor.hitBox[3]+ rightOffset)<<8;
				b = true;
			}
			else if (GameCanvas.getTileType(leftTileX, leftTileY) == 6)
			{
				if (!slopeFlag)
				{
					actor.posY = (leftTileY * GameCanvas.tileHeight - 1 - actor.hitBox[3] + leftOffset)<<8;
				}
				else
				{
					actor.posY = (leftTileY * GameCanvas.tileHeight - actor.hitBox[3] + leftOffset)<<8;
				}
				b = true;
			}
			else if (slopeFlag)
			{
				if (GameCanvas.getTileType(rightTileX, rightTileY + 1)  == 5)
				{
					actor.posY = ((rightTileY + 1) * GameCanvas.tileHeight - actor.hitBox[3] + rightOffset)<<8;
					b=true;
				}
				else if (GameCanvas.getTileType(rightTileX + 1, rightTileY) == 5)
				{
					actor.posY = ((rightTileY + 1) * GameCanvas.tileHeight - 1 - actor.hitBox[3])<<8;
					b = true;
				}
				else if (GameCanvas.getTileType(leftTileX,leftTileY - 1) == 6)
				{
					actor.posY=((leftTileY - 1) * GameCanvas.tileHeight - 1 - actor.hitBox[3] + leftOffset)<<8;
					b = true;
				}
				else
				{
					b = false;
				}
			}
			else if (GameCanvas.getTileType(rightTileX, rightTileY - 1) == 5)
			{
				actor.posY = ((rightTileY - 1) * GameCanvas.tileHeight - 1 - actor.hitBox[3] + rightOffset)<<8;
				b=true;
			}
			else if (GameCanvas.getTileType(leftTileX, leftTileY + 1) == 6)
			{
				actor.posY = ((leftTileY + 1) * GameCanvas.tileHeight - actor.hitBox[3] + leftOffset) << 8;
				b = true;
			}
			else if (GameCanvas.getTileType(leftTileX - 1, leftTileY) == 6)
			{
				actor.posY = ((leftTileY + 1) * GameCanvas.tileHeight - 1 - actor.hitBox[3])<<8;
				b = true;
			}
			else
			{
				b = false;
			}

			if (b)
			{
				wall=5;
				probeAhead = true;
			}
		}

		if (wall != 5)
		{
			for (int x = tileX1; x <= tileX2; x++)
			{
				wall = GameCanvas.getTileType(x, tileY);
				// Floors block on types 3 and 4; ceilings only on type 3.
				if (direction < 0 && wall != 3 || direction > 0 && wall != 3 && wall != 4) continue;
				if (direction == -1)
				{
					// Ceiling contact puts the box top at the tile's bottom boundary; floor
					// contact puts the box bottom one pixel above the tile.
					this.posY = ((tileY + 1) * GameCanvas.tileHeight - this.hitBox[1]) << 8;
				}
				else if (direction == 1)
				{
					this.posY = (tileY * GameCanvas.tileHeight - 1 - (this.hitBox[3])) << 8;
				}
				probeAhead=true;
				break;
			}
		}

		// After a scan that found nothing, wall holds the last column's type, so a probe records
		// the tile type under the right edge, which may be 0.
		if (probeAhead)
		{
			if (direction < 0)
			{
				this.ceilingType = wall;
			}
			else if (direction > 0)
			{
				this.groundType = wall;
			}
		}

		// Upward checks report only type 3; downward checks report type 3 or 4, and never a slope.
		if (direction == -1)
		{
			if (wall == 3)
			{
				return true;
			}
			return false;
		}

		if (wall >= 3 && wall <= 4) {
			return true;
		}

		return false;
	}

	// Keeps the player from walking through this actor; returns true when it was pushed back.
	private  boolean pushPlayer() {

		// An inactive actor, or the player of type 0 standing in state 0, is never pushed. The
		// bodies must also overlap vertically.
		if (!this.flags[3])
		{
			return false;
		}
		Actor target = LevelScene.sprites[0];
		if (target.state == 0 && target.type == 0)
		{
			return false;
		}
		if (this.posY + (this.hitBox[1] << 8) > target.posY + (target.hitBox[3] << 8))
		{
			return false;
		}
		if (this.posY + (this.hitBox[3] << 8) < target.posY + (target.hitBox[1] << 8))
		{
			return false;
		}
		// When this actor is to the right, the player's right edge is kept at this actor's left
		// edge. For example, this actor at 200 px with left -10 and a player right edge of 8 gives
		// a limit of 182 px.
		if (this.posX > target.posX)
		{
			int snapX = this.posX + ((this.hitBox[0] - target.getBounds()[2]) << 8);
			if (target.posX>snapX)
			{
				// A player more than 8 px past the limit moves back 8 px, and its own velocity is
				// cancelled for the tick. Closer than that it snaps to the limit.
				if (target.posX - snapX > 8 << 8)
				{
					target.posX -= (8 << 8) +target.velX;
				}
				else
				{
					target.posX = snapX;
				}
				// The wall check afterward keeps the pushed player from ending up inside a wall.
				target.checkWallX( -1, false);
				return true;
			}
		}
		else
		{
			int snapX = this.posX + ((this.hitBox[2] - target.getBounds()[0]) << 8);
			if (target.posX < snapX)
			{
				if (snapX - target.posX > 8 << 8)
				{
					target.posX+=(8 << 8)-target.velX;
				}
				else
				{
					target.posX = snapX;
				}

				target.checkWallX( 1, false);
				return true;
			}
		}
		return false;
	}

	/**
	 * Turns the actor into another type and enters newState. The third argument is not used.
	 */
	private  void setType( int newType, int newState, boolean spawnDelay2) {

		this.type = newType;
		// The type is mirrored into LevelScene.spriteTypeCodes for this slot before the images are
		// loaded.
		LevelScene.spriteTypeCodes[this.slot] = this.type;
		this.animation = LevelScene.sheets[newType];
		this.flipOffset = this.flags[0] ? -44 : 44;
		GameCanvas.loadNpcImages();
		this.animation.selectImage();
		// setState runs last, so the first frame, box and motion come from the new sheet.
		this.setState( newState, 1);
	}

	/**
	 * Adds a floating number at world point (x, y) in the first free record. The last argument is
	 * not used.
	 */
	private void showDamage(int damage, int x , int y, int sprite3slot) {

		this.damageNumbersActive=true;
		int free = 0;
		for (int i = 0; i < 16; i++)
		{
			if (this.damageNumbers[i * 6]==0 )
			{
				break;
			}
			free++;
		}

		// When the first free record is at index 15 or beyond the number is dropped, so at most 15
		// numbers float at once.
		if (free>= 15)
		{
			return;
		}
		int base= free * 6;
		this.damageNumbers[base]=damage;
		this.damageNumbers[base+1]=x;
		this.damageNumbers[base+2]=y;
		this.damageNumbers[base+3]=0;
		// Drift starts at 0 to 4 px with a speed of 0 to 5 px per call. For example 3002 starts 2
		// px off and moves 3 px left per call. Rise speed starts at 10, so the number climbs,
		// slows and falls.
		this.damageNumbers[base+4]=Math.abs(GameCanvas.random.nextInt() %5)+ Math.abs(GameCanvas.random.nextInt()% 6) * 1000;
		this.damageNumbers[base+5]=10;
	}
}
