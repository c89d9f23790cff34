/*
 * Runs the moving objects of a scrolling scene, each picked by an integer type. Type 0 steers a
 * shared camera toward one or two focus objects, and the other types are sprites. The constructor
 * loads a sprite sheet and computes baseY, a ground line for that sheet. Each tick the caller runs
 * update, which advances position, velocity, state and animation frame for that type, and then
 * draw, which subtracts the shared cameraX and places objects at baseY - posY. Much of the state
 * is static and so shared by every instance, including the camera, the counters and the particle
 * table.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * posY is a height above the ground line: positive velY moves an object up on screen, and posY
 * below 0 means it has landed.
 */
final class AnimObj
{
	/**
	 * Must be set through setGame before any instance of type 1..6 is constructed, since those
	 * constructors load their images through it.
	 */
	public static GameScreen game;
	public Image sprite;
	public int posX;
	public int posY;
	public int baseY;
	public int velX;
	public int velY;
	/**
	 * frame is the tile index handed to drawTile; for types 1 to 3 the constructor divides the
	 * sheet height by the same row count (8 or 11) that draw passes.
	 */
	public int frame;
	public int objType;
	public int objState;
	public int tickCount;
	/**
	 * Four-entry cycles indexed by position bands: posX % 30 * 4 / 30 changes index every 7 or 8
	 * pixels, and posX % 21 * 4 / 21 every 5 or 6, relying on x not being negative.
	 */
	public static final int[] flapFrames = {2, 0, 2, 1};
	public static final int[] walkFrames = {1, 2, 3, 2};
	public static final int[] bobFrames = {0, 2, 0, 3};
	/**
	 * Every type 6 column reuses these six x/y offsets, so all columns share one scatter pattern,
	 * each shifted 100 pixels.
	 */
	private static final int[][] particleOffsets = {
		{7, 7}, {41, -3}, {33, 28}, {61, 22}, {9, 43}, {54, 48}
	};
	/**
	 * Accumulates frameDelta for type 3 state 8; it is static, so every type 3 object in that
	 * state advances the same timer.
	 */
	public static long frameTimer;
	public static AnimObj primaryFocus;
	public static AnimObj secondaryFocus;
	/**
	 * World x shown at the screen's left edge; every draw subtracts it, and only the type 0 update
	 * writes it.
	 */
	public static int cameraX;
	public static int cameraOffset;
	/**
	 * A type 1 object draws trailCount baby tiles behind it, trailSpacing apart and shifted a
	 * further trailLag left, at height trailY.
	 */
	public static int trailCount;
	public static int trailLag;
	public static int walkerOffset;
	public static int trailY;
	public static int trailSpacing;
	public static int swayFrame;
	public static int blinkFrame;
	public static int fillProgress;
	public static int eaterWidth;
	public static int eaterHeight;
	public static int sparkFrameHeight;
	public static int triggerMoverType;
	public static Image splashImage;
	/**
	 * Shared particle table: type 1 state 9 uses columns 0..4 (x, height, x speed, y speed, tile
	 * or -1 once swallowed), type 5 moves the first particleCount rows, and type 6 uses column 2
	 * as tile or -1 and column 3 as a divisor. This class never allocates it, so it must be
	 * assigned before those types use it.
	 */
	public static int particleCount;
	public static int swallowedCount;
	public static int[][] particles;
	public static Image babyImage;
	public static Image sparkImage;
	public static Image blinkImage;
	public static Image swayImage;
	public static boolean showWalker;
	public static boolean trailCatchingUp;
	public static int triggerAnchorType;
	public static int triggerOffset;
	public static int triggerState = -1;
	public static int babyFrameHeight;

	public static void setGame(GameScreen screen)
	{
		game = screen;
	}

