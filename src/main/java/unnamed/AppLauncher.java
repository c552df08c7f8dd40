/*
 * Starts the app by creating a SplashScreen with the given MIDlet and listener.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class AppLauncher {
  private AppLauncher() {
  }

  /**
   * 启动工作
   *
   * @param midlet MIDlet
   */
  public static void launch(MIDlet midlet, ScreenListener listener) {
    new SplashScreen(midlet, listener);
  }

}
