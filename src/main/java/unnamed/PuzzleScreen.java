/*
 * Runs one level of a match-three puzzle on an MIDP canvas. The constructor starts a thread that
 * loads images, sprites and a board layout while paint shows a progress bar. After that, paint
 * runs each frame and draws the HUD. Depending on the state it either runs the idle branch (cursor
 * input and the timer), a swap animation, a cascade, a power-up sequence or the end-of-level
 * transition. All of these share the tiles grid and the boardChanged, boardStable and boardStuck
 * flags, plus moveState and pendingAction. drawBoard recomputes boardStable and boardStuck from
 * tile states each frame, and paint reads the values left by the previous frame before redrawing.
 * The level is won when every goal counter reaches zero while the board is stable, and lost when
 * timeLeft drops below zero; both lead through drawTransition to a LevelResult screen.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Gameplay screen handling board rendering, match resolution and time control.
 */
public class PuzzleScreen implements Stage {

	/**
	 * True while the loader thread runs. It is set in the thread's instance initializer, so the
	 * first paint already sees it.
	 */
	private boolean loading;
	/**
	 * Stays true after loading until the progress bar animation has caught up with loadProgress
	 * 100; only then does gameplay start.
	 */
	private boolean intro;
	/**
	 * Board indexed as tiles[row][col]; the loader and loadBoard replace whole rows with new Cell
	 * objects.
	 */
	private Cell[][] tiles;
	/**
	 * Loader progress in percent, 0 to 100. paint turns it into a bar position in steps of 25.
	 */
	private byte loadProgress;

	/**
	 * True once a tile is picked; arrow keys then start a swap with a neighbour instead of moving
	 * the cursor.
	 */
	private boolean selecting;
	/**
	 * Set after a swap or power-up changes the board. While it is true, paint skips cursor input
	 * and the timer and keeps resolving cascades.
	 */
	private boolean boardChanged;
	private boolean paused;
	private boolean hinting;
	/** -1 not in motion, 0 swapping, 1 reversing swap */
	private byte moveState;
	/**
	 * Cursor cell; updateCursor wraps it around the board edges.
	 */
	private byte cursorCol, cursorRow;
	/**
	 * Offset that animates the cursor graphics. It cycles -1..1 for the corner brackets and -3..0
	 * for the arrow frames while a tile is selected.
	 */
	private byte blinkPhase;
	/**
	 * Swap direction set by updateCursor: 0 up, 1 right, 2 down, 3 left.
	 */
	private byte moveDir;
	/**
	 * Pixel coordinates of the neighbour and of the cursor tile when the swap starts; animateSwap
	 * slides between these two end points.
	 */
	private short moveFrom, moveTo;
	/**
	 * Off-screen image the size of the board; drawBoard paints into it and callers blit it at
	 * Resources.offsetX/offsetY.
	 */
	private Image backBuffer;
	private Graphics backGraphics;

	private int score;
	private int comboCount;
	/**
	 * Odds of 1 in pairChance that pickTileTypes emits two equal kinds in a row.
	 */
	private byte pairChance;
	/**
	 * Recomputed by drawBoard: true when no tile has state 0. Paired with shuffled, it triggers a
	 * one-time reset of all tile states.
	 */
	private boolean boardStuck;
	/**
	 * Recomputed by drawBoard: true only when every tile has a negative state. Cascades and the
	 * level-clear check wait for it.
	 */
	private boolean boardStable;
	/**
	 * Guards the one-time state reset in paint, and is set again after power-ups finish.
	 */
	private boolean shuffled;
	/**
	 * Ordinary tile kinds, 0..5 below level 8 and 0..6 otherwise; also the pool that every
	 * replacement is drawn from.
	 */
	private byte[] tileTypes;
	/**
	 * Special kinds that pickTileTypes can insert once the combo count passes its thresholds.
	 */
	private byte[] specialTypes;
	private byte level;
	/**
	 * Index of the layout resource chosen by loadBoard, 0..tileVariety-1.
	 */
	private byte boardVariant;

	private Image tileSheet;
	private Image bgImage;
	private Image topBg;
	private Image timeBar;
	private Image timeMarker;
	private Image panelSheet;
	private Image iconSheet;
	private Image digitsSheet;
	private Image smallDigits;

	/**
	 * Left-hand character sprite. Its animation 1 plays when tiles of kinds 0..4 are cleared, and
	 * it runs the losing transition.
	 */
	private AnimatedSprite leftRunner;
	private SlidingEffect leftEffect;
	private boolean gameOver;
	private IntroSprite rightEffect;
	private AnimatedSprite rightRunner;
	/**
	 * Flat cell indices of the three tiles currently given mode 1 by paint's idle sparkle.
	 */
	private byte[] randomPicks;
	private AnimatedSprite upHand;
	private AnimatedSprite leftHand;
	private AnimatedSprite downHand;
	/**
	 * Kind of the power-up whose animation drawGame is playing (11, 12 or 13); -1 when none is
	 * running.
	 */
	private byte pendingAction;
	/**
	 * One counter Cell per ordinary kind. Its tileY holds how many tiles of that kind remain to be
	 * cleared.
	 */
	private Cell[] goalCounters;
	/**
	 * Level time in ticks, 25 per second of the level's time budget.
	 */
	private short maxTime;
	/**
	 * Value the time bar shows. paint eases it toward timeLeft so gains and losses animate.
	 */
	private short displayedTime;
	private short timeLeft;
	private Image cursorSheet;
	private Image arrowLeft;
	private Image arrowRight;
	private Image arrowUp;
	private Image arrowDown;
	private boolean tutorialPending;
	private Vector tutorialLines;
	private byte tutorialPadding;
	private byte tutorialHeaderY;
	private byte tutorialStep;
	private short tutorialWidth;
	private short tutorialX;
	private AnimatedSprite loadingText;
	private AnimatedSprite loadingBar;
	private AnimatedSprite loadingIcon;
	private boolean levelClear;
	/**
	 * Which transition drawTransition plays: 0 for a cleared level, 1 for time out, -1 after
	 * update so neither branch moves a runner.
	 */
	private byte phase;
	/**
	 * Second stage of the time-out transition. At 1 the board is drawn bare and the tiles are
	 * rendered with staggered delays.
	 */
	private byte endPhase;
	private short loadingFill;

	/**
	 * Runner path in polar form: slideY is the radius, slideAngle the angle in degrees and
	 * (slideX, slideBaseY) the centre.
	 */
	private short slideY;
	private byte slideSpeed;
	private boolean ascending;
	private short slideX;
	private short slideBaseY;
	private short slideAngle;
	private byte slideStep;
	private byte moveStep;
	/**
	 * pickTileTypes inserts one special tile each time comboCount / bonusEvery exceeds bonusCount.
	 */
	private short bonusEvery;
	private short bonusCount;
	/**
	 * Same scheme for kind 10; a zero specialEvery turns it off.
	 */
	private short specialEvery;
	private short specialCount;
	/**
	 * Number of layout variants to pick from; stays 0 until the loader sets it.
	 */
	private byte tileVariety;
	private Vector leftEffects;
	private Vector rightEffects;

