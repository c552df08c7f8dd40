/*
 * Entry point that hands start-up to AppLauncher and, acting as its ScreenListener, builds the
 * shared GameCanvas when createScreen is called back. The static instance and gameCanvas fields
 * let other code show the canvas again or close the application through quit and exitToWebsite
 * without holding a MIDlet reference.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppLauncher;
import unnamed.GameCanvas;
import unnamed.ScreenListener;

public class GameMIDlet extends MIDlet implements ScreenListener {
    public static GameCanvas gameCanvas;
    public static GameMIDlet instance;

    public GameMIDlet() {
        // Set before launching, because quit and showCurrentScreen read instance statically.
        instance = this;
        // 使用AppLauncher初始化应用
        AppLauncher.launch(this, this);
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    public void destroyApp(boolean unconditional) {
    }

    public void createScreen() {
        gameCanvas = new GameCanvas();
        Display.getDisplay(instance).setCurrent(gameCanvas);
    }

    public static void showCurrentScreen() {
        Display.getDisplay(instance).setCurrent(gameCanvas);
    }

    public static void exitToWebsite() {
        // The canvas is stopped first, and a failed platform request is ignored so quit still
        // runs.
        gameCanvas.stop();
        try {
        	instance.platformRequest("http://portal.example/gamecms/go/jpgd");
        } catch (Exception e) {
        }
        quit();
    }
}
