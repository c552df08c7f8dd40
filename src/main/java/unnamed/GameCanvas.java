/*
 * Hosts the whole game on a fixed 240×320 full-screen canvas and drives it from one thread. The
 * constructor fills shared layout values in Resources, creates the four-record save store on first
 * run, shows IntroScreen and starts the loop. The loop bumps Resources.frameCounter and repaints
 * about every 40 ms. Key and tap input accumulate as bit flags in static masks that the current
 * screen polls and clears. setScreen swaps screens while starting or stopping background audio.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {

  /**
   * Flags gathered since the last screen change or since a screen cleared them; setScreen zeroes
   * all three.
   */
  public static int keysPressed = 0;
  public static int keysReleased = 0;
  public static int keysHeld = 0;
  public int pressedBits=0;

  public int getWidth() {
    return 240;
  }

  public int getHeight() {
    return 320;
  }
    private static Drawable currentScreen;
  public int spareCounter=0;

  private boolean running = true;
  /**默认字体*/
  public static Font defaultFont = Font.getFont(Font.FACE_SYSTEM,
                                                Font.STYLE_PLAIN,
                                                Font.SIZE_SMALL);
  public GameCanvas() {
    setFullScreenMode(true);
    Resources.screenHeight=(short)this.getHeight();
    Resources.screenWidth=(short)this.getWidth();
    // The last if/else runs for every width: 360 gets offsets 77/110, and any other width, 320
    // included, ends with 57/97.
    if(Resources.screenWidth==176){
      Resources.tileSize=20;
      Resources.offsetX=0;
      Resources.offsetY=25;
    }
    if(Resources.screenWidth==320){
      Resources.offsetX=57;
      Resources.offsetY=57;
    }
    if(Resources.screenWidth==360){
      Resources.offsetX=77;
      Resources.offsetY=110;
    } else {
      Resources.offsetX=57;
      Resources.offsetY=97;
    }
    
    Image img = Resources.loadImage("/menutiles.png");
    // Columns count half-width tiles; a partial tile at the edge adds one more.
    Resources.tileColumns = (byte)(Resources.screenWidth / (img.getWidth() / 2));
    // For example, a 240-wide screen and a 40-pixel-wide image give 240 / 20 = 12 columns with no
    // remainder, while a 176-wide screen gives 8 plus one partial, so 9.
    if (Resources.screenWidth % (img.getWidth() / 2) != 0) {
      Resources.tileColumns++;
    }
    Resources.tileRows = (byte)(Resources.screenHeight / img.getHeight());
    if (Resources.screenHeight % img.getHeight() != 0) {
      Resources.tileRows++;
    }
  	//本地存储初始化
	RecordStore rs = null;
    try {
		  // On first run, records 1 and 2 hold zero level and score ints and record 3 the
		  // match-game layout; a new store numbers its records from 1 in the order they are added,
		  // which is how ModeMenu finds them.
		  rs = RecordStore.openRecordStore("match1", true);//open or create
      int nr = rs.getNumRecords();
      if (0 == nr) {
      byte[] data = null; byte[] rdata = null;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(baos);
	  /*****Record1/Record2*****/
      output.writeInt(0);//level
      output.writeInt(0);//score
      output.flush();
      data = baos.toByteArray();
      //save the first one
      rs.addRecord(data, 0, data.length);
	  //save the second one
      rs.addRecord(data, 0, data.length);
      /*****Record4*****/
      output.writeInt(0);
      data = baos.toByteArray();
      baos.close();
      /*****Record3***match_save***/
      baos = new ByteArrayOutputStream();
      output = new DataOutputStream(baos);
      // Record 3 layout: score int, 7 shorts, then one byte per grid cell, as ModeMenu reads it
      // back.
      output.writeInt(0);
      for(int i=0;i<7;i++) output.writeShort((short)0);
      //map
      for (int i = 0; i < Resources.rows; i++)
        for (int j = 0; j < Resources.cols; j++)
          output.writeByte((byte)0);
      rdata = baos.toByteArray();
      rs.addRecord(rdata, 0, rdata.length);
      //save the fourth one
      rs.addRecord(data, 0, data.length);
      output.close();
      baos = null;
      output = null;
    }
    rs.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
    setScreen(new IntroScreen());
    new Thread(this).start();
  }
  public void stop(){
    running = false;
    AudioManager.stop();
  }
  /**
   * 主线程作动画
   */
  public void run() {
    running = true;
    while (running) {
    	// While the canvas is hidden the loop only polls every 200 ms, so frameCounter and
    	// painting pause.
    	if (!isShown()) {
        sleep(200);

        continue;//go to while loop
      }
      final long lastTime = System.currentTimeMillis();
      Resources.timestamp = lastTime;
      Resources.frameCounter++;
      repaint();
      final long elapsed = System.currentTimeMillis() - lastTime;
      // Sleeps whatever is left of a 40 ms frame; repaint only queues a paint request, so 3 ms
      // elapsed means a 37 ms sleep.
      if (elapsed < 40) {
        sleep(40 - elapsed);
      }
    }
    AudioManager.stop();
  }
 private void sleep(long t) {
    try {
      Thread.sleep(t);
    } catch (Exception ex) {
        System.out.println("Error "+ex);
        ex.printStackTrace();
    }
  }
  /**
   * Sets the mapped flag in all three masks; it stays in keysPressed until a screen clears it or
   * setScreen resets it.
   */
  public void keyPressed(int keyCode) {
   final int mappedKey = KeyMapper.keyToFlag(keyCode, this);
    pressedBits |= mappedKey;
    keysPressed |= mappedKey;
    keysHeld |= mappedKey;
  }
  public void keyReleased(int keyCode) {
    final int keyFlag = KeyMapper.keyToFlag(keyCode, this);
    keysReleased |= keyFlag;
    keysHeld &= ~keyFlag;
  }
  public void paint(Graphics g) {
	  g.setFont(defaultFont);
	  g.setColor(0x000000);
      g.fillRect(0, 0,
    		  Resources.screenWidth,
    		  Resources.screenHeight);
      if (currentScreen != null) {
        currentScreen.paint(g);
      }
  }
  public static void setScreen(Drawable drawable) {
	  //设置当前的画面类
	  keysPressed=0;
	  keysReleased=0;
	  keysHeld=0;
    // Audio starts whenever a game screen is set and stops only when leaving a game screen for
    // MainMenu; other switches leave it unchanged.
    if (isGameScreen(drawable)) {
      AudioManager.start();
    } else if (isGameScreen(currentScreen) &&
        drawable instanceof MainMenu) {
      //关闭背景音乐
      AudioManager.stop();
    }
    currentScreen = drawable;
  }
  private static boolean isGameScreen(Drawable drawable) {
    return drawable instanceof LevelScreen ||
        drawable instanceof PuzzleScreen ||
        drawable instanceof MatchGame;
  }
  public void hideNotify() {
    // Hiding a game screen stops audio and feeds key code 21 through keyPressed.
    if (isGameScreen(currentScreen)) {
      AudioManager.stop();
      //再按menu back回到主菜单
      keyPressed(21);
    }
  }

  public void pointerPressed(int x, int y) {
    // Taps below y 200 act as soft keys: x between 0 and 40 sends code 21, x between 200 and 240
    // sends 22, and the middle is ignored.
    if (y > 200) {
      if (x > 0 && x < 240 - 200) {
        keyPressed(21);
      } else if (x < 240 && x > 200) {
        keyPressed(22);
      }
    }
  }
  
}
