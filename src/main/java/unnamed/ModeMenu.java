/*
 * Shows the two-entry continue/restart menu for one game mode (0, 1 or 2) and reacts to keys from
 * inside paint. Each paint draws the tiled background, the options with the selected one framed by
 * animated arrows, and a navigation icon. It then handles at most one pending key group from
 * GameCanvas.keysPressed and clears its bits. Choosing an entry reads that mode's save record when
 * continuing and switches GameCanvas to the matching game screen; back returns to TitleScreen.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class ModeMenu implements Drawable {

  private String[] options = new String[] {
      "继续游戏", "重新挑战"};
  private byte selected = 0;
  private byte blink = 0;
  private byte visibleRows = 2;

  private byte mode = 0;       //0 闯关
  private Image navImage = null;
  public ModeMenu(int mode) {
    if (Resources.menuTiles == null) {
      Resources.menuTiles = Resources.loadImage("/menutiles.png");
    }
    this.mode = (byte) mode;
    if (navImage == null) {
      navImage = Resources.loadImage("/navigate.png");
    }
  }

  public void paint(Graphics g) {
    Resources.drawMenuTiles(g);
    g.setColor(0xffff00);

    int optionHeight = GameCanvas.defaultFont.getHeight();
    // The subtraction binds tighter than the shift, so with height 320 and a 16-pixel font vy is
    // (320 - 32) / 2 = 144.
    int vy = Resources.screenHeight - visibleRows * optionHeight >> 1;
    //以选中项为中心计算可见范围
    int firstRow = selected - (visibleRows >> 1);
    int lastRow = firstRow + visibleRows;
    if (firstRow < 0) {
      firstRow = 0;
      lastRow = visibleRows;
    }
    if (lastRow > options.length) {
      lastRow = options.length;
      firstRow = options.length - visibleRows;
    }

    for (int i = firstRow; i < lastRow; i++) {
      String s = options[i];
      if (i == selected) {
        StringBuffer left = new StringBuffer();
        StringBuffer right = new StringBuffer();
        // blink cycles 0 to 11, one step per paint, so each side gains a space every four paints,
        // from none up to two.
        for (int j = 0; j < (blink >> 2); j++) {
          left.append(' ');
          right.append(' ');
        }
        s = ">>" + left.toString() + s + right.toString() + "<<";
        left = null;
        right = null;
        blink = (byte) ((++blink) % 12);
      }
      g.drawString(s,
                   (Resources.screenWidth - GameCanvas.defaultFont.stringWidth(s)) >>
                   1,
                   vy + (i - firstRow) * optionHeight,
                   Graphics.TOP | Graphics.LEFT);
    }

    g.drawRegion(navImage, 17, 0, 17, 17, 0, Resources.screenWidth - 9,
                 Resources.screenHeight,
                 Graphics.HCENTER | Graphics.BOTTOM);

    // Only the first matching group is handled per paint; the others stay pending. Up and down
    // wrap around the list.
    if ( (GameCanvas.keysPressed & 0x404) != 0) { //向上选择
      selected--;
      if (selected < 0) {
        selected = (byte) (options.length - 1);
      }
      GameCanvas.keysPressed &= ~0x404;
    } else if ( (GameCanvas.keysPressed & 0x900) != 0) { //向下选择
      selected++;
      if (selected >= options.length) {
        selected = 0;
      }
      GameCanvas.keysPressed &= ~0x900;
    } else if ( (GameCanvas.keysPressed & 0x4020) != 0) { //点击
      activate();
      GameCanvas.keysPressed &= ~0x4020;
    } else if ( (GameCanvas.keysPressed & 0x10000) != 0) { //返回
      options = null;
      navImage = null;
      // Returns to the title screen for the same mode.
      GameCanvas.setScreen(new TitleScreen(this.mode));
      GameCanvas.keysPressed &= ~0x10000;
    }
  }

  /**
   * 菜单获取后取出信息，并且转向下一个画面
   */
  private void activate() {
    // Any failure reading the store is swallowed, leaving this menu on screen.
    try {
      if (this.mode == 0) { //闯关 点击
          int level = 1;
          int score = 0;

          // Continue reads level and score from record 1; a fresh save holds level 0, which
          // becomes level 1. Restart uses level 1 and score 0.
          if (selected == 0) {//继续游戏 读取存档
            RecordStore rs = RecordStore.openRecordStore("match1", true);
            byte[] rd = rs.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(rd);
            DataInputStream input = new DataInputStream(bais);
            level = input.readInt();
            if (level == 0) level += 1;
                      System.out.println("le"+level);
            score = input.readInt();
            rs.closeRecordStore();
            rd = null;
            input.close();
          }

          GameCanvas.setScreen(new LevelScreen(level, score));
          navImage = null;
      } else if (this.mode == 1) { //谜题 
    	  int i = 0;
    	  int score = 0;
    	  // Continue reads the puzzle index and score from record 2; restart starts puzzle 0 with
    	  // score 0.
    	  if(selected==0){
    		  RecordStore rs = RecordStore.openRecordStore("match1", true);
              byte[] rd = rs.getRecord(2);
              ByteArrayInputStream bais = new ByteArrayInputStream(rd);
              DataInputStream input = new DataInputStream(bais);
              i = input.readInt();
              score = input.readInt();
              rs.closeRecordStore();
              rd = null;
              input.close();
    	  }
    	  GameCanvas.setScreen(new PuzzleScreen(i, score));
          navImage = null;
      } else if (this.mode == 2) { //消消乐 
    	  // Continue reads record 3: only a positive score means a saved board, followed by 7
    	  // shorts and rows × cols map bytes in the order GameCanvas writes them. A zero score, as
    	  // in a fresh store, falls through to a new MatchGame.
    	  if(selected==0){
    		  //resume
    		  RecordStore rs = RecordStore.openRecordStore("match1", true);
              byte[] rd = rs.getRecord(3);
              ByteArrayInputStream bais = new ByteArrayInputStream(rd);
              DataInputStream input = new DataInputStream(bais);
              int score=0;
              score=input.readInt();
              if(score>0){
              	short[] values=new short[7];
                  for(int i=0;i<7;i++) values[i]=input.readShort();
                  //map
                  byte[] map=new byte[Resources.rows*Resources.cols];
                  for (int i = 0; i < Resources.rows*Resources.cols; i++)  map[i]=input.readByte();
                  GameCanvas.setScreen(new MatchGame(score, map, values));
                  rs.closeRecordStore();
                  return;
              }
              rs.closeRecordStore();
              input.close();
    	  }
    	  //restart
          GameCanvas.setScreen(new MatchGame());
          navImage = null;
      }
      //释放菜单资源
      options = null;
      navImage = null;
    } catch (Exception ex) {
    }
  }
}