	/**
	 * startX is read only by type 6; posX starts at 0 for every type. Type 4 needs sparkImage and
	 * sparkFrameHeight set beforehand.
	 */
	public AnimObj(int type, int startX)
	{
		System.out.println(new StringBuffer().append("AnimObj constructor: ").append(type).toString());
		this.objType = type;
		switch (type)
		{
		case 0:
			return;
		case 1:
			this.sprite = game.getImage(52);
			// Ground line: canvas height, minus the status bar, minus the image at 31 + 5 *
			// currentWorld, minus one frame, e.g. 320 - 20 - 40 - 256 / 8 = 228.
			this.baseY = ((ResourceCanvas.canvasHeight - ResourceCanvas.statusBarHeight) - GameScreen.images[31 + 5*GameScreen.currentWorld].getHeight()) - this.sprite.getHeight() / 8;
			return;
		case 2:
			this.sprite = game.getImage(53);
			this.baseY = ((ResourceCanvas.canvasHeight - ResourceCanvas.statusBarHeight) - GameScreen.images[31 + 5*GameScreen.currentWorld].getHeight()) - this.sprite.getHeight() / 11;
			return;
		case 3:
			this.sprite = game.getImage(66);
			this.baseY = ((ResourceCanvas.canvasHeight - ResourceCanvas.statusBarHeight) - GameScreen.images[31 + 5*GameScreen.currentWorld].getHeight()) - this.sprite.getHeight() / 11;
			// Type 3 stores its frame size in static fields so type 6 draw can aim at it.
			eaterWidth = this.sprite.getWidth();
			eaterHeight = this.sprite.getHeight() / 11;
			return;
		case 4:
			this.sprite = sparkImage;
			this.baseY = ((ResourceCanvas.canvasHeight - ResourceCanvas.statusBarHeight) - GameScreen.images[31 + 5*GameScreen.currentWorld].getHeight()) - sparkFrameHeight;
			return;
		case 5:
			this.sprite = game.getImage(55 + GameScreen.currentWorld);
			this.baseY = ((ResourceCanvas.canvasHeight - ResourceCanvas.statusBarHeight) - GameScreen.images[31 + 5*GameScreen.currentWorld].getHeight()) - this.sprite.getHeight();
			System.out.println(new StringBuffer().append("Loading Giant Fruit image ID = 55").append(GameScreen.currentWorld).append(", (nWorld = ").append(GameScreen.currentWorld).append(")").toString());
			return;
		case 6:
			this.sprite = game.getImage(65);
			this.baseY = ((ResourceCanvas.canvasHeight - ResourceCanvas.statusBarHeight) - GameScreen.images[31 + 5*GameScreen.currentWorld].getHeight()) - this.sprite.getHeight();
			ResourceCanvas.SetSeed(1234567890L);
			// 6 columns of 6 particles each, 100 pixels apart
			for (int slot = 0; slot < 6 * 6; ++slot)
			{
				int column = slot / 6;
				int offsetIndex = slot % 6;
				// Slot 8 is column 1 with offset 2, so x = startX + 100 + 33 and y = baseY + 28;
				// column 2 becomes the tile chosen in draw.
				this.particles[slot][0] = startX + column * 100 + this.particleOffsets[offsetIndex][0];
				this.particles[slot][1] = baseY + this.particleOffsets[offsetIndex][1];
				this.particles[slot][2] = ResourceCanvas.randomInt(8);
			}
			return;
		default:
			System.out.println(new StringBuffer().append("ERROR: AnimObj() - no image defined for this object type ").append(type).toString());
			return;
		}
	}

