/*
 * Renders and queries a tile board. A level's resource bytes are loaded into per-cell type and
 * overlay grids, and the lookup helpers read those grids with bounds checks that return 0 or false
 * off the map. Each frame, drawFrame runs updateAndDrawBoard and then drawBoard. drawBoard walks
 * the rows top to bottom and interleaves up to four entities, ordered by sortDrawOrder, with
 * items, markers, signs and a blast animation, so lower rows overdraw higher ones. drawBackground
 * paints sky bands, parallax strips, ground, clouds and effects. Almost all state is static and
 * shared, so loadLevel must allocate the grids before any drawing or initTileFrames runs.
 */
package unnamed;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends BaseCanvas {

	public static int levelIndex;
	public static int frameCount;
	public static int scrollY;
	public static int animOffset;
	public static int hitCount;
	public static int fallSpeed2;
	public static int bonus;
	public static int lifeCount;
	public static boolean soundOn2 = false;
	public static int tileWidth;
	public static int tileHeight;
	public static int animTick;
	public static int animStep;
	public static int sparkleOffsetX;
	public static int boardScrollY;
	public static int animFrame2;
	public static int animPhase2;
	public static int barHalfHeight;
	public static int arenaWidth;
	public static int rowHeight;
	public static int animCycleLength;
	public static int bannerY = 0;
	public static int lastTouchY = -1;
	public static Image[] bgLayers;
	public static int groundWidth;
	public static int groundY;
	public static int[] layerWidths;
	public static Vector effects;
	public static int branchChoice = -1;
	public static int scrollX;
	public static int bgOffsetBase;
	private static boolean showMarkers;
	public static int screenState = -1;
	public static int coinCount;
	public static int currentZone;
	public static int currentWorld;
	public static int bestScore;
	public static boolean soundOn;
	public static int fadeStep;
	public static int cellSize;
	public static String headerText;
	public static String footerText;

	private static int[] deathState;

	/**
	 * Sprite sheets are addressed by fixed slots, for example 6 for items, 8 for the three bonus
	 * items, 9 for stars, 16 for the sparkle and 17 for the blast.
	 */
	public static Image[] images = new Image[69];

	/**
	 * Four rows of {entity index, vertical sort key}, which sortDrawOrder reorders in place and
	 * drawBoard reads by slot.
	 */
	private static int[][] drawOrderTable;
	/**
	 * Indexed by entity number 0..3. drawBoard sets a flag when it draws that entity and clears
	 * all four at the end of the frame, so no entity is drawn twice.
	 */
	private static boolean[] drawnFlags;
	public static boolean fullScreen = false;
	/**
	 * True only while drawBackground calls drawHud and the two panel painters.
	 */
	private boolean inBackgroundPass = false;

	public static int[] entityCol;
	public static int[] entityRow;
	public static int[] targetCol;
	public static int[] targetRow;
	public static int[] entityPosX;
	public static int[] entityPosY;
	public static int[] entityTarget;
	public static int[] costs;
	public static int[] entityState;
	public static int[] entityLayer;
	public static int[] entityActive;
	public static int bounceHeight;
	public static int bounceStep;
	public static int moveRange;
	public static int pieceWidth;
	public static int pieceHeight;
	public static int mapColumns;
	public static int mapRows;
	public static int currentLevel2 = -1;
	public static int[] rowMetrics = new int[3];
	/**
	 * Maps a tile type (0..13) to an index into rowMetrics. For example, type 3 gives index 2, so
	 * cells of that type are lifted by rowMetrics[2].
	 */
	public static int[] stepTable = { 0, 0, 0, 2, 2, 1, 1, 1, 1, 0, 0, 0, 0, 0 };
	public static int collectedCount = 0;
	/**
	 * -1 means no blast is playing. Otherwise it counts ticks 0..34, and blastFrame / 7 selects
	 * frames 0..4, each shown for seven ticks.
	 */
	private static int blastFrame;
	private static int blastCol;
	private static int blastRow;
	public static int animTick8;
	/**
	 * Wraps at twice animCycleLength, which is the period of the item wobble wave in drawBoard.
	 */
	private static int animCounter = 0;
	public static byte[] bestScores2;
	public static byte[] bestTimes2;
	public static byte[] frameSums;
	public static byte[] frameCounts;
	public static byte[][] cellTypes;
	public static byte[][] cellOverlays;
	public static byte[][] mapRowsC;
	public static byte[][] cellState;
	public static byte[][] cellTimers;
	public static int boardOffsetX = (tileWidth - barHalfWidth) / 2;
	private static int goalIndexA = -1;
	private static int goalIndexB = -1;
	/**
	 * Each row holds {column, row, world, ...}. Only the first three values are read here, to
	 * place a sparkle when the world matches.
	 */
	private static final int[][] cellTripleTable = {
		{2, 7, 0, 1},
		{10, 13, 1, 0},
		{3, 1, 1, 2},
		{1, 1, 2, 1},
		{21, 12, 2, 3},
		{13, 11, 3, 2},
		{13, 18, 3, 4}
	};
	public static Image bannerImage;
	public static Image barImageOff;
	public static Image barImage;

	private static void drawBoard(Graphics graphics)
	{
		// The bonus-item sheet stacks three frames vertically, so one item is a third of the image
		// height.
		int itemHeight = images[8].getHeight() / 3;
		// bounceStep alternates 0,1, so the item under entity 0 rises by bounceHeight on every
		// other frame.
		bounceStep++;
		if (bounceStep > 1)
		{
			bounceStep = 0;
		}
		// Cycles 0..7 to pick one of the eight sparkle frames in images[16].
		animTick8 = (animTick8 + 1) % 8;
		sortDrawOrder();
		for (int row = 0; row < mapRows; row++)
		{
			// Bottom edge of this row in screen space. For example, row 2 with tileHeight 16 and
			// boardScrollY 10 gives 3*16-10 = 38.
			int rowY = (row + 1) * tileHeight - boardScrollY;
			// entities that belong to this row (moving ones by their target, resting ones by their pixel position)
			for (int slot = 0; slot < 4; slot++)
			{
				// An active entity is drawn early in its target row when moving down. It is also
				// drawn early when it rests on its target in state 2 and this row lies moveRange
				// rows above or below it. An inactive entity is drawn when its sort key falls
				// strictly inside the previous row's pixel span (never on row 0), and only if it
				// is entity 0 or has a target.
				if (entityActive[drawOrderTable[slot][0]] != 0
						? targetRow[drawOrderTable[slot][0]] > entityRow[drawOrderTable[slot][0]] && targetRow[drawOrderTable[slot][0]] == row
						|| (moveRange + entityRow[drawOrderTable[slot][0]] == row || entityRow[drawOrderTable[slot][0]] - moveRange == row)
						&& entityCol[drawOrderTable[slot][0]] == targetCol[drawOrderTable[slot][0]]
						&& entityRow[drawOrderTable[slot][0]] == targetRow[drawOrderTable[slot][0]]
						&& entityState[drawOrderTable[slot][0]] == 2
						: drawOrderTable[slot][1] > (row - 1) * tileHeight && drawOrderTable[slot][1] < row * tileHeight && row != 0
						&& (drawOrderTable[slot][0] == 0 || entityTarget[drawOrderTable[slot][0]] != -1))
				{
					drawEntity(graphics, drawOrderTable[slot][0]);
					drawnFlags[drawOrderTable[slot][0]] = true;
				}
			}
			for (int col = 0; col < mapColumns; col++)
			{
				int x = col * tileWidth;
				byte item = cellOverlays[col][row];
				int wobble = 0;
				// Sprites on raised tiles are shifted up by the tile's step height so they sit on
				// its surface.
				int height = heightAt(col, row);
				if (item == 19)
				{
					// Clips to the board width and to the screen height minus the scratchB strip,
					// which the same clip is used for in every board draw.
					graphics.setClip(0, scrollY, mapColumns * tileWidth, BaseCanvas.counterB - BaseCanvas.scratchB);
					BaseCanvas.drawTile(graphics, x + sparkleOffsetX, rowY - height, 1, 8, 0, animTick8, images[16]);
				}
				else if (item > 0 && item < 18 || item >= 24 && item <= 26)
				{
					if (isAnimatedTile(item))
					{
						// triangle wave between -animCycleLength and 0
						int phase = (animCounter + col + row) % (animCycleLength * 2);
						if (phase > animCycleLength)
						{
							phase = animCycleLength * 2 - phase;
						}
						wobble = phase - animCycleLength;
					}
					if (item >= 24 && item <= 26)
					{
						int itemY = (row + 1) * tileHeight - itemHeight - height;
						int drawY = itemY;
						// Only the bonus item that entity 0 stands on bounces.
						if (entityCol[0] == col && entityRow[0] == row)
						{
							drawY -= bounceHeight * bounceStep * 1;
						}
						graphics.setClip(0, scrollY, mapColumns * tileWidth, BaseCanvas.counterB - BaseCanvas.scratchB);
						BaseCanvas.drawTile(graphics, x + boardOffsetX + wobble, drawY, 1, 3, 0, item - 24, images[8]);
					}
					else if (item == 17)
					{
						// Item 17 uses a three-frame strip advanced by advanceFrame.
						BaseCanvas.drawTileClipped(graphics, x + boardOffsetX + wobble, rowY - height, 3, 1, animFrame2, 0, images[7]);
					}
					else
					{
						// Items 1..16 sit in a 4x4 sheet. For example, item 6 gives frameCol 1 and
						// frameRow 1.
						int frameCol = (item - 1) % 4;
						int frameRow = (item - 1 - frameCol) / 4;
						graphics.setClip(0, scrollY, mapColumns * tileWidth, BaseCanvas.counterB - BaseCanvas.scratchB);
						BaseCanvas.drawTile(graphics, x + boardOffsetX + wobble, rowY - height, 4, 4, frameRow, frameCol, images[6]);
					}
				}
				// col serves only as a counter, so each of the world's nine stars (index col +
				// currentWorld*9) is tested once per row.
				if (col < 9 && showMarkers && starPositions[col + currentWorld * 9][1] == row)
				{
					int starFrame;
					// Frame 0 shows nothing recorded, 2 shows both best values equal to frameSums
					// and frameCounts, and 1 shows partial progress.
					if (bestScores2[col + currentWorld * 9] == 0 && bestTimes2[col + currentWorld * 9] == 0)
					{
						starFrame = 0;
					}
					else if (bestScores2[col + currentWorld * 9] == frameSums[col + currentWorld * 9]
							&& bestTimes2[col + currentWorld * 9] == frameCounts[col + currentWorld * 9])
					{
						starFrame = 2;
					}
					else
					{
						starFrame = 1;
					}
					graphics.setClip(0, scrollY, mapColumns * tileWidth, BaseCanvas.counterB - BaseCanvas.scratchB);
					BaseCanvas.drawTile(graphics, starPositions[col + currentWorld * 9][0] * tileWidth + (tileWidth - pieceWidth) / 2,
							starPositions[col + currentWorld * 9][1] * tileHeight + (tileHeight - pieceHeight) / 2
							- heightAt(starPositions[col + currentWorld * 9][0], starPositions[col + currentWorld * 9][1]), 1, 3, 0, starFrame,
							images[9]);
				}
				// Three keys per world. A key shows frame 1 once goalIndexA has reached its index.
				if (col < 3 && showMarkers && keyPositions[col + currentWorld * 3][1] == row)
				{
					int keyFrame;
					if (goalIndexA >= col + currentWorld * 3)
					{
						keyFrame = 1;
					}
					else
					{
						keyFrame = 0;
					}
					graphics.setClip(0, scrollY, mapColumns * tileWidth, BaseCanvas.counterB - BaseCanvas.scratchB);
					BaseCanvas.drawTile(graphics, keyPositions[col + currentWorld * 3][0] * tileWidth + (tileWidth - images[10].getWidth()) / 2,
							keyPositions[col + currentWorld * 3][1] * tileHeight + (tileHeight - images[10].getHeight() / 2) / 2
							- heightAt(keyPositions[col + currentWorld * 3][0], keyPositions[col + currentWorld * 3][1]), 1, 2, 0, keyFrame, images[10]);
				}
				if (col < cellTripleTable.length && showMarkers && cellTripleTable[col][2] == currentWorld && cellTripleTable[col][1] == row)
				{
					graphics.setClip(0, scrollY, mapColumns * tileWidth, BaseCanvas.counterB - BaseCanvas.scratchB);
					BaseCanvas.drawTile(graphics, cellTripleTable[col][0] * tileWidth + sparkleOffsetX,
							cellTripleTable[col][1] * tileHeight - heightAt(cellTripleTable[col][0], cellTripleTable[col][1]), 1, 8, 0, animTick8, images[16]);
				}
			}
			// Any exception thrown below is swallowed and only ends the rest of this row's late
			// pass. Later rows are still drawn.
			try
			{
				for (int sign = 0; sign < signPositions.length; sign++)
				{
					if (signPositions[sign][0] == currentZone && signPositions[sign][2] == row)
					{
						graphics.setClip(0, scrollY, mapColumns * tileWidth, BaseCanvas.counterB - BaseCanvas.scratchB);
						graphics.drawImage(images[11], signPositions[sign][1] * tileWidth,
								signPositions[sign][2] * tileHeight - heightAt(signPositions[sign][1], signPositions[sign][2]), 20);
					}
				}
				// entities not yet drawn in this frame
				for (int slot = 0; slot < 4; slot++)
				{
					// In screenState 0, entity 0 is drawn in this late pass only when fullScreen
					// is set. Other entities fall through to the general rule.
					if (screenState == 0 && drawOrderTable[slot][0] == 0)
					{
						if (fullScreen && !drawnFlags[drawOrderTable[slot][0]])
						{
							// When the target cell holds item 19, the entity is drawn in its
							// target row. Otherwise it is drawn in its current row.
							if (cellOverlays[targetCol[drawOrderTable[slot][0]]][targetRow[drawOrderTable[slot][0]]] == 19
									&& row == targetRow[drawOrderTable[slot][0]])
							{
								drawEntity(graphics, drawOrderTable[slot][0]);
								drawnFlags[drawOrderTable[slot][0]] = true;
							}
							else if (row == entityRow[drawOrderTable[slot][0]])
							{
								drawEntity(graphics, drawOrderTable[slot][0]);
								drawnFlags[drawOrderTable[slot][0]] = true;
							}
						}
					}
					else if ((drawOrderTable[slot][0] == 0 || entityTarget[drawOrderTable[slot][0]] != -1) && !drawnFlags[drawOrderTable[slot][0]])
					{
						if (cellOverlays[targetCol[drawOrderTable[slot][0]]][targetRow[drawOrderTable[slot][0]]] == 19
								&& row == targetRow[drawOrderTable[slot][0]])
						{
							drawEntity(graphics, drawOrderTable[slot][0]);
							drawnFlags[drawOrderTable[slot][0]] = true;
						}
						else if (row == entityRow[drawOrderTable[slot][0]])
						{
							drawEntity(graphics, drawOrderTable[slot][0]);
							drawnFlags[drawOrderTable[slot][0]] = true;
						}
					}
				}
				// The blast advances one tick each time its row is drawn. drawBackground also
				// advances the same counter when it plays the blast.
				if (row == blastRow && blastFrame != -1)
				{
					BaseCanvas.drawTileClipped(graphics, blastCol * tileWidth + (tileWidth - images[17].getWidth()) / 2,
							blastRow * tileHeight + (tileHeight - images[17].getHeight() / 7) / 2 - heightAt(blastCol, blastRow), 1, 7, 0, blastFrame / 7, images[17]);
					blastFrame++;
					if (blastFrame >= 35)
					{
						blastFrame = -1;
					}
				}
			}
			catch (Exception ex)
			{
			}
		}
		// Slots 0..3 double as entity numbers here, because drawnFlags is indexed by entity.
		for (int slot = 0; slot < 4; slot++)
		{
			drawnFlags[slot] = false;
		}
	}

	// bubble sort of the draw order by vertical position, then layer, then the player first
	private static void sortDrawOrder()
	{
		// Three swaps apply: a larger sort key moves later; at the same pixel position a lower
		// layer moves later; and entity 0 moves after another entity at the same position, so it
		// is painted over it. Each comparison sets swapped, so whether another pass runs depends
		// on the final comparison, slot 2 against slot 3.
		int swapped = 1;
		while (swapped == 1)
		{
			for (int slot = 0; slot < 3; slot++)
			{
				if (drawOrderTable[slot][1] > drawOrderTable[slot + 1][1])
				{
					int entity = drawOrderTable[slot][0];
					int posY = drawOrderTable[slot][1];
					drawOrderTable[slot][0] = drawOrderTable[slot + 1][0];
					drawOrderTable[slot][1] = drawOrderTable[slot + 1][1];
					drawOrderTable[slot + 1][0] = entity;
					drawOrderTable[slot + 1][1] = posY;
					swapped = 1;
				}
				else if (entityPosY[drawOrderTable[slot][0]] == entityPosY[drawOrderTable[slot + 1][0]]
						&& entityPosX[drawOrderTable[slot][0]] == entityPosX[drawOrderTable[slot + 1][0]]
						&& entityLayer[drawOrderTable[slot][0]] < entityLayer[drawOrderTable[slot + 1][0]])
				{
					int entity = drawOrderTable[slot][0];
					int posY = drawOrderTable[slot][1];
					drawOrderTable[slot][0] = drawOrderTable[slot + 1][0];
					drawOrderTable[slot][1] = drawOrderTable[slot + 1][1];
					drawOrderTable[slot + 1][0] = entity;
					drawOrderTable[slot + 1][1] = posY;
					swapped = 1;
				}
				else if (entityPosY[drawOrderTable[slot][0]] == entityPosY[drawOrderTable[slot + 1][0]]
						&& entityPosX[drawOrderTable[slot][0]] == entityPosX[drawOrderTable[slot + 1][0]]
						&& drawOrderTable[slot][0] < drawOrderTable[slot + 1][0] && drawOrderTable[slot][0] == 0)
				{
					int entity = drawOrderTable[slot][0];
					int posY = drawOrderTable[slot][1];
					drawOrderTable[slot][0] = drawOrderTable[slot + 1][0];
					drawOrderTable[slot][1] = drawOrderTable[slot + 1][1];
					drawOrderTable[slot + 1][0] = entity;
					drawOrderTable[slot + 1][1] = posY;
					swapped = 1;
				}
				else
				{
					swapped = 0;
				}
			}
		}
	}

	private static void drawFrame(Graphics graphics)
	{
		// State is updated before the board is painted, so drawBoard sees this frame's positions.
		updateAndDrawBoard(graphics);
		drawBoard(graphics);
	}

	/**
	 * Returns 0 for any cell off the map.
	 */
	private static byte tileAt(int col, int row)
	{
		if (col < mapColumns && col >= 0 && row >= 0 && row < mapRows)
		{
			return cellTypes[col][row];
		}
		else
			return 0;
	}

	/**
	 * Returns a byte flag rather than a boolean because canStepBetween compares the flags of two
	 * cells for equality.
	 */
	private static byte isBlockTile(byte type)
	{
		if(type == 3 || type == 4)
			return 1;
		else
			return 0;
	}

	private static byte blockFlagAt(int col, int row)
	{
		if (col < mapColumns && col >= 0 && row >= 0 && row < mapRows)
		{
			byte tile;
			return isBlockTile(tile = tileAt(col, row));
		}
		else
			return 0;
	}

	private static int heightAt(int col, int row)
	{
		if (col < mapColumns && col >= 0 && row >= 0 && row < mapRows)
		{
			byte tile = tileAt(col, row);
			// For example, type 3 gives rowMetrics[2]. Cells off the map have no height.
			return rowMetrics[stepTable[tile]];
		}
		else
			return 0;
	}

	/**
	 * Tests a move from (x2,y2) to (x1,y1). A move is refused when the cells are the same, the
	 * destination is off the map, or the destination type is 9 to 13.
	 */
	private static boolean canStepBetween(int x1, int y1, int x2, int y2)
	{
		byte fromTile = tileAt(x2, y2);
		byte toTile = tileAt(x1, y1);
		byte fromFlag = blockFlagAt(x2, y2);
		byte toFlag = blockFlagAt(x1, y1);
		int dir = directionTo(x2, y2, x1, y1);
		if (x1 == x2 && y1 == y2) return false;
		if (x1 < mapColumns && x1 >= 0 && y1 >= 0 && y1 < mapRows)
		{
			if (toTile == 9 || toTile == 10) return false;
			if (toTile == 11 || toTile == 12 || toTile == 13) return false;
			// From a type-3/4 cell onto a type 5..8 cell, the move is allowed only along one
			// direction, (toTile-3)%4. For example, type 7 allows only direction 0.
			if (fromFlag == 1 && isSolidAt(x1, y1))
			{
				int facing;
				if ((facing = (toTile - 5 + 2) % 4) == dir) return true;
				return false;
			}
			// From a type 5..8 cell onto a type-3/4 cell, the move is allowed only in direction
			// fromTile-5.
			if (toFlag == 1 && isSolidAt(x2, y2))
			{
				if (fromTile - 5 == dir) return true;
				return false;
			}
			// Otherwise the two cells must have the same flag.
			if (fromFlag == toFlag) return true;
			return false;
		}
		else
			return false;
	}

	private static byte itemAt(int col, int row)
	{
		if (col < mapColumns && col >= 0 && row >= 0 && row < mapRows)
		{
			return cellOverlays[col][row];
		}
		else
			return 0;
	}

	/**
	 * No bounds check is made, so the caller must pass a cell on the map. Items 1..17 add 1 to
	 * collectedCount, and bonus items 24..26 add 2..4. For example, 25 adds 3.
	 */
	private static void collectItemAt(int col, int row)
	{
		byte cell;
		if ((cell = cellOverlays[col][row]) > 0 && cell < 18)
		{
			collectedCount++;
			cellOverlays[col][row] = 0;
			return;
		}
		if (cell >= 24 && cell <= 26)
		{
			collectedCount += 2 + cell - 24;
			cellOverlays[col][row] = 0;
		}
	}

	private static byte currentFrameSum()
	{
		// Indexed by coinCount, which must lie inside frameSums.
		return frameSums[coinCount];
	}

	private static boolean isSpecialAt(int col, int row)
	{
		if (col < mapColumns && col >= 0 && row >= 0 && row < mapRows)
		{
			if (cellOverlays[col][row] == 19)
				return true;
			else
				return false;
		}
		else
			return false;
	}

	private static boolean isSolidType(int type)
	{
		if (type == 5 || type == 7 || type == 6 || type == 8)
			return true;
		else
			return false;
	}

	private static boolean isSolidAt(int col, int row)
	{
		if (col < mapColumns && col >= 0 && row >= 0 && row < mapRows)
		{
			return isSolidType(cellTypes[col][row]);
		}
		else
			return false;
	}

	/**
	 * Byte 0 is the column count and byte 1 is the row count. Then each cell takes two bytes, row
	 * by row: its type and a raw overlay code. For example, with 10 columns, cell (3,2) starts at
	 * 2+(2*10+3)*2 = 48. All grids are reallocated, so earlier cell state is discarded.
	 */
	private void loadLevel(int level)
	{
		byte[] data;
		data = readResource(level);
		mapColumns = data[0];
		mapRows = data[1];
		// Board pixel size minus the visible screen extent, in each axis.
		levelIndex = tileWidth * mapColumns - BaseCanvas.counterA;
		frameCount = tileHeight * mapRows - (BaseCanvas.counterB - BaseCanvas.scratchB);
		cellTypes = new byte[mapColumns][mapRows];
		cellOverlays = new byte[mapColumns][mapRows];
		mapRowsC = new byte[mapColumns][mapRows];
		cellState = new byte[mapColumns][mapRows];
		cellTimers = new byte[mapColumns][mapRows];
		for (int x = 0; x < mapColumns; x++)
		{
			for (int y = 0; y < mapRows; y++)
			{
				int idx = 2 + (mapColumns * y + x) * 2;
				cellTypes[x][y] = data[idx];
				cellOverlays[x][y] = remapTileCode(data[idx + 1]);
			}
		}
	}

	/**
	 * Requires currentLevel2 to be set, since it starts at -1. For animated types whose tileMaps
	 * entry starts with 0, the start frame is staggered by (x+y) % frames. For example, 4 frames
	 * at (2,3) give frame 1, and the timer starts at frames-1.
	 */
	private static void initTileFrames()
	{
		for (int x = 0; x < mapColumns; x++)
		{
			for (int y = 0; y < mapRows; y++)
			{
				byte tile = cellTypes[x][y];
				if (tileMaps[currentLevel2][tile][0] == 0)
				{
					byte frames = tileMaps[currentLevel2][tile][1];
					cellState[x][y] = (byte)((x + y) % frames);
					cellTimers[x][y] = (byte)(frames - 1);
				}
			}
		}
	}

	private static int itemTypeCode(int cell)
	{
		// Collapses an overlay code to 1 for plain items, 2..4 for the bonus items 24..26, and 0
		// otherwise.
		if (cell > 0 && cell <= 17) return 1;
		if (cell == 24) return 2;
		if (cell == 25) return 3;
		if (cell == 26) return 4;
		return 0;
	}

	private static int sumTopValues()
	{
		int s = 0;
		// The 36 entries cover the same index range as the stars, col + currentWorld*9.
		for (int i = 0; i < 36; i++) s += frameSums[i];
		return s;
	}

	private static int sumPlacedValues()
	{
		int s = 0;
		for (int i = 0; i < 36; i++) s += bestScores2[i];
		return s;
	}

	public static void commitPlacement()
	{
		for (int i = 0; i < 36; i++)
		{
			// Copies the targets into the recorded values, so every star afterwards compares equal
			// and shows frame 2.
			bestScores2[i] = frameSums[i];
			bestTimes2[i] = frameCounts[i];
		}
		goalIndexB = 4;
	}

	private static int getLevelBonus()
	{
		// Worlds 0..2 give 2..4, and any other world gives 5.
		if (currentWorld == 0) return 2;
		if (currentWorld == 1) return 3;
		if (currentWorld == 2) return 4;
		return 5;
	}

	private static void advanceAnimTick()
	{
		animCounter++;
		if (animCounter >= animCycleLength * 2) animCounter = 0;
	}

	private static boolean isAnimatedTile(int type)
	{
		// Item 17 always animates. Other items animate when costs[0] matches their tileGroup or
		// when costs[0] is 4.
		if (type != 17 && costs[0] != tileGroup(type) && costs[0] != 4)
			return false;
		return true;
	}

	private static void advanceFrame()
	{
		advanceAnimTick();
		// animFrame2 advances on every second call, cycling 0,1,2.
		animPhase2++;
		if (animPhase2 >= 2)
		{
			animPhase2 = 0;
			animFrame2++;
			if (animFrame2 >= 3) animFrame2 = 0;
		}
	}

	/**
	 * Returns null when the resource is missing or the lookup throws.
	 */
	public final InputStream openResource(String name)
	{
		InputStream stream = null;
		try 
		{
			stream = getClass().getResourceAsStream(name);
		} 
		catch (Exception ex) 
		{
		}
		return stream;
	}

	private static byte remapTileCode(byte code)
	{
		byte res = 0;
		// Raw codes are offset by 14. Codes below 14 become negative and fall to the default of 0,
		// meaning an empty overlay.
		byte b = (byte)(code - 14);
		if (b >= 0 && b <= 15 )
		{
			// codes 0..15 map to tiles 1..16
			res = (byte)(b + 1);
		}
		else
		{
			switch (b)
			{
				// For example, raw 34 gives b 20, which becomes overlay 19, the sparkle cell.
				case 16: res = 24; break;
				case 17: res = 25; break;
				case 18: res = 26; break;
				case 19: res = 17; break;
				case 20: res = 19; break;
				case 21: res = 27; break;
				case 22: res = 20; break;
				case 23: res = 21; break;
				case 24: res = 22; break;
				case 25: res = 23; break;
				default: res = 0; break;
			}
		}
		return res;
	}

	private static int sumRowPlaced(int rowIndex)
	{
		int sum = 0;
		// Sums one world's nine entries. For example, rowIndex 1 covers indexes 9..17.
		for (int i = rowIndex * 9; i < (rowIndex+1) * 9; i++)
		{
			sum += bestTimes2[i];
		}
		return sum;
	}

	private static int sumRowTarget(int rowIndex)
	{
		int sum = 0;
		for (int i = rowIndex * 9; i < (rowIndex+1) * 9; i++)
		{
			sum += frameCounts[i];
		}
		return sum;
	}

	/**
	 * effects is cleared here, but drawBackground iterates it, so it must be rebuilt before the
	 * next background draw.
	 */
	private static void releaseImages()
	{
		GameData.blinkImage = null;
		GameData.swayImage = null;
		GameData.sparkImage = null;
		GameData.trailImage = null;
		GameData.splashImage = null;
		bannerImage = null;
		barImageOff = null;
		barImage = null;
		GameData.leftNeighbor = null;
		GameData.rightNeighbor = null;
		effects = null;
		System.out.println("animation resources cleared");
	}

	private void drawBackground(Graphics graphics)
	{
		// The sky above the first parallax strip is split into five equal bands, one colour triple
		// each from skyColors for the world.
		int bandHeight = (groundY - bgLayers[0].getHeight()) / 5;
		graphics.setClip(0, 0, BaseCanvas.counterA, BaseCanvas.counterB - BaseCanvas.scratchB);
		// sky gradient bands
		for (int band = 0; band < 5; band++)
		{
			graphics.setColor(skyColors[currentWorld][band * 3 + 0], skyColors[currentWorld][band * 3 + 1], skyColors[currentWorld][band * 3 + 2]);
			graphics.fillRect(0, band * bandHeight, BaseCanvas.counterA, (band + 1) * bandHeight);
		}
		// parallax layers, each scrolling at half the speed of the next
		for (int layer = 0; layer < 3; layer++)
		{
			int startX;
			// The shift binds as scrollX >> (3 - layer). For example, scrollX -80 gives -10, -20
			// and -40 for layers 0..2. A positive remainder is moved one width left, so tiling
			// starts at or before x = 0. For example, 20 with width 64 gives -44.
			if ((startX = (scrollX >> 3 - layer) % layerWidths[layer]) > 0)
			{
				startX -= layerWidths[layer];
			}
			for (int x = startX; x < BaseCanvas.counterA; x += layerWidths[layer])
			{
				// Anchor 36 is BOTTOM|LEFT, so every strip hangs upward from groundY.
				graphics.drawImage(bgLayers[layer], x, groundY, 36);
			}
		}
		int groundStart;
		// The ground scrolls at full speed, one tile per world starting at image 31.
		if ((groundStart = scrollX % groundWidth) > 0)
		{
			groundStart -= groundWidth;
		}
		for (int x = groundStart; x < BaseCanvas.counterA; x += groundWidth)
		{
			graphics.drawImage(images[31 + 5 * currentWorld], x, groundY, 20);
		}
		// Four clouds repeat every two screen widths, a quarter period apart, at fixed fifths of
		// the sky height. Anchor 6 is VCENTER|LEFT.
		int cloudPeriod = BaseCanvas.counterA * 2;
		int skyHeight = groundY - bgLayers[0].getHeight();
		int cloudStepX = cloudPeriod / 4;
		int cloudStepY = skyHeight / 5;
		int cloudStart;
		if ((cloudStart = (bgOffsetBase + scrollX) % cloudPeriod) > 0)
		{
			cloudStart -= cloudPeriod;
		}
		for (int x = cloudStart; x < BaseCanvas.counterA; x += cloudPeriod)
		{
			graphics.drawImage(images[35 + 5 * currentWorld], x + 0 * cloudStepX, 3 * cloudStepY, 6);
			graphics.drawImage(images[35 + 5 * currentWorld], x + 1 * cloudStepX, 1 * cloudStepY, 6);
			graphics.drawImage(images[35 + 5 * currentWorld], x + 2 * cloudStepX, 4 * cloudStepY, 6);
			graphics.drawImage(images[35 + 5 * currentWorld], x + 3 * cloudStepX, 2 * cloudStepY, 6);
		}
		// World 3 adds a top strip scrolling at a quarter speed, tiled on layer 1's width.
		if (currentWorld == 3)
		{
			int topStart;
			if ((topStart = (scrollX >> 2) % layerWidths[1]) > 0)
			{
				topStart -= layerWidths[1];
			}
			for (int x = topStart; x < BaseCanvas.counterA; x += layerWidths[1])
			{
				graphics.drawImage(images[51], x, 0, 20);
			}
		}
		for (int i = 0; i < effects.size(); i++)
		{
			((GameData) effects.elementAt(i)).draw(graphics);
		}
		// 0 ends the pass after the effects. For 1..3, a blast that is playing is drawn as a 3x3
		// grid over the cells of effect 5's sheet, and the HUD and panels are painted unless
		// deathState[0] is 6.
		switch (branchChoice)
		{
			case 0:
				return;
			case 1:
			case 2:
			case 3:
				if (blastFrame != -1)
				{
					GameData effect;
					int cellW = (effect = getEffect(5)).sheet.getWidth() / 3;
					int cellH = effect.sheet.getHeight() / 3;
					int offsetX = (cellW - images[17].getWidth()) / 2;
					int offsetY = (cellH - images[17].getHeight() / 7) / 2;
					for (int gx = 0; gx < 3; gx++)
					{
						for (int gy = 0; gy < 3; gy++)
						{
							BaseCanvas.drawTileClipped(graphics, blastCol + offsetX + gx * cellW - GameData.cameraX, blastRow + offsetY + gy * cellH, 1, 7, 0, blastFrame / 7, images[17]);
						}
					}
					blastFrame++;
					if (blastFrame >= 35)
					{
						blastFrame = -1;
					}
				}
				if (deathState[0] != 6)
				{
					graphics.setClip(0, 0, BaseCanvas.counterA, BaseCanvas.counterB);
					inBackgroundPass = true;
					drawHud(graphics);
					// Both panels receive the banner height minus cellSize as their offset.
					drawTopPanel(graphics, bannerImage.getHeight() - cellSize);
					drawBottomPanel(graphics, bannerImage.getHeight() - cellSize);
					inBackgroundPass = false;
				}
				break;
			default:
				break;
		}
	}

}
