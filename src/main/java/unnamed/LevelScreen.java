/*
 * Runs one level of a tile-matching battle game as a Stage. The constructor starts a thread that
 * loads images, sprites and a level description from resources, and paint() shows a loading
 * animation until that thread finishes. After loading, each paint() call draws the HUD and board
 * and moves the health and time bars toward their targets. It then reads keys through
 * handleInput() and advances one of three animations: the swap (animateSwap, moveSwap,
 * trySwapCells, isMatchFormed, randomTiles), a special tile (performAction then drawScene), or a
 * win/lose fly-off (drawAnimation) that switches to a LevelResult screen. All of these share the
 * grid of Cells and the flags dirty, settling, noMoves, cascading, swapState, action and mode,
 * which decide the next frame's branch; update() rebuilds the board and resets bars and effects on
 * this same object.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The loader thread writes most fields below, and paint() starts reading them only after it sees
 * loading false, so any new resource must be assigned before that flag is cleared.
 */
public class LevelScreen implements Stage {
 /**
  * True while the loader thread is still running. paint() shows the loading screen until this is
  * false and showingLoadScreen is false.
  */
 private boolean loading = false; //是否正在載入關卡
 /**
  * Cleared by paint() only when the loading bar has caught up with loadProgress and loadProgress
  * is 100, so the loading screen outlives the loader thread by a few frames of bar animation.
  */
 private boolean showingLoadScreen = true; //是否仍顯示載入畫面
 private Cell [][]grid = null; //實際遊戲網格
 private byte loadProgress = 0; //載入進度
 private boolean selecting = false; //是否在進行選取操作狀態
 /**
  * Set when a swap or a special tile starts clearing cells. While it is true paint() skips input
  * and the level timer, and it is cleared only when the board has settled and isMatchFormed()
  * finds no further run.
  */
 private boolean dirty = false; //網格狀态是否改變
 private boolean showingPanel = false; //是否顯示提示面板
 private boolean paused = false; //遊戲是否暫停了
 /**
  * Holds -1 when no swap is running, 0 while moveSwap() slides two cells toward each other, and 1
  * while it slides them back after a swap that formed no run.
  */
 private byte swapState = -1; //選取元素的狀態
 private byte cursorCol, cursorRow; //選取元素所在的列號和行號
 /**
  * Cursor offset that cycles -1, 0, 1 while not selecting and -3 to 0 while selecting, where blink
  * + 3 also picks one of four arrow frames.
  */
 private byte blink = 2; //光標閃爍的偏移
 /**
  * 0 is up, 1 right, 2 down and 3 left, as set by handleInput() and read by moveSwap() and
  * trySwapCells().
  */
 private byte swapDir = 0; //選取元素的移動方向
 /**
  * swapFrom is the neighbour's coordinate and swapTo the selected cell's, on the axis of swapDir:
  * y for up and down, x for left and right.
  */
 private short swapFrom, swapTo; //選取元素移動的目標位置
 private Image frameImage = null; //棋盤緩衝圖
 private Graphics bufferGraphics = null; //棋盤緩衝圖的畫筆
 private int score = 0; //當前分數
 /**
  * Running total of cleared tiles. randomTiles() divides it by bonusInterval and sparkInterval to
  * decide when to inject bonus and obstacle tiles; it only decreases by the single step taken
  * after actions 16 and 17.
  */
 private int combo = 0; //累計消除數
 /**
  * randomTiles() writes a deliberate pair of one kind when abs(nextInt() % kindChance) is 0, so 4
  * gives about one pair draw in four. The level file overwrites this value, and it must not be 0
  * because it is used as a divisor.
  */
 private byte kindChance = 4; //產生相鄰相同元素的概率

 /**
  * These three flags are recomputed or consumed each frame. animateSwap() sets noMoves false if
  * any cell has state 0 and settling false if any has state 0 or higher, and paint() sets
  * cascading after it has moved every cell to state 1 once.
  */
 private boolean noMoves = false; //網格中是否沒有元素在移動
 private boolean settling = false; //網格中所有元素是否已經降落完畢
 private boolean cascading = false; //網格中所有元素是否消除完畢
 
 /**
  * Kinds below 10 read from the level file. Every random refill draws from this array, so it must
  * hold at least one kind.
  */
 private byte tileKinds[] = null; //本关卡元素种类
 /**
  * Kinds of 10 and above from the level file, including 10 and 16; randomTiles() draws bonuses
  * from it but skips 10.
  */
 private byte bonusKinds[] = null; //本关卡特殊元素种类
 
 private byte levelId = 0; //当前关卡编号
 /**
  * Random index below variantCount that selects the layout resource named levelId followed by
  * variant, so level 3 with variant 1 reads /31.
  */
 private byte variant = 0; //关卡布局变化
 
 private Image tileSheet = null; //棋盤格圖片
 private Image hudFrame = null; //目標欄圖片
 private Image background = null; //底圖
 private Image progressBar = null; //进度条圖片
 private Image progressMarker = null; //进度条标记
 private Image hudSheet = null; //遊戲畫面功能圖片
 private Image iconSheet = null; //遊戲返回菜單圖片

 private AnimatedSprite playerSprite = null; //主角圖片
 private SlidingEffect chainEffect = null; //主角攻擊效果
 private short maxBar = 200; //主角血槽滿值
 private short barTarget = maxBar; //主角血槽當前遊標
 /**
  * paint() moves barValue one unit per frame toward barTarget, so healing and damage show as a
  * gradual bar change. The drawn width is 55 * barValue / maxBar, which is 41 pixels at 150 of
  * 200.
  */
 private short barValue = maxBar; //主角血槽當前值
 private IntroSprite comboEffect = null; //敵人攻擊效果
 private AnimatedSprite enemySprite = null; //敵人圖片
 private short maxPower = 1000; //敵人血槽滿值
 private short powerTarget = 1000; //敵人血槽當前遊標
 /**
  * Same scheme for the enemy. The loader replaces all three values with the power read from the
  * level file, and finished player effects lower powerTarget.
  */
 private short powerValue = 1000; //敵人血槽當前值
 
 private byte mode = -1; //遊戲動畫狀態, -1:無動畫, 0:敵人動畫 1: 自己動畫
 private byte subMode = 0; //遊戲動畫子狀態 0:飛出 1:飛入
 /**
  * Distance along the current angle. The sprite is drawn at posX + (flyOffset * Trig.cos(angle) >>
  * 14), which treats the Trig values as fixed point with 14 fraction bits.
  */
 private short flyOffset = 0; //飛出(入)時的位移
 private byte speed = 1; //飛行的速度
 private boolean ascending = true; //圖片飛出還是飛入
 private short posX = 0, posY = 0; //圖片飛出(入)時的位置
 /**
  * Changed by angleStep each frame during the fly animation so the path curves; 270 is restored
  * whenever a fly phase restarts.
  */
 private short angle = 270; //圖片飛出(入)時的角度
 private byte angleStep = 2; //圖片飛出(入)時角度的改變值

 /**
  * Cell indices from 0 to 63. Slot i is replaced when frameCounter % 100 equals 25 * (i + 1), that
  * is at 25, 50 and 75.
  */
 private byte hintPos[] = new byte[3]; //三个閃爍的提示
 
 private AnimatedSprite hammerSprite, swapSprite, bombSprite; //消除效果
 /**
  * Holds 11, 12 or 13 while drawScene() plays the bomb, row or column animation. paint() routes
  * every frame to drawScene() until it is back to -1.
  */
 private byte action = -1; //掉落時執行的動作
 
 /**
  * Seven Cells, one per kind 0 to 6, drawn in the left column. Each Cell's startX is reused as the
  * number of that kind cleared, capped at 999.
  */
 private Cell []kindTiles = null; //列出當前關卡的遊戲元素
 private Image numberFont = null; //左边显示种类数目字体
 private Image scoreDigits = null; //上面显示分数字体
 
 private boolean panelShown = false; //初次提示面板
 
 /**
  * Wrapped lines of the tutorial text, set only for levels 1 to 3 and nulled when the first key
  * press dismisses the tip.
  */
 private Vector comboList = null; //提示文字
 private byte tipPad = 3;
 private byte tipMargin = 5;
 private byte tipState = 0; //是否显示初次提示, 0: 显示, 1: 隐藏
 /**
  * Screen width minus three widths of a wide glyph. With a 240 pixel screen and 12 pixel glyphs
  * that is 204, and tipX then centres the box at 18.
  */
 private short tipWidth = (short)(Resources.screenWidth - (GameCanvas.defaultFont.charWidth('测') << 1) - GameCanvas.defaultFont.charWidth('测')); //提示框的宽
 private short tipX = (short)((Resources.screenWidth - tipWidth) >> 1); //提示框的X坐标
 
 private Image cursorSheet = null; //選取元素的光標閃爍圖片
 private Image arrowLeft = null, arrowUp = null; //四個箭頭
 private Image arrowRight = null, arrowDown = null;
 
 private AnimatedSprite loadingSprite = null; //載入動畫
 private AnimatedSprite loadingBar = null; //代表進度條
 private AnimatedSprite loadingLabel = null; //代表標題文字
 /**
  * Starts at the left end of the loading bar and advances one pixel per loading frame toward the
  * position implied by loadProgress.
  */
 private short loadX = (short)((Resources.screenWidth >> 1) - 68); //進度條當前值
 
 /**
  * Pixels moved per frame by moveSwap(). With 24 pixel tiles a swap takes three frames, the third
  * one snapping to the exact target.
  */
 private byte swapStep = 6;
 
 private short bonusInterval = 20; //產生特殊元素的消除數
 /**
  * Number of bonus tiles already injected. randomTiles() adds one whenever combo / bonusInterval
  * exceeds it, so with an interval of 20 the third bonus comes once combo reaches 60.
  */
 private short bonusCount;
 
 private short sparkInterval = 20; //產生障礙元素的消除數
 /**
  * Same counting for obstacle tiles of kind 10, compared with combo / sparkInterval.
  */
 private short sparkCount;
 
 /**
  * Level time in frame ticks: the file value times 25, so 60 gives 1500. targetBar drops by one
  * per idle frame and is capped at this value when time is added.
  */
 private short maxValue; //關卡時間滿值
 /**
  * Drawn position of the time bar. It rises 5 per frame and falls 1 per frame toward targetBar, so
  * added time fills quickly while the countdown stays smooth.
  */
 private short barDisplay; //指向當前值的遊標
 private short targetBar; //當前剩餘時間
 
 /**
  * Read from the level file; it must be positive because the loader and loadLevel() take a random
  * value modulo it.
  */
 private byte variantCount = 0; //關卡的佈景數
 /**
  * SlidingEffects queued by the player's attack animation; each one lowers powerTarget when done.
  */
 private Vector effects = new Vector();
 /**
  * IntroSprites queued by the enemy's animation; each one lowers barTarget when done.
  */
 private Vector comboEffects = new Vector();
 
