/*
 * Runs one grid level: resetLevel builds the entity state from the loaded map, and updateGame,
 * called once per tick, advances timers, slides entities, finishes steps and then reads input.
 * Slot 0 is the input-driven player and slots 1 to 3 are followers; their cell, target cell,
 * facing, height and state live in parallel static arrays shared by every method. A select press
 * makes scanDirection cast a ray, and startMove turns its result into a slide that updateMovement
 * animates. Grabbed followers form a chain through bombSlots that ends at slot 0, and
 * setGhostTarget and countGhosts walk that chain.
 */
package unnamed;

final class GameScreen extends ResourceCanvas
{

	public static AudioPlayer audioPlayer;
	
	public static int frameCount;
	public static int scrollY;
	
    public static int animOffset;
	
	public static int hitCount;
	public static int fallSpeed2;
    public static int bonus;
    public static int stateCounter;
	
	public static int tileWidth;
	public static int tileHeight;
	public static int cursorWidth;
	public static int barHalfWidth;
	
	public static int barHalfHeight; 
	public static int animFrame2;
	
	public static int animPhase2;
	public static String errorLog = null;
	public static int rowHeight;
	public static int bannerY;
	
	public static int animCycleLength;
	public static int frameCounter = 0;
	public static int doorHeight;
	public static int baseX;
	public static int baseY;
	public static int[] barValues;
	public static int animTick;
	public static int branchChoice = -1;
	public static int bgOffsetBase;
	private static int musicTrack = 1;
	private static int maxLevel2 = 3;
	private static boolean hasCellTable;
	public static int animTick2 = 0; 
	public static int screenState = -1; 
	public static int currentZone;
	public static int currentWorld;
	public static int fadeStep;
	public static int drawCount;
	private static int bombItem;
	private static int deathAnim[];
	private static int dragX[];
	private static int enemyLinks[];
	private static int drawOrderTable[][];
	public static boolean fullScreen = false;
	private static int enabledRotation;
	/**
	 * Committed cell of each slot; colIds and colOffsets hold the cell it is heading to, and the
	 * two pairs differ while a step or slide is under way.
	 */
	public static int entityCol[];
	public static int entityRow[];
	public static int colIds[];
	public static int colOffsets[];
	public static int bestTimes[];
	/**
	 * Per-slot role: -1 unused (slot 0 also starts here), 0 free follower placed from tile 27, 1
	 * hit and waiting to be pulled in, 2 attached to the chain, 3 attached and bouncing until the
	 * startStamp countdown ends.
	 */
	public static int entityTarget[];
	public static int costs[];
	public static int colorA[];
	public static int actionState[];
	public static int alphaA[];
	public static int alphaB[];
	/**
	 * Chain links: for an attached follower, the slot it follows, where 0 means it follows the
	 * player directly; -1 marks an unlinked slot.
	 */
	public static int bombSlots[];
	/**
	 * Motion state per slot: 0 idle, 1 and 3 a reach and retract from the player, 2 a full slide;
	 * for the player it takes the exitCode of scanDirection.
	 */
	public static int entityActive[];
	/**
	 * doorXs is each slot's target height (heightAt of its target cell) and doorYs the shown
	 * height, which moveGhost eases toward it.
	 */
	public static int doorXs[];
	public static int doorYs[];
	public static int cursorRow;
	public static int cursorCol;
	/**
	 * Most recently attached follower, where chain walks start; 0 means no follower is attached.
	 * queueHead is the first one attached, the follower whose link is 0.
	 */
	public static int brushSize;
	public static int queueHead;
	public static int bounceHeight;
	public static int hintLevel;
	public static int energy;
	public static int homeX;
	public static int homeY;
	public static int ammo;
	private static long startStamp;
	/**
	 * Pixels still left in the current one-cell step, counted down in updateGame over 350 time
	 * units; tileStepB holds its start value and savedAnchorB that value shifted left by 10.
	 */
	private static int enemyCount;
	private static int savedAnchorB;
	private static int defaultDepth = 1;
	private static boolean wrapMode;
	private static int lifeCount;
	/**
	 * Length in pixels of the current reach or slide, set by startMove from a cell count.
	 */
	private static int slideTarget;
	private static int baseY2;
	private static int ghostSlide;
	private static boolean tileVisible;
	/**
	 * Cells the last scan travelled, copied into ammo for startMove.
	 */
	private static int tileStepA;
	private static int tileStepB;
	public static int facing;
	public static int dirCount = ResourceCanvas.cycleFrames.length;
	/**
	 * Last cell examined by scanDirection; updateMovement empties the overlay there and startMove
	 * uses it as the player's slide destination.
	 */
	private static int blinkTimer = 0;
	private static int blinkCount = 0;
	private static boolean blinkOn = false;
	/**
	 * Unit steps indexed by direction: 0 up (row minus one), 1 right, 2 down, 3 left; directionTo
	 * and alphaB use the same numbering.
	 */
	public static final int DIRS[][] = { 
			{ 0, -1 }, 
			{ 1, 0 }, 
			{ 0, 1 }, 
			{ -1, 0 } };
	public static int fallSpeed;
	public static int bounce;