	public final void update()
	{
		switch (this.objType)
		{
		case 0:
			// State 2 freezes the camera, state 0 snaps to the target every tick, and state 1
			// eases toward it.
			if (this.objState == 2)
			{
				break;
			}
			int target;
			if (this.secondaryFocus == null)
			{
				// With no secondaryFocus the camera centres on the primaryFocus's middle, e.g.
				// posX 300, width 40, screen 240 gives 300 + 20 - 120 = 200 before cameraOffset.
				target = this.primaryFocus.posX + this.primaryFocus.sprite.getWidth() / 2 - ResourceCanvas.canvasWidth / 2 + this.cameraOffset;
			}
			else
			{
				// With two neighbours the camera centres between their midpoints; primaryFocus
				// must be non-null in both branches.
				target = (this.primaryFocus.posX + this.secondaryFocus.posX) / 2 + (this.primaryFocus.sprite.getWidth() + this.secondaryFocus.sprite.getWidth()) / 4 - ResourceCanvas.canvasWidth / 2 + this.cameraOffset;
			}
			if (this.objState == 0)
			{
				this.cameraX = target;
				break;
			}
			if (this.objState == 1)
			{
				int delta;
				// Inside 4 pixels either way the camera snaps and returns to state 0; the smallest
				// step is 2, so it never overshoots. Otherwise it moves by quantizeStep, e.g. a
				// delta of 25 moves 4 pixels.
				if ((delta = target - this.cameraX) < 5 && delta > -5)
				{
					this.objState = 0;
					this.cameraX = target;
					break;
				}
				this.cameraX += quantizeStep(delta);
			}
			break;
		case 1:
			switch (this.objState)
			{
			case 0:
				// The idle pose refreshes only when animIndex is 0; showThrowPose is cleared at
				// once, so frame 3 lasts one such tick before frame 2 returns.
				if (GameScreen.animIndex == 0)
					if (GameScreen.showThrowPose)
					{
						this.frame = 3;
						GameScreen.showThrowPose = false;
						return;
					}
					else
					{
						this.frame = 2;
						return;
					}
				break;
			case 1:
				this.posX += this.velX;
				this.posY += this.velY;
				if (this.velX < 0)
				{
					// Leftward motion adds 5 to use rows 5 onward, e.g. posX 40 gives 40 % 30 =
					// 10, 10 * 4 / 30 = 1, flapFrames[1] = 0, so frame 5.
					this.frame = 5 + this.flapFrames[posX % 30 * this.flapFrames.length / 30];
					return;
				}
				this.frame = flapFrames[posX % 30 * this.flapFrames.length / 30];
				break;
			case 2:
				// Gravity of one unit per tick; landing clamps to the ground, stops motion and
				// returns to state 0.
				--this.velY;
				this.posX += this.velX;
				this.posY += this.velY;
				if (this.posY < 0)
				{
					this.objState = 0;
					this.posY = 0;
					this.velX = 0;
					this.velY = 0;
				}
				this.frame = 3;
				return;
			case 9:
				// Each tick emits one particle until the table is full, then only moves the live
				// ones. A type 3 object and the type 2 objects looked up by index % 3 must exist.
				// When that type 2 object shows frame 7, the x speed is 3, 5 or 7 and the lift 5;
				// otherwise both come from randomInt.
				AnimObj eater = GameScreen.findFirstSprite(3);
				if (this.particleCount < this.particles.length)
				{
					this.frame = 4;
					this.particles[this.particleCount][0] = this.posX + GameScreen.itemFrameWidth / 3;
					this.particles[this.particleCount][1] = this.posY;
					this.particles[this.particleCount][4] = ResourceCanvas.randomInt(4);
					if (GameScreen.findSprite(2, this.particleCount % 3).frame == 7)
					{
						this.particles[this.particleCount][2] = 3 + 2 * (this.particleCount % 3);
						this.particles[this.particleCount][3] = 5;
					}
					else
					{
						this.particles[this.particleCount][2] = 5 + ResourceCanvas.randomInt(4);
						this.particles[this.particleCount][3] = 6 + ResourceCanvas.randomInt(4);
					}
					++this.particleCount;
				}
				else
				{
					this.frame = 2;
				}
				for (int index = 0; index < this.particleCount; ++index)
				{
					if (this.particles[index][4] != -1)
					{
						--this.particles[index][3];
						this.particles[index][0] += this.particles[index][2];
						this.particles[index][1] += this.particles[index][3];
						// Particles bounce, keeping two thirds of their speed reversed: -9 becomes
						// 6, while -1 or 0 stops them.
						if (this.particles[index][1] < 0)
						{
							this.particles[index][1] = 0;
							if (this.particles[index][3] > -2)
							{
								this.particles[index][3] = 0;
							}
							else
							{
								this.particles[index][3] = - this.particles[index][3] * 2 / 3;
							}
						}
						// While the eater shows frame 7, any particle at or past its x is
						// swallowed. swallowedCount also counts particles caught in the other
						// branch. Once it reaches the table size, state 9 ends and the eater is
						// set to frame 6.
						if (eater.frame == 7)
						{
							if (this.particles[index][0] >= eater.posX)
							{
								this.particles[index][4] = -1;
								++this.swallowedCount;
								System.out.println(new StringBuffer().append("nNumSwallowed = ").append(this.swallowedCount).toString());
								if (this.swallowedCount >= this.particles.length)
								{
									this.objState = 0;
									eater.frame = 6;
								}
							}
						}
						else
						{
							AnimObj baby = GameScreen.findSprite(2, index % 3);
							if (this.particles[index][0] > baby.posX)
							{
								System.out.println(new StringBuffer().append("anParticle[").append(index).append("][1] = ").append(this.particles[index][1]).append(", nFruitH = ").append(GameScreen.itemFrameHeight).toString());
								this.particles[index][4] = -1;
								++this.swallowedCount;
							}
						}
					}
				}
				return;
			default:
				System.out.println(new StringBuffer().append("ERROR: no update function implemented for this object, nType = ").append(this.objType).append(", nState = ").append(this.objState).toString());
				break;
			}
			break;
		case 2:
			switch (this.objState)
			{
			case 0:
				return;
			case 1:
				this.posX += this.velX;
				this.posY += this.velY;
				// posX 17 gives 17 % 21 * 4 / 21 = 3, so frame bobFrames[3] = 3.
				this.frame = bobFrames[posX % 21 * this.bobFrames.length / 21];
				break;
			case 2:
				// While babyInFlight is set and inSweetSpot is not, upward speed is held at 8 instead of
				// decaying, so the baby glides.
				if (GameScreen.babyInFlight && !GameScreen.inSweetSpot && this.velY <= 8)
					this.velY = 8;
				else
					--this.velY;
				this.posX += this.velX;
				this.posY += this.velY;
				if (this.posY < 0)
				{
					this.objState = 0;
					this.posY = 0;
					this.velX = 0;
					this.velY = 0;
					this.frame = 6;
					return;
				}
				// While airborne the frame alternates between 4 and 10 with the shared animIndex.
				if (GameScreen.animIndex == 0)
				{
					this.frame = 4;
					return;
				}
				this.frame = 10;
				return;
			case 3:
				// Toggles between frames 8 and 9 every 5 ticks.
				++this.tickCount;
				if (this.tickCount >= 5)
				{
					this.tickCount = 0;
					if (this.frame == 8)
						this.frame = 9;
					else
						this.frame = 8;
				}
				break;
			default:
				System.out.println(new StringBuffer().append("ERROR: no update function implemented for this baby state -> ").append(this.objState).toString());
				break;
			}
			break;
		case 3:
			switch (this.objState)
			{
			case 1:
				this.posX += this.velX;
				this.posY += this.velY;
				// A stopped object shows frame 0, and leftward motion adds 7 to select the second
				// set of rows.
				if (this.velX == 0)
				{
					this.frame = 0;
				}
				else
				{
					this.frame = walkFrames[posX % 30 * this.walkFrames.length / 30];
				}
				if (this.velX < 0)
				{
					this.frame += 7;
					return;
				}
				break;
			case 4:
				return;
			case 6:
				// fillProgress and blinkFrame are static; fillProgress also pulls the type 6
				// particles toward the eater in draw.
				++this.fillProgress;
				++this.blinkFrame;
				if (this.blinkFrame >= 3)
					this.blinkFrame = 0;
				this.frame = 7;
				return;
			case 7:
				++this.swayFrame;
				if (this.swayFrame >= 4)
					this.swayFrame = 0;
				this.frame = 7;
				return;
			case 8:
				// Every 250 units of accumulated frameDelta the frame advances; once it reaches 4
				// it alternates between 4 and 5.
				this.frameTimer += ResourceCanvas.frameDelta;
				if (this.frameTimer >= 250)
				{
					this.frameTimer = 0;
					++this.frame;
					if (this.frame >= 6)
					{
						this.frame = 4;
						return;
					}
				}
				break;
			default:
				return;
			}
			break;
		case 4:
			return;
		case 5:
			// fruitShake decays by one each tick, and draw lowers the fruit image by its current
			// value.
			if (GameScreen.fruitShake > 0)
				--GameScreen.fruitShake;
			switch (this.objState)
			{
			case 2:
				--this.velY;
				this.posX += this.velX;
				this.posY += this.velY;
				if (this.posY < 0)
				{
					// The fruit bounces like the particles but also loses its x speed; impacts of
					// -1 or 0 end the motion in state 0.
					if (this.velY > -2)
					{
						this.objState = 0;
						this.posY = 0;
						this.velX = 0;
						this.velY = 0;
					}
					else
					{
						this.posY = 0;
						this.velX = 0;
						this.velY = - this.velY * 2 / 3;
					}
				}
				break;
			}
			// Splash particles get gravity but no ground check.
			for (int index = 0; index < this.particleCount; ++index)
			{
				--this.particles[index][3];
				this.particles[index][0] += this.particles[index][2];
				this.particles[index][1] += this.particles[index][3];
			}
			return;
		default:
			break;
		}
	}