  /**
   * Only the three loading sprites are made on the calling thread, so paint() can show them at
   * once; the rest of the level is loaded by the thread started at the end.
   */
  public LevelScreen(int level, int point) {
  
  levelId = (byte)level;
  score = point;
  loadingSprite = new AnimatedSprite("loading", Resources.screenWidth >> 1, Resources.screenHeight >> 1);
  loadingSprite.load();
  loadingBar = new AnimatedSprite("loading", Resources.screenWidth >> 1, (Resources.screenHeight >> 1) - 18);
  loadingBar.load();
  loadingBar.setAnimation(1);
  loadingLabel = new AnimatedSprite("e10", Resources.screenWidth >> 1, (Resources.screenHeight >> 1) + 20);
  loadingLabel.load();

  // The instance initializer below sets loading = true on the constructing thread before start().
  // Because of this, paint() can never see loading == false before loading has begun.
  new Thread() {
  private final LevelScreen outer = LevelScreen.this;
  {outer.loading = true;}
  // Loads resources in a fixed order and bumps loadProgress after each group, so the loading bar
  // advances in steps. Each kind adds one, and the grid fills the rest up to 100.
  public void run() {  
   try {
   outer.frameImage = null;
   outer.bufferGraphics = null;
   // Off-screen board buffer. animateSwap() draws every tile into it and paint() blits it at
   // offsetX, offsetY.
   outer.frameImage = Image.createImage(Resources.tileSize * Resources.cols, Resources.tileSize * Resources.rows);
   outer.bufferGraphics = outer.frameImage.getGraphics();
   // Fills the buffer with the board colour that paint() also sets before drawing the plate
   // background.
   outer.bufferGraphics.setColor(0xf1d4a8);
   outer.bufferGraphics.fillRect(0, 0, outer.frameImage.getWidth(), outer.frameImage.getHeight());
   outer.loadProgress = 0;
   outer.grid = null;
   outer.grid = new Cell[Resources.rows][Resources.cols];
   outer.background = null;
   outer.background = Resources.loadImage("/view.png");
   outer.tileSheet = null;
   outer.tileSheet = Resources.loadImage("/plate.png");
   outer.hudFrame = null;
   outer.hudFrame = Resources.loadImage("/target.png");
   outer.progressBar = null;
   outer.progressBar = Resources.loadImage("/time.png");
   outer.hudSheet = null;
   outer.hudSheet = Resources.loadImage("/blocks.png");
   outer.iconSheet = null;
   outer.iconSheet = Resources.loadImage("/navigate.png");
   outer.loadProgress = 10;
   outer.playerSprite = new AnimatedSprite("r1", 39, Resources.offsetY - 10);
   outer.playerSprite.load();
   outer.loadProgress = 11;
   outer.enemySprite = new AnimatedSprite("r2", Resources.screenWidth - 39, Resources.offsetY - 6);
   outer.enemySprite.load();
   outer.loadProgress = 12;
   Resources.loadSpriteData("e1");
   outer.loadProgress = 13;
   Resources.loadSpriteData("e2");
   outer.loadProgress = 14;
   Resources.loadSpriteData("e4");
   outer.loadProgress = 15;
   Resources.loadCachedImage("eff_2"); 
   outer.loadProgress = 16; 
   outer.progressMarker = Resources.loadImage("/timeEater.png");
   outer.loadProgress++; 

   outer.swapSprite = null;
   outer.swapSprite = new AnimatedSprite("e7", 0, 0);
   outer.swapSprite.load();
   outer.loadProgress++; 
   outer.hammerSprite = null;
   outer.hammerSprite = new AnimatedSprite("e5", 0, 0);
   outer.hammerSprite.load();
   outer.loadProgress++; 
   outer.bombSprite = null;
   outer.bombSprite = new AnimatedSprite("e6", 0, 0);
   outer.bombSprite.load();
   outer.loadProgress++;
   
   // The card background is a shared static image, loaded only by the first level that finds it
   // missing.
   if (Resources.cardBackground == null)
    Resources.cardBackground = Resources.loadImage("/cardbg.png");
   outer.loadProgress++;
   
   outer.numberFont=null;
   outer.numberFont = Resources.loadImage("/leftNumber.png");
   outer.loadProgress++;

   outer.scoreDigits=null;
   outer.scoreDigits = Resources.loadImage("/goalNumber.png");
   outer.loadProgress++;

   outer.cursorSheet = null;
   outer.cursorSheet = Resources.loadImage("/a1.png");
   outer.arrowLeft = null;
   outer.arrowLeft = Resources.loadImage("/b4.png");
   outer.arrowUp = null;
   outer.arrowUp = Resources.loadImage("/b1.png");
   outer.arrowRight = null;
   outer.arrowRight = Resources.loadImage("/b2.png");
   outer.arrowDown = null;
   outer.arrowDown = Resources.loadImage("/b3.png");
   outer.loadProgress++;

   // The level resource holds a count byte, that many kind bytes, then a short bonus interval, a
   // byte pair chance, a short obstacle interval, a short enemy power, a short time and a byte
   // layout count, read in that order.
   DataInputStream dis =new DataInputStream(getClass().getResourceAsStream("/" + outer.levelId));
   byte tileKinds = dis.readByte();
   Vector kinds = new Vector();
   Vector bonuses = new Vector();
   for (int i = 0; i < tileKinds; i++) {
    byte type = dis.readByte();
    // Kind 16 loads no sprite data. Kinds below 10 become ordinary tiles, and all others, 16
    // included, go to the bonus list.
    if (type !=16)
     Resources.loadSpriteData(type + "");
    if (type < 10)
     kinds.addElement(new Byte(type));
    else
     bonuses.addElement(new Byte(type));
    outer.loadProgress+=1;
   }
   outer.tileKinds = null;
   outer.tileKinds = new byte[kinds.size()];
   for (int i = 0; i < kinds.size(); i++)
    outer.tileKinds[i] = ((Byte)kinds.elementAt(i)).byteValue();

   // The side panel always shows kinds 0 to 6, whatever kinds this level uses, stacked one tile
   // apart from y 112.
   int kindOffset = 0;
   int kindY = 240 - 128;
   outer.kindTiles = new Cell[7];
   for (int i = 0; i < 7; i++) {
    outer.kindTiles[i] = new Cell(0, 0, i);
    outer.kindTiles[i].setPosX((short)kindOffset);
    outer.kindTiles[i].setPosY((short)(kindY + i * Resources.tileSize));
    outer.kindTiles[i].init();
   }
   
   kinds.removeAllElements();
   kinds = null;

   outer.bonusKinds = null;
   outer.bonusKinds = new byte[bonuses.size()];
   for (int i = 0; i < bonuses.size(); i++)
    outer.bonusKinds[i] = ((Byte)bonuses.elementAt(i)).byteValue();
   bonuses.removeAllElements();
   bonuses = null;
   
   // Values are read back to back with no tags, so this order must match the file byte for byte.
   outer.bonusInterval = dis.readShort();
   outer.kindChance = dis.readByte();
   outer.sparkInterval = dis.readShort();
   outer.powerTarget = dis.readShort();
   outer.powerValue = outer.powerTarget;
   outer.maxPower = outer.powerTarget;
   outer.maxValue = (short)(dis.readShort() * 25);
   outer.barDisplay = outer.maxValue;
   outer.targetBar = outer.maxValue;
   outer.variantCount = dis.readByte();
   dis.close();
   dis = null;

   // The grid fills the gap from this value to 100 in proportion to cells read. From 30 on a
   // 64-cell board, cell 32 gives 30 + 70 * 32 / 64 = 65.
   byte savedProgress = outer.loadProgress;
   // nextInt() may be negative, so Math.abs makes the remainder usable as an index; the same idiom
   // picks random kinds throughout.
   outer.variant = (byte)Math.abs(new Random().nextInt() % outer.variantCount);
   dis = new DataInputStream(getClass().getResourceAsStream("/" + outer.levelId + "" + outer.variant));
   for (int r = 0; r < Resources.rows; r++) {
    outer.grid[r] = new Cell[Resources.cols];
    for (int c = 0; c < Resources.cols; c++) {
     outer.grid[r][c] = new Cell(r, c, dis.readByte());
     // A cell of kind 16 gets a random ordinary kind as its level, and animateSwap() later keeps
     // changing it every other frame.
     if (outer.grid[r][c].getStage() == 16)
      outer.grid[r][c].setLevel(outer.tileKinds[Math.abs(new Random().nextInt() % outer.tileKinds.length)]);
     else
      outer.grid[r][c].init();
     outer.loadProgress = (byte)(savedProgress + (100 - savedProgress) * (r * Resources.cols + c + 1) / (Resources.rows * Resources.cols));
    }
   }  
 
   dis.close();
   dis = null;
   outer.loadProgress = 100;
   
   // 載入新手提示
   if (outer.levelId == 1) {
    outer.cursorRow = 2;
    outer.cursorCol = 4;
    outer.comboList = Resources.wrapText(GameCanvas.defaultFont, "消除植物就会对僵尸造成攻击，试试看吧~\n", outer.tipWidth - 10);
    outer.panelShown = true;
   } else if (outer.levelId == 2) {
    outer.cursorRow = 2;
    outer.cursorCol = 4;
    outer.comboList = Resources.wrapText(GameCanvas.defaultFont, "消除僵尸会对自己造成伤害，尽量不要去碰哦~\n", outer.tipWidth - 10);
    outer.panelShown = true;
   } else if (outer.levelId == 3) {
    outer.cursorRow = 3;
    outer.cursorCol = 3;
    outer.comboList = Resources.wrapText(GameCanvas.defaultFont, "棋盘上闪动的是道具牌，快去使用吧。\n", outer.tipWidth - 10);
    outer.panelShown = true;
   }
   
   outer.loadProgress = 100;
   // 載入完成
   outer.loading = false;  
  } catch (Exception e) {
   e.printStackTrace();
  }
 }
  }.start();    
 }
   
 // 画新手提示
 private void drawTip(Graphics g) {
  if (tipState == 0 || paused || showingPanel) {
   int fontHeight = GameCanvas.defaultFont.getHeight();
   g.setColor(0x4B3129); //底色
   // The shift binds after the subtraction, so the whole gap is halved: height 320, a 16 pixel
   // font, 2 lines and margin 5 give (320 - 37) >> 1 = 141.
   int y = Resources.screenHeight - (fontHeight * comboList.size() + tipMargin) >> 1;
   g.fillRect(tipX, y, tipWidth, fontHeight * comboList.size());
   // The border lines start tipPad above the text fill, and the text is drawn tipPad below this
   // new y.
   y -= tipPad;
   g.setColor(0x802401);      
   g.drawLine(tipX, y, tipX + tipWidth, y); 
   g.drawLine(tipX + 2, y + 2, tipX + tipWidth - 2, y + 2); 
   g.drawLine(tipX, y + fontHeight * comboList.size() + tipMargin - 1, tipX + tipWidth, y + fontHeight * comboList.size() + tipMargin - 1);
   g.drawLine(tipX + 2, y + fontHeight * comboList.size() + tipMargin - 3, tipX + tipWidth - 2, y + fontHeight * comboList.size() + tipMargin - 3);         
   g.drawLine(tipX, y, tipX, y + fontHeight * comboList.size() + tipMargin + tipPad);
   g.drawLine(tipX + 2, y, tipX + 2, y + fontHeight * comboList.size() + tipMargin + tipPad - 2);
   g.drawLine(tipX + tipWidth, y, tipX + tipWidth, y + fontHeight * comboList.size() + tipMargin);
   g.drawLine(tipX + tipWidth - 2, y + 2, tipX + tipWidth - 2, y + fontHeight * comboList.size() + tipMargin - 2);
   g.setColor(0xf8dba1);
   for (int i = 0; i < comboList.size(); i++) {
    // Each wrapped line is centred on its own width, not on the box.
    String s = String.valueOf(comboList.elementAt(i));
    int sWidth = GameCanvas.defaultFont.stringWidth(s);
    g.drawString(s, (Resources.screenWidth - sWidth) >> 1, y + tipPad + fontHeight * i, Graphics.TOP | Graphics.LEFT);
   }
     
   g.setColor(0xf6c50c); //边框
   g.drawLine(tipX + 1, y + 1, tipX + tipWidth - 2, y + 1); 
   g.drawLine(tipX + 1, y + fontHeight * comboList.size() + tipMargin - 2, tipX + tipWidth - 2, y + fontHeight * comboList.size() + tipMargin - 2);         
   g.drawLine(tipX + 1, y + 1, tipX + 1, y + fontHeight * comboList.size() + tipMargin - 2);
   g.drawLine(tipX + tipWidth - 1, y + 1, tipX + tipWidth - 1, y + fontHeight * comboList.size() + tipMargin - 2);
  }
  if (GameCanvas.keysPressed != 0) {
   if (tipState == 0) {
    GameCanvas.keysPressed = 0;
    // Level 3 marks only its cursor cell; the other tutorial levels mark three cells, and these
    // include the cursor cell the loader placed.
    if (levelId != 3) {
     grid[3][2].setMode((byte)1);
     grid[3][3].setMode((byte)1);
     grid[2][4].setMode((byte)1);
    } else {
     grid[3][3].setMode((byte)1);
    }
    comboList = null;
    tipState = 1;
    return;
   } else if (tipState == 1) {
    panelShown = false;  
    grid[3][2].setMode((byte)0);
    grid[3][3].setMode((byte)0);
    grid[2][4].setMode((byte)0);
   }
  }
 }