	/**
	 * Scan outcome: 1 a stop, 2 an enterable overlay, 3 tile 27; exitFlag is the follow-up chain
	 * mode that updateGame copies into cursorRow.
	 */
	private static int exitCode;
    private static int exitFlag;

	public static int mapColumns;
	public static int mapRows;
	
	public static int bestLevel = -1;
	
	public static int currentLevel2 = -1;

	public static int moveProgress = 1;
	public static int collectedCount = 0;

	private static int cursorMode;
	private static int cursorRow2;
	private static int markerRow;
	public static byte cellOverlays[][];
	public static boolean exitRequested;
	private static int goalIndexA = -1;

	// start cell {column, row, world, previous level} used when entering from another level
	private static final int cellTables[][] = { 
				{ 2, 7, 0, 1 }, 
				{ 10, 13, 1, 0 }, 
				{ 3, 1, 1, 2 }, 
				{ 1, 1, 2, 1 }, 
				{ 21, 12, 2, 3 }, 
				{ 13, 11, 3, 2 }, 
				{ 13, 18, 3, 4 } };
	
	/**
	 * Rebuilds all per-level state; the map must be loaded before the scan reads itemAt and
	 * heightAt, and the followers copy the player's group only after the scan has set it.
	 */
	private void resetLevel(int p_id_id, int level_id) {
		int k;
		int i_num;
		int j_num;
		collectedCount = 0;
		animFrame2 = 0;
        animPhase2 = 0;
		exitRequested = false;
		currentLevel2 = level_id;
		loadLevelImage();
		loadLevel(p_id_id);
		initTileFrames();
		// Slots 0 to 3 start with no role, no link and no motion.
		for (k = 0; k < 4; k++) {
			entityTarget[k] = -1;
			bombSlots[k] = -1;
			colorA[k] = -1;
			actionState[k] = 0;
			entityActive[k] = 0;
		}
		brushSize = 0;
		cursorCol = 0;
		cursorRow = 0;
		queueHead = -1;
		bounceHeight = -1;
		startStamp = -1L;
		drawCount = -1;
		exitFlag = 0;
		cursorMode = -1;
		// Scan every cell: tiles 20 to 23 place the player, whose group costs[0] is the tile minus
		// 20, and each tile 27 places the next follower.
		for (j_num = 0; j_num < mapRows; j_num++) {
			for (i_num = 0; i_num < mapColumns; i_num++) {
				byte tile = itemAt(i_num, j_num); 
				// On maps with a cell table the overlay of every entity or item tile is emptied
				// first.
				if (hasCellTable && ((tile >= 24 && tile <= 26) || (tile >= 20 && tile <= 23) || tile == 27 || tile == 19 || (tile > 0 && tile <= 17))) {
					cellOverlays[i_num][j_num] = 0;
				}
				if (tile >= 20 && tile <= 23) {
					colIds[0] = i_num;
					entityCol[0] = i_num;
					colOffsets[0] = j_num;
					entityRow[0] = j_num;
					costs[0] = tile - 20;
					setSpritePos(0, entityCol[0] * tileWidth, entityRow[0] * tileHeight);
					centerCamera();
					resetCamera();
				}
				if (tile == 27) {
					// cursorCol serves as the follower counter here, so the first tile 27 fills
					// slot 1; it keeps the count after the scan.
					k = 1 + cursorCol;
					entityTarget[k] = 0;
					colIds[k] = i_num;
					entityCol[k] = i_num;
					colOffsets[k] = j_num;
					entityRow[k] = j_num;
					setSpritePos(k, entityCol[k] * tileWidth, entityRow[k] * tileHeight);
					doorXs[k] = doorYs[k] = heightAt(i_num, j_num);
					// Followers on the left half of the map face right (1), the others left (3).
					if (entityCol[k] < mapColumns / 2) {
						alphaB[k] = 1;
					} else {
						alphaB[k] = 3;
					}
					cursorCol++;
				}
			}
		}
		for (k = 1; k < entityTarget.length; k++) {
			costs[k] = costs[0];
		}
		// With a cell table the player's group is forced to 2 and its start cell comes from
		// cellTables instead of the map.
		if (hasCellTable) {
			costs[0] = 2;
			if (currentLevel2 != bestLevel && bestLevel != -1) {
				int l_num = 0;
				// The last row matching the previous level and current world wins, and row 0 is
				// used when none matches; e.g. arriving in world 1 from level 2 picks row 2, cell
				// {3, 1}.
				for (i_num = 0; i_num < cellTables.length; i_num++) {
					if (cellTables[i_num][3] == bestLevel && cellTables[i_num][2] == currentWorld) {
						l_num = i_num;
					}
				}
				colIds[0] = cellTables[l_num][0];
				entityCol[0] = cellTables[l_num][0];
				colOffsets[0] = cellTables[l_num][1];
				entityRow[0] = cellTables[l_num][1];
			} else {
				// On first entry, or when re-entering the same level, the fixed cell at column
				// musicTrack and row maxLevel2 is used.
				colIds[0] = musicTrack;
				entityCol[0] = musicTrack;
				colOffsets[0] = maxLevel2;
				entityRow[0] = maxLevel2;
			}
			setSpritePos(0, entityCol[0] * tileWidth,	entityRow[0] * tileHeight);
			centerCamera();
			resetCamera();

			// Each world owns three consecutive indexes, e.g. world 1 covers 3 to 5; those not
			// past goalIndexA are revealed.
			for (k = currentWorld * 3; k < (currentWorld + 1) * 3; k++) {
				if (k <= goalIndexA) {
					revealTile(k, false);
				}
			}
		}
		clearMarkers();
		computeTimeLimit();
		// Without a cell table the player faces right when starting in columns 0 to 3, else left.
		if (!hasCellTable) {
			if (entityCol[0] < 4) {
				alphaB[0] = 1;
			} else {
				alphaB[0] = 3;
			}
		}
		lifeCount = getLevelBonus();
		tileVisible = false;
		entityActive[0] = 0;
		enabledRotation = 0;
		doorXs[0] = doorYs[0] = heightAt(entityCol[0], entityRow[0]);
		// Remember this level so the next resetLevel can pick the matching entry cell.
		bestLevel = currentLevel2;
		for (k = 0; k < 4; k++) {
			drawOrderTable[k][0] = k;
			drawOrderTable[k][1] = bestTimes[k];
		}
		resetCamera();
	}

