/*
 * In-game menu of five image rows drawn over the title background, with a cursor on the selected
 * row. paint also reads GameCanvas.keysPressed to move the selection with wrap-around or to open
 * the chosen entry, and then clears the keys. The rows open help in two variants, the music
 * prompt, a return to the parent drawable, or a confirm dialog whose answer comes back through
 * onResult.
 */
package unnamed;

import game.GameMIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 类名 功能说明
 AnimatedSprite 精灵动画=>加载方式=>渲染方式
 IntroScreen 按任意键继续
 MusicController 音乐开关
 MusicPrompt 音乐开关选择窗
 SlidingEffect 过渡动画
 LevelResult 游戏结果面板
 ExitPrompt 游戏退出提示Canvas
*/

public class MainMenu implements Drawable, DismissListener {

    private final int itemCount = 5;
    private int selected = 0; // current selected item
    private int itemSpacing;
    private Drawable parent;
    /**
     * Shared by all instances. onResult nulls it when leaving for the title screen, and paint
     * reloads it when it is null.
     */
    private static Image menuImage;

    public MainMenu(Drawable parent) {
        this.parent = parent;
        if (menuImage == null) {
            menuImage = Resources.loadImage("/menu2.png");
        }
    }

    /**
     * On yes, a MatchGame parent saves its record before a new TitleScreen is set. Both answers
     * end with GameMIDlet.showCurrentScreen.
     */
    public void onResult(boolean yesPressed) {
        if (yesPressed == true) {
            if (parent instanceof MatchGame) {
                ((MatchGame) parent).saveRecord();
            }
            // out to title screen
            GameCanvas.setScreen(new TitleScreen());
            menuImage = null;
        }
        GameMIDlet.showCurrentScreen();
    }

    public void paint(Graphics g) {
        if (menuImage == null) {
            menuImage = Resources.loadImage("/menu2.png");
        }
        int menuHeight = TitleScreen.drawBackground(g);
        // Positioning and spacing
        int menuStartY = (Resources.screenHeight - menuHeight) / 2;
        itemSpacing = 20;
        // Draw the menu items
        int menuY = menuStartY + ((menuHeight - (itemCount * itemSpacing)) / 2) + 3;
        for (int i = 0; i < itemCount; i++) {
            if (selected == i) {
                TitleScreen.drawCursor(g, menuY - 2);
            } // Draw the current menu item
            // Row i is the 93 by 19 strip starting at y = i*19 in the menu image, centered
            // horizontally.
            g.drawRegion(menuImage, 0, i * 19, 93, 19, 0,
                    Resources.screenWidth >> 1, menuY, Graphics.TOP | Graphics.HCENTER);
            // Increase the drawing position for the next item
            menuY += itemSpacing;
        }
        if ((GameCanvas.keysPressed & 0x4020) != 0
                || (GameCanvas.keysPressed & 0x8000) != 0) {
            switch (selected) {
                case 0: {
                    GameCanvas.setScreen(new HelpScreen(this, false));
                }
                    break;
                case 1: {
                    GameCanvas.setScreen(new MusicPrompt(this));
                }
                    break;
                case 2: {
                    GameCanvas.setScreen(new HelpScreen(this, true));
                }
                    break;
                case 3: {
                    GameCanvas.setScreen(parent);
                }
                    break;
                case 4: {
                    // The dialog is not stored here. It reports back through onResult.
                    new ConfirmDialog(Display.getDisplay(GameMIDlet.instance), this);
                }
                    break;
            }
        } else if ((GameCanvas.keysPressed & 0x404) != 0) {
            // The 0x404 mask steps back and the 0x900 mask steps forward, with wrap-around: back
            // from row 0 selects row 4, and forward from row 4 selects row 0.
            selected--;
            if (selected < 0) {
                selected = itemCount - 1;
            }
        } else if ((GameCanvas.keysPressed & 0x900) != 0) {
            selected++;
            if (selected >= itemCount) {
                selected = 0;
            }
        }

        GameCanvas.keysPressed = 0;
    }
}