 // 检查网格是否已经没有可以消除的移动
 private boolean isStuck() {
  for (int r=0; r<Resources.rows; r++)
   for (int c=0; c<Resources.cols; c++) {
    byte stage = grid[r][c].getStage();
    if (stage > 10) return false;
    if (stage==10) continue;
  
   // Each block tries one direction. Moving up checks the two cells beyond it in the column, a
   // pair to the left or right in the row above, and one cell on each side of the target.
   if (r > 0 && grid[r - 1][c].getStage() != 10) {
     if (r - 3 >= 0 && stage == grid[r - 2][c].getStage() && stage == grid[r - 3][c].getStage()) return false;
     if (c - 2 >= 0 && stage == grid[r - 1][c - 1].getStage() && stage == grid[r - 1][c - 2].getStage()) return false;
     if (c + 2 < Resources.cols && stage == grid[r - 1][c + 1].getStage() && stage == grid[r - 1][c + 2].getStage()) return false; 
     if (c - 1 >= 0 && c + 1 < Resources.cols && stage == grid[r - 1][c + 1].getStage() && stage == grid[r - 1][c - 1].getStage()) return false;
    }
   
    if (r + 1 < Resources.rows && grid[r + 1][c].getStage() != 10) {
     if (c - 2 >= 0 && stage == grid[r + 1][c - 1].getStage() && stage == grid[r + 1][c - 2].getStage()) return false;
     if (r + 3 < Resources.rows && stage == grid[r + 2][c].getStage() && stage == grid[r + 3][c].getStage()) return false;
     if (c + 2 < Resources.cols && stage == grid[r + 1][c + 1].getStage() && stage == grid[r + 1][c + 2].getStage()) return false; 
     if (c - 1 >= 0 && c + 1 < Resources.cols && stage == grid[r + 1][c + 1].getStage() && stage == grid[r + 1][c - 1].getStage()) return false;
    }
   
   if (c > 0 && grid[r][c - 1].getStage() != 10) {
     if (r - 2 >= 0 && stage == grid[r - 1][c - 1].getStage() && stage == grid[r - 2][c - 1].getStage()) return false;
     if (c - 3 >= 0 && stage == grid[r][c - 3].getStage() && stage == grid[r][c - 2].getStage()) return false;
     if (r + 2 < Resources.cols && stage == grid[r + 1][c - 1].getStage() && stage == grid[r + 2][c - 1].getStage()) return false; 
     if (r - 1 >= 0 && r + 1 < Resources.rows && stage == grid[r - 1][c - 1].getStage() && stage == grid[r + 1][c - 1].getStage()) return false;
    }
   
    if (c + 1 < Resources.cols && grid[r][c + 1].getStage() != 10) {
     if (r - 2 >= 0 && stage == grid[r - 1][c + 1].getStage() && stage == grid[r - 2][c + 1].getStage()) return false;
     if (c + 3 < Resources.cols && stage == grid[r][c + 3].getStage() && stage == grid[r][c + 2].getStage()) return false;
     if (r + 2 < Resources.cols && stage == grid[r + 1][c + 1].getStage() && stage == grid[r + 2][c + 1].getStage()) return false; 
     if (r - 1 >= 0 && r + 1 < Resources.rows && stage == grid[r - 1][c + 1].getStage() && stage == grid[r + 1][c + 1].getStage()) return false;
    }
   }
  return true;
 }

 // 载入关卡
 private void loadLevel() {
  try {
   variant = (byte)Math.abs(new Random().nextInt() % variantCount);
   DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/" + levelId + "" + variant));
    for (int r = 0; r < Resources.rows; r++) {
     grid[r] = new Cell[Resources.cols];
     for (int c = 0; c < Resources.cols; c++) {
      grid[r][c] = new Cell(r, c, dis.readByte());
      if (grid[r][c].getStage() == 16)
       grid[r][c].setLevel(tileKinds[Math.abs(new Random().nextInt() % tileKinds.length)]);
      else
       grid[r][c].init();
     }
    }  
    dis.close();
    dis = null;
   } catch (Exception e) {
    e.printStackTrace();
  }
 }

 // 执行特殊元素的动作
 private void performAction(byte action) {
  switch (action) {
  case 11: { // 爆炸元素
   this.action = action;
   // The used tile gets a start one tile above and state 0, the moving state that animateSwap()
   // watches.
   grid[cursorRow][cursorCol].setStartY((short)-Resources.tileSize);
   grid[cursorRow][cursorCol].setState((byte)0);
   bombSprite.setPosX((short)(Resources.offsetX + cursorCol * Resources.tileSize + (Resources.tileSize >> 1) + 3));
   bombSprite.setPosY((short)(Resources.offsetY + (cursorRow + 1) * Resources.tileSize - 3));
   bombSprite.setAnimation(0);
   bombSprite.setFinished(false);
   break;
  } case 12: { // 消除整行
   this.action = action;
   grid[cursorRow][cursorCol].setStartY((short)-Resources.tileSize);
   grid[cursorRow][cursorCol].setState((byte)0);
   swapSprite.setPosX((short)(Resources.offsetX - (Resources.tileSize >> 1) - 3));
   swapSprite.setPosY((short)(Resources.offsetY + (cursorRow + 1) * Resources.tileSize - 3));
   swapSprite.setAnimation(0);
   break;
  } case 13: { // 消除整列
   this.action = action;
   grid[cursorRow][cursorCol].setStartY((short)-Resources.tileSize);   
   grid[cursorRow][cursorCol].setState((byte)0);
   hammerSprite.setPosX((short)(Resources.offsetX + cursorCol * Resources.tileSize + (Resources.tileSize >> 1) + 3));
   hammerSprite.setPosY((short)(Resources.offsetY + (Resources.rows + 1) * Resources.tileSize - 3));
   hammerSprite.setAnimation(0);
   break;
  } case 14: { // 增加时间
   // Removes only the selected tile. Cells above it are collected in order, the selected cell is
   // put first, and the loop below writes them back.
   Vector column = new Vector();
   int left = -1, right = 0;
   byte cursor = cursorCol;
   for (int r = 0; r < Resources.rows; r++) {
    Cell current = grid[r][cursor];
    // With cursorRow 3 the list becomes selected, row 0, row 1, row 2. The selected cell moves to
    // row 0 with a new kind and a one-tile start offset, while rows 0 to 2 move down one.
    if (r == cursorRow) {
     left = r;
     byte stage = tileKinds[Math.abs((cursor + current.getStage()) * new Random(r+current.getStage()).nextInt() % tileKinds.length)];
     column.insertElementAt(current, 0);
     right++;
     current.setNextStage(stage);
     current.setStartY((short)(-right * Resources.tileSize));
     current.setState((byte)0);
     break;
    }
    else
     column.addElement(current);
   }
   
   for (int r = 0; r <= left; r++) {
    Cell current = (Cell)column.elementAt(r);
    current.setTileY((byte)r);
    grid[r][cursor] = current;
   }
   
   // Adds 15 units of 25 ticks, 375 in all, capped at the level's full time.
   targetBar += 25 * 15;
   if (targetBar > maxValue)
    targetBar = maxValue;
   
   dirty = true;
   settling = false;
   noMoves = false;
   
   break;
  } case 15: { // 回复血量
   Vector column = new Vector();
   int left = -1, right = 0;
   byte cursor = cursorCol;
   for (int r = 0; r < Resources.rows; r++) {
    Cell current = grid[r][cursor];
    if (r == cursorRow) {
     left = r;
     byte stage = tileKinds[Math.abs((cursor + current.getStage()) * new Random(r+current.getStage()).nextInt() % tileKinds.length)];
     column.insertElementAt(current, 0);
     right++;
     current.setNextStage(stage);
     current.setStartY((short)(-right * Resources.tileSize));
     current.setState((byte)0);
     break;
    }
    else
     column.addElement(current);
   }
   
   for (int r = 0; r <= left; r++) {
    Cell current = (Cell)column.elementAt(r);
    current.setTileY((byte)r);
    grid[r][cursor] = current;      
   }
   // Heals 50 toward maxBar, capped; paint() then moves barValue up one per frame.
   barTarget += 50;
   if (barTarget > maxBar)
    barTarget = maxBar;
   
   dirty = true;
   settling = false;
   noMoves = false;
   
   break;
  } case 16: { // 消除所有同类元素
   // The kind the selected wildcard currently shows, taken from its saved stage.
   byte kind = grid[cursorRow][cursorCol].getSavedStage();
   for (int c = 0; c < Resources.cols; c++) {
    Vector column = new Vector();
    int left = -1, right = 0;
    for (int r = 0; r < Resources.rows; r++) {
     Cell current = grid[r][c];
     // Per column, each removed cell is put at the front of the list and given a start one tile
     // higher. Removals at rows 1 and 4 give the order 4, 1, 0, 2, 3, so both refills enter from
     // above and rows 0, 2 and 3 drop below them.
     if ((current.getStage() == kind) || (r == cursorRow && c == cursorCol)) {
      left = r;
      byte stage = tileKinds[Math.abs((c + current.getStage()) * new Random(r+current.getStage()).nextInt() % tileKinds.length)];
      column.insertElementAt(current, 0);
      right++;
      current.setNextStage(stage);
      current.setStartY((short)(-right * Resources.tileSize));
      current.setState((byte)0);
      if (current.getStage() == kind) {
       int value = kindTiles[current.getStage()].getStartX();
       value++;
       if (value > 999)
        value = 999;
       kindTiles[current.getStage()].setStartX((short)value);
       this.score+= 10;
      }
     }
     else
      column.addElement(current);
    }
    if (left != -1) { // 有消除过
     // right counts the cells removed from this column, the selected tile included.
     combo += right;
     for (int r = 0; r <= left; r++) {
      Cell current = (Cell)column.elementAt(r);
      current.setTileY((byte)r);
      grid[r][c] = current;      
     }
    }
   }
   // Takes back the one count that the selected special tile added to combo.
   combo--;
   dirty = true;
   settling = false;
   noMoves = false;
   break;
  } case 17: { // 消除所有5到9号元素
   for (int c = 0; c < Resources.cols; c++) {
    Vector column = new Vector();
    int left = -1, right = 0;
    for (int r = 0; r < Resources.rows; r++) {
     Cell current = grid[r][c];
     // Same column rebuild as kind 16, with the match test widened to kinds 5 to 9. Only counted
     // kinds below 10 earn 10 points each.
     if ((current.getStage() > 4 && current.getStage() < 10) || (r == cursorRow && c == cursorCol)) {
      left = r;
      byte stage = tileKinds[Math.abs((c + current.getStage()) * new Random(r+current.getStage()).nextInt() % tileKinds.length)];
      column.insertElementAt(current, 0);
      right++;
      current.setNextStage(stage);
      current.setStartY((short)(-right * Resources.tileSize));
      current.setState((byte)0);
      if (current.getStage() < 10) {
       int value = kindTiles[current.getStage()].getStartX();
       value++;
       if (value > 999)
        value = 999;
       kindTiles[current.getStage()].setStartX((short)value);
       this.score+= 10;
      }
     }
     else
      column.addElement(current);
    }
    if (left != -1) { // 有消除过
     combo += right;
     for (int r = 0; r <= left; r++) {
      Cell current = (Cell)column.elementAt(r);
      current.setTileY((byte)r);
      grid[r][c] = current;      
     }
    }
   }
   combo--;
   dirty = true;
   settling = false;
   noMoves = false;
   break;
  } default:
    break;
  }
 }