	private void moveGhost(int k) {
		// Unused and free followers are skipped; the player passes while its role is -1.
		if (entityTarget[k] == -1 && k > 0 || entityTarget[k] == 0) {
			return;
		}
		
		// ease the displayed height towards the target height
		if (doorXs[k] > doorYs[k]) {
			doorYs[k] += 2;
			if (doorYs[k] > doorXs[k]) {
				doorYs[k] = doorXs[k];
			}
		} else if (doorXs[k] < doorYs[k]) {
			doorYs[k] -= 2;
			if (doorYs[k] < doorXs[k]) {
				doorYs[k] = doorXs[k];
			}
		}
		
		if (entityActive[k] != 0) {
			return;
		}
		
		// During a step, j is the pixels already covered, so the sprite sits j pixels from the old
		// cell toward the target; the cell difference is -1, 0 or 1.
		if (enemyCount > 0) {
			int j = tileStepB - enemyCount;
			setSpritePos(k, entityCol[k] * tileWidth	+ (colIds[k] - entityCol[k]) * j,
					entityRow[k] * tileHeight + (colOffsets[k] - entityRow[k]) * j);
			return;
		}
		
		// Step finished: commit the target cell, clear the step timers and fire the triggers tied
		// to the player's target cell.
		if (entityCol[k] != colIds[k] || entityRow[k] != colOffsets[k]) {
			int m_num;
			int l_num;
			if (hasCellTable && (m_num = findPairIndex(currentWorld,
					colIds[0], colOffsets[0])) != -1) {
				// drawCount keeps the pair index of the cell reached; an index past goalIndexA
				// runs setupItem(0, 0).
				drawCount = m_num;
				if (drawCount > goalIndexA) {
					setupItem(0, 0);
				}
			}
			enemyCount = -1;
			savedAnchorB = -1;
			defaultDepth = 1;
			entityCol[k] = colIds[k];
			entityRow[k] = colOffsets[k];
			setSpritePos(k, entityCol[k] * tileWidth,
					entityRow[k] * tileHeight);
			if ((l_num = findTripleIndex(currentZone, colIds[0],
					colOffsets[0])) != -1) {
				enemyLinks[0] = itemSpots[l_num][3];
				setupItem(6, 0);
			}
			if (hasCellTable
					&& (findTripleIndexAlt(currentWorld, entityCol[0],
							entityRow[0]) != -1 || findCellIndex(currentWorld,
							entityCol[0], entityRow[0]) != -1)) {
				setMenuLabels(2, 0);
			}
		}
	}

	
	/**
	 * Distance is fixed point with 10 fraction bits: (moveProgress << 10) / period * (lifeCount *
	 * tileWidth) >> 10, so one cell takes period / lifeCount time units. E.g. lifeCount 2,
	 * tileWidth 16, period 250 and moveProgress 250 give 1024 * 32 >> 10 = 32 pixels, two cells.
	 */
	private void updateMovement() {
		if (allIdle()) {
			return;
		}
		int k = 0;
		int i_num = 0;
		
		// The highest-numbered active slot drives the animation, or slot 0 if no other is active.
		for (i_num = 0; i_num < 4; i_num++) {
			if (entityActive[i_num] != 0) {
				k = i_num;
			}
		}
		
		// Base period per cell: 125 for the player, 100 for a follower, times lifeCount.
		if (k == 0) {
			i_num = 125 * lifeCount;
		} else {
			i_num = 100 * lifeCount;
		}
		
		// Outward phase: baseY2 grows up to slideTarget, and on arrival the outcome depends on the
		// motion state.
		if(tileVisible) {
			int j_num; 
			moveProgress = (int) (moveProgress + ResourceCanvas.timestampC); 
			j_num = (moveProgress << 10) / i_num * (lifeCount * tileWidth);
			baseY2 = j_num >> 10;
			if (baseY2 >= slideTarget) {
				baseY2 = slideTarget;
				tileVisible = false;
				moveProgress = 1;
				// State 2: for a follower, the slot returned by findBombSlot is sent toward home.
				if (entityActive[k] == 2) {
					int l_num;
					if (k >= 1 && (l_num = findBombSlot(k)) != -1) {
						setGhostTarget(l_num, homeX, homeY);
					}
					if (k != 0) {
						return;
					}
				} else if (entityActive[0] == 3) {
					cellOverlays[blinkTimer][blinkCount] = 0;
					for (int ghost = 1; ghost < entityTarget.length; ghost++) {
						if (entityCol[ghost] == blinkTimer && entityRow[ghost] == blinkCount) {
							entityTarget[ghost] = 1;
							audioPlayer.play(13 + ResourceCanvas.randomInt(1), false);
							return;
						}
					}
					return;
				} else if (wrapMode) {
					audioPlayer.play(11, false);
					return;
				} 
				audioPlayer.play(-1, false);
				return;
			}
		} else {
			
			// Inward phase of state 2: the slot itself slides along its facing at half speed (250
			// or 200 per cell).
			if (entityActive[k] == 2) {
				int l_num;
				if (k == 0) {
					l_num = 250 * lifeCount;
				} else {
					l_num = 200 * lifeCount;
				}
				moveProgress = (int) (moveProgress + ResourceCanvas.timestampC);
				ghostSlide = ((moveProgress << 10) / l_num * (lifeCount * tileWidth)) >> 10;
				setSpritePos(k, entityCol[k] * tileWidth + DIRS[alphaB[k]][0] * ghostSlide, entityRow[k] * tileHeight + DIRS[alphaB[k]][1] * ghostSlide);
				// Arrival commits the cell. In bounce mode each arrival adds one, and reaching
				// countGhosts() starts the 1700 countdown; otherwise the player collects the item
				// under it and free followers take over its group.
				if (ghostSlide >= slideTarget) {
					ghostSlide = 0;
					entityActive[k] = 0;
					entityCol[k] = colIds[k];
					entityRow[k] = colOffsets[k];
					if (bounceHeight != -1) {
						bounceHeight++;
						entityTarget[k] = 3;
						if (bounceHeight == countGhosts()) {
							startStamp = 1700L;
						}
					} else {
						alphaA[k] = 0;
						colorA[k] = costs[k];
						if (k == 0) {
							costs[0] = tileVariant(itemAt(entityCol[0], entityRow[0]));
							collectItemAt(entityCol[0], entityRow[0]);
							
							if (collectedCount < selectedCell()) {
								audioPlayer.play(15 + ResourceCanvas.randomInt(8), false);
							} else {
								audioPlayer.play(14 + ResourceCanvas.randomInt(1), false);
							}
							for (int k_num = 1; k_num < entityTarget.length; k_num++) {
								if (entityTarget[k_num] == 0) {
									alphaA[k_num] = 0;
									colorA[k_num] = costs[k_num];
									costs[k_num] = costs[0];
								}
							}
						} else if (findBombSlot(k) == -1) {
							cursorRow = 0;
						}
						if (findBombSlot(k) == -1 || cursorRow != 2) {
							updateSolvable();
						}
					}
					setSpritePos(k, entityCol[k] * tileWidth,	entityRow[k] * tileHeight);
				}
				return;
			} else {
				// While a role 1 follower is being dragged, retraction uses the slower 250 or 200
				// period.
				for (int l_num = 1; l_num < entityTarget.length; l_num++) {
					if (entityTarget[l_num] == 1) {
						if (k == 0) {
							i_num = 250 * lifeCount;
						} else {
							i_num = 200 * lifeCount;
						}
					}
				}
				moveProgress = (int) (moveProgress + ResourceCanvas.timestampC);
				int dEl = (moveProgress << 10) / i_num * (lifeCount * tileWidth);
				baseY2 = slideTarget - (dEl >> 10);
				// Retraction done: the first role 1 follower is placed on the player's cell and
				// becomes the chain front, so brushSize points to it and its link to the previous
				// front.
				if (baseY2 < 0 && entityActive[0] != 0) {
					entityActive[0] = 0;
					for (int ghost = 1; ghost < entityTarget.length; ghost++) {
						if (entityTarget[ghost] != 1) {
							continue;
						}
						entityTarget[ghost] = 2;
						colIds[ghost] = entityCol[ghost] = entityCol[0];
						colOffsets[ghost] = entityRow[ghost] = entityRow[0];
						setSpritePos(ghost, entityCol[ghost] * tileWidth, entityRow[ghost] * tileHeight);
						doorXs[ghost] = doorYs[ghost] = heightAt(entityCol[ghost], entityRow[ghost]);
						bombSlots[ghost] = brushSize;
						if (brushSize == 0) {
							queueHead = ghost;
						}
						brushSize = ghost;
						alphaA[ghost] = 0;
						colorA[ghost] = costs[ghost];
						costs[ghost] = costs[0];
						break;
					}
					updateSolvable();
				}
			}
		}
	}

