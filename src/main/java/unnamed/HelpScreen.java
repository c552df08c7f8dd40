/*
 * Scrolling text page drawn through the Drawable interface, showing either the about text or the
 * help text, each wrapped by Resources.wrapText to the screen width minus 30. All input is read
 * inside paint from the shared GameCanvas.keysPressed bit field, using the flags built by
 * KeyMapper, and handled bits are cleared. In help mode, pressing down when the last line is
 * already shown switches to a key-guide grid. The right soft key drops the text lines and hands
 * the screen back to the parent Drawable.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 帮助和关于界面
 */
public class HelpScreen implements Drawable {
	private Drawable parent;
	private Vector items = new Vector();
	private boolean isAbout = false;
	private byte keyTipsMode = 0;
	private byte scrollRow = 0;
	private byte visibleRows = 0;
	private Image upArrow = Resources.loadImage("/b1.png");
	private Image downArrow = Resources.loadImage("/b3.png");
	private int animCounter;
	
	public HelpScreen(Drawable parent, boolean isAbout){
		// The shared menu tile image is loaded here only if Resources does not hold it yet.
		if(Resources.menuTiles==null){
			Resources.menuTiles = Resources.loadImage("/menutiles.png");
		}
		this.parent = parent;
		String helpText = null;
		this.isAbout = isAbout;
		if(isAbout){
			helpText = "游戏名称：植物对对碰\n发行商：示例发行商\n客服电话：\n000-00000000\n客服邮箱：support\n@publisher.example\n";// 关于文本
		}else{
			helpText = "游戏帮助：\n将三个相同的牌连成一条直线，即可消除。战斗模式中，消除僵尸牌会对自己造成伤害，击败僵尸则过关。\n  \n道具牌说明:\n炸弹：    炸除包括自己在内的周围9格牌\n铲草车：  铲除道具牌所在一横排的牌\n沙漏：    剩余时间增加\n急救箱：  回复植物HP\n选色牌：  选中某一种类的牌全部消除\n旋风：    消除道具牌所在一竖排的牌\n自动洗牌：重新排列桌面上所有的牌\n十字架：消除所有的僵尸牌\n \n游戏中操作：\n左软键：菜单\n右软键：返回\n导航键上/2键：向上移动\n导航键下/8键：向下移动\n导航键左/4键：向左移动\n导航键右/6键：向右移动\n导航中心键/5键：选中牌\n";
		}
		items = Resources.wrapText(GameCanvas.defaultFont, helpText, Resources.screenWidth - 30);
		// Rows that fit, keeping two font heights as margin; height 320 with a 16-pixel font gives
		// 320 / 16 - 2 = 18.
		visibleRows = (byte)(Resources.screenHeight / GameCanvas.defaultFont.getHeight() - 2);
	}