 // 绘制特殊元素动作的画面
 private void drawScene(Graphics g) {

  // 背景
  g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
  
  // 人物
  playerSprite.render(g);
  enemySprite.render(g);
  
  // 分数板 - 底图
  g.drawRegion(this.hudSheet, 84, 31, 68, 25, 0, Resources.screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);

  // Each character minus 48 is its digit value and picks an 8 pixel glyph. Score 120 on a 240
  // pixel screen gives width 24 and startX 3 + 108 = 111.
  char[] digits = String.valueOf(score).toCharArray();
  int charWidth = 8;
  int totalWidth = digits.length * charWidth;
  int offset = 3;
  int startX = offset + ((Resources.screenWidth - totalWidth) >> 1); 
  for (int i = 0; i < digits.length; i++) {
   int num = digits[i] - 48;
   g.drawRegion(this.scoreDigits, num * charWidth, 0, charWidth, 11, 0, startX + i * charWidth, 13, Graphics.HCENTER | Graphics.VCENTER);
  }  

  g.drawRegion(this.hudSheet, 0, 1, 84, 30, 0, 0, 1, Graphics.TOP | Graphics.LEFT);
  int currValue = 55 * barValue / maxBar;
  g.drawRegion(this.hudSheet, 0, 69, currValue, 9, 0, 27, 4, Graphics.TOP | Graphics.LEFT);
  g.drawRegion(this.hudSheet, 0, 40, 84, 28, 0, Resources.screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
  int currPower = 55 * powerValue / maxPower;
  // The enemy bar keeps its right edge fixed: a shorter currPower moves both the source and the
  // destination x right by the same amount.
  g.drawRegion(this.hudSheet, 55 - currPower, 31, currPower, 9, 0, Resources.screenWidth - 84 + 2 + 55 - currPower, 4, Graphics.TOP | Graphics.LEFT);
  Resources.drawPlateBackground(g);
  
  g.drawImage(this.hudFrame, 0, 86, Graphics.TOP | Graphics.LEFT);
  for (int i = 0; i < kindTiles.length; i++)
   if (kindTiles[i] != null) {
    kindTiles[i].render(g);      
    int kind = kindTiles[i].getStartX();
    char[] vals = String.valueOf(kind).toCharArray();
    int charSize = 7;
    int valWidth = charSize;
    int countX = kindTiles[i].getPosX() + 27 - 2;
    int countY = kindTiles[i].getPosY() + Resources.tileSize / 2;
    g.drawRegion(this.numberFont, 0, 0, valWidth, 7, 0, countX, countY, Graphics.HCENTER | Graphics.VCENTER);
    for (int j = 0; j < vals.length; j++) {
     // Glyph 0 of numberFont is drawn first as a prefix, so each digit uses glyph digit + 1.
     int v = vals[j] - 48 + 1;
     g.drawRegion(this.numberFont, v * valWidth, 0, valWidth, 7, 0, countX + (j+1) * valWidth, countY, Graphics.HCENTER | Graphics.VCENTER);
    }  
   }  

  // 进度条度
  g.drawRegion(this.progressBar,0, 7, 189, 21, 0, 51, 279, Graphics.TOP | Graphics.LEFT);

  // With barDisplay 750 of 1500 this is 87 pixels, and the marker is drawn at its end.
  int barX = 175 * barDisplay / maxValue;
  g.drawRegion(this.progressBar,0, 0, barX, 7, 0, 57, 286, Graphics.TOP | Graphics.LEFT);
  // 计时器
  //绘制當前時間百分比對應的時間表指示器
  if(Resources.frameCounter % 10 < 5)
   g.drawImage(this.progressMarker, 56 + barX, 277, Graphics.TOP | Graphics.LEFT);
  else
   g.drawImage(this.progressMarker, 56 + barX, 277, Graphics.TOP | Graphics.LEFT);
   
  // icons
  g.drawRegion(this.hudSheet, 84, 4, 54, 23, 0, 0, Resources.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
  g.drawRegion(this.hudSheet, 84, 4, 54, 23, 0, Resources.screenWidth, Resources.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
  g.drawRegion(this.iconSheet, 17, 0, 17, 17, 0, 27, Resources.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
  g.drawRegion(this.iconSheet, 0, 0, 17, 17, 0, Resources.screenWidth - 27, Resources.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);

  // Redraws every tile into frameImage before it is blitted with the shake offset.
  animateSwap();
    
  if (action == 12) {
   int shakeOffset = 0;
   // When the used tile reaches state 1 it is switched to -1. That starts the sweep and a jitter
   // of -1 to 1 pixels from nextInt() % 2.
   if (grid[cursorRow][cursorCol].getState() == 1)
    grid[cursorRow][cursorCol].setState((byte)-1);
   if (grid[cursorRow][cursorCol].getState() == -1) {
    shakeOffset = new Random().nextInt() % 2;
   }
   g.drawImage(frameImage, Resources.offsetX + shakeOffset, Resources.offsetY + shakeOffset, Graphics.TOP | Graphics.LEFT);
   if (grid[cursorRow][cursorCol].getState() == -1) {
    swapSprite.render(g);
    swapSprite.setPosX((short)(swapSprite.getPosX() + 3));
    // Column under the sweep sprite. It starts at offsetX - tileSize / 2 - 3, giving -1, and moves
    // 3 pixels per frame, so with 24 pixel tiles it reaches column 0 after 10 frames.
    int index = (swapSprite.getPosX() - Resources.offsetX - 3 - (Resources.tileSize >> 1)) / Resources.tileSize;
    if (index >= 0 && index < Resources.cols) {
     grid[cursorRow][index].setPosY((short)(-Resources.tileSize));
    }
    // When the sweep passes the last column the row is committed. Rows above gain one in tileY,
    // the cleared cells get tileY 0 and new random kinds, and only kinds below 10 count toward
    // combo, score and the panel counters.
    if (index >= Resources.cols) {
     for (int r = 0; r < cursorRow; r++) {
      for (int c = 0; c < Resources.cols; c++) {
       grid[r][c].setTileY((byte)(grid[r][c].getTileY() + 1));
       grid[r][c].setState((byte)1);
      }
     }
     int count = 0;
     for (int c = 0; c < Resources.cols; c++) {
      grid[cursorRow][c].setTileY((byte)0);
      grid[cursorRow][c].setState((byte)1);
      if (grid[cursorRow][c].getStage() < 10) {
       count++;
       int value = kindTiles[grid[cursorRow][c].getStage()].getStartX();
       value++;
       if (value > 999)
        value = 999;
       kindTiles[grid[cursorRow][c].getStage()].setStartX((short)value);
      }
      grid[cursorRow][c].setStage(tileKinds[Math.abs(c * new Random(c).nextInt() % tileKinds.length)]);
     }
     combo += count;
     score += count * 10;
     // Rotates each column down by one over rows 0 to cursorRow. The cleared row's cells move to
     // row 0 and every row above the cleared one drops by one, matching the tileY values set
     // above.
     for (int c = 0; c < Resources.cols; c++) {
      Cell temp = grid[cursorRow][c];
      for (int r = 0; r <= cursorRow; r++) {
       Cell temp1 = grid[r][c];
       grid[r][c] = temp;
       temp = temp1;
      }
     }
     action = -1;
     mode = -1;
     cascading = true;
     settling = false;
    dirty = true;       
    }
   }
  } else if (action == 13) {
   int shakeOffset = 0;
   if (grid[cursorRow][cursorCol].getState() == 1)
    grid[cursorRow][cursorCol].setState((byte)-1);
   if (grid[cursorRow][cursorCol].getState() == -1) {
    shakeOffset = new Random().nextInt() % 2;
   }
   g.drawImage(frameImage, Resources.offsetX + shakeOffset, Resources.offsetY + shakeOffset, Graphics.TOP | Graphics.LEFT);
   if (grid[cursorRow][cursorCol].getState() == -1) {
    hammerSprite.render(g);
    hammerSprite.setPosY((short)(hammerSprite.getPosY() - 3));
    // Row under the hammer, counted down as it rises 3 pixels per frame from below the last row.
    // Once it goes below 0, the whole column has been passed.
    int index = (hammerSprite.getPosY() - Resources.offsetY - 3 - (Resources.tileSize >> 1)) / Resources.tileSize;
    if (index >= 0 && index < Resources.rows) {
     // Rows nearer the top get a larger lift of rows - index tiles, so row 0 ends highest.
     grid[index][cursorCol].setPosY((short)(-Resources.tileSize * (Resources.rows - index)));
    }
    if (index < 0) {
     // The column keeps its Cells in place and only gets new kinds, with every cell set to state 1
     // after the lift.
     int count = 0;
     for (int r = 0; r < Resources.rows; r++) {
      grid[r][cursorCol].setState((byte)1);
      if (grid[r][cursorCol].getStage() < 10) {
       count++;
       int value = kindTiles[grid[r][cursorCol].getStage()].getStartX();
       value++;
       if (value > 999)
        value = 999;
       kindTiles[grid[r][cursorCol].getStage()].setStartX((short)value);        
      }
      grid[r][cursorCol].setStage(tileKinds[Math.abs(r * new Random(r).nextInt() % tileKinds.length)]);
     }
     combo += count;
     score += count * 10;        
     action = -1;
     mode = -1;
     cascading = true;
     settling = false;
     dirty = true;
    }
   }
  } else if (action == 11) {
   int shakeOffset = 0;
   // The bomb waits until the used tile's own animation reaches frame 10, then switches it to
   // state -1 to start the blast.
   if (grid[cursorRow][cursorCol].getFrame() == 10) {
    grid[cursorRow][cursorCol].setState((byte)-1);
    grid[cursorRow][cursorCol].setFrame(0);
    grid[cursorRow][cursorCol].setFrame(grid[cursorRow][cursorCol].getStartY());
   }
   if (grid[cursorRow][cursorCol].getState() == -1) {
    shakeOffset = new Random().nextInt() % 2;
   }
   g.drawImage(frameImage, Resources.offsetX + shakeOffset, Resources.offsetY + shakeOffset, Graphics.TOP | Graphics.LEFT);
   if (grid[cursorRow][cursorCol].getState() == -1) {
    bombSprite.render(g);
    // At bomb frame 9 the 3 by 3 block around the cursor, clipped at the edges, is lifted above
    // the board, with lower rows lifted further.
    if (bombSprite.getFrame() == 9) {
     int c1 = cursorCol - 1;
     if (c1 < 0)
      c1 = 0;
     int c2 = cursorCol + 1;
     if (c2 >= Resources.cols)
      c2 = Resources.cols - 1;
     int r1 = cursorRow - 1;
     if (r1 < 0)
      r1 = 0;
     int r2 = cursorRow + 1;
     if (r2 >= Resources.rows)
      r2 = Resources.rows - 1;
     for (int r = r1; r <= r2; r++)
      for (int c = c1; c <= c2; c++)
       grid[r][c].setPosY((short)(-(r - r1 + 1) * Resources.tileSize));
    }
    if (bombSprite.isFinished()) {
     int c1 = cursorCol - 1;
     if (c1 < 0)
      c1 = 0;
     int c2 = cursorCol + 1;
     if (c2 >= Resources.cols)
      c2 = Resources.cols - 1;
     int r1 = cursorRow - 1;
     if (r1 < 0)
      r1 = 0;
     int r2 = cursorRow + 1;
     if (r2 >= Resources.rows)
      r2 = Resources.rows - 1;
     for (int r = r1; r <= r2; r++)
      for (int c = c1; c <= c2; c++)
       if (grid[r][c].getStage() < 10) {
        int value = kindTiles[grid[r][c].getStage()].getStartX();
        value++;
        if (value > 999)
         value = 999;         
        kindTiles[grid[r][c].getStage()].setStartX((short)value);
        combo++;
        score += 10;
       }
     // Rebuilds rows 0 to r2 of each block column. The top r2 - r1 + 1 entries are new random
     // kinds and the rest are the old rows shifted down by the block height; with cursorRow 4 the
     // block is rows 3 to 5, so old rows 0 to 2 move to rows 3 to 5.
     for (int c = c1; c <= c2; c++) {
      byte temp[] = new byte[r2 + 1];
      for (int r = 0; r < temp.length; r++) {
       if (r < r2 - r1 + 1 )
        temp[r] = tileKinds[Math.abs((r + c + grid[r][c].getStage()) * new Random(grid[r][c].getStage() << 10).nextInt() % tileKinds.length)];
       else
        temp[r] = grid[r - r2 + r1 - 1][c].getStage();
      }
      for (int r = 0; r < temp.length; r++) {
       grid[r][c].setStage(temp[r]);
       grid[r][c].setTileY((byte)r);
       // Each cell starts block-height tiles above its slot, so for a three-row block row 0 starts
       // at minus three tiles.
       grid[r][c].setPosY((short)((r - r2 + r1 - 1) * Resources.tileSize));
       grid[r][c].setState((byte)1);
      }
     }
     action = -1;
     mode = -1;
     cascading = true;
     settling = false;
     dirty = true;
    }
   }
  }  
 }
  
 /**
  * Win and lose animation. Mode 1 sends the player sprite off the right edge and back in until it
  * passes the left edge, then switches to LevelResult with false; mode 0 mirrors this for the
  * enemy and passes true.
  */
 private void drawAnimation(Graphics g) {
  if (mode == 1) { // 自己动画
   // flyOffset grows by speed on every third frame, while the angle itself turns every frame.
   if(Resources.frameCounter % 3 == 0)
    flyOffset += speed;
   playerSprite.setPosX((short)(posX + (flyOffset * Trig.cos(angle) >> 14)));
   playerSprite.setPosY((short)(posY + (flyOffset * Trig.sin(angle) >> 14)));
   if (ascending && subMode == 0) { // 飞出
    angle += angleStep;
    if (playerSprite.getPosX() > Resources.screenWidth) { // 需要画面切换了
     ascending = false;
     posX = Resources.screenWidth;
     // Restarts from a point flyOffset below the sprite. When the sine of 270 is -1 and the cosine
     // 0, this puts the next position back at the sprite's current height on the edge.
     flyOffset = (short)(Resources.screenWidth + (Resources.screenWidth / 3));
     posY = (short)(playerSprite.getPosY() + flyOffset);
     angle = 270;
     subMode = 1;
     // nextInt() % 2 is -1, 0 or 1, so cells get delays 5, 6 or 7 apart in row-major order, which
     // staggers their delayed start.
     int step = 6 + new Random().nextInt() % 2;
     int index = 0;
     for (int r = 0; r < Resources.rows; r++)
      for (int c = 0; c < Resources.cols; c++) {
       grid[r][c].setDelay(index++ * step);
      }
    }
   } else if (!ascending) { // 飞入
    angle -= angleStep;
    if (playerSprite.getPosX() < 0) { // 完成输赢判定, 跳转
     GameCanvas.setScreen(new LevelResult(false, levelId, score, 0, this));
     return;
    }
   }
   
  } else if (mode == 0) {
   if(Resources.frameCounter % 3 == 0)
    flyOffset += speed;
   enemySprite.setPosX((short)(posX + (flyOffset * Trig.cos(angle) >> 14)));
   enemySprite.setPosY((short)(posY + (flyOffset * Trig.sin(angle) >> 14)));
   if (ascending) { // 飞出
    angle -= angleStep;
    if (enemySprite.getPosX() < 0) { // 需要画面切换了
     ascending = false;
     posX = 0;
     flyOffset = (short)(Resources.screenWidth + (Resources.screenWidth / 3));
     posY = (short)(enemySprite.getPosY() + flyOffset);
     angle = 270;
    }
   } else if (!ascending) { // 飞入
    angle += angleStep;
    if (enemySprite.getPosX() > Resources.screenWidth) { // 完成输赢判定, 跳转
     GameCanvas.setScreen(new LevelResult(true, levelId, score, 0, this));
     return;
    }
   }
  }
  
  // 绘制背景
  g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

  // 分数板 - 底图
  g.drawRegion(this.hudSheet, 84, 31, 68, 25, 0, Resources.screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);

  char[] digits = String.valueOf(score).toCharArray();
  int charWidth = 8;
  int totalWidth = digits.length * charWidth;
  int offset = 3;
  int startX = offset + ((Resources.screenWidth - totalWidth) >> 1); 
  for (int i = 0; i < digits.length; i++) {
   int num = digits[i] - 48;
   g.drawRegion(this.scoreDigits, num * charWidth, 0, charWidth, 11, 0, startX + i * charWidth, 13, Graphics.HCENTER | Graphics.VCENTER);
  }  

  g.drawRegion(this.hudSheet, 0, 1, 84, 30, 0, 0, 1, Graphics.TOP | Graphics.LEFT);
  int currValue = 55 * barValue / maxBar;
  g.drawRegion(this.hudSheet, 0, 69, currValue, 9, 0, 27, 4, Graphics.TOP | Graphics.LEFT);
  g.drawRegion(this.hudSheet, 0, 40, 84, 28, 0, Resources.screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
   int currPower = 55 * powerValue / maxPower;
  g.drawRegion(this.hudSheet, 55 - currPower, 31, currPower, 9, 0, Resources.screenWidth - 84 + 2 + 55 - currPower, 4, Graphics.TOP | Graphics.LEFT);
  Resources.drawPlateBackground(g);

  g.drawImage(this.hudFrame, 0, 86, Graphics.TOP | Graphics.LEFT);
  for (int i = 0; i < kindTiles.length; i++)
   if (kindTiles[i] != null) {
    kindTiles[i].render(g);      
    int kind = kindTiles[i].getStartX();
    char[] vals = String.valueOf(kind).toCharArray();
    int charSize = 7;
    int valWidth = charSize;
    int countX = kindTiles[i].getPosX() + 27 - 2;
    int countY = kindTiles[i].getPosY() + Resources.tileSize / 2;
    g.drawRegion(this.numberFont, 0, 0, valWidth, 7, 0, countX, countY, Graphics.HCENTER | Graphics.VCENTER);
    for (int j = 0; j < vals.length; j++) {
     int v = vals[j] - 48 + 1;
     g.drawRegion(this.numberFont, v * valWidth, 0, valWidth, 7, 0, countX + (j+1) * valWidth, countY, Graphics.HCENTER | Graphics.VCENTER);
    }  
   }  

  if (mode == 1) {
   if (subMode == 0) {
    // Jitter of -1 or 0 pixels while the player is flying out.
    int offset1 = Math.abs(new Random().nextInt() % 2) - 1;
    animateSwap();
    g.drawImage(frameImage, Resources.offsetX + offset1, Resources.offsetY + offset1, Graphics.TOP | Graphics.LEFT);
   } else if (subMode == 1) {
    // 只画空棋盘, 元素在后面单独绘制
    int x = Resources.offsetX + 3;
    int y = Resources.offsetY + 3;
    int h = tileSheet.getHeight();
    int w = tileSheet.getWidth();
    for (int r = 0; r < Resources.rows; r++)
     for (int c = 0; c < Resources.cols; c++)
      if (r % 2 == 0)
       if (c % 2 == 1)
        g.drawRegion(tileSheet, 0, 0, w >> 1, h, 0, x + c * Resources.tileSize, y + r * Resources.tileSize, Graphics.TOP | Graphics.LEFT);
       else
        g.drawRegion(tileSheet, w >> 1, 0, w >> 1, h, 0, x + c * Resources.tileSize, y + r * Resources.tileSize, Graphics.TOP | Graphics.LEFT);
      else
       if (c % 2 == 1)
        g.drawRegion(tileSheet, w >> 1, 0, w >> 1, h, 0, x + c * Resources.tileSize, y + r * Resources.tileSize, Graphics.TOP | Graphics.LEFT);
       else
        g.drawRegion(tileSheet, 0, 0, w >> 1, h, 0, x + c * Resources.tileSize, y + r * Resources.tileSize, Graphics.TOP | Graphics.LEFT);
   }
  } else if (mode == 0) {
   animateSwap();
   g.drawImage(frameImage, Resources.offsetX, Resources.offsetY, Graphics.TOP | Graphics.LEFT);
  }
  
  // 进度条度
  g.drawRegion(this.progressBar,0, 7, 189, 21, 0, 51, 279, Graphics.TOP | Graphics.LEFT);

  int barX = 175 * barDisplay / maxValue;
  g.drawRegion(this.progressBar,0, 0, barX, 7, 0, 57, 286, Graphics.TOP | Graphics.LEFT);
  
  // 计时器
  //绘制當前時間百分比對應的時間表指示器
  if(Resources.frameCounter % 10 < 5)
   g.drawImage(this.progressMarker, 56 + barX, 277, Graphics.TOP | Graphics.LEFT);
  else
   g.drawImage(this.progressMarker, 56 + barX, 277, Graphics.TOP | Graphics.LEFT);
   
  // icons
  g.drawRegion(this.hudSheet, 84, 4, 54, 23, 0, 0, Resources.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
  g.drawRegion(this.hudSheet, 84, 4, 54, 23, 0, Resources.screenWidth, Resources.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
  g.drawRegion(this.iconSheet, 17, 0, 17, 17, 0, 27, Resources.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
  g.drawRegion(this.iconSheet, 0, 0, 17, 17, 0, Resources.screenWidth - 27, Resources.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
  
  // During the fly-in the cells are drawn straight to the screen after the HUD, using their own
  // delays, instead of through the board buffer.
  if (subMode == 1 && mode == 1)
   for (int r = 0; r < Resources.rows; r++)
    for (int c = 0; c < Resources.cols; c++)
     grid[r][c].render(g);
  playerSprite.render(g);   
  enemySprite.render(g);   
 }  
  
 // 绘制游戏界面
 public void paint(Graphics g) {
  if (!loading && !showingLoadScreen) {
   // 载入完毕, 释放载入画面的资源
   if (loadingSprite != null) {
    loadingSprite = null;
    loadingBar = null;
    Resources.spriteCache.remove("loading");
    Resources.spriteCache.remove("e10");
    Resources.imageCache.remove("p19");
    Resources.imageCache.remove("UIlood");
   }
 
   if (action != -1) { // 元素消除动画
    drawScene(g);
    return;
   }
   if (mode >= 0) { // 结束动画
    drawAnimation(g);
    return;
   }
  
  // 绘制背景
  g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);


  g.drawRegion(this.hudSheet, 84, 31, 68, 25, 0, Resources.screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);

  char[] digits = String.valueOf(score).toCharArray();
  int charWidth = 8;
  int totalWidth = digits.length * charWidth;
  int offset = 3;
  int startX = offset + ((Resources.screenWidth - totalWidth) >> 1); 
  for (int i = 0; i < digits.length; i++) {
   int num = digits[i] - 48;
   g.drawRegion(this.scoreDigits, num * charWidth, 0, charWidth, 11, 0, startX + i * charWidth, 13, Graphics.HCENTER | Graphics.VCENTER);
  }  
   
  g.drawRegion(this.hudSheet, 0, 1, 84, 30, 0, 0, 1, Graphics.TOP | Graphics.LEFT);
  // Health bars close the gap one unit per frame; the fly animations set barValue or powerValue to
  // 0 directly.
  if (barValue < barTarget) {
   barValue++;
  } else if (barValue > barTarget) {
   barValue--;
  }
  if (powerValue < powerTarget) {
   powerValue++;
  } else if (powerValue > powerTarget) {
   powerValue--;
  }
  
  int currValue = 55 * barValue / maxBar;
  g.drawRegion(this.hudSheet, 0, 69, currValue, 9, 0, 27, 4, Graphics.TOP | Graphics.LEFT);
  g.drawRegion(this.hudSheet, 0, 40, 84, 28, 0, Resources.screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
  int currPower = 55 * powerValue / maxPower;
  g.drawRegion(this.hudSheet, 55 - currPower, 31, currPower, 9, 0, Resources.screenWidth - 84 + 2 + 55 - currPower, 4, Graphics.TOP | Graphics.LEFT);

  // 提供三个提示
  if (!panelShown) {
   for (int i = 0; i < 3; i++) {
    if (Resources.frameCounter % 100 == 25 * (i + 1)) {
     grid[hintPos[i] / Resources.cols][hintPos[i] % Resources.rows].setMode((byte)0);
     int random = Math.abs(new Random().nextInt() % 64);
     Cell toBlink = grid[random / Resources.cols][random % Resources.rows];
     while ((hintPos[i] == random) || (toBlink.getMode() != 0)) {
      random = Math.abs(new Random().nextInt() % 64);
      toBlink = grid[random / Resources.cols][random % Resources.rows];
     }
     toBlink.setMode((byte)1);
     hintPos[i] = (byte)random;
    }
   }
  }
  
  
  playerSprite.render(g); 
  // 攻击动画播放到第5帧, 发出攻击效果
  if (chainEffect != null && playerSprite.getAnimation() == 1 && playerSprite.getFrame() == 5) {
   effects.addElement(chainEffect);
   playerSprite.setAnimation(0);
   playerSprite.setFinished(false);
   chainEffect = null;
  }

  enemySprite.render(g); 
  if (comboEffect != null) {
   // The enemy's effect is queued at frame 2 of its animation 1, and that animation is ended at
   // frame 5.
   if (enemySprite.getAnimation() == 1) {
    if (enemySprite.getFrame() == 2) {
     comboEffects.addElement(comboEffect);
    }
    if (enemySprite.getFrame() == 5) {
    enemySprite.setAnimation(0);
    enemySprite.setFinished(false);
    comboEffect = null;
   }
   }
  }
  
  // 招式特效
  int i = 0;
  // Finished effects are removed in place without advancing i, so the next element, now shifted
  // into slot i, is not skipped.
  while (i < effects.size()) {
   SlidingEffect e = (SlidingEffect)effects.elementAt(i);
   e.render(g);
   if (e.isDone()) {
    // Damage is getIndex() * 3, so an effect with index 6 removes 18 power. At zero or below the
    // enemy fly-off starts in mode 0, with the bar shown empty and every cell reset.
    powerTarget -= e.getIndex() * 3;
    if (powerTarget <= 0) {
     mode = 0; // 敌人动画
     enemySprite.setAnimation(2);
     playerSprite.setAnimation(0);
     posX = enemySprite.getPosX();
     posY = (short)(enemySprite.getPosY() + Resources.screenWidth + (Resources.screenWidth / 3));
     flyOffset = (short)(posY - enemySprite.getPosY());
     powerValue = 0;
     finishSprites();
    }
    effects.removeElementAt(i);
    continue;
   }
   i++;
  }
  
  // 敌人攻击效果
  int j = 0;
  while (j < comboEffects.size()) {
   IntroSprite s = (IntroSprite)comboEffects.elementAt(j);
   s.render(g);
   if (s.isDone()) {
    // Same rule for enemy effects against the player's bar. At zero or below mode 1 starts, the
    // time bar display jumps to the remaining time and resetSprites() runs.
    barTarget -= s.getIndex() * 3;
    if (barTarget <= 0) {
     mode = 1;
     playerSprite.setAnimation(2);
     enemySprite.setAnimation(0);
     posX = playerSprite.getPosX();
     posY = (short)(playerSprite.getPosY() + Resources.screenWidth + (Resources.screenWidth / 3));
     flyOffset = (short)(posY - playerSprite.getPosY());
     barValue = 0;
     barDisplay = targetBar;
     resetSprites();
    }
    comboEffects.removeElementAt(j);
    continue;
   }
   j++;
  }
  
  g.setColor(0xf1d4a8);
  Resources.drawPlateBackground(g);
  
  g.drawImage(this.hudFrame, 0, Resources.offsetY - 11, Graphics.TOP | Graphics.LEFT);
  for (int k = 0; k < kindTiles.length; k++)
   if (kindTiles[k] != null) {
    kindTiles[k].render(g);      
    int kind = kindTiles[k].getStartX();
    char[] vals = String.valueOf(kind).toCharArray();
    int charSize = 7;
    int valWidth = charSize;
    int countX = kindTiles[k].getPosX() + 27 - 2;
    int countY = kindTiles[k].getPosY() + Resources.tileSize / 2;
    g.drawRegion(this.numberFont, 0, 0, valWidth, 7, 0, countX, countY, Graphics.HCENTER | Graphics.VCENTER);
    for (int n = 0; n < vals.length; n++) {
     int v = vals[n] - 48 + 1;
     g.drawRegion(this.numberFont, v * valWidth, 0, valWidth, 7, 0, countX + (n+1) * valWidth, countY, Graphics.HCENTER | Graphics.VCENTER);
    }  
   }  
  
    
  // 元素交换消除动画
  if (!paused && !showingPanel)
   animateSwap();
  g.drawImage(frameImage, Resources.offsetX, Resources.offsetY, Graphics.TOP | Graphics.LEFT);
  
  // 进度条度
  g.drawRegion(this.progressBar,0, 7, 189, 21, 0, 51, Resources.offsetY + 182, Graphics.TOP | Graphics.LEFT);

  int barX = 175 * barDisplay / maxValue;
  
  // Under 250 ticks the fill is drawn only on frames where frameCounter % 10 is below 5, so the
  // bar flashes as time runs out.
  if (targetBar < 250) {
   if (Resources.frameCounter % 10 < 5)
    g.drawRegion(this.progressBar,0, 0, barX, 7, 0, 57, Resources.offsetY + 182 + 5 + 2, Graphics.TOP | Graphics.LEFT);
  } else
   g.drawRegion(this.progressBar,0, 0, barX, 7, 0, 57, Resources.offsetY + 182 + 5 + 2, Graphics.TOP | Graphics.LEFT);
  
  
  // 计时器
  //绘制當前時間百分比對應的時間表指示器
  if(Resources.frameCounter % 10 < 5)
   g.drawImage(this.progressMarker, 56 + barX, Resources.offsetY + 182 - 2, Graphics.TOP | Graphics.LEFT);
  else
   g.drawImage(this.progressMarker, 56 + barX, Resources.offsetY + 182 - 2, Graphics.TOP | Graphics.LEFT);
   
  // icons
  g.drawRegion(this.hudSheet, 84, 4, 54, 23, 0, 0, Resources.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
  g.drawRegion(this.iconSheet, 17, 0, 17, 17, 0, 27, Resources.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);

  // 提示框
  if (panelShown || showingPanel || paused)
   drawTip(g);
    
  // 根据输入改变选取状态
  if (!dirty && swapState == -1 && mode < 0 && !panelShown) {
   if (!paused && !showingPanel) {
    handleInput();
    // barDisplay trails targetBar and is clamped to the range 0 to maxValue, while targetBar
    // itself drops one tick per idle frame.
    if (barDisplay < targetBar) {
     barDisplay += 5;
     if (barDisplay > maxValue)
      barDisplay = maxValue;
    } else if (barDisplay > targetBar) {
     barDisplay--;
     if (barDisplay < 0)
      barDisplay = 0;
    }
    targetBar--;
    // Out of time: the player's fly-off starts in mode 1 from the screen bottom, with flyOffset
    // chosen so the first position stays at the sprite's current height.
    if (targetBar < 0) { //　超时
     mode = 1; // 自己动画
     playerSprite.setAnimation(2);
     enemySprite.setAnimation(0);
     posX = playerSprite.getPosX();
     posY = Resources.screenHeight;
     flyOffset = (short)(Resources.screenHeight - playerSprite.getPosY());
     barValue = 0;
     barDisplay = 0;
     resetSprites();
    }
   }
  } else if (mode < 0 && !panelShown) {
   // 所有元素下落完毕后检测是否还有消除; 没有消除时检查是否死局, 死局则重新载入布局
   if (settling && swapState == -1) { // 当前所有元素已经下降完毕
    if (!isMatchFormed()) {
     if (isStuck()) { // 检查到死局
      loadLevel();
     }
     swapState = -1;
     selecting = false;
     dirty = false;
     noMoves = false;
     cascading = false;
    } else { // 产生了新的消除
     noMoves = false;
     cascading = false;
     settling = false;
    }
   }      
   // When no cell is in state 0 any more, every cell is moved to state 1 once. cascading stops
   // this from repeating each frame until the settle check above clears it.
   if (swapState == -1 && noMoves && !cascading) {
    for (int r = 0; r < Resources.rows; r++)
     for (int c = 0; c < Resources.cols; c++)
      grid[r][c].setState((byte)1);
    cascading = true;
   }
  }
  // This key bit opens the main menu, which is given this screen so it can come back to it.
  if ((GameCanvas.keysPressed & 0x8000) != 0) {
   GameCanvas.setScreen(new MainMenu(this));
  }
  // Key bits are cleared every frame, so presses not handled in this frame are dropped.
  GameCanvas.keysPressed = 0;
  return;
  }
  
  // 载入画面
  int displayBar = Resources.screenWidth / 2 - 68 + ((loadProgress / 25) << 2) * 9;
  // The animation frame follows how far the bar has moved: at 144 pixels 16 * 144 / 152 = 15, so
  // frames 1 to 16 are used.
  int step = 16 * (loadX - (Resources.screenWidth / 2 - 68)) / 152;
  loadingSprite.setFrame(step + 1);
  loadingSprite.render(g);
  if (loadX < displayBar)
   loadX++;
  loadingBar.setPosX(loadX) ;
  loadingBar.render(g);
  loadingLabel.render(g);
   
  if (loadX >= displayBar && loadProgress == 100) {
   showingLoadScreen = false;
  }
  GameCanvas.keysPressed = 0;
 }
 
  // 全局重置网格动画
  private void resetSprites() {
   for (int r = 0; r < Resources.rows; r++)
    for (int c = 0; c < Resources.cols; c++)
     grid[r][c].startShake();
  }
 
  // 全局重置网格动画
  private void finishSprites() {
   for (int r = 0; r < Resources.rows; r++)
    for (int c = 0; c < Resources.cols; c++)
     grid[r][c].reset();
  }
 
  // 根据用户输入移动选取背景, 并根据情况交换选取和目标元素
  private void handleInput() {
   if (!selecting) { // 选取光标移动
    if ((GameCanvas.keysPressed & 0x404) != 0) { // 上移
     // Moving past an edge wraps to the other side, so up from row 0 goes to the last row.
     if (--cursorRow < 0)
      cursorRow = (byte)(Resources.rows - 1);

     // Each handled key's bits are cleared so the same press is not acted on twice, and only one
     // direction is taken per frame.
     GameCanvas.keysPressed &= ~0x404;
    } else if ((GameCanvas.keysPressed & 0x900) != 0) { // 下移
     if (++cursorRow >= Resources.rows)
      cursorRow = 0;
     GameCanvas.keysPressed &= ~0x900;
    } else if ((GameCanvas.keysPressed & 0x1010) != 0) { // 左移
     if (--cursorCol < 0)
      cursorCol = (byte)(Resources.cols - 1);
     GameCanvas.keysPressed &= ~0x1010;
    } else if ((GameCanvas.keysPressed & 0x2040) != 0) { // 右移
     if (++cursorCol >= Resources.cols)
      cursorCol = 0;
     GameCanvas.keysPressed &= ~0x2040;
    }
    
    if ((GameCanvas.keysPressed & 0x4020) != 0) {
     byte stage = grid[cursorRow][cursorCol].getStage();
     // An obstacle of kind 10 does nothing on fire.
     if (stage < 10) { // 普通元素选取
      selecting = true;
     } else if (stage > 10) // 特殊元素消除动作
      performAction(stage);
     GameCanvas.keysPressed &= ~0x4020;
    }
    
   } else {  // 元素交换过程
    if ((GameCanvas.keysPressed & 0x404) != 0) { // 交换当前元素和上面的元素
     // A swap needs a neighbour inside the board, no swap already running, and a neighbour that is
     // not an obstacle; special tiles may be swapped.
     if (cursorRow != 0 && swapState == -1) {
      if (grid[cursorRow - 1][cursorCol].getStage() != 10) { // 障碍物不能交换
       swapState = 0;
       swapDir = 0;
       swapFrom = grid[cursorRow - 1][cursorCol].getPosY();
       swapTo = grid[cursorRow][cursorCol].getPosY();
      }
     }
     GameCanvas.keysPressed &= ~0x404;
    } else if ((GameCanvas.keysPressed & 0x900) != 0) { // 交换当前元素和下面的元素
     if (cursorRow != Resources.rows - 1 && swapState == -1) {
      if (grid[cursorRow + 1][cursorCol].getStage() != 10) { // 障碍物不能交换
       swapState = 0;
       swapDir = 2;
       swapFrom = grid[cursorRow + 1][cursorCol].getPosY();
       swapTo = grid[cursorRow][cursorCol].getPosY();
      }
     }
     GameCanvas.keysPressed &= ~0x900;
    }else if ((GameCanvas.keysPressed & 0x1010) != 0) { // 交换当前元素和左边的元素
     if (cursorCol != 0 && swapState == -1) {
      if (grid[cursorRow][cursorCol - 1].getStage() != 10) { // 障碍物不能交换
       swapState = 0;
       swapDir = 3;
       swapFrom = grid[cursorRow][cursorCol - 1].getPosX();
       swapTo = grid[cursorRow][cursorCol].getPosX();
      }
     }
     GameCanvas.keysPressed &= ~0x1010;
    } else if ((GameCanvas.keysPressed & 0x2040) != 0) { // 交换当前元素和右边的元素
     if (cursorCol != Resources.cols - 1 && swapState == -1) {
      if (grid[cursorRow][cursorCol + 1].getStage() != 10) { // 障碍物不能交换
       swapState = 0;
       swapDir = 1;
       swapFrom = grid[cursorRow][cursorCol + 1].getPosX();
       swapTo = grid[cursorRow][cursorCol].getPosX();
      }
     }
     GameCanvas.keysPressed &= ~0x2040;
    }
    
    if ((GameCanvas.keysPressed & 0x4020) != 0) { // 取消选择
     // Cancel is ignored while a swap is animating.
     if (swapState == -1)
      selecting = false;
     GameCanvas.keysPressed &= ~0x4020;
    }
   }
 }
  
  // 生成元素动画, 绘制到缓冲区中
  private void animateSwap() {
   settling = true;
   noMoves = true;
   int x = 0;
   int y = 0;
   int h = tileSheet.getHeight();
   int w = tileSheet.getWidth();
   // Draws a checkerboard from the two halves of tileSheet: squares where row plus column is odd
   // use the left half, the others the right half.
   for (int r = 0; r < Resources.rows; r++)
    for (int c = 0; c < Resources.cols; c++)
     if (r % 2 == 0)
      if (c % 2 == 1)
       bufferGraphics.drawRegion(tileSheet, 0, 0, w >> 1, h, 0, x + c * Resources.tileSize, y + r * Resources.tileSize, Graphics.TOP | Graphics.LEFT);
      else
       bufferGraphics.drawRegion(tileSheet, w >> 1, 0, w >> 1, h, 0, x + c * Resources.tileSize, y + r * Resources.tileSize, Graphics.TOP | Graphics.LEFT);
     else
      if (c % 2 == 1)
       bufferGraphics.drawRegion(tileSheet, w >> 1, 0, w >> 1, h, 0, x + c * Resources.tileSize, y + r * Resources.tileSize, Graphics.TOP | Graphics.LEFT);
      else
       bufferGraphics.drawRegion(tileSheet, 0, 0, w >> 1, h, 0, x + c * Resources.tileSize, y + r * Resources.tileSize, Graphics.TOP | Graphics.LEFT);
   
   for (int r = 0; r < Resources.rows; r++)
    for (int c = 0; c < Resources.cols; c++) {
     grid[r][c].render(bufferGraphics);
	     // Kind 16 cells change their shown kind every other frame to one that differs from the
	     // current saved kind. The new kind comes from a seeded Random, with a fallback that walks
	     // tileKinds by count.
	     if (grid[r][c].getStage() == 16) {
	      if (Resources.frameCounter % 2 == 0) {
     int stageIndex = Math.abs(new Random(Resources.frameCounter + c + r + 1).nextInt()) % tileKinds.length;
     byte newKind = tileKinds[stageIndex];
     int count = stageIndex;
     while (newKind == grid[r][c].getSavedStage()) {
      newKind++;
      stageIndex = Math.abs(newKind + c + r + 1 + new Random(newKind).nextInt()) % tileKinds.length;
      newKind = tileKinds[stageIndex];
      count++;
      if (newKind == grid[r][c].getSavedStage()) {
       newKind = tileKinds[count % tileKinds.length];
      }
     }
     grid[r][c].setLevel(newKind);
	      }
     }
     // State -1 means at rest. Any other value keeps settling false, and state 0 also keeps
     // noMoves false.
     byte state = grid[r][c].getState();
     if (state >= 0) // 元素还没有降落完毕
      settling = false;
     if (state == 0) // 元素现在正在移动
      noMoves = false;   
    }

   int x1 = cursorCol * Resources.tileSize;
   int y1 = cursorRow * Resources.tileSize;
   bufferGraphics.setColor(0x568788);

   // When nothing is selected, four 11 by 11 corner pieces are drawn at the cell's corners and
   // pulled in and out by blink.
   if (!selecting) {
    if (Resources.frameCounter % 2 == 0) 
     if (++blink >= 2)
      blink = -1;
    bufferGraphics.drawRegion(cursorSheet, 33, 0, 11, 11, 0, x1 + blink , y1 + blink, Graphics.HCENTER | Graphics.VCENTER);
    bufferGraphics.drawRegion(cursorSheet, 22, 0, 11, 11, 0, x1 + blink, y1 - blink + Resources.tileSize, Graphics.HCENTER | Graphics.VCENTER);
    bufferGraphics.drawRegion(cursorSheet, 0, 0, 11, 11, 0, x1 - blink + Resources.tileSize, y1 + blink, Graphics.HCENTER | Graphics.VCENTER);
    bufferGraphics.drawRegion(cursorSheet, 11, 0, 11, 11, 0, x1 - blink + Resources.tileSize, y1 - blink + Resources.tileSize, Graphics.HCENTER | Graphics.VCENTER);
   } else if (swapState == -1) {
    // blink can be 1 when a selection starts, and the blink >= 1 test then wraps it to -3 at once.
    // Otherwise it advances every other frame, cycling -3 to 0, so blink + 3 picks arrow frames 0
    // to 3.
    if (Resources.frameCounter % 2 == 0 || blink >= 1) 
     if (++blink >= 1)
      blink = -3;
    bufferGraphics.drawRegion(arrowUp, 13 * (blink + 3), 0, 13, 10, 0, x1 + (Resources.tileSize >> 1), y1 + blink, Graphics.HCENTER | Graphics.VCENTER);
    bufferGraphics.drawRegion(arrowLeft, 10 * (blink + 3), 0, 10, 13, 0, x1 + blink, y1 + (Resources.tileSize >> 1), Graphics.HCENTER | Graphics.VCENTER);
    bufferGraphics.drawRegion(arrowDown, 13 * (blink + 3), 0, 13, 10, 0, x1 + (Resources.tileSize >> 1), y1 + Resources.tileSize - blink, Graphics.HCENTER | Graphics.VCENTER);
    bufferGraphics.drawRegion(arrowRight, 10 * (blink + 3), 0, 10, 13, 0, x1 - blink + Resources.tileSize, y1 + (Resources.tileSize >> 1), Graphics.HCENTER | Graphics.VCENTER);
   } else { // 元素交换过程
    moveSwap();
   }
  } 

  // 移动选取元素和目标元素, 到位后检查是否可以消除, 不能消除则移回原位
  private void moveSwap() {
   if (swapState == 0) { // 交换
    switch (swapDir) {
    case 0:
     grid[cursorRow][cursorCol].setPosY((short)(grid[cursorRow][cursorCol].getPosY() - swapStep));
     grid[cursorRow - 1][cursorCol].setPosY((short)(grid[cursorRow - 1][cursorCol].getPosY() + swapStep));
     // With 24 pixel tiles and a step of 6 the gap goes 24, 18, 12, 6, so the snap happens on the
     // third frame.
     if (Math.abs(grid[cursorRow][cursorCol].getPosY() - swapFrom) <= swapStep) {
      grid[cursorRow][cursorCol].setPosY(swapFrom);
      grid[cursorRow - 1][cursorCol].setPosY(swapTo);
      boolean matchCreated = trySwapCells();
      if (!matchCreated )
       swapState = 1; // 没有消除, 需要回到原来位置
      else {
       swapState = -1;
      }
     }
     break;
    case 1:
     grid[cursorRow][cursorCol].setPosX((short)(grid[cursorRow][cursorCol].getPosX() + swapStep));
     grid[cursorRow][cursorCol + 1].setPosX((short)(grid[cursorRow][cursorCol + 1].getPosX() - swapStep));
     if (Math.abs(grid[cursorRow][cursorCol].getPosX() - swapFrom) <= swapStep) {
      grid[cursorRow][cursorCol].setPosX(swapFrom);
      grid[cursorRow][cursorCol + 1].setPosX(swapTo);
      boolean matchCreated = trySwapCells();
      if (!matchCreated)
       swapState = 1; // 没有消除, 需要回到原来位置
      else {
       swapState = -1;
      }
     }
     break;
    case 2:
     grid[cursorRow][cursorCol].setPosY((short)(grid[cursorRow][cursorCol].getPosY() + swapStep));
     grid[cursorRow + 1][cursorCol].setPosY((short)(grid[cursorRow + 1][cursorCol].getPosY() - swapStep));
     if (Math.abs(grid[cursorRow][cursorCol].getPosY() - swapFrom) <= swapStep) {
      grid[cursorRow][cursorCol].setPosY(swapFrom);
      grid[cursorRow + 1][cursorCol].setPosY(swapTo);
      boolean matchCreated = trySwapCells();
      if (!matchCreated)
       swapState = 1; // 没有消除, 需要回到原来位置
      else {
       swapState = -1;
      }
     }
     break;
    case 3:
     grid[cursorRow][cursorCol].setPosX((short)(grid[cursorRow][cursorCol].getPosX() - swapStep));
     grid[cursorRow][cursorCol - 1].setPosX((short)(grid[cursorRow][cursorCol - 1].getPosX() + swapStep));
     if (Math.abs(grid[cursorRow][cursorCol].getPosX() - swapFrom) <= swapStep) {
      grid[cursorRow][cursorCol].setPosX(swapFrom);
      grid[cursorRow][cursorCol - 1].setPosX(swapTo);
      boolean matchCreated = trySwapCells();
      if (!matchCreated)
       swapState = 1; // 没有消除, 需要回到原来位置
      else {
       swapState = -1;
      }
     }
     break;
    }
    
   } else if (swapState == 1) { // 恢复
    switch (swapDir) {
    case 0:
     grid[cursorRow][cursorCol].setPosY((short)(grid[cursorRow][cursorCol].getPosY() + swapStep));
     grid[cursorRow - 1][cursorCol].setPosY((short)(grid[cursorRow - 1][cursorCol].getPosY() - swapStep));
     if (Math.abs(grid[cursorRow][cursorCol].getPosY() - swapTo) <= swapStep) {
      grid[cursorRow][cursorCol].setPosY(swapTo);
      grid[cursorRow - 1][cursorCol].setPosY(swapFrom);
      swapState = -1;
      selecting = false;
     }
     break;
    case 1:
     grid[cursorRow][cursorCol].setPosX((short)(grid[cursorRow][cursorCol].getPosX() - swapStep));
     grid[cursorRow][cursorCol + 1].setPosX((short)(grid[cursorRow][cursorCol + 1].getPosX() + swapStep));
     if (Math.abs(grid[cursorRow][cursorCol].getPosX() - swapTo) <= swapStep) {
      grid[cursorRow][cursorCol].setPosX(swapTo);
      grid[cursorRow][cursorCol + 1].setPosX(swapFrom);
      swapState = -1;
      selecting = false;
     }
     break;
    case 2:
     grid[cursorRow][cursorCol].setPosY((short)(grid[cursorRow][cursorCol].getPosY() - swapStep));
     grid[cursorRow + 1][cursorCol].setPosY((short)(grid[cursorRow + 1][cursorCol].getPosY() + swapStep));
     if (Math.abs(grid[cursorRow][cursorCol].getPosY() - swapTo) <= swapStep) {
      grid[cursorRow][cursorCol].setPosY(swapTo);
      grid[cursorRow + 1][cursorCol].setPosY(swapFrom);
      swapState = -1;
      selecting = false;
     }
     break;
    case 3:
     grid[cursorRow][cursorCol].setPosX((short)(grid[cursorRow][cursorCol].getPosX() + swapStep));
     grid[cursorRow][cursorCol - 1].setPosX((short)(grid[cursorRow][cursorCol - 1].getPosX() - swapStep));
     if (Math.abs(grid[cursorRow][cursorCol].getPosX() - swapTo) <= swapStep) {
      grid[cursorRow][cursorCol].setPosX(swapTo);
      grid[cursorRow][cursorCol - 1].setPosX(swapFrom);
      swapState = -1;
      selecting = false;
     }
     break;
    }
   }
  }
  
  // 检測元素交換后是否可以消除. 如果可以, 返回true, 同时交換两个元素的坐标; 否则撤消交換的数据
  private boolean trySwapCells() {
   byte cell1 = 0, cell2 = 0; // 需要交换的列号和行号
   switch (swapDir) {
   case 0:
    cell1 = cursorCol;
    cell2 = (byte)(cursorRow - 1);
    break;
   case 1:
    cell1 = (byte)(cursorCol + 1);
    cell2 = cursorRow;
    break;
   case 2:
    cell1 = cursorCol;
    cell2 = (byte)(cursorRow + 1);
    break;
   case 3:
    cell1 = (byte)(cursorCol - 1);
    cell2 = cursorRow;
    break;
   default:
    break;
   }
   byte stage1 = grid[cursorRow][cursorCol].getStage();
   byte stage2 = grid[cell2][cell1].getStage();
   Cell temp1 = grid[cursorRow][cursorCol];
   Cell temp2 = grid[cell2][cell1];
   // Equal kinds cannot make a new run, so the swap is refused without touching the grid.
   if (stage1 == stage2)
    return false;
   else {
    grid[cell2][cell1].setStage(stage1);
    // A kind 16 tile carries its shown kind across through setLevel, taken from the cell that
    // still holds it.
    if (stage1 == 16)
     grid[cell2][cell1].setLevel(grid[cursorRow][cursorCol].getSavedStage());
    grid[cursorRow][cursorCol].setStage(stage2);
    if (stage2 == 16)
     grid[cursorRow][cursorCol].setLevel(grid[cell2][cell1].getSavedStage());
    // isMatchFormed() both tests and applies, so on success the runs are already marked and scored
    // and the columns rebuilt. With no run it changes nothing, so restoring the two kinds undoes
    // the trial.
    boolean isMatched = isMatchFormed();
    if (!isMatched) { // 不可以交换
     grid[cell2][cell1].setStage(stage2);
     grid[cursorRow][cursorCol].setStage(stage1);
    } else { // 交换两个元素的坐标
     short tempX = temp1.getPosX();
     short tempY = temp1.getPosY();
     temp1.setPosX(temp2.getPosX());
     temp1.setPosY(temp2.getPosY());
     temp2.setPosX(tempX);
     temp2.setPosY(tempY);
     
     dirty = true;
     settling = false;
     noMoves = false;
     selecting = false;
     // The cursor follows the moved tile to the neighbour's slot.
     cursorCol = cell1;
     cursorRow = cell2;
    }
    return isMatched;
   }
  }

  // 检测所有元素中是否有符合条件的消除. 符合条件的元素标记为消除状态, 并让上方的元素下落补位
  private boolean isMatchFormed() {
   boolean isMatched = false;
   int guageNormal = 0;
   // Counts cleared tiles of kinds 0 to 4 and of kinds 5 to 9 separately; the first total drives
   // the player's attack and the second the enemy's.
   int guageSpecial = 0;
   // temp records which cells were cleared. The columns are rebuilt from it only after both scans,
   // so no Cell moves while scanning.
   Cell temp[][] = new Cell[Resources.rows][Resources.cols];
   for (int r = 0; r < Resources.rows; r++) {
    temp[r] = new Cell[Resources.cols];        
    byte stage = grid[r][0].getStage();
    int count = 1;
    int c0 = 0;
    for (int c = 1; c < Resources.cols ; c++) {
     byte newStage = grid[r][c].getStage();
     if (newStage == stage)
      count++;
     else {
      // A run is closed when the kind changes; its cells are c0 up to c - 1.
      if (stage < 10 && count > 2) { // 有消除条件
       score += (count + count - 3) * 10;
       // 重设关卡目标
       if (stage > 4 && stage < 10)
        guageSpecial += count;
       else
        guageNormal += count;         
       isMatched = true;
       byte[] newStages = randomTiles(count);
       for (int temp1 = c0; temp1 < c; temp1++) {
        grid[r][temp1].setState((byte)0);
        grid[r][temp1].setNextStage(newStages[temp1 - c0]); // 生成新的元素
        temp[r][temp1] = grid[r][temp1];
       }
       int value = kindTiles[stage].getStartX();
       value += count;
       if (value > 999)
        value = 999;
       kindTiles[stage].setStartX((short)value);
      }
      c0 = c;
      stage = newStage;
      count = 1;
     }
    }
    // A run that reaches the last column is closed here, after the loop.
    if (stage < 10 && count > 2) { // 有消除条件
     score += (count + count - 3) * 10;
     // 重设关卡目标
     if (stage > 4 && stage < 10)
      guageSpecial += count;
     else
      guageNormal += count;         
     isMatched = true;
     byte[] newStages = randomTiles(count);
     for (int temp1 = c0; temp1 < Resources.cols; temp1++) {
      grid[r][temp1].setState((byte)0);
      grid[r][temp1].setNextStage(newStages[temp1 - c0]); // 生成新的元素
      temp[r][temp1] = grid[r][temp1];
     }  
     int value = kindTiles[stage].getStartX();
     value += count;
     if (value > 999)
      value = 999;
     kindTiles[stage].setStartX((short)value);
    }        
   }
   
   for (int c = 0; c < Resources.cols; c++) {
    byte stage = grid[0][c].getStage();
    int count = 1;
    int r0 = 0;
    for (int r = 1; r < Resources.rows; r++) {
     byte newStage = grid[r][c].getStage();
     if (newStage == stage)
      count++;
     else {
      if (stage < 10 && count > 2) { // 有消除条件
       byte[] newStages = randomTiles(count);
       score += (count + count - 3) * 10;
       // 重设关卡目标
       if (stage > 4 && stage < 10)
        guageSpecial += count;
       else
        guageNormal += count;         
       isMatched = true;
       for (int temp1 = r0; temp1 < r; temp1++) {
        grid[temp1][c].setState((byte)0);
        grid[temp1][c].setNextStage(newStages[temp1 - r0]); // 生成新的元素
        temp[temp1][c] = grid[temp1][c];
       }
       int value = kindTiles[stage].getStartX();
       value += count;
       if (value > 999)
        value = 999;
       kindTiles[stage].setStartX((short)value);
      }
      r0 = r;
      stage = newStage;
      count = 1;
     }
    }
    if (stage < 10 && count > 2) { // 有消除条件
     score += (count + count - 3) * 10;
     // 重设关卡目标
     if (stage > 4 && stage < 10)
      guageSpecial += count;
     else
      guageNormal += count;         
     isMatched = true;
     byte[] newStages = randomTiles(count);
     for (int temp1 = r0; temp1 < Resources.cols; temp1++) {
      grid[temp1][c].setState((byte)0);
      grid[temp1][c].setNextStage(newStages[temp1 - r0]); // 生成新的元素
      temp[temp1][c] = grid[temp1][c];
     }
     int value = kindTiles[stage].getStartX();
     value += count;
     if (value > 999)
      value = 999;
     kindTiles[stage].setStartX((short)value);
    }        
   }   
   
   if (isMatched) { // 建立攻击动画效果
    // A group with more than two cleared tiles starts its attack. Each cleared tile in it adds 20
    // ticks of time, capped at maxValue, and adds to combo, so four normal tiles add 80 ticks.
    if (guageNormal > 2) {
     chainEffect = new SlidingEffect(guageNormal);
     playerSprite.setAnimation(1); // 播放攻击动画
     targetBar += guageNormal * 20;
     if (targetBar > maxValue)
      targetBar = maxValue;
     combo += guageNormal;
    }
    if (guageSpecial > 2) {
     comboEffect = new IntroSprite(guageSpecial);
     enemySprite.setAnimation(1);   
     enemySprite.setFrame(0);
     targetBar += guageSpecial * 20;
     if (targetBar > maxValue)
      targetBar = maxValue;
     combo += guageSpecial;      
    }
    // Column rebuild. Cleared cells are gathered first, top to bottom, and given starts above the
    // board; cells with state -1 follow in order, and the list is written back with tileY set to
    // each new row. Cleared rows 2 to 4 with 24 pixel tiles give starts -72, -48 and -24 and put
    // old rows 0 and 1 at rows 3 and 4.
    for (int c = 0; c < Resources.cols; c++) {
     int count = 0;
     Cell newGrid[] = new Cell[Resources.rows];
     boolean needRefill = true;
     for (int r = 0; r < (Resources.rows << 1); r++) {
      if (r < Resources.rows) {
       if (temp[r][c] != null)
        newGrid[count++] = temp[r][c];
      } else {
       // A column with no cleared cell is left as it is.
       if ((r == Resources.rows) && (count == 0)) {
        needRefill = false;
        break;
       } else if ((r == Resources.rows) && (count > 0)) {
        for (int r0 = 0; r0 < count; r0++) {
         newGrid[r0].setStartY((short)((r0 - count) * Resources.tileSize));
        }
       }
       if (-1 == grid[r - Resources.rows][c].getState())
        newGrid[count++] = grid[r - Resources.rows][c]; 
      }
     }
     if (needRefill)
      for (int r = 0; r < Resources.rows; r++) {
       newGrid[r].setTileY((byte)r);
       grid[r][c] = newGrid[r];
      }  
     newGrid = null;
    }
   }
   temp = null;
   
   return isMatched;
  }

  // 生成新的随机元素, 并根据消除数加入特殊元素和障碍元素
  private byte[] randomTiles(int tilesCreated) {
   byte[] newStages = new byte[tilesCreated];
   int count = 0;
   while (count < tilesCreated) {
    if (Math.abs(new Random().nextInt() % kindChance) == 0) {
     byte newStage = tileKinds[Math.abs(new Random().nextInt() % tileKinds.length)];
     while (count > 0 && newStage == newStages[count - 1])
      newStage = tileKinds[Math.abs(new Random().nextInt() % tileKinds.length)];
     newStages[count++] = newStage;
     // Adds the pair's second tile only if a slot is left, so the array is never overrun.
     if (count <= tilesCreated - 1)
      newStages[count++] = newStage;
    } else {
     byte newStage = tileKinds[Math.abs(new Random().nextInt() % tileKinds.length)];
     while (count > 0 && newStage == newStages[count - 1])
      newStage = tileKinds[Math.abs(new Random().nextInt() % tileKinds.length)];
     newStages[count++] = newStage;
    }
   }
   // 生成特殊元素
   int special = -1;
   // At most one bonus per call: with interval 20, combo 65 and bonusCount 1, 3 > 1 gives one
   // bonus and sets bonusCount to 2, and the next call adds another.
   if ((bonusInterval != 0) && (bonusKinds != null) && (bonusKinds.length > 0) && (combo / bonusInterval > bonusCount)) {
    int sKind = Math.abs(new Random().nextInt() % bonusKinds.length);
    while (bonusKinds[sKind] == 10)
     sKind = Math.abs(new Random().nextInt() % bonusKinds.length);
    byte sKind0 = bonusKinds[sKind];
    special = Math.abs(new Random().nextInt() % newStages.length);
    newStages[special] = sKind0;
    bonusCount++;
   }
   if ((sparkInterval != 0) && (combo / sparkInterval > sparkCount)) { // 障碍元素
    int index = Math.abs(new Random().nextInt() % newStages.length);
    // The obstacle never replaces the bonus slot.
    while (index == special)
     index = Math.abs(new Random().nextInt() % newStages.length);
    newStages[index] = 10;
    sparkCount++;
   }
   
   return newStages;
  }
  
  // 重置关卡状态
  public void update() {
   loadLevel();
   mode = -1;
   // The player sprite is rebuilt because the fly animation moved it away from its place.
   playerSprite = null;
   playerSprite = new AnimatedSprite("r1", 39, Resources.offsetY - 10);
   playerSprite.load();
   effects.removeAllElements();
   comboEffects.removeAllElements();
   targetBar = maxValue;
   barDisplay = targetBar;
   barTarget = maxBar;
   barValue = barTarget;
   powerTarget = maxPower;
   powerValue = powerTarget;
   subMode = 0;
   ascending = true;
   angle = 270;
  }

}
