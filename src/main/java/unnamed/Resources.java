package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared images, screen metrics and drawing helpers.
 * 
 */
public class Resources {
	
	public static long timestamp;
	public static short screenWidth;//screen width
	public static short screenHeight;//screen height

	public static byte tileSize = 22;
	public static byte rows = 8;
	public static byte cols = 8;
	
	public static short offsetX;
	public static short offsetY;

	public static int frameCounter = 0;

	public static Hashtable spriteCache = new Hashtable();//cached sprite sheets
	public static Hashtable imageCache = new Hashtable();//cached images

	public static Image logoImage = null;
	/** /cardbg.png: the item tiles' card, three 22x22 spark frames side by side. */
	public static Image cardBackground;
	
	public static Image menuTiles;
	private static Image plateBackground;
	public static byte tileRows;
	public static byte tileColumns;
	
	public static void drawPlateBackground(Graphics g) {
		if (plateBackground == null) {
			plateBackground = Resources.loadImage("/platebg.png");
		}
		// The tile is taken as square, since its width is used for both steps.
		int tileSize = plateBackground.getWidth();
		int rows = (Resources.screenHeight - Resources.offsetY) / tileSize, cols = Resources.screenWidth / tileSize;
		// The clip is reset to the whole screen, and it stays set for later drawing.
		g.setClip(0, 0, Resources.screenWidth, Resources.screenHeight);
		// The loops run one row and one column past the count so partial tiles cover the edges.
		for (int r = 0; r <= rows + 1; r++) {
			for (int c = 0; c <= cols; c++) {
				g.drawImage(plateBackground, c * tileSize, r * tileSize + Resources.offsetY - 7, Graphics.LEFT | Graphics.TOP);
			}
		}
	}
	
	public static void drawMenuTiles(Graphics graphics) {
		int index = 0;
		// This draws nothing while tileRows or tileColumns is 0. menuTiles must already be loaded.
		for (int r = 0; r < tileRows; r++) {
			for (int c = 0; c < tileColumns; c++) {
				index++;
				if (index % 3 == 0) {
					graphics.drawRegion(menuTiles, menuTiles.getWidth() >> 1, 0, menuTiles.getWidth() >> 1, menuTiles.getHeight(),
							0, c * menuTiles.getWidth() >> 1, r * menuTiles.getHeight(), Graphics.TOP | Graphics.LEFT);
				} else {
					graphics.drawRegion(menuTiles, 0, 0, menuTiles.getWidth() >> 1, menuTiles.getHeight(),
							0, c * menuTiles.getWidth() >> 1, r * menuTiles.getHeight(), Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}
	
	/**
	 * Load the image.
	 * @param filename The file.
	 * @return The image.
	 */
	public static Image loadImage(String filename) {
		// Returns null if the image fails to load, so callers must check for null.
		Image image = null;
		try {
			image = Image.createImage(filename);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("---------getImage error--------name:" + filename);
		}
		return image;
	}
	
	//separate the text into lines according to the given width and line breaking characters
	public static Vector wrapText(Font font, String text, int maxLineWidth) {
		int index = 0, curLineWidth = 0, maxLineStringWidth = maxLineWidth;
		Vector texts = new Vector();
		while (text.length() > 0) {
			// A last line with no line break ends at the end of the text.
			if (index == text.length()) text += '\n';
			char ch = text.charAt(index);
			if (ch == '\n') {
				String eachLine = new String(text.substring(0, index));
				if (!"".equals(eachLine)) {
					texts.addElement(eachLine);
				}
				text = text.substring(index + 1);
				index = curLineWidth = 0;
				continue;
			}
			int charWidth = font.charWidth(ch);
			if (curLineWidth + charWidth > maxLineStringWidth) {
				String eachLine = new String(text.substring(0, index));
				if (!"".equals(eachLine)) {
					texts.addElement(eachLine);
				}
				text = text.substring(index);
				index = curLineWidth = 0;
			} else {
				curLineWidth += charWidth;
				index++;
			}
		}
		return texts;
	}
	
	/**
	 * Load the sprite sheet data.
	 * @param filename The file.
	 * @return The sprite sheet data.
	 */
	public static SpriteSheet loadSpriteData(String filename) {
		SpriteSheet sprites = (SpriteSheet) spriteCache.get(filename);
		if (sprites == null) {//if not cached yet, then load from file and cache it
			try {
				sprites = new SpriteSheet();
				// The reads below must match the file layout in order. Counts read as signed bytes
				// allow at most 127 entries.
				DataInputStream is = new DataInputStream("".getClass().getResourceAsStream("/" + filename + ".dat"));
				byte regionMapCount = is.readByte();
				sprites.images = new Image[regionMapCount];
				sprites.regions = new short[regionMapCount][][];
				for (int i = 0; i < regionMapCount; i++) {
					String imgFilename = is.readUTF();
					sprites.images[i] = loadCachedImage(imgFilename);
				}
				for (int i = 0; i < regionMapCount; i++) {
					byte regionCount = is.readByte();
					short[][] regions = new short[regionCount][];
					for (int j = 0; j < regionCount; j++) {
						regions[j] = new short[4];
						regions[j][0] = is.readShort();
						regions[j][1] = is.readShort();
						regions[j][2] = is.readShort();
						regions[j][3] = is.readShort();
					}
					sprites.regions[i] = regions;
				}
				short layoutCount = is.readShort();
				sprites.layouts = new short[layoutCount][][];
				for (int i = 0; i < layoutCount; i++) {//layout data
					// The stored byte counts the extra layers, so one is added for the header
					// layer.
					int layerCount = is.readByte() + 1;
					short[][] layers = new short[layerCount][];
					// The header layer holds four shorts in a five-slot array, so the last slot
					// stays 0.
					layers[0] = new short[5];
					layers[0][0] = is.readShort();
					layers[0][1] = is.readShort();
					layers[0][2] = is.readShort();
					layers[0][3] = is.readShort();
					// Each extra layer is read as byte, byte, short, short, byte.
					for (int j = 1; j < layerCount; j++) {
						layers[j] = new short[5];
						layers[j][0] = is.readByte();
						layers[j][1] = is.readByte();
						layers[j][2] = is.readShort();
						layers[j][3] = is.readShort();
						layers[j][4] = is.readByte();
					}
					sprites.layouts[i] = layers;
				}
				byte animCount = is.readByte();
				sprites.animations = new short[animCount][][];
				for (int i = 0; i < animCount; i++) {
					byte animFrameCount = is.readByte();
					short[][] animFrames = new short[animFrameCount][];
					for (int j = 0; j < animFrameCount; j++) {
						animFrames[j] = new short[2];
						animFrames[j][0] = is.readShort();
						animFrames[j][1] = is.readByte();
					}
					sprites.animations[i] = animFrames;
				}
				is.close();
				// Only a sheet read whole is cached; one that stopped partway is read again next time.
				spriteCache.put(filename, sprites);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return sprites;
	}
	
	/**
	 * Load a cached image so that it is not loaded repeatedly.
	 * @param filename The file.
	 * @return The image.
	 */
	public static Image loadCachedImage(String filename) {
		Image image = (Image) imageCache.get(filename);
		if (image == null) {
			// The name is given without the leading slash or the extension.
			image = Resources.loadImage("/" + filename + ".png");
			imageCache.put(filename, image);
		}
		return image;
	}
	
}
