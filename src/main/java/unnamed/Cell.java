/*
 * Models one board tile: its grid row and column, its gem kind (stage) and a small state machine
 * that each render call advances before drawing. setState(0) counts frames up to frameLimit.
 * renderPattern then plays the explosion sprite, swaps to nextStage and drops the tile from startY
 * under gravity until it settles on its row. startShake jitters the tile in place, launch flies it
 * along an angle and reset returns it to rest. Drawing uses the SpriteSheet animation row chosen
 * by setMode, advanced one tick per render.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Cell extends PositionedActor{

  /**此单元在第几行*/
  private byte tileY;
  private byte tileX;

  private byte stage; //格子状态 可经过任意次数变化
  private byte state = -1;//-1为初始化 不动  0为爆炸 1为重力下坠 2为摇晃 3为投射

  //格子变化阶段
  private byte nextStage; //将要变成的状态
  private short startX;
  private short startY;//爆炸结束后回到的纵坐标
  /**
   * renderPattern draws the effect sprite instead of the tile while frame is in the range
   * frameLimit to frameLimit + 5.
   */
  private byte frameLimit = 10;//爆炸前帧数
  private byte frame; //爆炸帧数
  private byte speed = 1; //下坠速度或投射速度
  private byte acceleration = 1; //重力加速度
  //投射
  private short originX;
  private short originY;
  private short angle;
  /**
   * Distance flown so far; grows by speed on each render once delay has reached zero.
   */
  private short travel;
  private short delay; //投射前停留的帧数

  private SpriteSheet pattern;
  private AnimatedSprite effect; //爆炸效果
  //动画演示
  private byte mode; //动画模式
  /**
   * Row in pattern.animations being played; setMode keeps it equal to mode, and index is the step
   * within that row.
   */
  private byte phase = mode;
  private short index; //当前帧索引
  private byte tick;

  public byte getStage() {
    return stage;
  }

  /**
   * Stage 16 keeps the current pattern instead of loading one; every call restarts the animation
   * in mode 0.
   */
  public void setStage(byte stage) {
    if (stage != 16)
      pattern = Resources.loadSpriteData(stage + "");
    this.stage = stage;
    setMode((byte) 0);
  }

  /**关卡中预先设定格子的状态 无需播放变换动画*/
  public void setLevel(int stage){
      pattern = Resources.loadSpriteData(stage + "");
      // Only savedStage changes, not stage; renderPattern falls back to this pattern when an
      // explosion ends with nextStage 16.
      savedStage=(byte)stage;
      mode=0;
      phase=mode;
      index=0;
  }

  /**
   * 得到此关卡的状态—-放在save中
   * @return
   */
  public byte getSavedStage() {
    return savedStage;
  }

  private byte savedStage = 0;

  public byte getTileY() {
    return tileY;
  }

  public void setTileY(byte tileY) {
    this.tileY = tileY;
  }

  public byte getState() {
    return state;
  }

  /**
   * Every call restores speed to 1, so a following fall starts slowly; only state 0 also clears
   * the wind-up counter and switches to animation mode 2.
   */
  public void setState(int state) {
    if (state == 0) {
      //爆炸准备时设置
      frame = 0;
      setMode((byte) 2);
    }

    this.speed = 1; //重新设置速度为自由落体
    this.state = (byte) state;
  }

  public void setNextStage(byte nextStage) {
    this.nextStage = nextStage;
  }

  public short getStartX() {
    return startX;
  }

  public void setStartX(short startX) {
    this.startX = startX;
  }

  public short getStartY() {
    return startY;
  }

  public void setStartY(short startY) {
    this.startY = startY;
  }

  public void startShake() {
    state = 2;
    posX = (short) (tileX * Resources.tileSize);
    posY = (short) (tileY * Resources.tileSize);
    setMode((byte) 2);
  }

  public void reset() {
    state = -1;
    posX = (short) (tileX * Resources.tileSize);
    posY = (short) (tileY * Resources.tileSize);
    setMode((byte) 0);
  }

  public void launch(int angle) {
    state = 3;
    // Speed comes from the angle: launch(90) gives 5 + 90 % 7 = 11 pixels per render, and
    // launch(14) gives 5.
    originX = (short) (posX + Resources.offsetX + (Resources.tileSize >> 1) + 3);
    originY = (short) (posY + Resources.offsetY + Resources.tileSize);

    this.angle = (short) angle;
    this.speed = (byte) (5 + Math.abs(angle % 7));
    setMode((byte) 2);
  }

  /**
   * 初始化下落方块: from now on the tile is drawn straight onto the screen. It stays in place for
   * the given number of renders, then falls away down off the screen.
   */
  public void setDelay(int delay) {
    // Reuses launch with angle 90, then holds the tile for delay renders before travel starts to
    // grow.
    launch(90);
    this.delay = (short) delay;
  }


  /**
   * The pattern is not loaded here; init, setLevel or setStage with a stage other than 16 must run
   * before the first render, since renderPattern reads pattern unconditionally. The explosion
   * effect is loaded once per tile and reused.
   */
  public Cell(int row, int col, int stage) {
    tileY = (byte) row;
    tileX = (byte) col;
    this.stage = (byte) stage;
    posX = (short) (tileX * Resources.tileSize);
    posY = (short) (tileY * Resources.tileSize);
    //爆炸效果
    effect = new AnimatedSprite("e8", posX - 5, posY - 3);
    effect.load();
  }

  public void init() {
    pattern = Resources.loadSpriteData(stage + "");
    // Stages above 10, except 16, animate in mode 1.
    if(stage>10&&stage!=16)   setMode((byte) 1);
  }

  public void render(Graphics g) {
    if (state != -1) {
      //根据现在所在状态算出格子的下一坐标 匹配动画帧
      if (state == 0) {
        // Counts wind-up renders; at frameLimit the effect is placed at the tile's bottom middle
        // and rewound, and from then on renderPattern draws it.
        if (frame < frameLimit) {
          frame++;

          //爆炸特效设置
          if (frame == frameLimit) {
            effect.setPosX((short) (posX + (Resources.tileSize >> 1)));
            effect.setPosY((short) (posY + Resources.tileSize));
            effect.setFinished(false);
            effect.setFrame(0);

          }
        } else if (frame < frameLimit + 5) {
          //爆炸动画在renderPattern中渲染
        }
      } else if (state == 1) {
        // The fall ends only once posY has passed the row by at least the current speed, then
        // snaps to the row: from startY 40 to a row top of 100, posY runs 42, 45, 49, …, 94, 105,
        // 117 and then becomes 100.
        speed += acceleration;
        posY += speed;
        if (tileY * Resources.tileSize - posY <= -speed) {
          //重力下坠结束
          state = -1;
          posY = (short) (tileY * Resources.tileSize);
          setMode((byte) 0);
        }
      } else if (state == 2) {
      } else if (state == 3) {
        //移动动画实现
        if (delay > 0) delay--; else travel += speed;
        // Travel is multiplied by Trig's cos and sin of the angle and shifted right 14 bits to
        // give a pixel offset from the origin.
        posX = (short) (originX +(travel*Trig.cos(angle)>>14));
        posY = (short) (originY +(travel*Trig.sin(angle)>>14));
      }
    }

    renderPattern(g);
    //高级宝石会闪
    if(stage>10){
       // Picks one of three 22-pixel strips of cardBackground from frameCounter: counter 8 gives 8
       // % 18 = 8 (not below 6) and 8 % 30 = 8 (below 12), so the strip at x 22.
       if(Resources.frameCounter%18<6){
         g.drawRegion(Resources.cardBackground,0,0,22,22,0,posX,posY,Graphics.TOP|Graphics.LEFT);
       }else if(Resources.frameCounter%30<12){
         g.drawRegion(Resources.cardBackground,22,0,22,22,0,posX,posY,Graphics.TOP|Graphics.LEFT);
      }else{
         g.drawRegion(Resources.cardBackground,44,0,22,22,0,posX,posY,Graphics.TOP|Graphics.LEFT);
       }
    }

  }

  /**
   * 根据状态渲染宝石
   * @param g Graphics
   */
  public void renderPattern(Graphics g) {
    //检测爆炸动画是否呈现结束
    if (frame >= frameLimit + 5 || frame < frameLimit) {
      //帧动画呈现部分
      //获取帧组合所需信息
      short frameNo = pattern.animations[phase][index][0];
      //正常状态下不抖动 摇晃状态抖动一个像素
      int shake = 0;
      // Shaking moves the tile by -1 or 0 pixels on both axes each render: the absolute value of
      // nextInt % 2 is 0 or 1, then it is reduced by one.
      if (state == 2) {
        shake = (Math.abs((new Random()).nextInt() % 2));
        shake--;
      }

      // Frame numbers beyond the layout table draw nothing but still advance the animation timer.
      if (frameNo < pattern.layouts.length) {
        short[][] frame = pattern.layouts[frameNo];
        int fl = frame.length;

        // Row 0 of each layout is skipped; each later row gives image index, region index, x and y
        // offset and transform, and regions gives the source rectangle.
        for (int i = 1; i < fl; i++) {
          //解析该帧所需图素
          short image = frame[i][0];
          short region = frame[i][1];
          short offx = frame[i][2];
          short offy = frame[i][3];
          short transform = frame[i][4];

          //渲染图素
          int px = posX + offx;
          int py = posY + offy;
          short rx = pattern.regions[image][region][0];
          short ry = pattern.regions[image][region][1];
          short rw = pattern.regions[image][region][2];
          short rh = pattern.regions[image][region][3];
          g.drawRegion(pattern.images[image], rx, ry, rw, rh, transform,
                       px + (Resources.tileSize >> 1) + shake + 1,
                       py + Resources.tileSize + shake - 3,
                       Graphics.
                       TOP | Graphics.LEFT);
        }
      }

      //基于帧计数切换动画帧
      tick++;
      // The second value of an animation step is a hold count: the step shows for count + 1
      // renders, and index wraps to 0 at the end of the row.
      if (tick > pattern.animations[phase][index][1]) {
        tick = 0;
        index++;
        if (index >= pattern.animations[phase].length) {
          index = 0;
        }
      }
    } else {
      //播放爆炸效果
      effect.render(g);
      //爆炸动画播放完毕后
      if (effect.getFrame() == 8) {
        stage = nextStage;
        if(stage !=16)pattern = Resources.loadSpriteData(stage + "");
        else pattern = Resources.loadSpriteData(savedStage + "");
        setMode((byte) 0);
        if(stage>10&&stage!=16)   setMode((byte) 1);
        posY = startY;
        state = 1;
        frame = 0;
      }
    }
  }

  public byte getMode() {
    return mode;
  }

  /**
   * Resets phase and index together so the next renderPattern starts the new row from its first
   * step; tick is left unchanged.
   */
  public void setMode(byte mode) {
    this.mode = mode;
    phase = mode;
    index = 0;
  }

  public byte getFrame() {
    return frame;
  }

  public void setFrame(int frame) {
    this.frame = (byte) frame;
  }
}
