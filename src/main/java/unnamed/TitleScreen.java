/*
 * Draws the title menu of nine entries, each a 19-px strip of menu.png, showing a window of five
 * around the selected entry with bobbing arrows above and below. Up and down keys move the
 * selection with wrap-around, and an enter key runs activateSelected. The images are static, so
 * all instances share them. releaseImages nulls them when leaving for a mode menu or the website.
 * Because paint calls loadImages on every frame, a returning screen reloads whatever was dropped.
 * drawBackground relies on columnCount and rowCount, which only the constructor sets; until one
 * TitleScreen exists, both are 0 and no tiles are drawn.
 */
package unnamed;

import game.GameMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Title screen with up/down keys to select the menu item.
 * 
 */
public class TitleScreen implements Drawable {

	/**
	 * The background tile image.
	 */
	private static Image menuTiles = null;
	/**
	 * The menu item image.
	 */
	private static Image menuText = null;
	/**
	 * The cursor image.
	 */
	private static Image cursor = null;
	/**
	 * The background image.
	 */
	private static Image menuBackground = null;
	
	/**
	 * The index of the selected menu item.
	 */
	private byte selectedIndex = 0;
	
	/**
	 * The number of menu items shown at once.
	 */
	private byte visibleItems = 5;
	/**
	 * The total number of menu items.
	 */
	private final byte MENU_COUNT = 9;

	/**
	 * The number of columns of background tiles.
	 */
	private static byte columnCount;
	/**
	 * The number of rows of background tiles.
	 */
	private static byte rowCount;
	/**
	 * The arrow drawn above the menu.
	 */
	private static Image arrowUp = null;
	/**
	 * The arrow drawn below the menu.
	 */
	private static Image arrowDown = null;
	/**
	 * The offset of the animation of the arrows.
	 */
	private int arrowOffset;
	
	/**
	 * Constructor.
	 */
	public TitleScreen() {
		if (Resources.menuTiles == null) {
			Resources.menuTiles = Resources.loadImage("/menutiles.png");
		}
		menuTiles = Resources.menuTiles;
		if (menuText == null) {
			menuText = Resources.loadImage("/menu.png");
		}
		if (cursor == null) {
			cursor = Resources.loadImage("/choose.png");
		}
		if (menuBackground == null) {
			menuBackground = Resources.loadImage("/menubg.png");
		}
		if (arrowUp == null) {
			arrowUp = Resources.loadImage("/b1.png");
		}
		if (arrowDown == null) {
			arrowDown = Resources.loadImage("/b3.png");
		}
		// Each tile is half the width of menutiles.png, and the count is rounded up to cover the
		// screen. For example, with a 240-px screen and a 44-px image, 240 / 22 = 10 remainder 20,
		// giving 11 columns.
		columnCount = (byte) (Resources.screenWidth / (menuTiles.getWidth() >> 1));
		if (Resources.screenWidth % (menuTiles.getWidth() >> 1) != 0) {
			columnCount++;
		}
		// The rows are rounded up the same way, using the full image height.
		rowCount = (byte) (Resources.screenHeight / menuTiles.getHeight());
		if (Resources.screenHeight % menuTiles.getHeight() != 0) {
			rowCount++;
		}
	}
	
	/**
	 * This restores any images that releaseImages set to null.
	 */
	private void loadImages() {
		if (menuText == null) {
			menuText = Resources.loadImage("/menu.png");
		}
		if (cursor == null) {
			cursor = Resources.loadImage("/choose.png");
		}
		if (menuBackground == null) {
			menuBackground = Resources.loadImage("/menubg.png");
		}
		if (arrowUp == null) {
			arrowUp = Resources.loadImage("/b1.png");
		}
		if (arrowDown == null) {
			arrowDown = Resources.loadImage("/b3.png");
		}
	}
	
	private void releaseImages() {
		menuText = cursor = menuBackground = arrowUp = arrowDown = null;
	}
	
	public TitleScreen(int initialIndex) {
		this();
		this.selectedIndex = (byte)initialIndex;
	}
	
