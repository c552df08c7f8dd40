/*
 * Full-screen quit confirmation drawn on black: the constructor remembers whichever Displayable
 * was current and then shows itself. The no answer restores that remembered screen, and the yes
 * answer switches to an ExitPrompt. Pointer releases in the two bottom corners are turned into the
 * same yes and no keys, so touch input and soft keys share one path through keyPressed.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class ExitDialog extends BaseCanvas {
    private final String[] messages = {"是否退出游戏？"};
    private Displayable returnScreen;
    private MIDlet midlet;
    // 屏幕底部按钮区域
    private int buttonWidth = 30;    // 按钮可点击宽度：30像素
    private int buttonHeight = 40;   // 按钮可点击高度：40像素
    private int yesButtonX = 0;      // “是”按钮X区域起始位置
	private int noButtonX;       // “否”按钮X区域起始位置
	private int buttonY;             // 按钮Y区域起始位置

    public ExitDialog(MIDlet midlet) {
        this.midlet = midlet;
        // Read before setCurrent(this); otherwise the dialog would record itself as the screen to
        // return to.
        returnScreen = Display.getDisplay(this.midlet).getCurrent();
        Display.getDisplay(this.midlet).setCurrent(this);
        repaint();
    }

    public void paint(Graphics graphics) {
    	graphics.setClip(0, 0, this.width, this.height);
    	// 清屏
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, this.width, this.height);
        Font originalFont = graphics.getFont();
        
        // 正文
        graphics.setColor(0xFFFFFF);
        int lineHeight = (graphics.getFont().getHeight()) + 3;
        // Centres the message block vertically; with one message, a 14-pixel font (line height 17)
        // and height 320, the text starts at y = (320 - 17) / 2 = 151.
        int startY = (this.height - (lineHeight * messages.length)) / 2;
        drawLines(graphics, messages, startY, lineHeight);
        
        // 软键提示（是/否）
        graphics.setColor(0xFFFFFF);
        graphics.drawString(yesLabel, 0, this.height - originalFont.getHeight(), 0);
        graphics.drawString(noLabel, this.width - originalFont.stringWidth(noLabel), this.height - originalFont.getHeight(), 0);

    }

    public void keyPressed(int key) {
        int mappedKey = mapKey(key);
        
        // “否”：返回之前的界面
        if (mappedKey == noKey) {
        	Display.getDisplay(this.midlet).setCurrent(returnScreen);
        } else if(mappedKey == yesKey) { // “是”：进入退出提示
        	ExitPrompt prompt = new ExitPrompt(midlet);
        	Display.getDisplay(this.midlet).setCurrent(prompt);
        	prompt.repaint();
        }
    }
    // 判断是否点击在按钮区域内
    private boolean isInside(int x, int y, int bx, int by, int bw, int bh) {
        // Strict comparisons exclude the edges, so a tap exactly on a border counts as outside.
        return x > bx && x < bx + bw && y > by && y < by + bh;
    }

    public void pointerReleased(int x, int y) {
        // 初始化按钮区域（基于屏幕尺寸）
        buttonY = height - buttonHeight;
        noButtonX = width - buttonWidth;

        // 检查是否点击左侧按钮（触发是逻辑）
        if (isInside(x, y, yesButtonX, buttonY, buttonWidth, buttonHeight)) {
            keyPressed(yesKey);
        }
        // 检查是否点击右侧按钮（触发否逻辑）
        else if (isInside(x, y, noButtonX, buttonY, buttonWidth, buttonHeight)) {
            keyPressed(noKey);
        }
    }
}