	/**
	 * Plays the level-end runner animation over the frozen board.
	 */
	private void drawTransition(Graphics g) {
		// Time-out branch. It moves the left runner on a circle whose radius grows by slideSpeed
		// every third frame; the products with Trig values are shifted right by 14. With the setup
		// from paint and a 240 px screen, the radius starts at 320 and the centre sits 320 px
		// below the runner, so angle 270 puts the runner at its own position.
		if (phase == 1) {
			if (Resources.frameCounter % 3 == 0) {
				slideY += slideSpeed;
			}
			leftRunner.setPosX((short) (slideX
					+ (slideY * Trig.cos(slideAngle) >> 14)));
			leftRunner.setPosY((short) (slideBaseY
					+ (slideY * Trig.sin(slideAngle) >> 14)));
			// While ascending, the angle grows and the runner arcs right. Once it leaves the right
			// edge, the centre moves to the screen's right edge, the angle is reset and the arc is
			// swept back the other way.
			if (ascending && endPhase == 0) {
				slideAngle += slideStep;
				if (leftRunner.getPosX() > Resources.screenWidth) {
					ascending = false;
					slideX = Resources.screenWidth;
					slideY = (short) (Resources.screenWidth + Resources.screenWidth / 3);
					slideBaseY = (short) (leftRunner.getPosY() + slideY);
					slideAngle = 270;
					endPhase = 1;
					// The divisor is 5, 6 or 7, because Java's % on a negative int gives -1. Each
					// tile's delay is its row-major index times that value, so tiles appear one
					// after another in reading order.
					int mul = 6 + new Random().nextInt() % 2;
					int idx = 0;
					for (int r = 0; r < Resources.rows; r++) {
						for (int c = 0; c < Resources.cols; c++) {
							tiles[r][c].setDelay(idx++ * mul);
						}
					}
				}
			} else if (!ascending) {
				slideAngle -= slideStep;
				if (leftRunner.getPosX() < 0) {
					GameCanvas.setScreen(new LevelResult(false, level, score,
							1, this));
					return;
				}
			}
		} else if (phase == 0) {
			if (Resources.frameCounter % 3 == 0) {
				slideY += slideSpeed;
			}
			rightRunner.setPosX((short) (slideX
					+ (slideY * Trig.cos(slideAngle) >> 14)));
			rightRunner.setPosY((short) (slideBaseY
					+ (slideY * Trig.sin(slideAngle) >> 14)));
			if (ascending) {
				slideAngle -= slideStep;
				if (rightRunner.getPosX() < 0) {
					ascending = false;
					slideX = 0;
					slideY = (short) (Resources.screenWidth + Resources.screenWidth / 3);
					slideBaseY = (short) (rightRunner.getPosY() + slideY);
					slideAngle = 270;
				}
			} else if (!ascending) {
				slideAngle += slideStep;
				if (rightRunner.getPosX() > Resources.screenWidth) {
					GameCanvas.setScreen(new LevelResult(true, level, score, 1,
							this));
					return;
				}
			}
		}

		g.drawImage(topBg, 0, 0, Graphics.LEFT | Graphics.TOP);
		g.drawRegion(panelSheet, 84, 31, 68, 25, 0, Resources.screenWidth >> 1, 0,
				Graphics.HCENTER | Graphics.TOP);
		// Score digits are drawn from an 8 px wide strip indexed by digit value and centred near x
		// = screenWidth/2 + 3. For example, score 120 on a 240 px screen gives total width 24 and
		// digitX 111, so the digits centre at 111, 119 and 127.
		char[] digits = String.valueOf(score).toCharArray();
		int digitW = 8;
		int totalW = digits.length * digitW;
		int digitX = 3 + (Resources.screenWidth - totalW >> 1);
		for (int d = 0; d < digits.length; d++) {
			int digit = digits[d] - '0';
			g.drawRegion(digitsSheet, digit * digitW, 0, digitW, 11, 0, digitX
					+ d * digitW, 13, Graphics.HCENTER | Graphics.VCENTER);
		}
		g.drawRegion(panelSheet, 0, 1, 84, 30, 0, 0, 1, Graphics.LEFT
				| Graphics.TOP);
		g.drawRegion(panelSheet, 0, 69, 55, 9, 0, 27, 4, Graphics.LEFT
				| Graphics.TOP);
		g
				.drawRegion(panelSheet, 0, 40, 84, 28, 0, Resources.screenWidth, 0,
						Graphics.RIGHT | Graphics.TOP);
		int sideW = 55;
		g
				.drawRegion(panelSheet, 0, 31, sideW, 9, 0, Resources.screenWidth
						- 84 + 2 + 55 - sideW, 4, Graphics.LEFT | Graphics.TOP);
		Resources.drawPlateBackground(g);
		g.drawImage(bgImage, 0, 86, Graphics.LEFT | Graphics.TOP);

		for (int slot = 0; slot < goalCounters.length; slot++) {
			if (goalCounters[slot] != null) {
				goalCounters[slot].render(g);

				// Each goal counter shows one leading glyph from column 0 and then its remaining
				// count. Subtracting '/' makes '0' map to strip column 1, because '/' is the
				// character just before '0'.
				char[] countDigits = String.valueOf(
						goalCounters[slot].getTileY()).toCharArray();
				int glyphW = 7;
				int gx = goalCounters[slot].getPosX() + 27 - 2;
				int gy = goalCounters[slot].getPosY() + (Resources.tileSize >> 1);
				g.drawRegion(smallDigits, 0, 0, glyphW, 7, 0, gx, gy,
						Graphics.HCENTER | Graphics.VCENTER);
				for (int k = 0; k < countDigits.length; k++) {
					int glyph = countDigits[k] - '/';
					g.drawRegion(smallDigits, glyph * glyphW, 0, glyphW, 7, 0,
							gx + (k + 1) * glyphW, gy, Graphics.HCENTER
									| Graphics.VCENTER);
				}
			}
		}

		if (phase == 1) {
			if (endPhase == 0) {
				// Shake offset of -1 or 0, applied while the board is drawn during the first stage
				// of the time-out transition.
				int shake = Math.abs(new Random().nextInt() % 2) - 1;
				drawBoard();
				g.drawImage(backBuffer, Resources.offsetX + shake, Resources.offsetY
						+ shake, Graphics.LEFT | Graphics.TOP);
			} else if (endPhase == 1) {
				// At endPhase 1 only the checkerboard background is drawn here. The tiles are
				// rendered near the end of this method with the delays set when the runner turned.
				int originX = Resources.offsetX + 3;
				int originY = Resources.offsetY + 3;
				int height = tileSheet.getHeight();
				int width = tileSheet.getWidth();
				for (int r = 0; r < Resources.rows; r++) {
					for (int c = 0; c < Resources.cols; c++) {
						// Checkerboard: the left half of tileSheet goes on cells where row + col
						// is odd, the right half where it is even.
						if (r % 2 == 0) {
							if (c % 2 == 1) {
								g.drawRegion(tileSheet, 0, 0, width >> 1, height,
										0, originX + c * Resources.tileSize,
										originY + r * Resources.tileSize,
										Graphics.LEFT | Graphics.TOP);
							} else {
								g.drawRegion(tileSheet, width >> 1, 0,
										width >> 1, height, 0, originX + c
												* Resources.tileSize, originY + r
												* Resources.tileSize,
										Graphics.LEFT | Graphics.TOP);
							}
						} else {
							if (c % 2 == 1) {
								g.drawRegion(tileSheet, width >> 1, 0,
										width >> 1, height, 0, originX + c
												* Resources.tileSize, originY + r
												* Resources.tileSize,
										Graphics.LEFT | Graphics.TOP);
							} else {
								g.drawRegion(tileSheet, 0, 0, width >> 1,
										height, 0, originX + c
												* Resources.tileSize, originY + r
												* Resources.tileSize,
										Graphics.LEFT | Graphics.TOP);
							}
						}
					}
				}
			}
		} else if (phase == 0) {
			drawBoard();
			g.drawImage(backBuffer, Resources.offsetX, Resources.offsetY,
					Graphics.LEFT | Graphics.TOP);
		}

		g.drawRegion(timeBar, 0, 7, 189, 21, 0, 51, 279, Graphics.LEFT
				| Graphics.TOP);
		// The time bar is 175 px at full time. For example, maxTime 2250 with displayedTime 1125
		// gives 87 px, and the marker sits just past the filled end.
		int barWidth = (displayedTime * 175) / maxTime;
		g.drawRegion(timeBar, 0, 0, barWidth, 7, 0, 57, 286, Graphics.LEFT
				| Graphics.TOP);
		if (Resources.frameCounter % 10 < 5) {
			g.drawImage(timeMarker, 56 + barWidth, 277, Graphics.LEFT
					| Graphics.TOP);
		} else {
			g.drawImage(timeMarker, 56 + barWidth, 277, Graphics.LEFT
					| Graphics.TOP);
		}

		g.drawRegion(panelSheet, 84, 4, 54, 23, 0, 0, Resources.screenHeight,
				Graphics.LEFT | Graphics.BOTTOM);
		g.drawRegion(panelSheet, 84, 4, 54, 23, 0, Resources.screenWidth,
				Resources.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
		g.drawRegion(iconSheet, 17, 0, 17, 17, 0, 27, Resources.screenHeight,
				Graphics.HCENTER | Graphics.BOTTOM);
		g.drawRegion(iconSheet, 0, 0, 17, 17, 0, Resources.screenWidth - 27,
				Resources.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);

		if (endPhase == 1 && phase == 1) {
			for (int r = 0; r < Resources.rows; r++) {
				for (int c = 0; c < Resources.cols; c++) {
					tiles[r][c].render(g);
				}
			}
		}

		leftRunner.render(g);
		rightRunner.render(g);
	}

	/**
	 * Draws the message box overlay and advances the tutorial on key press.
	 */
	private void drawTutorial(Graphics g) {
		// The message box is shown on even tutorial steps and while paused or hinting. Its height
		// is tutorialHeaderY plus one font line per text line, and it is centred vertically. For
		// example, a 16 px font with 2 lines gives boxH 37 and boxY (320 - 37) / 2 on a 320 px
		// screen.
		if (tutorialStep == 0 || tutorialStep == 2 || tutorialStep == 4
				|| gameOver || paused || hinting) {
			int lineH = GameCanvas.defaultFont.getHeight();
			g.setColor(0x4B3129);
			int boxH = tutorialHeaderY + lineH * tutorialLines.size();
			int boxY = (Resources.screenHeight - boxH) >> 1;
			g.fillRect(tutorialX, boxY, tutorialWidth, lineH
					* tutorialLines.size());
			// Frame lines are drawn in three colours at insets 0, 1 and 2 around the filled area
			// to give a bevelled border.
			int top = boxY - tutorialPadding;
			g.setColor(0x802401);
			g.drawLine(tutorialX, top, tutorialX + tutorialWidth, top);
			g.drawLine(tutorialX + 2, top + 2, tutorialX + tutorialWidth - 2,
					top + 2);
			g.drawLine(tutorialX, boxH + top - 1, tutorialX + tutorialWidth,
					boxH + top - 1);
			g.drawLine(tutorialX + 2, boxH + top - 3, tutorialX + tutorialWidth
					- 2, boxH + top - 3);
			g.drawLine(tutorialX, top, tutorialX, boxH + top
					+ tutorialPadding);
			g
					.drawLine(tutorialX + 2, top, tutorialX + 2, boxH + top
							+ tutorialPadding - 2);
			g.drawLine(tutorialX + tutorialWidth, top, tutorialX
					+ tutorialWidth, boxH + top);
			g.drawLine(tutorialX + tutorialWidth - 2, top + 2, tutorialX
					+ tutorialWidth - 2, boxH + top - 2);
			g.setColor(0xF8DBA1);
			for (int k = 0; k < tutorialLines.size(); k++) {
				String line = String.valueOf(tutorialLines.elementAt(k));
				int strW = GameCanvas.defaultFont.stringWidth(line);
				g
						.drawString(line, (Resources.screenWidth - strW) >> 1, top
								+ tutorialPadding + k * lineH,
								Graphics.LEFT | Graphics.TOP);
			}
			g.setColor(0xF6C50C);
			g.drawLine(tutorialX + 1, top + 1, tutorialX + tutorialWidth - 2, top + 1);
			g.drawLine(tutorialX + 1, boxH + top - 2, tutorialX + tutorialWidth
					- 2, boxH + top - 2);
			g.drawLine(tutorialX + 1, top + 1, tutorialX + 1, boxH + top - 2);
			g.drawLine(tutorialX + tutorialWidth - 1, top + 1, tutorialX
					+ tutorialWidth - 1, boxH + top - 2);
		}
		// Odd steps hide the box and flash a rectangle every other five frames. Step 1 outlines
		// the goal counter column that starts at x 0, y 112; step 3 outlines the time bar at 51,
		// 278.
		if (tutorialStep == 1) {
			if (Resources.frameCounter % 10 < 5) {
				g.setColor(0x0000FF);
				g.drawRoundRect(2, 111, 43, 134, 10, 10);
			}
		} else if (tutorialStep == 3) {
			if (Resources.frameCounter % 10 < 5) {
				g.setColor(0xFFFF00);
				g.drawRoundRect(51, 278, 189, 20, 10, 10);
			}
		}
		// Any key advances a step while the tutorial is active. Steps 1 and 3 load the text that
		// the box shows on the following even step, and step 5 ends the tutorial, which lets
		// paint's idle branch and the timer run.
		if (GameCanvas.keysPressed != 0 && tutorialPending) {
			GameCanvas.keysPressed = 0;
			tutorialStep++;
			if (tutorialStep == 1) {
				tutorialLines = Resources.wrapText(GameCanvas.defaultFont,
						"右下角是时间条\n", tutorialWidth - 10);
			} else if (tutorialStep == 3) {
				tutorialLines = Resources.wrapText(GameCanvas.defaultFont,
						"在时间结束前完成目标即可过关\n", tutorialWidth - 10);
			} else if (tutorialStep == 5) {
				tutorialLines = null;
				tutorialPending = false;
			}
		}
	}

	/**
	 * Returns true when no special tile is present and no single swap can
	 * produce a match.
	 */
	private boolean isBoardStable() {
		// A special kind (above 10) anywhere counts as a move, and kind 10 cells are never moved.
		// For every other tile, each neighbour that is not kind 10 is tried as a destination. The
		// tile is treated as moved into that slot and checked for two equal tiles continuing
		// straight on, to either side, or straddling it.
		for (int row = 0; row < Resources.rows; row++) {
			for (int col = 0; col < Resources.cols; col++) {
				byte kind = tiles[row][col].getStage();
				if (kind > 10)
					return false;
				if (kind == 10)
					continue;
				// The tile moves up into row-1: a vertical pair at row-2/row-3, a horizontal pair
				// left or right in row-1, or one tile on each side in row-1.
				if (row > 0 && tiles[row - 1][col].getStage() != 10) {
					if (row - 3 >= 0 && kind == tiles[row - 2][col].getStage()
							&& kind == tiles[row - 3][col].getStage()) {
						System.out.println(row + "," + col);
						return false;
					}
					if (col - 2 >= 0
							&& kind == tiles[row - 1][col - 1].getStage()
							&& kind == tiles[row - 1][col - 2].getStage()) {
						System.out.println(row + "," + col);
						return false;
					}
					if (col + 2 < Resources.cols
							&& kind == tiles[row - 1][col + 1].getStage()
							&& kind == tiles[row - 1][col + 2].getStage()) {
						System.out.println(row + "," + col);
						return false;
					}
					if (col - 1 >= 0
							&& col + 1 < Resources.cols
							&& kind == tiles[row - 1][col + 1].getStage()
							&& kind == tiles[row - 1][col - 1].getStage()) {
						System.out.println(row + "," + col);
						return false;
					}
				}
				// The tile moves down into row+1, with the same four patterns taken around row+1.
				if (row + 1 < Resources.rows && tiles[row + 1][col].getStage() != 10) {
					if (col - 2 >= 0
							&& kind == tiles[row + 1][col - 1].getStage()
							&& kind == tiles[row + 1][col - 2].getStage()) {
						System.out.println(row + "," + col);
						return false;
					}
					if (row + 3 < Resources.rows
							&& kind == tiles[row + 2][col].getStage()
							&& kind == tiles[row + 3][col].getStage()) {
						System.out.println(row + "," + col);
						return false;
					}
					if (col + 2 < Resources.cols
							&& kind == tiles[row + 1][col + 1].getStage()
							&& kind == tiles[row + 1][col + 2].getStage()) {
						System.out.println(row + "," + col);
						return false;
					}
					if (col - 1 >= 0
							&& col + 1 < Resources.cols
							&& kind == tiles[row + 1][col + 1].getStage()
							&& kind == tiles[row + 1][col - 1].getStage()) {
						System.out.println(row + "," + col);
						return false;
					}
				}
				// The tile moves left into col-1: a horizontal pair at col-2/col-3, a vertical
				// pair above or below in col-1, or one on each side.
				if (col > 0 && tiles[row][col - 1].getStage() != 10) {
					if (row - 2 >= 0
							&& kind == tiles[row - 1][col - 1].getStage()
							&& kind == tiles[row - 2][col - 1].getStage()) {
						System.out.println(row + "," + col);
						return false;
					}
					if (col - 3 >= 0
							&& kind == tiles[row][col - 3].getStage()
							&& kind == tiles[row][col - 2].getStage()) {
						System.out.println(row + "," + col);
						return false;
					}
					// Some bounds checks here compare a row index against Resources.cols, so they
					// match the row limit only when the board is square.
					if (row + 2 < Resources.cols
							&& kind == tiles[row + 1][col - 1].getStage()
							&& kind == tiles[row + 2][col - 1].getStage()) {
						System.out.println(row + "," + col);
						return false;
					}
					if (row - 1 >= 0
							&& row + 1 < Resources.rows
							&& kind == tiles[row - 1][col - 1].getStage()
							&& kind == tiles[row + 1][col - 1].getStage()) {
						System.out.println(row + "," + col);
						return false;
					}
				}
				// The tile moves right into col+1, with the same patterns around col+1.
				if (col + 1 < Resources.cols && tiles[row][col + 1].getStage() != 10) {
					if (row - 2 >= 0
							&& kind == tiles[row - 1][col + 1].getStage()
							&& kind == tiles[row - 2][col + 1].getStage()) {
						System.out.println(row + "," + col);
						return false;
					}
					if (col + 3 < Resources.cols
							&& kind == tiles[row][col + 3].getStage()
							&& kind == tiles[row][col + 2].getStage()) {
						System.out.println(row + "," + col);
						return false;
					}
					if (row + 2 < Resources.cols
							&& kind == tiles[row + 1][col + 1].getStage()
							&& kind == tiles[row + 2][col + 1].getStage()) {
						System.out.println(row + "," + col);
						return false;
					}
					if (row - 1 >= 0
							&& row + 1 < Resources.rows
							&& kind == tiles[row - 1][col + 1].getStage()
							&& kind == tiles[row + 1][col + 1].getStage()) {
						System.out.println(row + "," + col);
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Loads a board layout from resources depending on the current level.
	 */
	private void loadBoard() {
		try {
			// Math.abs of a remainder gives 0..tileVariety-1. While tileVariety is still 0, the %
			// throws ArithmeticException, which the catch prints, and the board stays as it was.
			boardVariant = (byte) Math.abs(new Random().nextInt() % tileVariety);
			// Layouts for levels below 8 come from the second resource family. Each file holds one
			// byte per cell in row-major order, read as that cell's initial kind.
			String path = "/classical_2_2" + boardVariant;
			if (level < 8) {
				path = "/classical_1_1" + boardVariant;
			}
			DataInputStream stream = new DataInputStream(getClass()
					.getResourceAsStream(path));
			for (int row = 0; row < Resources.rows; row++) {
				tiles[row] = new Cell[Resources.cols];
				for (int col = 0; col < Resources.cols; col++) {
					tiles[row][col] = new Cell(row, col, stream.readByte());
					// Cells read as kind 16 get a random ordinary kind through setLevel; every
					// other cell is initialised from its own kind.
					if (tiles[row][col].getStage() == 16)
						tiles[row][col].setLevel(tileTypes[Math.abs(new Random().nextInt()
								% tileTypes.length)]);
					else
						tiles[row][col].init();
				}
			}
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the screen and begins the background loading thread.
	 * 
	 * @param levelIndex level number to load
	 * @param initialScore score carried from previous screen
	 */
	public PuzzleScreen(int levelIndex, int initialScore) {
		loading = false;
		intro = true;
		tiles = null;
		loadProgress = 0;
		selecting = false;
		boardChanged = false;
		paused = false;
		hinting = false;
		moveState = -1;
		blinkPhase = 2;
		moveDir = 0;
		backBuffer = null;
		backGraphics = null;
		score = 0;
		comboCount = 0;
		pairChance = 4;
		boardStuck = false;
		boardStable = false;
		shuffled = false;
		tileTypes = null;
		specialTypes = null;
		level = 0;
		boardVariant = 0;
		tileSheet = null;
		bgImage = null;
		topBg = null;
		timeBar = null;
		timeMarker = null;
		panelSheet = null;
		iconSheet = null;
		digitsSheet = null;
		smallDigits = null;
		leftRunner = null;
		leftEffect = null;
		gameOver = false;
		rightEffect = null;
		rightRunner = null;
		randomPicks = new byte[3];
		upHand = null;
		leftHand = null;
		downHand = null;
		pendingAction = -1;
		goalCounters = null;
		cursorSheet = null;
		arrowLeft = null;
		arrowRight = null;
		arrowUp = null;
		arrowDown = null;
		tutorialPending = false;
		tutorialLines = null;
		tutorialPadding = 3;
		tutorialHeaderY = 5;
		tutorialStep = 0;
		// The message box spans the screen minus three wide glyph widths and is centred
		// horizontally; wrapped text gets another 10 px of margin.
		tutorialWidth = (short) (Resources.screenWidth - 3 * GameCanvas.defaultFont
				.charWidth('测'));
		tutorialX = (short) (Resources.screenWidth - tutorialWidth >> 1);
		loadingText = null;
		loadingBar = null;
		loadingIcon = null;
		levelClear = false;
		phase = 0;
		endPhase = 0;
		// The bar fill starts at the left end of its 144 px track, which begins 68 px left of the
		// screen centre.
		loadingFill = (short) ((Resources.screenWidth >> 1) - 68);
		slideY = 0;
		slideSpeed = 1;
		ascending = true;
		slideX = 0;
		slideBaseY = 0;
		slideAngle = 270;
		slideStep = 2;
		moveStep = 6;
		bonusEvery = 20;
		bonusCount = 0;
		specialEvery = 20;
		specialCount = 0;
		tileVariety = 0;
		leftEffects = new Vector();
		rightEffects = new Vector();

		level = (byte) levelIndex;
		score = initialScore;
		loadingText = new AnimatedSprite("loading", Resources.screenWidth >> 1,
				Resources.screenHeight >> 1);
		loadingText.load();
		loadingBar = new AnimatedSprite("loading", Resources.screenWidth >> 1,
				(Resources.screenHeight >> 1) - 18);
		loadingBar.load();
		loadingBar.setAnimation(1);
		loadingIcon = new AnimatedSprite("e10", Resources.screenWidth >> 1,
				(Resources.screenHeight >> 1) + 20);
		loadingIcon.load();

		// The anonymous class's initializer sets loading on the constructing thread before
		// start(). That guarantees the first paint takes the loading branch even if the thread has
		// not run yet.
		new Thread() {
			{
				loading = true;
			}

			public void run() {
				try {
					backBuffer = null;
					backGraphics = null;
					// The back buffer is allocated once per screen, filled with the board colour,
					// and reused by drawBoard every frame.
					backBuffer = Image.createImage(Resources.tileSize
							* Resources.cols, Resources.tileSize * Resources.rows);
					backGraphics = backBuffer.getGraphics();
					backGraphics.setColor(0xF1D4A8);
					backGraphics.fillRect(0, 0, backBuffer.getWidth(),
							backBuffer.getHeight());

					loadProgress = 0;
					tiles = null;
					tiles = new Cell[Resources.rows][Resources.cols];
					topBg = null;
					topBg = Resources.loadImage("/view.png");
					tileSheet = null;
					tileSheet = Resources.loadImage("/plate.png");
					bgImage = null;
					bgImage = Resources.loadImage("/target.png");
					timeBar = null;
					timeBar = Resources.loadImage("/time.png");
					panelSheet = null;
					panelSheet = Resources.loadImage("/blocks.png");
					iconSheet = null;
					iconSheet = Resources.loadImage("/navigate.png");
					// Progress is bumped after each resource so the bar keeps moving; the exact
					// values only matter because paint rounds them down to quarters.
					loadProgress = 10;
					leftRunner = new AnimatedSprite("r1", 39, Resources.offsetY
							- 10);
					leftRunner.load();
					loadProgress = 11;
					rightRunner = new AnimatedSprite("r2",
							Resources.screenWidth - 39, Resources.offsetY - 6);
					rightRunner.load();
					loadProgress = 12;
					Resources.loadSpriteData("e1");
					loadProgress = 13;
					Resources.loadSpriteData("e2");
					loadProgress = 14;
					Resources.loadSpriteData("e4");
					loadProgress = 15;
					Resources.loadCachedImage("eff_2");
					loadProgress = 16;
					timeMarker = Resources.loadImage("/timeEater.png");
					loadProgress++;
					leftHand = null;
					leftHand = new AnimatedSprite("e7", 0, 0);
					leftHand.load();
					loadProgress++;
					upHand = null;
					upHand = new AnimatedSprite("e5", 0, 0);
					upHand.load();
					loadProgress++;
					downHand = null;
					downHand = new AnimatedSprite("e6", 0, 0);
					downHand.load();
					loadProgress++;
					digitsSheet = null;
					digitsSheet = Resources.loadImage("/goalNumber.png");
					loadProgress++;
					smallDigits = null;
					smallDigits = Resources.loadImage("/leftNumber.png");
					loadProgress++;
					cursorSheet = null;
					cursorSheet = Resources.loadImage("/a1.png");
					arrowLeft = null;
					arrowLeft = Resources.loadImage("/b4.png");
					arrowRight = null;
					arrowRight = Resources.loadImage("/b2.png");
					arrowUp = null;
					arrowUp = Resources.loadImage("/b1.png");
					arrowDown = null;
					arrowDown = Resources.loadImage("/b3.png");

					loadProgress++;
					if (Resources.cardBackground == null) {
						Resources.cardBackground = Resources.loadImage("/cardbg.png");
					}
					loadProgress++;

					// Levels 0..7 use 6 ordinary kinds and later levels 7. This count sizes both
					// tileTypes and goalCounters, so both have one entry per ordinary kind.
					int spriteCount = 7;
					if (level < 8) {
						spriteCount = 6;
					}
					tileTypes = null;
					tileTypes = new byte[spriteCount];
					for (int idx = 0; idx < spriteCount; idx++) {
						Resources.loadSpriteData(idx + "");
						tileTypes[idx] = (byte) idx;
						loadProgress++;
					}

					int x = 0;
					int y = 112;
					goalCounters = new Cell[spriteCount];
					// Each goal asks for 3 + level tiles, capped at 99 so it fits a byte and the
					// two-digit display; level 5, for example, needs 8 of each kind.
					int count = 3 + level;
					if (count > 99)
						count = 99;
					for (int k = 0; k < spriteCount; k++) {
						// Goal counters form a column at x 0 starting at y 112, one tileSize
						// apart, each showing the kind equal to its index.
						goalCounters[k] = new Cell(0, 0, k);
						goalCounters[k].setPosX((short) x);
						goalCounters[k].setPosY((short) (y + Resources.tileSize
								* k));
						goalCounters[k].setTileY((byte) count);
						goalCounters[k].init();
					}

					specialTypes = null;
					specialTypes = new byte[6];
					specialTypes[0] = 11;
					Resources.loadSpriteData(specialTypes[0] + "");
					loadProgress++;
					specialTypes[1] = 12;
					Resources.loadSpriteData(specialTypes[1] + "");
					loadProgress++;
					specialTypes[2] = 13;
					Resources.loadSpriteData(specialTypes[2] + "");
					loadProgress++;
					specialTypes[3] = 14;
					Resources.loadSpriteData(specialTypes[3] + "");
					loadProgress++;
					specialTypes[4] = 16;
					specialTypes[5] = 17;
					Resources.loadSpriteData(specialTypes[5] + "");
					loadProgress++;
					loadProgress++;

					// Tuning for the level: a special every 30 combo points, equal pairs in one of
					// 10 replacement draws, and kind 10 inserts every 25 points, turned off below
					// level 12.
					bonusEvery = 30;
					pairChance = 10;
					specialEvery = 25;
					if (level < 12)
						specialEvery = 0;
					tileVariety = 5;
					// Level time is 90 - level seconds, never below 30, at 25 ticks per second.
					// For example, level 5 gives 85 s, which is 2125 ticks.
					int timeSec = 90 - level;
					if (timeSec < 30)
						timeSec = 30;
					maxTime = (short) (timeSec * 25);
					displayedTime = maxTime;
					timeLeft = maxTime;

					// The layout is read as in loadBoard, but progress is scaled over the cells
					// from startProgress to 100. For example, startProgress 40 on an 8x8 board
					// reads 40 + 60 * 32 / 64 = 70 after 32 cells.
					byte startProgress = loadProgress;
					boardVariant = (byte) Math.abs(new Random().nextInt()
							% tileVariety);
					String path = "/classical_2_2" + boardVariant;
					if (level < 8) {
						path = "/classical_1_1" + boardVariant;
					}
					// Only level 0 queues the tutorial; its first text is shown on step 0.
					if (level == 0) {
						tutorialLines = Resources.wrapText(
								GameCanvas.defaultFont,
								"左边的界面是关卡目标\n", tutorialWidth - 10);
						tutorialPending = true;
					}
					DataInputStream stream = new DataInputStream(getClass()
							.getResourceAsStream(path));
					for (int r = 0; r < Resources.rows; r++) {
						tiles[r] = new Cell[Resources.cols];
						for (int c = 0; c < Resources.cols; c++) {
							tiles[r][c] = new Cell(r, c, stream.readByte());
							if (tiles[r][c].getStage() == 16)
								tiles[r][c]
										.setLevel(tileTypes[Math.abs(new Random().nextInt()
												% tileTypes.length)]);
							else
								tiles[r][c].init();
							loadProgress = (byte) (startProgress + (100 - startProgress)
									* (r * Resources.cols + c + 1)
									/ (Resources.rows * Resources.cols));
						}
					}
					stream.close();
					// loading is cleared only when every step succeeds. If any step throws,
					// loading stays true and paint keeps showing the loading bar.
					loadProgress = 100;
					loading = false;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Triggers the power-up at the cursor.
	 * 
	 * @param action tile kind of the activated power-up
	 */
	private void applyAction(byte action) {
		// Kinds 11, 12 and 13 only set up an animation: the cursor tile gets start y -tileSize and
		// state 0, a hand sprite is placed, and drawGame finishes the effect over later frames.
		// Kinds 14, 16 and 17 change the board at once and leave the cascade to paint.
		switch (action) {
		case 11: {
			pendingAction = action;
			tiles[cursorRow][cursorCol].setStartY((short) (-Resources.tileSize));
			tiles[cursorRow][cursorCol].setState(0);
			// The down hand is placed on the bottom edge of the cursor cell.
			downHand
					.setPosX((short) (Resources.offsetX + Resources.tileSize
							* cursorCol + (Resources.tileSize >> 1) + 3));
			downHand.setPosY((short) (Resources.offsetY + Resources.tileSize
					* (cursorRow + 1) - 3));
			downHand.setAnimation(0);
			downHand.setFinished(false);
		}
			break;
		case 12: {
			pendingAction = action;
			tiles[cursorRow][cursorCol].setStartY((short) (-Resources.tileSize));
			tiles[cursorRow][cursorCol].setState(0);
			// The left hand starts just left of the board in the cursor row and sweeps right.
			leftHand.setPosX((short) (Resources.offsetX - (Resources.tileSize >> 1) - 3));
			leftHand.setPosY((short) (Resources.offsetY + Resources.tileSize
					* (cursorRow + 1) - 3));
			leftHand.setAnimation(0);
		}
			break;
		case 13: {
			pendingAction = action;
			tiles[cursorRow][cursorCol].setStartY((short) (-Resources.tileSize));
			tiles[cursorRow][cursorCol].setState(0);
			// The up hand starts one row below the board in the cursor column and sweeps up.
			upHand
					.setPosX((short) (Resources.offsetX + Resources.tileSize
							* cursorCol + (Resources.tileSize >> 1) + 3));
			upHand.setPosY((short) (Resources.offsetY + Resources.tileSize
					* (Resources.rows + 1) - 3));
			upHand.setAnimation(0);
		}
			break;
		case 14: {
			// Only the cursor tile is removed. Tiles above it are gathered, the cursor cell is put
			// in front with a new kind and the loop stops, so the cells above shift down one row.
			// For example, with cursorRow 3, the new rows 0..3 hold the cursor cell and then the
			// old rows 0, 1 and 2.
			Vector column = new Vector();
			int found = -1;
			int moved = 0;
			byte col = cursorCol;
			for (int r = 0; r < Resources.rows; r++) {
				Cell cell = tiles[r][col];
				if (r != cursorRow) {
					column.addElement(cell);
					continue;
				}
				found = r;
				// The replacement kind comes from a Random seeded with row + kind, so the same row
				// and kind always give the same pick.
				byte newKind = tileTypes[Math.abs((col + cell.getStage())
						* new Random(r + cell.getStage()).nextInt()
						% tileTypes.length)];
				column.insertElementAt(cell, 0);
				moved++;
				cell.setNextStage(newKind);
				cell.setStartY((short) (-moved * Resources.tileSize));
				cell.setState(0);
				break;
			}
			for (int r = 0; r <= found; r++) {
				Cell cell = (Cell) column.elementAt(r);
				cell.setTileY((byte) r);
				tiles[r][col] = cell;
			}
			// Adds 15 seconds' worth of ticks, capped at maxTime.
			timeLeft += 15 * 25;
			if (timeLeft > maxTime)
				timeLeft = maxTime;
			boardChanged = true;
			boardStable = false;
			boardStuck = false;
		}
			break;
		case 16: {
			// The target is the saved kind of the cursor tile. Every tile of that kind, plus the
			// cursor cell, is removed from each column and stacked on top with increasing negative
			// start y.
			byte target = tiles[cursorRow][cursorCol].getSavedStage();
			for (int col = 0; col < Resources.cols; col++) {
				Vector column = new Vector();
				int found = -1;
				int moved = 0;
				for (int r = 0; r < Resources.rows; r++) {
					Cell cell = tiles[r][col];
					// Kept cells are appended and removed cells are put in front. With removals at
					// rows 2 and 5, for example, the list becomes r5, r2, r0, r1, r3, r4, r6, r7.
					// Rows 0..5 are rewritten from it and the rows below are already in place.
					if (cell.getStage() != target && (r != cursorRow || col != cursorCol)) {
						column.addElement(cell);
						continue;
					}
					found = r;
					byte newKind = tileTypes[Math.abs((col + cell.getStage())
							* new Random(r + cell.getStage()).nextInt()
							% tileTypes.length)];
					column.insertElementAt(cell, 0);
					moved++;
					cell.setNextStage(newKind);
					cell.setStartY((short) (-moved * Resources.tileSize));
					cell.setState(0);
					// Only tiles of the target kind count toward goals and add 10 points; the
					// activated cell itself does not.
					if (cell.getStage() == target
							&& cell.getStage() < goalCounters.length) {
						int count = goalCounters[cell.getStage()].getTileY();
						if (--count < 0)
							count = 0;
						goalCounters[cell.getStage()].setTileY((byte) count);
						score += 10;
					}
				}
				if (found != -1) {
					comboCount += moved;
					for (int r = 0; r <= found; r++) {
						Cell cell = (Cell) column.elementAt(r);
						cell.setTileY((byte) r);
						tiles[r][col] = cell;
					}
				}
			}
			// Every removed cell was added to comboCount, including the activated cursor cell;
			// this subtracts one again.
			comboCount--;
			boardChanged = true;
			boardStable = false;
			boardStuck = false;
		}
			break;
		case 17: {
			// Clears every tile of kind 5..9, plus the cursor cell, with the same column
			// compaction as kind 16.
			for (int col = 0; col < Resources.cols; col++) {
				Vector column = new Vector();
				int found = -1;
				int moved = 0;
				for (int r = 0; r < Resources.rows; r++) {
					Cell cell = tiles[r][col];
					if ((cell.getStage() > 4 && cell.getStage() < 10)
							|| (r == cursorRow && col == cursorCol)) {
						found = r;
						byte newKind = tileTypes[Math
								.abs((col + cell.getStage())
										* new Random(r + cell.getStage())
												.nextInt()
										% tileTypes.length)];
						column.insertElementAt(cell, 0);
						moved++;
						cell.setNextStage(newKind);
						cell.setStartY((short) (-moved * Resources.tileSize));
						cell.setState(0);
						// Goal counters exist only for kinds below goalCounters.length, so with 6
						// ordinary kinds only kind 5 has a counter here.
						if (cell.getStage() < 10
								&& cell.getStage() < goalCounters.length) {
							int count = goalCounters[cell.getStage()]
									.getTileY();
							if (--count < 0)
								count = 0;
							goalCounters[cell.getStage()].setTileY((byte) count);
							score += 10;
						}
						continue;
					}
					column.addElement(cell);
				}
				if (found != -1) {
					comboCount += moved;
					for (int r = 0; r <= found; r++) {
						Cell cell = (Cell) column.elementAt(r);
						cell.setTileY((byte) r);
						tiles[r][col] = cell;
					}
				}
			}
			comboCount--;
			boardChanged = true;
			boardStable = false;
			boardStuck = false;
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Renders the screen while a power-up animation is running.
	 */
	private void drawGame(Graphics g) {
		// This is the same HUD as the normal frame, redrawn while a power-up plays. drawBoard runs
		// before the back buffer is blitted so the lifted tiles show this frame.
		g.drawImage(topBg, 0, 0, Graphics.LEFT | Graphics.TOP);
		leftRunner.render(g);
		rightRunner.render(g);
		g.drawRegion(panelSheet, 84, 31, 68, 25, 0, Resources.screenWidth >> 1, 0,
				Graphics.HCENTER | Graphics.TOP);
		char[] digits = String.valueOf(score).toCharArray();
		int digitW = 8;
		int totalW = digits.length * digitW;
		int digitX = 3 + (Resources.screenWidth - totalW >> 1);
		for (int d = 0; d < digits.length; d++) {
			int digit = digits[d] - '0';
			g.drawRegion(digitsSheet, digit * digitW, 0, digitW, 11, 0, digitX
					+ d * digitW, 13, Graphics.HCENTER | Graphics.VCENTER);
		}
		g.drawRegion(panelSheet, 0, 1, 84, 30, 0, 0, 1, Graphics.LEFT
				| Graphics.TOP);
		g.drawRegion(panelSheet, 0, 69, 55, 9, 0, 27, 4, Graphics.LEFT
				| Graphics.TOP);
		g
				.drawRegion(panelSheet, 0, 40, 84, 28, 0, Resources.screenWidth, 0,
						Graphics.RIGHT | Graphics.TOP);
		int sideW = 55;
		g
				.drawRegion(panelSheet, 0, 31, sideW, 9, 0, Resources.screenWidth
						- 84 + 2 + 55 - sideW, 4, Graphics.LEFT | Graphics.TOP);
		Resources.drawPlateBackground(g);
		g.drawImage(bgImage, 0, 86, Graphics.LEFT | Graphics.TOP);

		for (int slot = 0; slot < goalCounters.length; slot++) {
			if (goalCounters[slot] != null) {
				goalCounters[slot].render(g);

				char[] countDigits = String.valueOf(
						goalCounters[slot].getTileY()).toCharArray();
				int glyphW = 7;
				int gx = goalCounters[slot].getPosX() + 27 - 2;
				int gy = goalCounters[slot].getPosY() + (Resources.tileSize >> 1);
				g.drawRegion(smallDigits, 0, 0, glyphW, 7, 0, gx, gy,
						Graphics.HCENTER | Graphics.VCENTER);
				for (int k = 0; k < countDigits.length; k++) {
					int glyph = countDigits[k] - '/';
					g.drawRegion(smallDigits, glyph * glyphW, 0, glyphW, 7, 0,
							gx + (k + 1) * glyphW, gy, Graphics.HCENTER
									| Graphics.VCENTER);
				}
			}
		}

		g.drawRegion(timeBar, 0, 7, 189, 21, 0, 51, 279, Graphics.LEFT
				| Graphics.TOP);
		int barWidth = (displayedTime * 175) / maxTime;
		g.drawRegion(timeBar, 0, 0, barWidth, 7, 0, 57, 286, Graphics.LEFT
				| Graphics.TOP);
		if (Resources.frameCounter % 10 < 5) {
			g.drawImage(timeMarker, 56 + barWidth, 277, Graphics.LEFT
					| Graphics.TOP);
		} else {
			g.drawImage(timeMarker, 56 + barWidth, 277, Graphics.LEFT
					| Graphics.TOP);
		}

		g.drawRegion(panelSheet, 84, 0, 58, 27, 0, 0, Resources.screenHeight,
				Graphics.LEFT | Graphics.BOTTOM);
		g.drawRegion(panelSheet, 84, 0, 58, 27, 0, Resources.screenWidth,
				Resources.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
		g.drawRegion(iconSheet, 17, 0, 17, 17, 0, 29, Resources.screenHeight,
				Graphics.HCENTER | Graphics.BOTTOM);
		g.drawRegion(iconSheet, 0, 0, 17, 17, 0, Resources.screenWidth - 29,
				Resources.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);

		drawBoard();

		// Row sweep for kind 12. When the cursor tile reaches state 1, it is switched to -1 and
		// the board shakes by -1..1 pixels. The hand then moves 3 px per frame, and every cell in
		// the cursor row it passes is lifted off the board.
		if (pendingAction == 12) {
			int shake = 0;
			if (tiles[cursorRow][cursorCol].getState() == 1) {
				tiles[cursorRow][cursorCol].setState(-1);
			}
			if (tiles[cursorRow][cursorCol].getState() == -1) {
				shake = new Random().nextInt() % 2;
			}
			g.drawImage(backBuffer, Resources.offsetX + shake, Resources.offsetY
					+ shake, Graphics.LEFT | Graphics.TOP);
			if (tiles[cursorRow][cursorCol].getState() == -1) {
				leftHand.render(g);
				leftHand.setPosX((short) (leftHand.getPosX() + 3));
				// Column under the hand. For example, with tileSize 24 and offsetX 8 the hand
				// starts at -7, and (-7 - 8 - 3 - 12) / 24 truncates to -1, so nothing is lifted
				// until it reaches column 0.
				int col = (leftHand.getPosX() - Resources.offsetX - 3 - (Resources.tileSize >> 1))
						/ Resources.tileSize;
				if (col >= 0 && col < Resources.cols) {
					tiles[cursorRow][col].setPosY((short) -Resources.tileSize);
				}
				// The hand has passed the last column. Cells of the cursor row get new kinds and
				// row 0, while the rows above move down one. Each ordinary kind cleared counts
				// toward its goal and adds 10 points.
				if (col >= Resources.cols) {
					for (int r = 0; r < cursorRow; r++) {
						for (int c = 0; c < Resources.cols; c++) {
							tiles[r][c].setTileY((byte) (tiles[r][c].getTileY() + 1));
							tiles[r][c].setState(1);
						}
					}
					int moved = 0;
					for (int c = 0; c < Resources.cols; c++) {
						tiles[cursorRow][c].setTileY((byte) 0);
						tiles[cursorRow][c].setState(1);
						if (tiles[cursorRow][c].getStage() < 10) {
							moved++;
							if (tiles[cursorRow][c].getStage() < goalCounters.length) {
								int count = goalCounters[tiles[cursorRow][c]
										.getStage()].getTileY();
								if (--count < 0)
									count = 0;
								goalCounters[tiles[cursorRow][c].getStage()]
										.setTileY((byte) count);
							}
						}
						tiles[cursorRow][c]
								.setStage(tileTypes[Math.abs(c
										* new Random(c).nextInt()
										% tileTypes.length)]);
					}
					comboCount += moved;
					score += moved * 10;
					// Rotates rows 0..cursorRow of each column, moving the cursor-row cell to row
					// 0 and every cell above down one, to match the tileY values set above.
					for (int c = 0; c < Resources.cols; c++) {
						Cell carry = tiles[cursorRow][c];
						for (int r = 0; r <= cursorRow; r++) {
							Cell swap = tiles[r][c];
							tiles[r][c] = carry;
							carry = swap;
						}
					}
					pendingAction = -1;
					shuffled = true;
					boardStable = false;
					boardChanged = true;
				}
			}
		} else if (pendingAction == 13) {
			// Column sweep for kind 13. The hand rises 3 px per frame and lifts each cell of the
			// cursor column it passes higher the further up it is.
			int shake = 0;
			if (tiles[cursorRow][cursorCol].getState() == 1) {
				tiles[cursorRow][cursorCol].setState(-1);
			}
			if (tiles[cursorRow][cursorCol].getState() == -1) {
				shake = new Random().nextInt() % 2;
			}
			g.drawImage(backBuffer, Resources.offsetX + shake, Resources.offsetY
					+ shake, Graphics.LEFT | Graphics.TOP);
			if (tiles[cursorRow][cursorCol].getState() == -1) {
				upHand.render(g);
				upHand.setPosY((short) (upHand.getPosY() - 3));
				int row = (upHand.getPosY() - Resources.offsetY - 3 - (Resources.tileSize >> 1))
						/ Resources.tileSize;
				if (row >= 0 && row < Resources.rows) {
					tiles[row][cursorCol].setPosY((short) (-Resources.tileSize * (Resources.rows - row)));
				}
				// Past the top row, the whole column is refilled in place, each row taking a kind
				// seeded by its index, and ordinary kinds count toward goals and score.
				if (row < 0) {
					int moved = 0;
					for (int r = 0; r < Resources.rows; r++) {
						tiles[r][cursorCol].setState(1);
						if (tiles[r][cursorCol].getStage() < 10) {
							moved++;
							if (tiles[r][cursorCol].getStage() < goalCounters.length) {
								int count = goalCounters[tiles[r][cursorCol]
										.getStage()].getTileY();
								if (--count < 0)
									count = 0;
								goalCounters[tiles[r][cursorCol].getStage()]
										.setTileY((byte) count);
							}
						}
						tiles[r][cursorCol]
								.setStage(tileTypes[Math.abs(r
										* new Random(r).nextInt()
										% tileTypes.length)]);
					}
					comboCount += moved;
					score += moved * 10;
					pendingAction = -1;
					shuffled = true;
					boardStable = false;
					boardChanged = true;
				}
			}

		} else if (pendingAction == 11) {
			// Bomb for kind 11. When the cursor tile reaches frame 10, it is parked at its start y
			// and state -1, and the down hand animation plays.
			int shake = 0;
			if (tiles[cursorRow][cursorCol].getFrame() == 10) {
				tiles[cursorRow][cursorCol].setState(-1);
				tiles[cursorRow][cursorCol].setFrame(0);
				tiles[cursorRow][cursorCol].setPosY(tiles[cursorRow][cursorCol]
						.getStartY());
			}
			if (tiles[cursorRow][cursorCol].getState() == -1) {
				shake = new Random().nextInt() % 2;
			}
			g.drawImage(backBuffer, Resources.offsetX + shake, Resources.offsetY
					+ shake, Graphics.LEFT | Graphics.TOP);
			if (tiles[cursorRow][cursorCol].getState() == -1) {
				downHand.render(g);

				// On hand frame 9 the 3x3 block around the cursor, clipped at the edges, is
				// lifted, stacked by its row distance from the block top.
				if (downHand.getFrame() == 9) {
					int left = cursorCol - 1;
					if (left < 0)
						left = 0;
					int right = cursorCol + 1;
					if (right >= Resources.cols)
						right = Resources.cols - 1;
					int top = cursorRow - 1;
					if (top < 0)
						top = 0;
					int bottom = cursorRow + 1;
					if (bottom >= Resources.rows)
						bottom = Resources.rows - 1;
					for (int r = top; r <= bottom; r++) {
						for (int c = left; c <= right; c++) {
							tiles[r][c]
									.setPosY((short) (-(r - top + 1) * Resources.tileSize));
						}
					}
				}
				// When the hand finishes, every ordinary tile in the block scores 10 and counts
				// once toward combo and its goal.
				if (downHand.isFinished()) {
					int left = cursorCol - 1;
					if (left < 0)
						left = 0;
					int right = cursorCol + 1;
					if (right >= Resources.cols)
						right = Resources.cols - 1;
					int top = cursorRow - 1;
					if (top < 0)
						top = 0;
					int bottom = cursorRow + 1;
					if (bottom >= Resources.rows)
						bottom = Resources.rows - 1;
					for (int r = top; r <= bottom; r++) {
						for (int c = left; c <= right; c++) {
							if (tiles[r][c].getStage() < 10) {
								if (tiles[r][c].getStage() < tileTypes.length) {
									int count = goalCounters[tiles[r][c]
											.getStage()].getTileY();
									if (--count < 0)
										count = 0;
									goalCounters[tiles[r][c].getStage()]
											.setTileY((byte) count);
								}
								comboCount++;
								score += 10;
							}
						}
					}
					// Rows 0..bottom of each block column are rebuilt. The first h = bottom - top
					// + 1 slots get new kinds and the rest take the kinds from h rows above. For
					// example, with top 2 and bottom 4 (h 3), rows 3 and 4 take the old rows 0 and
					// 1, and each cell starts h rows higher and falls.
					for (int c = left; c <= right; c++) {
						byte[] kinds = new byte[bottom + 1];
						for (int k = 0; k < kinds.length; k++) {
							if (k < bottom - top + 1) {
								kinds[k] = tileTypes[Math
										.abs((k + c + tiles[k][c].getStage())
												* new Random(
														tiles[k][c].getStage() << 10)
														.nextInt()
												% tileTypes.length)];
							} else {
								kinds[k] = tiles[k - bottom + top - 1][c]
										.getStage();
							}
						}
						for (int k = 0; k < kinds.length; k++) {
							tiles[k][c].setStage(kinds[k]);
							tiles[k][c].setTileY((byte) k);
							tiles[k][c]
									.setPosY((short) ((k - bottom + top - 1) * Resources.tileSize));
							tiles[k][c].setState(1);
						}
					}
					pendingAction = -1;
					shuffled = true;
					boardStable = false;
					boardChanged = true;
				}
			}
		}
	}

	/**
	 * Handles drawing logic depending on the current state.
	 */
	public void paint(Graphics g) {
		// The bar's target moves in 36 px steps, one per full 25 percent; at 60 percent it is 2 *
		// 4 * 9 = 72 px. The fill creeps 1 px per frame toward it, and the text frame runs 1..16
		// along the 144 px track.
		if (loading || intro) {
			int target = (Resources.screenWidth >> 1)
					- 68
					+ ((loadProgress / 25 << 2) * 9);
			int step = ((loadingFill - ((Resources.screenWidth >> 1) - 68) << 4) / 152);
			loadingText.setFrame(step + 1);
			loadingText.render(g);
			if (loadingFill < target)
				loadingFill++;
			loadingBar.setPosX(loadingFill);
			loadingBar.render(g);
			loadingIcon.render(g);
			// Gameplay starts only when the bar has visibly caught up and loading is complete.
			// Keys are cleared so presses made during loading are dropped.
			if (loadingFill >= target && loadProgress == 100) {
				intro = false;
				AudioManager.start();
			}
			GameCanvas.keysPressed = 0;
			return;
		}
		// On the first gameplay frame the loading sprites are released and their cache entries
		// removed.
		if (loadingText != null) {
			loadingText = null;
			loadingBar = null;
			Resources.imageCache.remove("loading");
			Resources.imageCache.remove("e10");
			Resources.spriteCache.remove("p19");
			Resources.spriteCache.remove("UIlood");
		}
		if (levelClear || gameOver) {
			drawTransition(g);
		} else if (pendingAction != -1) {
			drawGame(g);
		} else {
			g.drawImage(topBg, 0, 0, Graphics.LEFT | Graphics.TOP);
			g.drawRegion(panelSheet, 84, 31, 68, 25, 0, Resources.screenWidth >> 1,
					0, Graphics.HCENTER | Graphics.TOP);
			char[] digits = String.valueOf(score).toCharArray();
			int digitW = 8;
			int totalW = digits.length * digitW;
			int digitX = 3 + (Resources.screenWidth - totalW >> 1);
			for (int d = 0; d < digits.length; d++) {
				int digit = digits[d] - '0';
				g.drawRegion(digitsSheet, digit * digitW, 0, digitW, 11, 0,
						digitX + d * digitW, 13, Graphics.HCENTER | Graphics.VCENTER);
			}
			g.drawRegion(panelSheet, 0, 1, 84, 30, 0, 0, 1, Graphics.LEFT
					| Graphics.TOP);
			g.drawRegion(panelSheet, 0, 69, 55, 9, 0, 27, 4, Graphics.LEFT
					| Graphics.TOP);
			g.drawRegion(panelSheet, 0, 40, 84, 28, 0, Resources.screenWidth, 0,
					Graphics.RIGHT | Graphics.TOP);
			g
					.drawRegion(panelSheet, 0, 31, 55, 9, 0, Resources.screenWidth
							- 84 + 2, 4, Graphics.LEFT | Graphics.TOP);

			// At frames 25, 50 and 75 of every 100, one of three sparkle slots moves. The old cell
			// goes back to mode 0 and a new random cell 0..63 with mode 0, different from the old
			// one, gets mode 1. The index maps to row pick / cols and column pick % rows.
			for (int k = 0; k < 3; k++) {
				if (Resources.frameCounter % 100 == 25 * (k + 1)) {
					tiles[randomPicks[k] / Resources.cols][randomPicks[k]
							% Resources.rows].setMode((byte) 0);
					int pick = Math.abs(new Random().nextInt() % 64);
					Cell cell = tiles[pick / Resources.cols][pick % Resources.rows];
					while (randomPicks[k] == pick || cell.getMode() != 0) {
						pick = Math.abs(new Random().nextInt() % 64);
						cell = tiles[pick / Resources.cols][pick % Resources.rows];
					}
					cell.setMode((byte) 1);
					randomPicks[k] = (byte) pick;
				}
			}
			leftRunner.render(g);
			// The pending left effect is queued when the runner's celebration reaches frame 5, and
			// the runner goes back to idle.
			if (leftEffect != null) {
				if (leftRunner.getAnimation() == 1 && leftRunner.getFrame() == 5) {
					leftEffects.addElement(leftEffect);
					leftRunner.setAnimation(0);
					leftRunner.setFinished(false);
					leftEffect = null;
				}
			}
			rightRunner.render(g);
			// The right effect is queued at frame 2 of the runner's celebration, and the runner is
			// reset at frame 5.
			if (rightEffect != null) {
				if (rightRunner.getAnimation() == 1
						&& rightRunner.getFrame() == 2) {
					rightEffects.addElement(rightEffect);
				}
				if (rightRunner.getAnimation() == 1
						&& rightRunner.getFrame() == 5) {
					rightRunner.setAnimation(0);
					rightRunner.setFinished(false);
					rightEffect = null;
				}
			}

			// The index only advances when nothing was removed, so the element that shifts into
			// the freed slot is not skipped.
			int idx = 0;
			while (idx < leftEffects.size()) {
				SlidingEffect effect = (SlidingEffect) leftEffects.elementAt(idx);
				effect.render(g);
				if (effect.isDone()) {
					leftEffects.removeElementAt(idx);
				} else {
					idx++;
				}
			}
			int idx2 = 0;
			while (idx2 < rightEffects.size()) {
				IntroSprite effect = (IntroSprite) rightEffects.elementAt(idx2);
				effect.render(g);
				if (effect.isDone()) {
					rightEffects.removeElementAt(idx2);
				} else {
					idx2++;
				}
			}
			g.setColor(0xF1D4A8);

			Resources.drawPlateBackground(g);
			g.drawImage(bgImage, 0, Resources.offsetY - 11, Graphics.LEFT
					| Graphics.TOP);

			// levelClear starts true and any goal with tiles left clears it. Because boardStable
			// still holds the value from the previous frame's drawBoard, a win waits until every
			// falling tile has settled.
			levelClear = true;
			for (int k = 0; k < goalCounters.length; k++) {
				if (goalCounters[k] != null) {
					goalCounters[k].render(g);

					String text = String.valueOf(goalCounters[k].getTileY());
					if (goalCounters[k].getTileY() > 0)
						levelClear = false;
					char[] countDigits = text.toCharArray();
					int glyphW = 7;
					int gx = goalCounters[k].getPosX() + 27 - 2;
					int gy = goalCounters[k].getPosY() + (Resources.tileSize >> 1);
					g.drawRegion(smallDigits, 0, 0, glyphW, 7, 0, gx, gy,
							Graphics.HCENTER | Graphics.VCENTER);
					for (int m = 0; m < countDigits.length; m++) {
						int glyph = countDigits[m] - '/';
						g.drawRegion(smallDigits, glyph * glyphW, 0, glyphW, 7,
								0, gx + (m + 1) * glyphW, gy, Graphics.HCENTER
										| Graphics.VCENTER);
					}
				}
			}
			if (levelClear) {
				if (!boardStable) {
					levelClear = false;
				} else {
					// Sets up the win transition: the right runner's arc centre is placed one
					// radius (4/3 of the screen width) below it, and a fresh board is loaded
					// underneath.
					phase = 0;
					rightRunner.setAnimation(2);
					leftRunner.setAnimation(0);
					slideX = rightRunner.getPosX();
					slideBaseY = (short) (rightRunner.getPosY()
							+ Resources.screenWidth + Resources.screenWidth / 3);
					slideY = (short) (slideBaseY - rightRunner.getPosY());
					loadBoard();
				}
			}

			// While paused or hinting the back buffer is not redrawn, so the last board frame
			// stays on screen under the message box.
			if (!paused && !hinting) {
				drawBoard();
			}
			g.drawImage(backBuffer, Resources.offsetX, Resources.offsetY,
					Graphics.LEFT | Graphics.TOP);
			g.drawRegion(timeBar, 0, 7, 189, 21, 0, 51, Resources.offsetY + 182,
					Graphics.LEFT | Graphics.TOP);
			int barWidth = (displayedTime * 175) / maxTime;
			// Below 250 ticks, which is 10 seconds, the filled part of the time bar blinks.
			if (timeLeft < 250) {
				if (Resources.frameCounter % 10 < 5) {
					g.drawRegion(timeBar, 0, 0, barWidth, 7, 0, 57, Resources.offsetY
							+ 182 + 5 + 2, Graphics.LEFT | Graphics.TOP);
				}
			} else {
				g.drawRegion(timeBar, 0, 0, barWidth, 7, 0, 57, Resources.offsetY
						+ 182 + 5 + 2, Graphics.LEFT | Graphics.TOP);
			}
			if (Resources.frameCounter % 10 < 5) {
				g.drawImage(timeMarker, 56 + barWidth, Resources.offsetY + 182 - 2,
						Graphics.LEFT | Graphics.TOP);
			} else {
				g.drawImage(timeMarker, 56 + barWidth, Resources.offsetY + 182 - 2,
						Graphics.LEFT | Graphics.TOP);
			}
			g.drawRegion(panelSheet, 84, 0, 58, 27, 0, 0, Resources.screenHeight,
					Graphics.LEFT | Graphics.BOTTOM);
			g.drawRegion(iconSheet, 17, 0, 17, 17, 0, 29, Resources.screenHeight,
					Graphics.HCENTER | Graphics.BOTTOM);

			if (tutorialPending || paused || hinting) {
				drawTutorial(g);
			}

			// Idle branch: it runs only when nothing is moving and the tutorial is finished. The
			// displayed time rises 5 ticks per frame toward a gain and falls 1 per frame toward a
			// loss. The real timer only counts down here, so swaps and cascades do not cost time.
			if (!boardChanged && moveState == -1 && !gameOver && !tutorialPending) {
				if (!paused && !hinting) {
					updateCursor();

					if (displayedTime < timeLeft) {
						displayedTime += 5;
						if (displayedTime > maxTime)
							displayedTime = maxTime;
					} else if (displayedTime > timeLeft) {
						displayedTime--;
						if (displayedTime < 0)
							displayedTime = 0;
					}
					timeLeft--;
					// Time out sets up the losing transition from the left runner's position and
					// starts every tile's shake.
					if (timeLeft < 0) {
						gameOver = true;
						phase = 1;
						leftRunner.setAnimation(2);
						rightRunner.setAnimation(0);
						slideX = leftRunner.getPosX();
						slideBaseY = (short) (leftRunner.getPosY()
								+ Resources.screenWidth + Resources.screenWidth / 3);
						slideY = (short) (slideBaseY - leftRunner.getPosY());
						displayedTime = 0;
						resetTileStates();
					}
				}
			} else if (!tutorialPending) {
				// Once falling tiles have settled, another resolve pass finds cascades. If nothing
				// matches and isBoardStable finds no move, a new layout is loaded. Then all flags
				// are cleared so the idle branch takes over.
				if (boardStable && moveState == -1) {
					if (!resolveMatches()) {
						if (isBoardStable()) {
							loadBoard();
						}
						moveState = -1;
						selecting = false;
						boardChanged = false;
						boardStuck = false;
						shuffled = false;
					} else {
						boardStuck = false;
						shuffled = false;
						boardStable = false;
					}
				}
				// When no tile has state 0 and the board is not yet settled, every tile is put
				// into state 1 once; shuffled stops this from repeating each frame.
				if (moveState == -1 && boardStuck && !shuffled) {
					for (int r = 0; r < Resources.rows; r++) {
						for (int c = 0; c < Resources.cols; c++) {
							tiles[r][c].setState(1);
						}
					}
					shuffled = true;
				}
			}
			// This key mask opens the main menu, which gets this screen so it can return to it.
			// Clearing keysPressed afterwards keeps leftover presses from carrying into the next
			// frame.
			if ((GameCanvas.keysPressed & 0x8000) != 0) {
				GameCanvas.setScreen(new MainMenu(this));
			}
			GameCanvas.keysPressed = 0;
		}
	}

	/**
	 * Triggers the time-out effect on every tile.
	 */
	private void resetTileStates() {
		for (int r = 0; r < Resources.rows; r++) {
			for (int c = 0; c < Resources.cols; c++) {
				tiles[r][c].startShake();
			}
		}
	}

	/**
	 * Moves the cursor, or starts a swap while a tile is selected.
	 */
	private void updateCursor() {
		// Without a selection, one direction is handled per frame and the cursor wraps. For
		// example, pressing up on row 0 moves it to the last row.
		if (!selecting) {
			if ((GameCanvas.keysPressed & 0x404) != 0) { // up
				cursorRow--;
				if (cursorRow < 0)
					cursorRow = (byte) (Resources.rows - 1);
				GameCanvas.keysPressed &= ~0x404;
			} else if ((GameCanvas.keysPressed & 0x900) != 0) { // down
				cursorRow++;
				if (cursorRow >= Resources.rows)
					cursorRow = 0;
				GameCanvas.keysPressed &= ~0x900;
			} else if ((GameCanvas.keysPressed & 0x1010) != 0) { // left
				cursorCol--;
				if (cursorCol < 0)
					cursorCol = (byte) (Resources.cols - 1);
				GameCanvas.keysPressed &= ~0x1010;
			} else if ((GameCanvas.keysPressed & 0x2040) != 0) { // right
				cursorCol++;
				if (cursorCol >= Resources.cols)
					cursorCol = 0;
				GameCanvas.keysPressed &= ~0x2040;
			}
			// Select on an ordinary kind starts a selection, on a special kind it fires the
			// power-up, and on kind 10 it does nothing.
			if ((GameCanvas.keysPressed & 0x4020) != 0) { // select
				byte kind = tiles[cursorRow][cursorCol].getStage();
				if (kind < 10)
					selecting = true;
				else if (kind > 10)
					applyAction(kind);
				GameCanvas.keysPressed &= ~0x4020;
			}
		} else {
			// With a selection, a direction starts a swap only when the neighbour exists, is not
			// kind 10 and no swap is running. moveFrom takes the neighbour's coordinate and moveTo
			// the cursor tile's.
			if ((GameCanvas.keysPressed & 0x404) != 0) { // up
				if (cursorRow != 0
						&& moveState == -1
						&& tiles[cursorRow - 1][cursorCol].getStage() != 10) {
					moveState = 0;
					moveDir = 0;
					moveFrom = tiles[cursorRow - 1][cursorCol].getPosY();
					moveTo = tiles[cursorRow][cursorCol].getPosY();
				}
				GameCanvas.keysPressed &= ~0x404;
			} else if ((GameCanvas.keysPressed & 0x900) != 0) { // down
				if (cursorRow != Resources.rows - 1
						&& moveState == -1
						&& tiles[cursorRow + 1][cursorCol].getStage() != 10) {
					moveState = 0;
					moveDir = 2;
					moveFrom = tiles[cursorRow + 1][cursorCol].getPosY();
					moveTo = tiles[cursorRow][cursorCol].getPosY();
				}
				GameCanvas.keysPressed &= ~0x900;
			} else if ((GameCanvas.keysPressed & 0x1010) != 0) { // left
				if (cursorCol != 0
						&& moveState == -1
						&& tiles[cursorRow][cursorCol - 1].getStage() != 10) {
					moveState = 0;
					moveDir = 3;
					moveFrom = tiles[cursorRow][cursorCol - 1].getPosX();
					moveTo = tiles[cursorRow][cursorCol].getPosX();
				}
				GameCanvas.keysPressed &= ~0x1010;
			} else if ((GameCanvas.keysPressed & 0x2040) != 0) { // right
				if (cursorCol != Resources.cols - 1
						&& moveState == -1
						&& tiles[cursorRow][cursorCol + 1].getStage() != 10) {
					moveState = 0;
					moveDir = 1;
					moveFrom = tiles[cursorRow][cursorCol + 1].getPosX();
					moveTo = tiles[cursorRow][cursorCol].getPosX();
				}
				GameCanvas.keysPressed &= ~0x2040;
			}
			// Select again cancels the selection, unless tiles are still sliding.
			if ((GameCanvas.keysPressed & 0x4020) != 0) { // select
				if (moveState == -1) {
					selecting = false;
				}
				GameCanvas.keysPressed &= ~0x4020;
			}
		}
	}

	/**
	 * Renders the tile grid and cursor animation.
	 */
	private void drawBoard() {
		// Both flags start true and any tile clears them: a tile with state 0 or more means the
		// board is not stable, and state 0 means it is not stuck. paint and the win check read
		// these results.
		boardStable = true;
		boardStuck = true;
		int ox = 0;
		int oy = 0;
		int height = tileSheet.getHeight();
		int width = tileSheet.getWidth();
		for (int r = 0; r < Resources.rows; r++) {
			for (int c = 0; c < Resources.cols; c++) {
				if (r % 2 == 0) {
					if (c % 2 == 1) {
						backGraphics.drawRegion(tileSheet, 0, 0, width >> 1,
								height, 0, ox + c * Resources.tileSize, oy + r
										* Resources.tileSize, Graphics.LEFT
										| Graphics.TOP);
					} else {
						backGraphics.drawRegion(tileSheet, width >> 1, 0,
								width >> 1, height, 0, ox + c * Resources.tileSize,
								oy + r * Resources.tileSize, Graphics.LEFT
										| Graphics.TOP);
					}
				} else {
					if (c % 2 == 1) {
						backGraphics.drawRegion(tileSheet, width >> 1, 0,
								width >> 1, height, 0, ox + c * Resources.tileSize,
								oy + r * Resources.tileSize, Graphics.LEFT
										| Graphics.TOP);
					} else {
						backGraphics.drawRegion(tileSheet, 0, 0, width >> 1,
								height, 0, ox + c * Resources.tileSize, oy + r
										* Resources.tileSize, Graphics.LEFT
										| Graphics.TOP);
					}
				}
			}
		}
		for (int r = 0; r < Resources.rows; r++) {
			for (int c = 0; c < Resources.cols; c++) {
				tiles[r][c].render(backGraphics);
				// Tiles of kind 16 cycle their shown kind every other frame. Each new pick is
				// seeded from the frame and position and retried until it differs from the tile's
				// saved kind. If a retry still matches, the fallback uses an index that increases
				// on each pass.
				if (tiles[r][c].getStage() == 16) {
					if (Resources.frameCounter % 2 == 0) {
						int pick = Math.abs(new Random(Resources.frameCounter + c + r + 1)
								.nextInt())
								% tileTypes.length;
						byte kind = tileTypes[pick];
						int idx = pick;
						while (kind == tiles[r][c].getSavedStage()) {
							int k = Math.abs((byte) (kind + 1) + c + r + 1
									+ new Random((byte) (kind + 1)).nextInt())
									% tileTypes.length;
							kind = tileTypes[k];
							idx++;
							if (kind == tiles[r][c].getSavedStage()) {
								kind = (byte) (idx % tileTypes.length);
							}
						}
						tiles[r][c].setLevel(kind);
					}
				}
				byte state = tiles[r][c].getState();
				if (state >= 0)
					boardStable = false;
				if (state == 0)
					boardStuck = false;
			}
		}
		int cx = cursorCol * Resources.tileSize;
		int cy = cursorRow * Resources.tileSize;
		backGraphics.setColor(0x568788);

		if (!selecting) {
			// Without a selection, four corner brackets pulse in and out by blinkPhase -1..1,
			// stepping every second frame.
			if (Resources.frameCounter % 2 == 0) {
				blinkPhase++;
				if (blinkPhase >= 2)
					blinkPhase = -1;
			}
			backGraphics.drawRegion(cursorSheet, 11 * 3, 0, 11, 11, 0, cx + blinkPhase,
					cy + blinkPhase, Graphics.HCENTER | Graphics.VCENTER);
			backGraphics.drawRegion(cursorSheet, 11 * 2, 0, 11, 11, 0, cx + blinkPhase, cy
					- blinkPhase + Resources.tileSize, Graphics.HCENTER
					| Graphics.VCENTER);
			backGraphics.drawRegion(cursorSheet, 11 * 0, 0, 11, 11, 0, cx - blinkPhase
					+ Resources.tileSize, cy + blinkPhase, Graphics.HCENTER
					| Graphics.VCENTER);
			backGraphics.drawRegion(cursorSheet, 11 * 1, 0, 11, 11, 0, cx - blinkPhase
					+ Resources.tileSize, cy - blinkPhase + Resources.tileSize,
					Graphics.HCENTER | Graphics.VCENTER);
		} else if (moveState == -1) {
			// Arrow frames use blinkPhase -3..0 as frames 0..3. The extra blinkPhase >= 1 test
			// wraps a value of 1 left over from the bracket animation to -3 at once, so the frame
			// offset never goes past the strip.
			if (Resources.frameCounter % 2 == 0 || blinkPhase >= 1) {
				blinkPhase++;
				if (blinkPhase >= 1)
					blinkPhase = -3;
			}
			backGraphics.drawRegion(arrowUp, 13 * (blinkPhase + 3), 0, 13, 10,
					0, cx + (Resources.tileSize >> 1), cy + blinkPhase,
					Graphics.HCENTER | Graphics.VCENTER);
			backGraphics.drawRegion(arrowLeft, 10 * (blinkPhase + 3), 0, 10,
					13, 0, cx + blinkPhase, cy + (Resources.tileSize >> 1),
					Graphics.HCENTER | Graphics.VCENTER);
			backGraphics.drawRegion(arrowDown, 13 * (blinkPhase + 3), 0, 13, 10,
					0, cx + (Resources.tileSize >> 1), cy + Resources.tileSize
							- blinkPhase, Graphics.HCENTER | Graphics.VCENTER);
			backGraphics.drawRegion(arrowRight, 10 * (blinkPhase + 3), 0, 10,
					13, 0, cx - blinkPhase + Resources.tileSize,
					cy + (Resources.tileSize >> 1), Graphics.HCENTER | Graphics.VCENTER);
		} else
			animateSwap();
	}

	/**
	 * Animates the swapping of two tiles after a move is acknowledged.
	 */
	private void animateSwap() {
		// Both tiles move moveStep (6 px) per frame in opposite directions, so a 24 px tile takes
		// 4 frames. At the end the cursor tile sits at the neighbour's coordinate and trySwap
		// decides whether to keep the move or reverse it.
		if (moveState == 0) {
			switch (moveDir) {
			case 0:
				tiles[cursorRow][cursorCol].setPosY((short) (tiles[cursorRow][cursorCol]
						.getPosY() - moveStep));
				tiles[cursorRow - 1][cursorCol]
						.setPosY((short) (tiles[cursorRow - 1][cursorCol]
								.getPosY() + moveStep));
				if (Math
						.abs(tiles[cursorRow][cursorCol].getPosY() - moveFrom) <= moveStep) {
					tiles[cursorRow][cursorCol].setPosY(moveFrom);
					tiles[cursorRow - 1][cursorCol].setPosY(moveTo);
					// After a successful trySwap the cells are back at their own slots holding the
					// exchanged kinds, and the cursor has moved to the neighbour.
					if (trySwap()) {
						moveState = -1;
					} else {
						moveState = 1;
					}
				}
				break;
			case 1:
				tiles[cursorRow][cursorCol].setPosX((short) (tiles[cursorRow][cursorCol]
						.getPosX() + moveStep));
				tiles[cursorRow][cursorCol + 1]
						.setPosX((short) (tiles[cursorRow][cursorCol + 1]
								.getPosX() - moveStep));
				if (Math
						.abs(tiles[cursorRow][cursorCol].getPosX() - moveFrom) <= moveStep) {
					tiles[cursorRow][cursorCol].setPosX(moveFrom);
					tiles[cursorRow][cursorCol + 1].setPosX(moveTo);
					if (trySwap()) {
						moveState = -1;
					} else {
						moveState = 1;
					}
				}
				break;
			case 2:
				tiles[cursorRow][cursorCol].setPosY((short) (tiles[cursorRow][cursorCol]
						.getPosY() + moveStep));
				tiles[cursorRow + 1][cursorCol]
						.setPosY((short) (tiles[cursorRow + 1][cursorCol]
								.getPosY() - moveStep));
				if (Math
						.abs(tiles[cursorRow][cursorCol].getPosY() - moveFrom) <= moveStep) {
					tiles[cursorRow][cursorCol].setPosY(moveFrom);
					tiles[cursorRow + 1][cursorCol].setPosY(moveTo);
					if (trySwap()) {
						moveState = -1;
					} else {
						moveState = 1;
					}
				}
				break;
			case 3:
				tiles[cursorRow][cursorCol].setPosX((short) (tiles[cursorRow][cursorCol]
						.getPosX() - moveStep));
				tiles[cursorRow][cursorCol - 1]
						.setPosX((short) (tiles[cursorRow][cursorCol - 1]
								.getPosX() + moveStep));
				if (Math
						.abs(tiles[cursorRow][cursorCol].getPosX() - moveFrom) <= moveStep) {
					tiles[cursorRow][cursorCol].setPosX(moveFrom);
					tiles[cursorRow][cursorCol - 1].setPosX(moveTo);
					if (trySwap()) {
						moveState = -1;
					} else {
						moveState = 1;
					}
				}
				break;
			default:
				break;
			}
		} else if (moveState == 1) {
			// Reverse slide for a swap that made no match. The tiles move back to moveTo and
			// moveFrom, and the selection ends.
			switch (moveDir) {
			case 0:
				tiles[cursorRow][cursorCol].setPosY((short) (tiles[cursorRow][cursorCol]
						.getPosY() + moveStep));
				tiles[cursorRow - 1][cursorCol]
						.setPosY((short) (tiles[cursorRow - 1][cursorCol]
								.getPosY() - moveStep));
				if (Math.abs(tiles[cursorRow][cursorCol].getPosY() - moveTo) <= moveStep) {
					tiles[cursorRow][cursorCol].setPosY(moveTo);
					tiles[cursorRow - 1][cursorCol].setPosY(moveFrom);
					moveState = -1;
					selecting = false;
				}
				break;
			case 1:
				tiles[cursorRow][cursorCol].setPosX((short) (tiles[cursorRow][cursorCol]
						.getPosX() - moveStep));
				tiles[cursorRow][cursorCol + 1]
						.setPosX((short) (tiles[cursorRow][cursorCol + 1]
								.getPosX() + moveStep));
				if (Math.abs(tiles[cursorRow][cursorCol].getPosX() - moveTo) <= moveStep) {
					tiles[cursorRow][cursorCol].setPosX(moveTo);
					tiles[cursorRow][cursorCol + 1].setPosX(moveFrom);
					moveState = -1;
					selecting = false;
				}
				break;
			case 2:
				tiles[cursorRow][cursorCol].setPosY((short) (tiles[cursorRow][cursorCol]
						.getPosY() - moveStep));
				tiles[cursorRow + 1][cursorCol]
						.setPosY((short) (tiles[cursorRow + 1][cursorCol]
								.getPosY() + moveStep));
				if (Math.abs(tiles[cursorRow][cursorCol].getPosY() - moveTo) <= moveStep) {
					tiles[cursorRow][cursorCol].setPosY(moveTo);
					tiles[cursorRow + 1][cursorCol].setPosY(moveFrom);
					moveState = -1;
					selecting = false;
				}
				break;
			case 3:
				tiles[cursorRow][cursorCol].setPosX((short) (tiles[cursorRow][cursorCol]
						.getPosX() + moveStep));
				tiles[cursorRow][cursorCol - 1]
						.setPosX((short) (tiles[cursorRow][cursorCol - 1]
								.getPosX() - moveStep));
				if (Math.abs(tiles[cursorRow][cursorCol].getPosX() - moveTo) <= moveStep) {
					tiles[cursorRow][cursorCol].setPosX(moveTo);
					tiles[cursorRow][cursorCol - 1].setPosX(moveFrom);
					moveState = -1;
					selecting = false;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Exchanges the kinds of the cursor cell and its neighbour in direction moveDir, not the Cell
	 * objects, and keeps the exchange only if resolveMatches finds a line. Kind 16 carries its
	 * saved kind across through setLevel. On failure the kinds are put back; resolveMatches
	 * changes nothing when it finds no match. On success the two cells swap their positions back,
	 * which cancels the slide from animateSwap. The move is then flagged for paint's cascade
	 * handling and the cursor follows the moved tile.
	 */
	private boolean trySwap() {
		byte col = 0;
		byte row = 0;
		switch (moveDir) {
		case 0:
			col = cursorCol;
			row = (byte) (cursorRow - 1);
			break;
		case 1:
			col = (byte) (cursorCol + 1);
			row = cursorRow;
			break;
		case 2:
			col = cursorCol;
			row = (byte) (cursorRow + 1);
			break;
		case 3:
			col = (byte) (cursorCol - 1);
			row = cursorRow;
			break;
		default:
			break;
		}
		byte kindA = tiles[cursorRow][cursorCol].getStage();
		byte kindB = tiles[row][col].getStage();
		Cell cellA = tiles[cursorRow][cursorCol];
		Cell cellB = tiles[row][col];

		if (kindA == kindB) {
			return false;
		}
		tiles[row][col].setStage(kindA);
		if (kindA == 16)
			tiles[row][col].setLevel(tiles[cursorRow][cursorCol].getSavedStage());
		tiles[cursorRow][cursorCol].setStage(kindB);
		if (kindB == 16)
			tiles[cursorRow][cursorCol].setLevel(tiles[row][col].getSavedStage());
		boolean ok = resolveMatches();
		if (!ok) {
			tiles[row][col].setStage(kindB);
			tiles[cursorRow][cursorCol].setStage(kindA);
		} else {
			short x = cellA.getPosX();
			short y = cellA.getPosY();
			cellA.setPosX(cellB.getPosX());
			cellA.setPosY(cellB.getPosY());
			cellB.setPosX(x);
			cellB.setPosY(y);
			boardChanged = true;
			boardStable = false;
			boardStuck = false;
			selecting = false;
			cursorCol = col;
			cursorRow = row;
		}
		return ok;
	}

	/**
	 * Finds every horizontal and vertical run of three or more equal ordinary kinds (below 10). A
	 * run scores (2 * run - 3) * 10, so runs of 3, 4 and 5 give 30, 50 and 70. Each matched cell
	 * gets state 0 and a replacement kind and reduces its goal. A cell in both a row and a column
	 * run is counted for both but marked once. Returns whether anything matched.
	 */
	private boolean resolveMatches() {
		int bonusRun = 0;
		int scoreRun = 0;
		boolean matched = false;
		Cell[][] marked = new Cell[Resources.rows][Resources.cols];

		for (int row = 0; row < Resources.rows; row++) {
			marked[row] = new Cell[Resources.cols];
			byte kind = tiles[row][0].getStage();
			int run = 1;
			int start = 0;
			for (int col = 1; col < Resources.cols; col++) {
				byte next = tiles[row][col].getStage();
				if (next == kind) {
					run++;
					continue;
				}
				// A run is scored when a different kind ends it; the check after the loop handles
				// a run that reaches the board edge.
				if (kind < 10 && run > 2) {
					score += (run + run - 3) * 10;
					// Kinds 5..9 feed the right runner's total and kinds 0..4 the left runner's.
					if (kind > 4 && kind < 10) {
						scoreRun += run;
					} else {
						bonusRun += run;
					}
					matched = true;
					byte[] replacements = pickTileTypes(run);
					for (int k = start; k < col; k++) {
						tiles[row][k].setState(0);
						tiles[row][k].setNextStage(replacements[k - start]);
						marked[row][k] = tiles[row][k];
					}
					if (kind < tileTypes.length) {
						int count = goalCounters[kind].getTileY() - run;
						if (count < 0)
							count = 0;
						goalCounters[kind].setTileY((byte) count);
					}
				}
				start = col;
				kind = next;
				run = 1;
			}
			if (kind < 10 && run > 2) {
				score += (run + run - 3) * 10;
				if (kind > 4 && kind < 10) {
					scoreRun += run;
				} else {
					bonusRun += run;
				}
				matched = true;
				byte[] replacements = pickTileTypes(run);
				for (int col = start; col < Resources.cols; col++) {
					tiles[row][col].setState(0);
					tiles[row][col].setNextStage(replacements[col - start]);
					marked[row][col] = tiles[row][col];
				}
				if (kind < tileTypes.length) {
					int count = goalCounters[kind].getTileY() - run;
					if (count < 0)
						count = 0;
					goalCounters[kind].setTileY((byte) count);
				}
			}
		}
		for (int col = 0; col < Resources.cols; col++) {
			byte kind = tiles[0][col].getStage();
			int run = 1;
			int start = 0;
			for (int row = 1; row < Resources.rows; row++) {
				byte next = tiles[row][col].getStage();
				if (next == kind) {
					run++;
					continue;
				}
				if (kind < 10 && run > 2) {
					byte[] replacements = pickTileTypes(run);
					score += (run + run - 3) * 10;
					if (kind > 4 && kind < 10) {
						scoreRun += run;
					} else {
						bonusRun += run;
					}
					matched = true;
					for (int k = start; k < row; k++) {
						tiles[k][col].setState(0);
						tiles[k][col].setNextStage(replacements[k - start]);
						marked[k][col] = tiles[k][col];
					}
					if (kind < tileTypes.length) {
						int count = goalCounters[kind].getTileY() - run;
						if (count < 0)
							count = 0;
						goalCounters[kind].setTileY((byte) count);
					}
				}
				start = row;
				kind = next;
				run = 1;
			}
			if (kind < 10 && run > 2) {
				score += (run + run - 3) * 10;
				if (kind > 4 && kind < 10) {
					scoreRun += run;
				} else {
					bonusRun += run;
				}
				matched = true;
				byte[] replacements = pickTileTypes(run);
				for (int row = start; row < Resources.cols; row++) {
					tiles[row][col].setState(0);
					tiles[row][col].setNextStage(replacements[row - start]);
					marked[row][col] = tiles[row][col];
				}
				if (kind < tileTypes.length) {
					int count = goalCounters[kind].getTileY() - run;
					if (count < 0)
						count = 0;
					goalCounters[kind].setTileY((byte) count);
				}
			}
		}

		if (matched) {
			// A total above 2 plays that side's effect and adds 20 ticks per tile, capped at
			// maxTime. For example, clearing 4 low-kind tiles adds 80 ticks.
			if (bonusRun > 2) {
				leftEffect = new SlidingEffect(bonusRun);
				leftRunner.setAnimation(1);
				timeLeft += bonusRun * 20;
				if (timeLeft > maxTime)
					timeLeft = maxTime;
				comboCount += bonusRun;
			}
			if (scoreRun > 2) {
				rightEffect = new IntroSprite(scoreRun);
				rightRunner.setAnimation(1);
				rightRunner.setFrame(0);
				timeLeft += scoreRun * 20;
				if (timeLeft > maxTime)
					timeLeft = maxTime;
				comboCount += scoreRun;
			}

			// Each column is compacted: marked cells go first, stacked above the board (start y
			// -fill * tileSize up to -tileSize), then the cells with state -1 in their old order.
			// With marked rows 3, 4 and 5, for example, those three land in rows 0..2 with start y
			// -3, -2 and -1 tiles. A column with no marks is left untouched.
			for (int col = 0; col < Resources.cols; col++) {
				int fill = 0;
				Cell[] column = new Cell[Resources.rows];
				int fits = 1;
				for (int r = 0; r < (Resources.rows << 1); r++) {
					if (r < Resources.rows) {
						if (marked[r][col] != null)
							column[fill++] = marked[r][col];
					} else {
						if (r == Resources.rows && fill == 0) {
							fits = 0;
							break;
						}
						if (r == Resources.rows && fill > 0) {
							for (int k = 0; k < fill; k++) {
								column[k]
										.setStartY((short) ((k - fill) * Resources.tileSize));
							}
						}
						if (-1 == tiles[r - Resources.rows][col].getState())
							column[fill++] = tiles[r - Resources.rows][col];
					}
				}
				// This assumes the marked cells plus the state −1 cells fill exactly Resources.rows
				// slots, because every slot of column is read back below.
				if (fits != 0) {
					for (int r = 0; r < Resources.rows; r++) {
						column[r].setTileY((byte) r);
						tiles[r][col] = column[r];
					}
				}
				column = null;
			}
		}
		marked = null;
		return matched;
	}

	/**
	 * Picks replacement tile kinds, avoiding equal neighbours and now and then
	 * inserting special tiles.
	 */
	private byte[] pickTileTypes(int count) {
		// Builds count replacement kinds, each differing from the one before it. In about one draw
		// out of pairChance, two equal kinds are written together so a new match is easier to
		// form.
		byte[] types = new byte[count];
		int filled = 0;
		int pairs = 0;
		while (filled < count) {
			if (Math.abs(new Random().nextInt() % pairChance) == 0) {
				byte kind = tileTypes[Math.abs(new Random().nextInt()
						% tileTypes.length)];
				while (filled > 0 && kind == types[filled - 1]) {
					kind = tileTypes[Math.abs(new Random().nextInt()
							% tileTypes.length)];
				}
				types[filled] = kind;
				filled++;
				if (filled <= count - 1) {
					types[filled] = kind;
					filled++;
				}
			} else {
				byte kind = tileTypes[Math.abs(new Random().nextInt()
						% tileTypes.length)];
				while (filled > 0 && kind == types[filled - 1]) {
					kind = tileTypes[Math.abs(new Random().nextInt()
							% tileTypes.length)];
				}
				types[filled] = kind;
				filled++;
			}
		}
		int specialIndex = -1;
		if (bonusEvery != 0 && specialTypes != null && specialTypes.length > 0) {
			// A special kind replaces one random slot each time comboCount / bonusEvery passes
			// bonusCount. For example, comboCount 65 with bonusEvery 30 and bonusCount 1 gives 2 >
			// 1, so one is inserted and bonusCount becomes 2.
			if (comboCount / bonusEvery > bonusCount) {
				int specialPick = Math.abs(new Random().nextInt() % specialTypes.length);
				while (specialTypes[specialPick] == 10) {
					specialPick = Math.abs(new Random().nextInt() % specialTypes.length);
				}
				byte kind = specialTypes[specialPick];
				specialIndex = Math.abs(new Random().nextInt() % types.length);
				types[specialIndex] = kind;
				bonusCount++;
			}
		}
		// Kind 10 goes into a slot other than the special's. Runs from resolveMatches are at least
		// 3 long, so the retry loop always finds a free slot.
		if (specialEvery != 0 && comboCount / specialEvery > specialCount) {
			int blockerSlot = Math.abs(new Random().nextInt() % types.length);
			while (blockerSlot == specialIndex) {
				blockerSlot = Math.abs(new Random().nextInt() % types.length);
			}
			types[blockerSlot] = 10;
			specialCount++;
		}
		return types;
	}

	/**
	 * Re-initialises the screen state so the level can be replayed from
	 * scratch.
	 */
	public void update() {
		// Prepares a replay of the same level: a fresh layout, a new left runner, no pending
		// effects, a full timer and goals reset. phase -1 keeps drawTransition from moving either
		// runner until a new transition is set up.
		gameOver = false;
		loadBoard();
		phase = -1;
		leftRunner = null;
		leftRunner = new AnimatedSprite("r1", 39, Resources.offsetY - 10);
		leftRunner.load();
		leftEffects.removeAllElements();
		rightEffects.removeAllElements();
		timeLeft = maxTime;
		displayedTime = timeLeft;
		// Each goal starts again at 3 + level, capped at 99, as when the level was loaded.
		for (int k = 0; k < goalCounters.length; k++) {
			goalCounters[k].setTileY((byte) Math.min(3 + level, 99));
		}
		endPhase = 0;
		ascending = true;
		slideAngle = 270;
	}
}