	/**
	 * Draw the background tiles and the menu background image.
	 * @param graphics Graphics.
	 * @return The height of the menu background image.
	 */
	public static int drawBackground(Graphics graphics) {
		int index = 0;
		if (Resources.menuTiles == null) {
			Resources.menuTiles = Resources.loadImage("/menutiles.png");
		}
		menuTiles = Resources.menuTiles;
		for (int r = 0; r < rowCount; r++) {
			for (int c = 0; c < columnCount; c++) {
				index++;
				// Every third tile, counted across rows, uses the right half of the tile image;
				// the others use the left half.
				if (index % 3 == 0) {
					graphics.drawRegion(menuTiles, menuTiles.getWidth() >> 1, 0, menuTiles.getWidth() >> 1, menuTiles.getHeight(),
							0, c * menuTiles.getWidth() >> 1, r * menuTiles.getHeight(), Graphics.TOP | Graphics.LEFT);
				} else {
					graphics.drawRegion(menuTiles, 0, 0, menuTiles.getWidth() >> 1, menuTiles.getHeight(),
							0, c * menuTiles.getWidth() >> 1, r * menuTiles.getHeight(), Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		if (menuBackground == null) {
			menuBackground = Resources.loadImage("/menubg.png");
		}
		graphics.drawImage(menuBackground, Resources.screenWidth >> 1, Resources.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		// The caller gets the menu background's height.
		return menuBackground.getHeight();
	}
	
	public static void drawCursor(Graphics graphics, int y) {
		if (cursor == null) {
			cursor = Resources.loadImage("/choose.png");
		}
		graphics.drawImage(cursor, (Resources.screenWidth >> 1) - 1,
				y, Graphics.TOP | Graphics.HCENTER);
	}
	
	public void paint(Graphics g) {
		this.loadImages();
		drawBackground(g);
		// The offset runs -3 to 0, which selects frames at 0, 13, 26 and 39 px. The up arrow adds
		// the offset and the down arrow subtracts it, so the two move in opposite directions.
		if (Resources.frameCounter % 2 == 0 || arrowOffset >= 1) {
			arrowOffset++;
			if (arrowOffset >= 1) {
				arrowOffset = -3;
			}
		}
		
		g.drawRegion(arrowUp, 13 * (arrowOffset + 3),
				0, 13, 10, 0,
				Resources.screenWidth >> 1, (Resources.screenHeight >> 1) - 59 + arrowOffset, Graphics.HCENTER | Graphics.VCENTER);
		g.drawRegion(arrowDown, 13 * (arrowOffset + 3),
				0, 13, 10, 0,
				Resources.screenWidth >> 1, (Resources.screenHeight >> 1) + 72 - arrowOffset, Graphics.HCENTER | Graphics.VCENTER);
		
		
		g.setColor(0xffff00);
		
		//display the menu items
		int menuY = (Resources.screenHeight - 150 >> 1) + 36;
		// The window is centred on the selection and clamped to 0..MENU_COUNT. Selection 0 shows
		// entries 0–4, selection 4 shows 2–6, and selection 8 first gives 6–11, which is clamped
		// to 4–8.
		int first = selectedIndex - (visibleItems >> 1), last = first + visibleItems;
		if (first < 0) {
			first = 0;
			last = first + visibleItems;
		}
		if (last > MENU_COUNT) {
			last = MENU_COUNT;
			first = last - visibleItems;
		}
		for (int i = first; i < last; i++) {
			if (i == selectedIndex) {//draw the cursor on the current selected menu item
				// The cursor is drawn 3 px above its row, behind the entry's text.
				g.drawImage(TitleScreen.cursor, (Resources.screenWidth >> 1) - 1,
						menuY + 19 * (i - first) - 3, Graphics.TOP | Graphics.HCENTER);
			}
			g.drawRegion(menuText, 0, 19 * i, 93, 19, 0, Resources.screenWidth >> 1, menuY + 19 * (i - first), Graphics.TOP | Graphics.HCENTER);
		}
		//respond to user key strokes
		int upKeys = 0x404;
		int downKeys = 0x900;
		int enterKeys = 0x4020 | 0x8000;
		if ((GameCanvas.keysPressed & upKeys) != 0) {
			// Going up from entry 0 wraps to 8, and going down from 8 wraps to 0. Every branch
			// zeroes keysPressed, so each press triggers one action.
			if (--selectedIndex < 0) selectedIndex = MENU_COUNT - 1;
			GameCanvas.keysPressed = 0;
		} else if ((GameCanvas.keysPressed & downKeys) != 0) {
			if (++selectedIndex >= MENU_COUNT) selectedIndex = 0;
			GameCanvas.keysPressed = 0;
		} else if ((GameCanvas.keysPressed & enterKeys) != 0) {
			this.activateSelected();
			GameCanvas.keysPressed = 0;
		}
	}
	
	/**
	 * Activate the selected menu item.
	 */
	private void activateSelected() {
		// Entries 0–2 and 7 leave this screen and release the shared images. Entries 3–6 open
		// screens that keep this one as their parent, so the images are kept.
		switch (selectedIndex) {
			case 0:
				GameCanvas.setScreen(new ModeMenu(0));
				this.releaseImages();
				break;
			case 1:
				GameCanvas.setScreen(new ModeMenu(1));
				this.releaseImages();
				break;
			case 2:
				GameCanvas.setScreen(new ModeMenu(2));
				this.releaseImages();
				break;
			case 3:
				GameCanvas.setScreen(new HelpScreen(this, false));
				break;
			case 4:
				GameCanvas.setScreen(new MusicPrompt(this));
				break;
			case 5:
				GameCanvas.setScreen(new HelpScreen(this, true));
				break;
			case 6:
				GameCanvas.setScreen(new HighScoreScreen(this));
				break;
			case 7:
				this.releaseImages();
				GameMIDlet.exitToWebsite();
				break;
			case 8:
				new ExitDialog(GameMIDlet.instance);
				break;
		}
	}
}