	/**
	 * Counts chain members plus the player by walking links from brushSize to 0; e.g. followers 1
	 * then 2 attached give brushSize 2, bombSlots[2] 1, bombSlots[1] 0, so the result is 3.
	 */
	private static int countGhosts() {
		int k = 1;
		for (int i_num = brushSize; i_num != 0; i_num = bombSlots[i_num]) {
			k++;
		}
		return k;
	}

	/**
	 * Chain size an overlay needs: 2, 3 or 4 for tiles 24, 25 and 26, else 1.
	 */
	private static int pelletValue(int k) {
		switch (k) {
		case 26: // '\032'
			return 4;

		case 25: // '\031'
			return 3;

		case 24: // '\030'
			return 2;
		}
		return 1;
	}

	/**
	 * An overlay can be taken if it is not 0 or 19, its group matches the player's costs[0] (group
	 * 4 on either side acts as a wildcard), and i_num, the chain size, meets pelletValue; e.g.
	 * tile 25 needs the player plus two followers.
	 */
	private static boolean canEnter(int k, int i_num) {
		if (k == 19 || k == 0) {
			return false;
		}
		if (tileGroup(k) != costs[0] && tileGroup(k) != 4 && costs[0] != 4) {
			return false;
		}
		if (i_num >= pelletValue(k)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Casts a ray from cell (k, i_num) in direction j_num for up to lifeCount cells and leaves the
	 * outcome in tileStepA, exitCode, exitFlag, hintLevel and energy instead of returning it;
	 * raised tracks whether the ray runs on the upper level.
	 */
	private static void scanDirection(int k, int i_num, int j_num, int startLives) {
		byte raised = 0;
		byte startTile;
		// Ramp tiles 5 to 8 face direction tile minus 5; starting on one counts as raised only
		// when leaving in its facing.
		if (isSolidType(startTile = tileAt(k, i_num))) {
			if (startTile == 5) {
				if (j_num == 0) {
					raised = 1;
				} else {
					raised = 0;
				}
			}
			if (startTile == 7) {
				if (j_num == 2) {
					raised = 1;
				} else {
					raised = 0;
				}
			}
			if (startTile == 6) {
				if (j_num == 1) {
					raised = 1;
				} else {
					raised = 0;
				}
			}
			if (startTile == 8) {
				if (j_num == 3) {
					raised = 1;
				} else {
					raised = 0;
				}
			}
		} else {
			raised = isBlockTile(startTile);
		}
		for (int l_num = 0; l_num < lifeCount; l_num++) {
			// Probe the cell l_num + 1 steps out; leaving the map stops after l_num cells.
			int cellX = k + (l_num + 1) * DIRS[j_num][0];
			int cellY = i_num + (l_num + 1) * DIRS[j_num][1];
			blinkTimer = cellX;
			blinkCount = cellY;
			if (blinkTimer < 0 || blinkCount < 0 || blinkTimer >= mapColumns
					|| blinkCount >= mapRows) {
				tileStepA = l_num;
				exitCode = 1;
				exitFlag = 0;
				return;
			}
			byte tile = tileAt(blinkTimer, blinkCount);
			int entered = 0;
			if (isSolidType(tile)) {
				// A ramp facing the travel direction lifts a low ray (entered marks that cell),
				// and one facing the opposite way drops a high ray; e.g. tile 5 (up) gives
				// opposite (0 + 2) % 4 = 2 (down).
				int opposite = (tile - 5 + 2) % 4;
				if (raised == 0 && j_num == tile - 5) {
					raised = 1;
					entered = 1;
				} else if (raised == 1 && j_num == opposite) {
					raised = 0;
				}
			} else if (raised == 0
					&& (isBlockTile(tile) == 1 || tile == 11 || tile == 12 || tile == 13)) {
				// Reached when the ray is low and meets a block tile or tile 11 to 13: it stops
				// before that cell.
				tileStepA = l_num;
				exitCode = 1;
				exitFlag = 0;
				return;
			}
			byte overlay;
			// Overlays count only on the ray's current level, or on the cell just climbed onto.
			if ((overlay = cellOverlays[blinkTimer][blinkCount]) != 0 && overlay != 19
					&& (raised == isBlockTile(tile) || entered == 1)) {
				if (overlay == 27) {
					tileStepA = l_num + 1;
					exitCode = 3;
					exitFlag = 0;
					return;
				}
				if (canEnter(overlay, startLives)) {
					tileStepA = l_num + 1;
					exitCode = 2;
					hintLevel = k;
					energy = i_num;
					// With followers attached, a large overlay starts bounce mode (exitFlag 2); a
					// plain one gets exitFlag 1 only if every step from the start cell along the
					// player's facing up to the hit cell is steppable, else exitFlag 2.
					if (brushSize != 0) {
						if (pelletValue(overlay) > 1) {
							bounceHeight = 0;
						} else {
							bounceHeight = -1;
							int px = hintLevel;
							int py = energy;
							int nx;
							int ny;
							boolean clear;
							// walk towards the target cell while every step stays open
							do {
								nx = px + DIRS[alphaB[0]][0];
								ny = py + DIRS[alphaB[0]][1];
								clear = canStepBetween(nx, ny, px, py);
								px = nx;
								py = ny;
							} while ((nx != blinkTimer || ny != blinkCount) && clear);
							if (clear) {
								exitFlag = 1;
								return;
							}
						}
						exitFlag = 2;
					}
					return;
				}
				tileStepA = l_num;
				exitCode = 1;
				exitFlag = 0;
				return;
			}
		}

		// Nothing hit within range: the ray travels the full lifeCount cells as a stop.
		tileStepA = lifeCount;
		exitCode = 1;
		exitFlag = 0;
	}
	
    /**
     * Bounce physics while deathAnim[0] is -1: fallSpeed is the height and bounce the velocity,
     * lowered by 350 each call. On the ground the velocity flips and keeps 35 percent; a rebound
     * below 525 ends with changeState(1), e.g. landing at -1000 gives 350, which settles.
     */
    private void updateDeath() {
        blinkOn = true;
        if (deathAnim[0] == -1) {
            if (fallSpeed > 0)
                fullScreen = true;
            if (fallSpeed != 0 || bounce != 0) {
                fallSpeed += bounce;
                bounce -= 350;
            }
            if (fallSpeed <= 0) {
                bounce = -bounce;
                bounce = bounce * 35 / 100;
                fallSpeed = 0;
                if (bounce > 0 && bounce < 525) {
                    bounce = 0;
                    changeState(1);
                }
            }
        }
    }
	
	/**
	 * Starts a one-cell step of slot k to (i_num, j_num): sets its target height and facing and
	 * arms the step countdown with the tile width for horizontal moves or the tile height
	 * otherwise.
	 */
	private static void setGhostTarget(int k, int i_num, int j_num) {
		colIds[k] = i_num;
		colOffsets[k] = j_num;
		doorXs[k] = heightAt(colIds[k], colOffsets[k]);
		alphaB[k] = directionTo(entityCol[k], entityRow[k], colIds[k], colOffsets[k]);
		if (colIds[k] != entityCol[k]) {
			enemyCount = tileWidth;
		}
		else {
			enemyCount = tileHeight;
		}
		tileStepB = enemyCount;
		savedAnchorB = enemyCount << 10;
		defaultDepth = 1;
		// followers in the chain step onto the cell of the one ahead of them
		for (int l_num = brushSize; l_num != k; l_num = bombSlots[l_num]) {
			if (manhattan(entityCol[l_num], entityRow[l_num],
					entityCol[bombSlots[l_num]], entityRow[bombSlots[l_num]]) > 1) {
				continue;
			}
			colIds[l_num] = entityCol[bombSlots[l_num]];
			colOffsets[l_num] = entityRow[bombSlots[l_num]];
			doorXs[l_num] = heightAt(colIds[l_num], colOffsets[l_num]);
			alphaB[l_num] = directionTo(entityCol[l_num], entityRow[l_num],
					colIds[l_num], colOffsets[l_num]);
		}

		// Player steps also fire cell-table triggers for the cells left and entered; leaving a
		// cell-index or pair cell for one without sets deathAnim[0] to 2.
		if (k == 0) {
			doorXs[0] = heightAt(i_num, j_num);
			if (hasCellTable) {
				if (findTripleIndexAlt(currentWorld, entityCol[0], entityRow[0]) != -1
						|| findCellIndex(currentWorld, entityCol[0], entityRow[0]) != -1) {
					HostGame.canvas.setMenuLabels(-1, 0);
				}
				if (findCellIndex(currentWorld, i_num, j_num) != -1) {
					bombItem = findCellIndex(currentWorld, i_num, j_num);
					HostGame.canvas.setupItem(1, 0);
				}
				if (findCellIndex(currentWorld, i_num, j_num) == -1 && findCellIndex(currentWorld, entityCol[0], entityRow[0]) != -1) {
					deathAnim[0] = 2;
				}
				int fromPair = findPairIndex(currentWorld, entityCol[0], entityRow[0]);
				int toPair = findPairIndex(currentWorld, colIds[0], colOffsets[0]);
				if (fromPair != -1 && toPair == -1) {
					deathAnim[0] = 2;
				}
			}
		}
	}
	
	
	/**
	 * Per-tick driver: timers first, then updateMovement and moveGhost, then chain or input
	 * handling, which runs only when no step is counting down and dragX[0] is not 6.
	 */
	private void updateGame() {
		// startStamp counts down the 1700 bounce pause; at zero the player collects its cell item,
		// bouncing followers return to role 2 and chain mode resets.
		if (startStamp > 0L) {
			startStamp -= ResourceCanvas.timestampC;
			if (startStamp <= 0L) {
				cursorMode = 0;
				cursorRow2 = entityCol[0];
				markerRow = entityRow[0];
				alphaA[0] = 0;
				colorA[0] = costs[0];
				costs[0] = tileVariant(itemAt(entityCol[0], entityRow[0]));
				collectItemAt(entityCol[0], entityRow[0]);
				entityTarget[0] = -1;
				for (int k = 1; k < 4; k++) {
					if (entityTarget[k] == 3) {
						entityTarget[k] = 2;
					}
				}
				cursorRow = 0;
				updateSolvable();
				audioPlayer.play( 23 + ResourceCanvas.randomInt(1), false);
			}
		}
		// Step countdown: after defaultDepth time units the pixels left are tileStepB scaled by 1
		// - defaultDepth/350, e.g. width 16 at 175 gives (16384 - 8192) >> 10 = 8.
		if (enemyCount > 0) {
			defaultDepth = (int) (defaultDepth + ResourceCanvas.timestampC);
			int j = (defaultDepth << 10) / 350 * savedAnchorB;
			enemyCount = savedAnchorB - (j >> 10);
			enemyCount >>= 10;
		}
		// facing cycles through 0 to dirCount - 1, one step per tick.
		facing++;
		if (facing >= dirCount) {
			facing = 0;
		}
		
		updateMovement();
		
		for (int k = 0; k < 4; k++) {
			moveGhost(k);
		}
		if (enemyCount <= 0 && dragX[0] != 6) {
			// cursorRow 1: the first follower walks one cell at a time toward the player's target
			// until adjacent, or heads to home when it shares neither row nor column with it.
			if (cursorRow == 1) {
				if (manhattan(entityCol[queueHead], entityRow[queueHead], colIds[0], colOffsets[0]) <= 1) {
					cursorRow = 0;
					return;
				}
				if (!tileVisible) {
					if (entityCol[queueHead] != colIds[0] && entityRow[queueHead] != colOffsets[0]) {
						setGhostTarget(queueHead, homeX, homeY);
						return;
					}
					int dir = directionTo(entityCol[queueHead], entityRow[queueHead], colIds[0], colOffsets[0]);
					setGhostTarget(queueHead, entityCol[queueHead] + DIRS[dir][0], entityRow[queueHead] + DIRS[dir][1]);
					return;
				}
			} else if (cursorRow == 2) {
				if ((entityCol[queueHead] != homeX || entityRow[queueHead] != homeY) && (entityCol[queueHead] != colIds[0] || entityRow[queueHead] != colOffsets[0]) && !tileVisible) {
					setGhostTarget(queueHead, homeX, homeY);
				}
				if (allIdle()) {
					int ghost = queueHead;
					do {
						if (entityCol[ghost] == homeX && entityRow[ghost] == homeY) {
							alphaB[ghost] = directionTo(entityCol[ghost], entityRow[ghost], colIds[0], colOffsets[0]);
							entityActive[ghost] = 2;
							startMove(ghost, ammo);
							return;
						}
					} while ((ghost = findBombSlot(ghost)) != -1);
					return;
				}
 			} else if (allIdle()) {
				// Select casts from the player's cell along its facing with the chain size and
				// starts the resulting reach or slide.
				if (isSelectPressed() && !hasCellTable) {
				    scanDirection(entityCol[0], entityRow[0], alphaB[0], countGhosts());
					homeX = hintLevel;
					homeY = energy;
					ammo = tileStepA;
					entityActive[0] = exitCode;
					cursorRow = exitFlag;
					startMove(0, ammo);
					return;
				}
				int dirSel;
 				if ((dirSel = getPressedKey()) == -1) {
					enabledRotation = 0;
					return;
				}
				// Pressing the facing direction steps one cell onto an empty or tile 19 cell; any
				// other direction only turns the player.
				if (dirSel == alphaB[0]) {
					if (enabledRotation <= 0) {
						int nx = entityCol[0] + DIRS[dirSel][0];
						int ny = entityRow[0] + DIRS[dirSel][1];
						byte tile = itemAt(nx, ny);
						if (canStepBetween(nx, ny, entityCol[0], entityRow[0]) && (tile == 0 || tile == 19)) {
							setGhostTarget(0, nx, ny);
							return;
						}
						return;
					}
					enabledRotation--;
					return;
				}
				alphaB[0] = dirSel;
				enabledRotation = 0;
			}
		}
	}

	private static boolean allIdle() {
		for (int i_num = 0; i_num < 4; i_num++) {
			if (entityActive[i_num] != 0) {
				return false;
			}
		}

		return true;
	}

	private static int manhattan(int i_num, int j_num, int k_num, int l_num) {
		return Math.abs(i_num - k_num) + Math.abs(j_num - l_num);
	}

	/**
	 * Direction from the first cell to the second, preferring the horizontal axis; the same cell
	 * gives 2 (down).
	 */
	private static int directionTo(int i_num, int j_num, int k_num, int l_num) {
		if (i_num > k_num) {
			return 3;
		}
		if (i_num < k_num) {
			return 1;
		}
		if (j_num > l_num) {
			return 0;
		}
		return 2;
	}

	/**
	 * Converts a cell count into slideTarget along the slot's facing and starts the outward phase
	 * with progress reset.
	 */
	private static void startMove(int k, int i_num) {
		switch (alphaB[k]) {
		case 3: // '\003'
		case 1: // '\001'
			slideTarget = i_num * tileWidth;
			break;

		case 0: // '\0'
		case 2: // '\002'
			slideTarget = i_num * tileHeight;
			break;
		}
		tileVisible = true;
		moveProgress = 1;
		baseY2 = 0;
		// State 2 slides the player to the last scanned cell and a follower to the player's cell.
		if (entityActive[k] == 2) {
			if (k == 0) {
				colIds[k] = blinkTimer;
				colOffsets[k] = blinkCount;
			} else {
				colIds[k] = entityCol[0];
				colOffsets[k] = entityRow[0];
			}
			doorXs[k] = heightAt(colIds[k], colOffsets[k]);
			ghostSlide = 0;
			return;
		}
		
		if (entityActive[k] == 3) {
			doorXs[k] = heightAt(colIds[k], colOffsets[k]);
			ghostSlide = 0;
			return;
		} 

		// A stop short of full range adds half a tile and sets wrapMode, which picks sound 11 when
		// the reach ends.
		if (entityActive[k] == 1) {
			if (i_num < lifeCount) {
				slideTarget += tileHeight / 2;
				wrapMode = true;
				return;
			}
			wrapMode = false;
		}
	}


}