	// Camera step size grows with the distance to the target
	private static int quantizeStep(int distance)
	{
		// Bands of 10 pixels: a distance of 0..9 gives 2, 10..19 gives 3, and 60 or more gives 8;
		// the sign is restored at the end.
		int negative;
		if (distance < 0)
		{
			negative = 1;
			distance = -distance;
		}
		else
		{
			negative = 0;
		}
		int step;
		if (distance < 10)
		{
			step = 2;
		}
		else if (distance < 20)
		{
			step = 3;
		}
		else if (distance < 30)
		{
			step = 4;
		}
		else if (distance < 40)
		{
			step = 5;
		}
		else if (distance < 50)
		{
			step = 6;
		}
		else if (distance < 60)
		{
			step = 7;
		}
		else
		{
			step = 8;
		}
		if (negative != 0)
		{
			return -step;
		}
		return step;
	}

	public final void draw(Graphics graphics)
	{
		switch (this.objType)
		{
		case 0:
			return;
		case 1:
			// State 9 particles are drawn before the body so the body overlaps them; rows whose
			// column 4 is -1 are skipped.
			if (this.objState == 9)
				for (int index = 0; index < this.particles.length; ++index)
				{
					if (this.particles[index][4] != -1)
					{
						System.out.println(new StringBuffer().append("Drawing particle ").append(index).toString());
						ResourceCanvas.drawTile(graphics, this.particles[index][0] - this.cameraX, this.baseY - this.particles[index][1], 1, 4, 0, this.particles[index][4], this.sparkImage);
					}
				}
			ResourceCanvas.drawTile(graphics, this.posX - this.cameraX, this.baseY - this.posY, 1, 8, 0, this.frame, this.sprite);
			for (int trail = 0; trail < this.trailCount; ++trail)
			{
				// Trail entry n sits (n + 1) * trailSpacing + trailLag left of the owner and takes
				// its frame from its own x, so the entries bob out of step; e.g. posX 200, spacing
				// 30, lag 0 gives entries at 170 and 140.
				int trailX = this.posX - (trail + 1) * this.trailSpacing - this.trailLag;
				this.frame = this.bobFrames[trailX % 21 * this.bobFrames.length / 21];
				ResourceCanvas.drawTile(graphics, trailX - this.cameraX, this.trailY - this.posY, 1, 11, 0, this.frame, this.babyImage);
			}
			if (this.showWalker)
			{
				int walkerX = this.posX + this.walkerOffset - this.cameraX;
				// The walker frame uses the same 21-pixel banding as the trail, offset by 100.
				int walkerFrame = ((100 + this.walkerOffset) % 21 * this.bobFrames.length / 21);
				ResourceCanvas.drawTile(graphics, walkerX, this.trailY - this.posY, 1, 11, 0, this.bobFrames[walkerFrame], this.babyImage);
				return;
			}
			break;
		case 2:
			ResourceCanvas.drawTile(graphics, this.posX - this.cameraX, this.baseY - this.posY, 1, 11, 0, this.frame, this.sprite);
			return;
		case 3:
			// State 6 draws a 3-row blink sheet 30 pixels left, and state 7 draws a 4-column sway
			// sheet a quarter of its width left, both beneath the body.
			if (this.objState == 6)
				ResourceCanvas.drawTile(graphics, this.posX - this.cameraX - 30, this.baseY - this.posY, 1, 3, 0, this.blinkFrame, this.blinkImage);
			else if (this.objState == 7)
				ResourceCanvas.drawTile(graphics, this.posX - this.cameraX - this.swayImage.getWidth() / 4, this.baseY - this.posY, 4, 1, this.swayFrame, 0, this.swayImage);
			ResourceCanvas.drawTile(graphics, this.posX - this.cameraX, this.baseY - this.posY, 1, 11, 0, this.frame, this.sprite);
			return;
		case 4:
			ResourceCanvas.drawTile(graphics, this.posX - this.cameraX, this.baseY - this.posY, 1, 4, 0, 0, this.sprite);
			return;
		case 5:
			// Anchor 20 is TOP | LEFT; fruitShake pushes the image down while it decays.
			graphics.drawImage(this.sprite, this.posX - this.cameraX, this.baseY - this.posY + GameScreen.fruitShake, 20);
			for (int index = 0; index < this.particleCount; ++index)
			{
				graphics.drawImage(this.splashImage, this.particles[index][0] - this.cameraX, this.baseY - this.particles[index][1], Graphics.HCENTER | Graphics.VCENTER);
			}
			break;
		case 6:
			for (int column = 0; column < 6; ++column)
			{
				// Six copies, 100 pixels apart, line up with the particle columns built in the
				// constructor.
				ResourceCanvas.drawTile(graphics, this.posX - this.cameraX + column * 100, this.baseY - this.posY, 1, 1, 0, 0, this.sprite);
			}
			AnimObj eater = GameScreen.findFirstSprite(3);
			// Aim point inside the eater: a third across and three quarters down after removing
			// one item frame, e.g. eaterWidth 60 and itemFrameWidth 24 give eater.posX + 12.
			int targetX = eater.posX + ((this.eaterWidth - GameScreen.itemFrameWidth) * 1 / 3);
			int targetY = eater.baseY - eater.posY + ((this.eaterHeight - GameScreen.itemFrameHeight) * 3 / 4);
			for (int index = 0; index < 6 * 6; ++index)
			{
				if (this.particles[index][2] != -1)
				{
					int drawX = this.particles[index][0];
					int drawY = this.particles[index][1];
					if (this.fillProgress > 0)
					{
						// Linear pull toward the target: x 100, target 300, column 3 = 20 and
						// progress 5 give 100 + 200 * 5 / 20 = 150. Within 5 pixels of targetX the
						// particle is marked -1 and never drawn again.
						drawX += (targetX - drawX) * this.fillProgress / this.particles[index][3];
						drawY += (targetY - drawY) * this.fillProgress / this.particles[index][3];
						if (drawX >= targetX - 5)
						{
							this.particles[index][2] = -1;
							continue;
						}
					}
					// Tiles 0..3 come from the spark sheet; 4..7 draw a baby frame instead, frame
					// 6 for every third slot and frame 0 for the rest.
					if (this.particles[index][2] < 4)
					{
						ResourceCanvas.drawTile(graphics, drawX - this.cameraX, drawY, 1, 4, 0, this.particles[index][2], this.sparkImage);
					}
					else
					{
						int tileFrame;
						if (index % 3 == 0)
						{
							tileFrame = 6;
						}
						else
						{
							tileFrame = 0;
						}
						ResourceCanvas.drawTile(graphics, drawX - this.cameraX, drawY, 1, 11, 0, tileFrame, this.babyImage);
					}
				}
			}
			return;
		default:
			System.out.println("ERROR: no drawing function implemented for this object type");
			break;
		}
	}
}
