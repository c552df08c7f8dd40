/*
 * Start-up canvas whose own thread runs three phases: a two-second logo, a sound prompt that waits
 * for a yes or no answer, then a scripted logo animation. The constructor loads the first images
 * and the music, shows the canvas and starts run; keyPressed and pointerReleased only change the
 * flags that run polls and paint reads. When the animation ends, images and the player are
 * released and the ScreenListener's createScreen is called so the game screen takes over.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class SplashScreen extends BaseCanvas implements Runnable {
    private MIDlet midlet;
    private Displayable nextScreen;
    /**
     * Public and static, so the sound answer given here can be read after this screen is gone.
     */
    public static boolean soundEnabled = true;
    private boolean animating = true;
    private boolean showingLogo = true;
    private boolean showingPrompt = true;
    private Image logoImage;   // 初始logo图片
    private Image promptImage; // 二次提示图片（声音询问）
    private Image backgroundImage;   // 背景图片
    private Image[] logoFrames;      // 主logo帧图片数组（6帧）
    private int frameIndex = 0;      // 当前播放的帧索引
    private ScreenListener listener;
    // 屏幕底部按钮区域
    private int buttonWidth = 30;    // 按钮可点击宽度：30像素
    private int buttonHeight = 40;   // 按钮可点击高度：40像素
    private int leftButtonX = 0;     // 左侧按钮X区域起始位置
    private int rightButtonX;        // 右侧按钮X区域起始位置
    private int buttonY;             // 按钮Y区域起始位置
    private long lastFrameTime = 0;  // 上一帧显示的时间戳（毫秒）

    private Image logo51Image; // 主logo-51图片
    private Image logo52Image; // 主logo-52图片
    private Player player; // 音乐播放器

    /**
     * Horizontal centres of the three animation slots, in pixels from the left edge.
     */
    public int[] frameXs = {67, 120, 172};

    // logo帧动画脚本：每行为三个位置的（图片序号, 纵向偏移）及帧时长（毫秒）
    /* 数字-1表示不绘制 */
    private static int[] stepValues = {16, 14, 5, 1, -3, -2, 2};// 纵向偏移值
    private static int[] cardValues = {18, 15, -2, 0};   // 特殊帧（序号5）的状态值
    /**
     * Each row is one frame: entries 0-5 are three (image index, offset) pairs for the slots,
     * where -1 skips a slot, and entry 6 is how long the frame is held in milliseconds. The 34
     * rows hold 500 + 32 x 40 + 1000 = 2780 ms in total.
     */
    private static int[][] frameScript = { {2, stepValues[6], 0, stepValues[6], 1, stepValues[6], 500},
                                           {2, stepValues[2], 0, stepValues[2], 1, stepValues[2], 40},
                                           {2, stepValues[1], 0, stepValues[1], 1, stepValues[1], 40},
                                           {2, stepValues[0], 0, stepValues[0], 1, stepValues[0], 40, 2},
                                           {-1, cardValues[0], -1, cardValues[0], -1, cardValues[0], 40},
                                           {-1, cardValues[0], 5, cardValues[0], -1, cardValues[0], 40},
                                           {-1, cardValues[0], 5, cardValues[1], -1, cardValues[0], 40},
                                           {-1, cardValues[0], 5, cardValues[2], -1, cardValues[0], 40},
                                           {-1, cardValues[0], 5, cardValues[3], -1, cardValues[0], 40},
                                           {-1, cardValues[0], 5, cardValues[0], -1, cardValues[0], 40},
                                           {-1, cardValues[0], 5, cardValues[1], 5, cardValues[0], 40, 1},
                                           {-1, cardValues[0], 5, cardValues[2], 5, cardValues[1], 40},
                                           {5, cardValues[0], 5, cardValues[3], 5, cardValues[2], 40},
                                           {5, cardValues[1], 5, cardValues[0], 5, cardValues[3], 40},
                                           {5, cardValues[2], 5, cardValues[1], 5, cardValues[0], 40},
                                           {5, cardValues[3], 5, cardValues[2], 5, cardValues[1], 40},
                                           {5, cardValues[0], 5, cardValues[3], 5, cardValues[2], 40},
                                           {5, cardValues[1], 5, cardValues[0], 5, cardValues[3], 40},
                                           {5, cardValues[2], 2, stepValues[0], 5, cardValues[0], 40},
                                           {5, cardValues[3], 2, stepValues[1], 5, cardValues[1], 40},
                                           {5, cardValues[0], 2, stepValues[2], 5, cardValues[2], 40},
                                           {5, cardValues[1], 2, stepValues[3], 5, cardValues[3], 40},
                                           {5, cardValues[2], 2, stepValues[4], 5, cardValues[0], 40},
                                           {5, cardValues[3], 2, stepValues[5], 5, cardValues[1], 40},
                                           {3, stepValues[0], 2, stepValues[6], 5, cardValues[2], 40},
                                           {3, stepValues[1], 2, stepValues[6], 5, cardValues[3], 40},
                                           {3, stepValues[2], 2, stepValues[6], 5, cardValues[0], 40},
                                           {3, stepValues[3], 2, stepValues[6], 5, cardValues[1], 40},
                                           {3, stepValues[4], 2, stepValues[6], 5, cardValues[2], 40},
                                           {3, stepValues[5], 2, stepValues[6], 5, cardValues[3], 40},
                                           {4, stepValues[0], 2, stepValues[6], 3, stepValues[6], 40},
                                           {4, stepValues[1], 2, stepValues[6], 3, stepValues[6], 40},
                                           {4, stepValues[2], 2, stepValues[6], 3, stepValues[6], 40},
                                           {4, stepValues[6], 2, stepValues[6], 3, stepValues[6], 1000},
        
    };
   

    /**
     * Images and music are prepared before the canvas is shown and the thread starts, since the
     * first paint draws logoImage at once.
     */
    public SplashScreen(MIDlet midlet, ScreenListener listener) {
        this.listener = listener;
        this.midlet = midlet;
        loadLogos();
        startMusic();
        Display.getDisplay(this.midlet).setCurrent(this);
        new Thread(this).start();
    }

    public void keyPressed(int keyCode) {
        int mappedKey = mapKey(keyCode);
        
        // Keys count only while the prompt is up. Keys pressed during the logo or the animation
        // are ignored. Yes or FIRE turns sound on and no turns it off, and each answer ends the
        // prompt loop in run.
        if (showingPrompt && !showingLogo) {
            if (mappedKey == yesKey || mappedKey == FIRE) { // 开启声音
                soundEnabled = true;
                animating = true;
                showingPrompt = false; // 关闭提示
                MusicController.setEnabled(soundEnabled);
            } else if (mappedKey == noKey) { // 关闭声音
                soundEnabled = false;
                animating = true;
                showingPrompt = false; // 关闭提示
                MusicController.setEnabled(soundEnabled);
            }
        }
    }

    // 判断是否点击在按钮区域内
    private boolean isInside(int x, int y, int bx, int by, int bw, int bh) {
        return x > bx && x < bx + bw && y > by && y < by + bh;
    }

    /**
     * The bottom-left corner answers yes and the bottom-right corner answers no, through the same
     * keyPressed path as the soft keys.
     */
    public void pointerReleased(int x, int y) {
        // 初始化按钮区域（基于屏幕尺寸）
        buttonY = height - buttonHeight;
        rightButtonX = width - buttonWidth;

        // 检查是否点击左侧按钮
        if (isInside(x, y, leftButtonX, buttonY, buttonWidth, buttonHeight)) {
            keyPressed(yesKey);
        }
        // 检查是否点击右侧按钮
        else if (isInside(x, y, rightButtonX, buttonY, buttonWidth, buttonHeight)) {
            keyPressed(noKey);
        }
    }

    public void paint(Graphics g) {
        // 每次绘制前重置裁剪区域
        g.setClip(0, 0, width, height);
        // Flag order picks the phase: showingLogo wins over showingPrompt, which wins over
        // animating; once all are false only black is drawn.
        if (showingLogo) {
            // logo居中绘制（水平居中+垂直居中）
            g.setColor(0); // 黑色
            g.fillRect(0, 0, width, height); // 填充整个屏幕为黑色
            
            g.drawImage(logoImage, width/2, height/2, Graphics.VCENTER | Graphics.HCENTER);
        } else if (showingPrompt) {
            // 绘制二次提示（声音询问）时，同样使用黑色背景
            g.setColor(0); // 黑色
            g.fillRect(0, 0, width, height); // 填充整个屏幕为黑色
            
            // 绘制logo： x=屏幕中心横坐标，y=屏幕中心纵坐标
            g.drawImage(logoImage, width/2, height/2, Graphics.VCENTER | Graphics.HCENTER);
            // 绘制提示图片：x= (屏幕宽度 - 图片宽度)/2 实现水平居中，底部对齐
            g.drawImage(promptImage, (width - promptImage.getWidth()) / 2, height, Graphics.BOTTOM | Graphics.LEFT);
        } 
        else if (animating) {
        	// Called on every animated paint; after the first call backgroundImage is set, so
        	// later calls only clear the logo and prompt references again.
        	loadLogoFrames();
        	// 绘制logo帧动画
        	g.setColor(0);
        	g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        	drawLogoFrame(g);
        }
        else{
        	 g.setColor(0);
         	g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        }
    }

    public void run() {
        // 第一阶段：显示初始logo
        if (showingLogo) {
            repaint();
            // serviceRepaints waits until paint has run, so the logo stays up for the full
            // two-second sleep.
            serviceRepaints();
            sleep(2000);
            showingLogo = false;
        }

        // 第二阶段：显示声音询问
        while (showingPrompt) {
            repaint();
            serviceRepaints();
            sleep(200);
        }
        
        // 关闭提示，进入动画
        showingPrompt = false;
        animating = true;
        // Frames are loaded on this thread before the first animated repaint.
        loadLogoFrames();
        // 第三阶段：播放帧动画
        while (animating) {
            // On the first animation frame only, music starts, or the player is closed if sound
            // was declined.
            if (frameIndex == 0) {
                toggleMusic();
            }
            repaint();
            serviceRepaints();
            
        	// Entry 6 of the current row is this frame's hold time.
        	sleep(frameScript[frameIndex][6]);
            frameIndex++;
            
            // 控制帧率，确保两帧间隔至少40ms
            if (lastFrameTime == 0) {
                lastFrameTime = System.currentTimeMillis();
            } else {
                long currentTime = System.currentTimeMillis();
                long elapsed = currentTime - lastFrameTime;
                
                if (elapsed < 40) {
                    sleep(40 - elapsed);
                }
                lastFrameTime = System.currentTimeMillis();
            }
            
            // Stepping past the 34th row ends the loop.
            if (frameIndex >= frameScript.length) {
                animating = false;
            }
        }

        // release runs before createScreen, so the splash images and player are dropped before the
        // game screen is built.
        release();
        if (nextScreen != null) {
            Display.getDisplay(midlet).setCurrent(nextScreen);
        }
        if (listener != null) {
            listener.createScreen();
        }
    }

    private void loadLogos() {
        logoImage = loadImage("/gameLogo.png");
        promptImage = loadImage("/soundAsk.png");
    }
    
    private void loadLogoFrames() { 
    	// The logo and prompt images are not drawn again once the animation starts.
    	logoImage = promptImage = null;
    	// backgroundImage marks whether loading has happened, so the background, the six frames
    	// and the two special images are read once.
    	if(backgroundImage == null){// 加载背景图
    		backgroundImage = loadImage("/logobg.png");
			
			// 加载主logo帧动画图片
			logoFrames = new Image[6];
	       	for (int i = 0; i < 6; i++) {
	       		logoFrames[i] = loadImage("/logo" + i + ".png");
	       	}
	       	
	       	// 加载特殊帧图片
	       	logo51Image = loadImage("/logo51.png");
	       	logo52Image = loadImage("/logo52.png");
    	}

    }

    private void startMusic() {
        try {
            // 加载音乐文件
            player = Manager.createPlayer("".getClass().getResourceAsStream("/sound1.mp3"), "audio/mpeg");
            player.realize();
            
            // 设置音乐输出音量
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (volume != null) {
                // 60 on the VolumeControl scale of 0 to 100.
                volume.setLevel(60); // 设置音量（0-100）
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void toggleMusic() {
        try {
            if (soundEnabled) {
                if (player != null) {
                    player.start();
                }
            } else {
                if (player != null) {
                    // Declining sound closes the player, and this class does not create it again.
                    player.close();
                }
                player = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void release() {
        logoImage = null;
        promptImage = null;
        backgroundImage = null;
        logoFrames = null;
        logo51Image = null;
        logo52Image = null;
        if (player != null) {
            player.close();
        }
        player = null;
        frameScript = null;
    }

    // 按动画脚本绘制当前帧
    private void drawLogoFrame(Graphics g) {
    	g.drawImage(backgroundImage, 0, 0, 0);
    	
    	int h = 0;
        // h moves every image down on known screen sizes: 56 for width 240, 76 for width 360, plus
        // 6 when height is 220.
        if(width == 240) h += 56;
        if(width == 360) h += 76; // 按屏幕尺寸微调纵向坐标
        if(height == 220) h += 6;
    	
    	for(int i = 0; i < 3; i++){
    		if(frameScript[frameIndex][2 * i] == -1) continue;
    		
    		int x = frameXs[i];
    		// Images 3 and 4 are placed at the left and right slot centres, whichever slot lists
    		// them.
    		if(frameScript[frameIndex][2 * i] == 3) x = frameXs[0]; // 序号3、4改用左右两侧的横坐标
    		if(frameScript[frameIndex][2 * i] == 4) x = frameXs[2];
    		// For image 5 the second value selects a state: cardValues[0] draws logo51 at 73 + h,
    		// cardValues[1] draws logoFrames[5] centred at 100 + h, cardValues[2] draws logo52 at
    		// 72 + h, and cardValues[3] draws nothing, leaving the slot empty for that frame.
    		if(frameScript[frameIndex][2 * i] == 5){ // 特殊帧
    			// Shifts the special images one pixel left in the middle and right slots.
    			int[] fx = {0, -1, -1}; // X轴微调
    			if(frameScript[frameIndex][2 * i + 1] == cardValues[0]){
	    			g.drawImage(logo51Image, x + fx[i], 73 + h, Graphics.TOP | Graphics.HCENTER); 
    			}else 
	    		if(frameScript[frameIndex][2 * i + 1] == cardValues[1]){
	    			// This state ignores its offset and centres at 100 + h.
	    			g.drawImage(logoFrames[frameScript[frameIndex][2 * i]], x, 100 + h, Graphics.HCENTER | Graphics.VCENTER);
	    		}else 
	    		if(frameScript[frameIndex][2 * i + 1] == cardValues[2]){
	    			g.drawImage(logo52Image, x + fx[i], 72 + h, Graphics.TOP | Graphics.HCENTER); 
    			}
    		}else{
    			// Ordinary images are centred at y = 100 + offset + h; on a 240-wide screen an
    			// offset of 16 gives 172 and an offset of -3 gives 153.
    			g.drawImage(logoFrames[frameScript[frameIndex][2 * i]], x, 100 + frameScript[frameIndex][2 * i + 1] + h, Graphics.HCENTER | Graphics.VCENTER);
    		}
    	}
    }
}