	public void paint(Graphics g) {
		// animCounter advances only on even frameCounter values, cycling -3, -2, -1, 0; the arrows
		// use (animCounter + 3) * 13 to pick one of four 13-pixel-wide frames (source x 0, 13, 26,
		// 39) and add the same value to y, so they bob.
		if((Resources.frameCounter % 2 == 0) || animCounter >= 1){// 箭头浮动动画
			animCounter++;
			if(animCounter >= 1) animCounter = -3;
		}
		int fontHeight = GameCanvas.defaultFont.getHeight();
		
		// 背景图片
		Resources.drawMenuTiles(g);
		g.setColor(0xFCFA14);
		if(!isAbout && keyTipsMode != 0){// 按键提示
			if(keyTipsMode == 1){
				// 箭头
				g.drawRegion(upArrow, (animCounter + 1 + 2) * 13, 0, 13, 10, Sprite.TRANS_NONE, Resources.screenWidth >> 1, 10 + animCounter, Graphics.VCENTER | Graphics.HCENTER);
				
				// The guide is a 3x3 grid of thirds. Shift binds looser than + and -, so each x is
				// (cell start + cell end - text width) / 2; with width 240 (boxW 80) and a
				// 24-pixel label, the left, middle and right columns give x = 28, 108 and 188.
				int boxW = Resources.screenWidth / 3;
				int boxH = Resources.screenHeight / 3;
				String key = "上键";// 按键文字
			    int wi = GameCanvas.defaultFont.stringWidth(key);
				g.drawString(key, Resources.screenWidth - wi >> 1, boxH - fontHeight >> 1, Graphics.TOP | Graphics.LEFT);
				
				key = "中心键";// 按键文字
			    wi = GameCanvas.defaultFont.stringWidth(key);
				g.drawString(key, Resources.screenWidth - wi >> 1, Resources.screenHeight - fontHeight >> 1, Graphics.TOP | Graphics.LEFT);
				
				key = "下键";// 按键文字
			    wi = GameCanvas.defaultFont.stringWidth(key);
				g.drawString(key, Resources.screenWidth - wi >> 1, Resources.screenHeight + (boxH << 1) - fontHeight >> 1, Graphics.TOP | Graphics.LEFT);
				
				key = "左键";// 按键文字
			    wi = GameCanvas.defaultFont.stringWidth(key);
				g.drawString(key, boxW - wi >> 1, Resources.screenHeight - fontHeight >> 1, Graphics.TOP | Graphics.LEFT);
				
				key = "右键";// 按键文字
			    wi = GameCanvas.defaultFont.stringWidth(key);
				g.drawString(key, (boxW << 1) + Resources.screenWidth - wi >> 1, Resources.screenHeight - fontHeight >> 1, Graphics.TOP | Graphics.LEFT);
				
				key = "左软键";// 按键文字
			    wi = GameCanvas.defaultFont.stringWidth(key);
				g.drawString(key, boxW - wi >> 1, Resources.screenHeight + (boxH << 1) - fontHeight >> 1, Graphics.TOP | Graphics.LEFT);
				
				key = "*键";// 按键文字
			    wi = GameCanvas.defaultFont.stringWidth(key);
				g.drawString(key, boxW - wi >> 1, boxH - fontHeight >> 1, Graphics.TOP | Graphics.LEFT);
				
				key = "右软键";// 按键文字
			    wi = GameCanvas.defaultFont.stringWidth(key);
				g.drawString(key, (boxW << 1) + Resources.screenWidth - wi >> 1, Resources.screenHeight + (boxH << 1) - fontHeight >> 1, Graphics.TOP | Graphics.LEFT);
				
				key = "#键";// 按键文字
			    wi = GameCanvas.defaultFont.stringWidth(key);
				g.drawString(key, (boxW << 1) + Resources.screenWidth - wi >> 1, boxH - fontHeight >> 1, Graphics.TOP | Graphics.LEFT);
				
		        g.drawLine(0, boxH, Resources.screenWidth, boxH);
		        g.drawLine(0, boxH << 1, Resources.screenWidth, boxH << 1);
		        g.drawLine(boxW, 0, boxW, Resources.screenHeight);
		        g.drawLine(boxW << 1, 0, boxW << 1, Resources.screenHeight);

		        // 0x404 is UP plus the 2 key in KeyMapper's flags; either one closes the guide and
		        // brings back the scrolling text.
		        if((GameCanvas.keysPressed & 0x404) != 0){// 上键/2键：关闭按键提示
		        	keyTipsMode = 0;
		        	GameCanvas.keysPressed &= ~0x404;
		        }
			}
		}else{// 滚动文字
			int startRow = scrollRow;
			int endRow = scrollRow + visibleRows;
			boolean showUpArrow = startRow > 0;// 显示上箭头（有上文未显示）
			// In help mode the down arrow stays visible on the last page, because one more down
			// press opens the key guide.
			boolean showDownArrow = endRow < items.size() || !isAbout;// 显示下箭头
			// endRow is clamped only after the arrow test, so the drawing loop stops at the last
			// line.
			if(endRow > items.size()) endRow = items.size();
			for(int i = startRow; i < endRow; i++){
				g.drawString(String.valueOf(items.elementAt(i)), 20, fontHeight * (1 + i - startRow), Graphics.LEFT | Graphics.TOP);
			}
			if(showUpArrow){
				g.drawRegion(upArrow, (animCounter + 1 + 2) * 13, 0, 13, 10, Sprite.TRANS_NONE, Resources.screenWidth >> 1, 10 + animCounter, Graphics.VCENTER | Graphics.HCENTER);
			}
			if(showDownArrow){
				g.drawRegion(downArrow, (animCounter + 1 + 2) * 13, 0, 13, 10, Sprite.TRANS_NONE, Resources.screenWidth >> 1, Resources.screenHeight - 11 - animCounter, Graphics.VCENTER | Graphics.HCENTER);
			}
			if((GameCanvas.keysPressed & 0x404) != 0){// 上键/2键：上移
				scrollRow--;
				if(scrollRow < 0) scrollRow = 0;
				GameCanvas.keysPressed &= ~0x404;
			}else if((GameCanvas.keysPressed & 0x900) != 0){// 下键/8键：下移
				// 0x900 is DOWN plus the 8 key. The guide opens when the last line is already on
				// screen, tested before scrollRow changes.
				if(!isAbout && endRow == items.size()) keyTipsMode = 1;// 最后一页再按下键：按键提示
				scrollRow++;
				// Keeps the window inside the text: with 25 lines and 18 visible rows scrollRow
				// stops at 7, and text shorter than one page pins it at 0.
				if(scrollRow + visibleRows > items.size()){
					scrollRow = (byte)(items.size() - visibleRows);
					if(scrollRow < 0) scrollRow = 0;
				}
				GameCanvas.keysPressed &= ~0x900;
			}
		}
			

		String text = "返回";// 右软键
	    int wi = GameCanvas.defaultFont.stringWidth(text);
		g.drawString(text, Resources.screenWidth - wi, Resources.screenHeight - fontHeight, Graphics.TOP | Graphics.LEFT);
		
		// 右软键：返回上一界面
		if((GameCanvas.keysPressed & 0x10000) != 0){
			items.removeAllElements();
			items = null;
			GameCanvas.setScreen(parent);
			return;
		}
		
		// Any other key bits collected for this frame are discarded rather than kept for the next
		// paint.
		GameCanvas.keysPressed = 0;
	}
}
