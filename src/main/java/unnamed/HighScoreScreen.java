/*
 * Shows the saved best score for each of three game modes plus their total, one at a time. The
 * constructor reads three ints from record 4 of the "match1" record store and adds them to make
 * the fourth entry; if any step throws, every entry stays 0. Each paint call draws the tiled
 * background, the animated side arrows, and the label and score for selectedMode. It then reads
 * GameCanvas.keysPressed to step between modes 0 to 3 or to hand the screen back to parent.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class HighScoreScreen implements Drawable {

	private Drawable parent;
	private int[] highScores = new int[4];
	private String[] fields = new String[] {"战斗模式最高积分", "经典模式最高积分", "无限模式最高积分", "总积分"};
	
	private byte selectedMode = 0;
	
	private Image leftArrow = null;
	private Image rightArrow = null;
	private byte arrowOffset = 0;
	private Image navigateIcon;
	
	public HighScoreScreen(Drawable parent) {
		if (Resources.menuTiles == null) Resources.menuTiles = Resources.loadImage("/menutiles.png");
		this.navigateIcon = Resources.loadImage("/navigate.png");
		this.parent = parent;
		try {
			leftArrow = Resources.loadImage("/b4.png");
			rightArrow = Resources.loadImage("/b2.png");
			navigateIcon = Resources.loadImage("/navigate.png");
			RecordStore recordStore = RecordStore.openRecordStore("match1", true);

			byte[] scores = recordStore.getRecord(4);
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(scores);
			DataInputStream dis = new DataInputStream(byteArrayInputStream);
			int[] loaded = new int[4];
			loaded[0] = dis.readInt();
			loaded[1] = dis.readInt();
			loaded[2] = dis.readInt();
			// The total is worked out here, not stored; saved scores of 100, 250 and 50 show a
			// total of 400.
			loaded[3] = loaded[2] + loaded[1] + loaded[0];
			highScores = loaded;
			recordStore.closeRecordStore();
			scores = null;
		} catch (Exception e) {}
	}
	
	public void paint(Graphics g) {
		Resources.drawMenuTiles(g);
		// arrowOffset cycles -3, -2, -1, 0 and then wraps back to -3, advancing on even frames. So
		// the source x, 10 * (arrowOffset + 3), picks frames at 0, 10, 20 and 30 px.
		if (Resources.frameCounter % 2 == 0 || arrowOffset >= 1) {
			arrowOffset++;
			if (arrowOffset >= 1) {
				arrowOffset = -3;
			}
		}
		// The left arrow is hidden on the first mode and the right arrow on the last, because
		// selectedMode stops at 0 and 3.
		if (selectedMode != 0) {
			g.drawRegion(leftArrow, 10 * (arrowOffset + 3),
					0, 10, 13, 0,
					5 + arrowOffset, Resources.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		}
		if (selectedMode != 3) {
			g.drawRegion(rightArrow, 10 * (arrowOffset + 3),
					0, 10, 13, 0,
					Resources.screenWidth - 6 - arrowOffset, Resources.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		}
		
		g.drawRegion(navigateIcon, 17, 0, 17, 17, 0, Resources.screenWidth - 9, Resources.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
		g.setColor(0xffff00);
		g.drawString(this.fields[selectedMode], Resources.screenWidth >> 1, Resources.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
		// The score sits one font line below its label.
		g.drawString("" + this.highScores[selectedMode], Resources.screenWidth >> 1, (Resources.screenHeight >> 1) + GameCanvas.defaultFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
		
		int leftKeys = 0x1010;
		int rightKeys = 0x2040;
		// Clearing the handled bits consumes the press, so a held key moves one step, not one per
		// frame.
		if ((GameCanvas.keysPressed & leftKeys) != 0) {
			GameCanvas.keysPressed &= (~(leftKeys));
			if (selectedMode > 0) selectedMode--;
		}
		if ((GameCanvas.keysPressed & rightKeys) != 0) {
			if (selectedMode < 3) selectedMode++;
			GameCanvas.keysPressed &= (~(rightKeys));
		} else if ((GameCanvas.keysPressed & 0x10000) != 0) {
			// The images and labels are dropped before control returns to parent, so this instance
			// cannot be painted again.
			this.fields = null;
			this.navigateIcon = null;
			this.leftArrow = this.rightArrow = null;
			GameCanvas.setScreen(parent);
			GameCanvas.keysPressed &= (~0x10000);
		}
	}
	
}
