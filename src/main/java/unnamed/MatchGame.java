/*
 * Runs an endless match-three board as a Stage that is drawn and advanced once per paint call. A
 * constructor starts a loader thread that fills the images, sprites, colour tables and grid,
 * either from a random layout resource or from saved arrays, while paint shows a progress bar.
 * After loading, paint draws the HUD, lets drawBoard redraw an off-screen board image and
 * recompute the settle flags, reads keys through handleInput, animates swaps via animateSwap and
 * trySwap, and calls clearMatches to mark runs of three or more and refill columns with tiles from
 * randomTypes. A selected special tile goes through applyPendingMove, and drawPlaying, which paint
 * uses in place of its normal path while pendingMove is set, animates the clearing. When
 * clearMatches finds nothing and isBoardStable finds no useful swap, drawLaunching plays the
 * game-over animation and hands the score to a LevelResult screen.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// 消消乐game
public class MatchGame implements Stage {

    // 加载状态
    private boolean loadingInProgress = false;
    /**
     * Stays true until paint sees the animated loading bar reach its target while loadPercent is
     * 100. Paint keeps drawing the loading screen while this or loadingInProgress is true, so the
     * bar finishes its slide even after the thread is done.
     */
    private boolean showingLoadScreen = true;

    // 游戏逻辑
    private Cell[][] blocks = null;

    // 其他
    private byte loadPercent = 0;

    // -- 基础移动状态 --
    private boolean cellSelected = false;
    /**
     * Set by trySwap and by the special moves once the grid has changed. While it is true, paint
     * skips handleInput and runs the match and settle pass. Only the no-match branch in paint
     * clears it, which returns control to input.
     */
    private boolean boardChanged = false;
    /**
     * Only read in this class, together with startMessageShown. While either is true, paint blits
     * the board image without redrawing it, draws the message panel and does not call handleInput.
     */
    private boolean endMessageShown = false;

    private boolean startMessageShown = false;

    /**
     * Swap animation state: -1 idle, 0 moving the two cells toward each other's places, 1 moving
     * them back after trySwap rejected the swap. handleInput starts at 0 and animateSwap advances
     * it.
     */
    private byte swapState = -1;
    /**
     * Cursor column and row. handleInput wraps them at the board edges, and after a successful
     * swap trySwap moves them to the cell the selected tile went to.
     */
    private byte cursorCol;
    private byte cursorRow;
    /**
     * Pixel offset that makes the cursor pulse. Without a selection it cycles through -1, 0 and 1
     * and pushes the four corner pieces in and out. With a selection it cycles through -3 to 0,
     * and blinkPhase + 3 is also the arrow frame index, 0 to 3. The starting value of 2 only holds
     * until the first step.
     */
    private byte blinkPhase = 2;
    /**
     * 0 up, 1 right, 2 down, 3 left. handleInput sets it, and animateSwap and trySwap both read it
     * to find the neighbour cell.
     */
    private byte swapDirection = 0;
    /**
     * Captured when a swap starts. swapTargetA is the neighbour's coordinate and swapTargetB the
     * cursor cell's coordinate, Y for vertical swaps and X for horizontal ones. The forward
     * animation ends when the cursor cell comes within swapSpeed of A, and the return ends when it
     * comes back within swapSpeed of B.
     */
    private short swapTargetA;
    private short swapTargetB;
    /**
     * Off-screen image sized one tile per cell. drawBoard paints into it through offGraphics, and
     * paint, drawPlaying and drawLaunching blit it at Resources.offsetX, offsetY.
     */
    private Image boardImage = null;
    private Graphics offGraphics = null;
    /**
     * Run clears add (2n - 3) * 10 for a run of n, and special moves add 10 per counted block.
     * Crossing 4000 enables score tiles, and crossing 8000 widens the bonus pool.
     */
    private int score = 0; // 分数
    /**
     * Despite its name this counts cleared blocks: each cleared block adds one, and special moves
     * adjust the total. randomTypes divides it by bonusInterval and scoreBonusInterval to decide
     * when to insert special tiles.
     */
    private int moveCount = 0; // 移动次数
    /**
     * randomTypes emits a pair of equal tiles with probability 1 / matchChance for each slot it
     * fills. The header resource overwrites the default 4.
     */
    private byte matchChance = 4; // 生成成对方块的概率分母

    /**
     * Recomputed by each drawBoard call: it starts true and is cleared if any cell reports state
     * 0. paint waits for it before the one-shot pass that sets every cell to state 1.
     */
    private boolean boardSettled = false;
    /**
     * drawBoard sets it to true and clears it if any cell has a state of 0 or more, so it stays
     * true only when every cell has a negative state. Only then does paint call clearMatches.
     */
    private boolean needsMatchCheck = false;
    /**
     * Guards the pass in paint that puts every cell into state 1 once the board has settled. It is
     * set after that pass, and also by the special moves that set the states themselves, so the
     * pass does not run again before the next match check clears it.
     */
    private boolean gravityApplied = false;
    private byte[] blockTypes = null; // 方块颜色索引

    // 道具
    // - 需要随分数变化
    private byte[] bonusTypes = null;
    /**
     * Suffix appended to "/infinite_1_1" to pick a layout resource. It is chosen at random in 0 to
     * levelCount - 1 at load time, by applyPendingMove code 18 and by update.
     */
    private byte levelIndex = 0; //关卡

    // -- 图片素材 --
    private Image tileImage = null;
    private Image hudImage = null;
    private Image backgroundImage = null;
    private Image scoreBarImage = null;
    private Image timerIcon = null;
    private Image panelImage = null;
    private Image navImage = null;
    private Image digitImage = null;
    private Image smallDigitImage = null;

    // -- 动画精灵 --
    private AnimatedSprite leftSprite = null;
    /**
     * Effect created by clearMatches for large runs of stages outside 5 to 9. paint moves it into
     * bonusEffects when leftSprite reaches frame 5 of animation 1, then resets the sprite to
     * animation 0.
     */
    private SlidingEffect bonusEffect = null;

    /**
     * Set by paint when no move is left. From then on paint only calls drawLaunching, unless a
     * special move is still pending. update clears it, and saveRecord refuses to save while it is
     * set.
     */
    private boolean launched = false;

    /**
     * Counterpart of bonusEffect for runs of stages 5 to 9. paint adds it to scoreEffects at
     * rightSprite frame 2 and drops it at frame 5.
     */
    private IntroSprite scoreEffect = null;
    private AnimatedSprite rightSprite = null;

    // -- 提示方块 --
    private byte[] hintCells = new byte[3];

    // -- 箭头指示器 --
    private AnimatedSprite arrowDown;
    /**
     * Each arrow sprite belongs to one special move: arrowDown to the column clear (13), arrowLeft
     * to the row clear (12) and arrowRight to the 3x3 clear (11). applyPendingMove places them,
     * and drawPlaying moves or plays them and reads their position or frame to decide which cells
     * to lift.
     */
    private AnimatedSprite arrowLeft;
    private AnimatedSprite arrowRight;

    // -- 待处理操作 --
    private byte pendingMove = -1;

    // -- 方块类型计数器数组 --
    // 收集每种方块个数, 道具会增加个数
    private Cell[] typeCounters = null;

    // -- 光标图片 --
    private Image cursorSprite = null;
    private Image arrowLeftImage = null;
    private Image arrowRightImage = null;
    private Image arrowTopImage = null;
    private Image arrowBottomImage = null;

    // -- 消息显示 --
    private boolean showingMessage = false;
    /**
     * Wrapped lines of the intro text, created by the loader thread. drawMessages draws them and
     * sets this to null when any key dismisses the panel.
     */
    private Vector messageLines = null;
    /**
     * messagePadding shifts the frame lines and the first text baseline relative to the filled
     * rectangle. messageMargin adds to the panel height beyond the text rows.
     */
    private byte messagePadding = 3;
    private byte messageMargin = 5;
    /**
     * Screen width minus three widths of a full-width glyph, so the panel keeps a margin of about
     * one and a half glyphs on each side. For example, a 240 px screen with 12 px glyphs gives
     * 204.
     */
    private short panelWidth = (short) (Resources.screenWidth - 3 * GameCanvas.defaultFont.charWidth('测'));
    /**
     * Centres the panel: with the numbers above, (240 - 204) >> 1 = 18.
     */
    private short panelX = (short) ((Resources.screenWidth - panelWidth) >> 1);


    // -- 加载动画 --
    private AnimatedSprite loadingLabel = null;
    private AnimatedSprite loadingText = null;
    private AnimatedSprite loadingIcon;
    /**
     * Left edge of the moving loading text. It starts at screen centre minus 68 and paint moves it
     * one pixel per frame toward a target derived from loadPercent.
     */
    private short loadingBarX = (short) ((Resources.screenWidth >> 1) - 68);


    // === 发射动画 ===
    private short fallDistance = 0; // 已下落距离
    private byte fallSpeed = 1; // 下落速度
    private boolean ascending = true; // 是否上升阶段
    private short launchX = 0; // 发射起始X坐标
    private short launchY = 0; // 发射起始Y坐标
    private short launchAngle = 270; // 发射角度
    private byte angleStep = 2; // 角度变化步长
    /**
     * -1 while playing and 1 once paint has started the game-over launch. update resets it
     * together with launchStage, ascending and launchAngle.
     */
    private byte phase = -1; // 阶段控制
    private byte launchStage = 0; // 发射阶段（0=上升，1=下落）
    /**
     * Pixels per frame in both swap directions. animateSwap snaps to the target once within this
     * distance, so a 24 px tile takes three steps: 18, 12, then 6 left, which snaps.
     */
    private byte swapSpeed = 6; // 交换动画速度

    /**
     * randomTypes inserts one bonus tile whenever moveCount / bonusInterval exceeds bonusCount.
     * Zero disables this. Loading sets it to 30.
     */
    private short bonusInterval = 20;
    /**
     * Number of bonus tiles inserted so far. It only grows, so the check in randomTypes fires once
     * for each interval crossed.
     */
    private short bonusCount; // 已出现道具数量

    /**
     * Same scheme as bonusInterval, but for stage-10 score tiles. Loading sets it to 0, which
     * disables them, and the score checks raise it to 25 once score reaches 4000.
     */
    private short scoreBonusInterval = 20;// 高分道具
    private short scoreBonusCount; // 已出现道具数量

    /**
     * Number of layout resources, read from the header. It is the modulus when a random levelIndex
     * is picked.
     */
    private byte levelCount = 0;


    // -- 滑动效果列表 --
    private Vector bonusEffects = new Vector();
    // -- 得分效果列表 --
    private Vector scoreEffects = new Vector();

    // === 发射渲染 ===
    private void drawLaunching(Graphics g) {
        // Game-over animation, called from paint while launched is true. In stage 0 the left
        // sprite follows a polar path around (launchX, launchY) with radius fallDistance and an
        // angle that grows by angleStep each frame. When it leaves the right edge, the centre
        // moves and the cells get staggered delays for stage 1. In stage 1 the angle shrinks, and
        // once the sprite passes x < 0, LevelResult replaces this screen.
        if (phase == 1) {
            // 更新下落位置
            if (Resources.frameCounter % 3 == 0) {
                fallDistance += fallSpeed;
            }
            // The products are shifted right by 14, so the Trig results act as fixed-point values
            // scaled by 16384. At the starting angle of 270, the sine term of -fallDistance
            // cancels the extra height paint added to launchY, so the sprite starts where it
            // stood.
            leftSprite.setPosX((short) (launchX + (fallDistance * Trig.cos(launchAngle) >> 14)));
            leftSprite.setPosY((short) (launchY + (fallDistance * Trig.sin(launchAngle) >> 14)));

            // 上升阶段：角度递增
            if (ascending && launchStage == 0) {
                launchAngle += angleStep;
                if (leftSprite.getPosX() > Resources.screenWidth) {
                    // 切换到下落阶段
                    ascending = false;
                    // Re-centres the path at the right edge with radius 4/3 of the screen width.
                    // On a 240 px screen the radius is 320 and launchY is the current Y plus 320,
                    // so at angle 270 the sprite stays at its present Y on the right edge.
                    launchX = (short) Resources.screenWidth;
                    fallDistance = (short) (Resources.screenWidth + (Resources.screenWidth / 3));
                    launchY = (short) (leftSprite.getPosY() + fallDistance);
                    launchAngle = 270;

                    launchStage = 1;
                    // 初始化下落方块
                    int delayStep = 6 + (new Random().nextInt() % 2);
                    int cellIndex = 0;
                    for (int i = 0; i < Resources.rows; i++) {
                        for (int j = 0; j < Resources.cols; j++) {
                            blocks[i][j].setDelay(cellIndex++ * delayStep);
                        }
                    }
                }
            } else if (!ascending) {
                // 下落阶段：角度递减
                launchAngle -= angleStep;
                // setScreen hands the final score to LevelResult. Returning at once skips drawing
                // this frame with stale state.
                if (leftSprite.getPosX() < 0) {
                    GameCanvas.setScreen(new LevelResult(false, -1, score, 2, this));
                    return;
                }
            }
        }

        // 绘制背景
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        // 绘制分数
        g.drawRegion(panelImage, 84,
                31,
                68, 25, 0,
                Resources.screenWidth >> 1,
                0, Graphics.TOP | Graphics.HCENTER);
        // Each score character minus '0' selects an 8 px cell in digitImage. The digits are
        // centred with a 3 px nudge: for score 120 on a 240 px screen, the width is 24 and the
        // first centre is 3 + 108 = 111, followed by 119 and 127.
        char[] scoreText = String.valueOf(score).toCharArray();
        int digitWidth = 8;
        int digitsTotalWidth = scoreText.length * digitWidth;
        int digitStartX = 3 + ((Resources.screenWidth - digitsTotalWidth) >> 1);
        for (int i = 0; i < scoreText.length; i++) {
            int digit = scoreText[i] - '0';
            g.drawRegion(digitImage,
                    digit * digitWidth, 0,
                    digitWidth, 11,
                    0,
                    digitStartX + i * digitWidth,
                    13, Graphics.HCENTER | Graphics.VCENTER);
        }

        g.drawRegion(panelImage, 0,
                1,
                84,
                30, 0,
                0,
                1, Graphics.TOP | Graphics.LEFT);


        g.drawRegion(panelImage, 0,
                69,
                55,
                9, 0,
                27,
                4, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(panelImage, 0, 40, 84, 28, 0, Resources.screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
        // elapsed is fixed at 55, so the source start 55 - elapsed is 0 and the full strip is
        // drawn.
        int elapsed = 55;
        g.drawRegion(panelImage, 55 - elapsed, 31, elapsed, 9, 0, Resources.screenWidth - 84 + 2 + 55 - elapsed, 4, Graphics.TOP | Graphics.LEFT);


        // 绘制道具计数器
        Resources.drawPlateBackground(g);

        g.drawImage(hudImage, 0, 86, Graphics.TOP | Graphics.LEFT);


        // 渲染方块计数
        for (int i = 0; i < typeCounters.length; i++) {
            if (typeCounters[i] != null) {
                typeCounters[i].render(g);

                // A counter cell keeps its collected count in startX. The count is drawn after the
                // counter's icon in 7 px digit cells.
                char[] countText = String.valueOf(typeCounters[i].getStartX()).toCharArray();
                int scaleW = 7;

                // The first cell of smallDigitImage is drawn first as a prefix, and each digit
                // follows at (j + 1) * 7. With a count of 42, '4' - 47 = 5 and '2' - 47 = 3, so
                // the source x values are 35 and 21.
                int amountX = typeCounters[i].getPosX() + 27 - 2;
                int amountY = typeCounters[i].getPosY() + (Resources.tileSize >> 1);
                g.drawRegion(smallDigitImage, 0, 0,
                        scaleW, 7, 0, amountX, amountY, Graphics.HCENTER | Graphics.VCENTER);
                for (int j = 0; j < countText.length; j++) {
                    // 图片第一格不是数字，数字从第二格开始
                    int digit = countText[j] - 47;
                    g.drawRegion(smallDigitImage, digit * (scaleW), 0,
                            scaleW, 7, 0, amountX + (j + 1) * (scaleW),
                            amountY, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }

        // 绘制方块
        if (phase == 1) {
            if (launchStage == 0) {
                // Math.abs of -1, 0 or 1 minus 1 gives -1 or 0, so the board image jitters
                // diagonally by one pixel while the sprite is rising.
                int swingX = (Math.abs(new Random().nextInt() % 2)) - 1;
                drawBoard();
                g.drawImage(boardImage, Resources.offsetX + swingX, Resources.offsetY + swingX, Graphics.TOP | Graphics.LEFT);
            } else if (launchStage == 1) {
                // Stage 1 draws an empty checkerboard straight to the screen, offset 3 px, in
                // place of the buffer. The left half of tileImage is used where row + column is
                // odd and the right half where it is even, the same pattern drawBoard uses.
                int x = Resources.offsetX + 3;
                int y = Resources.offsetY + 3;
                int h = tileImage.getHeight();
                int w = tileImage.getWidth();
                for (int i = 0; i < Resources.rows; i++) {
                    for (int j = 0; j < Resources.cols; j++) {
                        if (i % 2 == 0) {
                            // 这一行从 0 列开始算奇数列
                            if ((j % 2) == 1) {
                                g.drawRegion(tileImage, 0, 0,
                                        w >> 1, h, 0, x + j * Resources.tileSize, y + i * Resources.tileSize, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.drawRegion(tileImage, w >> 1, 0,
                                        w >> 1, h, 0, x + j * Resources.tileSize, y + i * Resources.tileSize, Graphics.TOP | Graphics.LEFT);
                            }
                        } else {
                            // 这一行从 0 列开始算偶数列
                            if ((j % 2) == 1) {
                                g.drawRegion(tileImage, w >> 1, 0,
                                        w >> 1, h, 0, x + j * Resources.tileSize, y + i * Resources.tileSize, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.drawRegion(tileImage, 0, 0,
                                        w >> 1, h, 0, x + j * Resources.tileSize, y + i * Resources.tileSize, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }
            }
        }


        // 绘制进度条
        g.drawRegion(scoreBarImage, 0, 7, 189, 21, 0, 51, 279, Graphics.TOP | Graphics.LEFT);

        // The bar fill width is fixed at 175, and the timer icon sits at its right end.
        int sum2 = 175;
        g.drawRegion(scoreBarImage, 0,
                0,
                sum2,
                7, 0, 57, 286, Graphics.TOP | Graphics.LEFT);
        if(Resources.frameCounter%10<5) {
            g.drawImage(timerIcon, 56 + sum2, 277, Graphics.TOP | Graphics.LEFT);
        }else {
            g.drawImage(timerIcon, 56 + sum2, 277, Graphics.TOP | Graphics.LEFT);
        }

        g.drawRegion(panelImage, 84, 4, 54, 23, 0, 0, Resources.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
        g.drawRegion(panelImage, 84, 4, 54, 23, 0, Resources.screenWidth, Resources.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);

        g.drawRegion(navImage, 17, 0,
                17, 17, 0, 27, Resources.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
        g.drawRegion(navImage, 0, 0,
                17, 17, 0, Resources.screenWidth - 27, Resources.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);


        // In stage 1 the cells render directly over the empty checkerboard, so their staggered
        // delays set in stage 0 play out on screen.
        if (launchStage == 1 && phase == 1) {
            for (int i = 0; i < Resources.rows; i++) {
                for (int j = 0; j < Resources.cols; j++) {
                    blocks[i][j].render(g);
                }
            }
        }

        leftSprite.render(g);
        rightSprite.render(g);
    }


    // -- 消息绘制与处理 --
    private void drawMessages(Graphics g) {
        // The panel is fontH * lines + messageMargin tall and centred vertically. With fontH 16, 3
        // lines and margin 5, the height is 53, and on a 320 px screen startY is 133. The fill
        // covers only the 48 px of text rows.
        int fontH = GameCanvas.defaultFont.getHeight();
        g.setColor(0x4B3129);
        int panelHeight = messageMargin + (fontH * messageLines.size());
        int startY = (Resources.screenHeight - panelHeight) >> 1;
        g.fillRect(panelX, startY, panelWidth, fontH * messageLines.size());

        int y = startY - messagePadding;
        g.setColor(0x802401);

        // The frame is layered: dark outer and inner lines drawn here, then light lines one pixel
        // inside after the text, which gives a bevelled border.
        g.drawLine(panelX, y, (panelX + panelWidth), y);

        g.drawLine(panelX + 2, y + 2, (panelX + panelWidth) - 2, y + 2);
        g.drawLine(panelX, panelHeight + y - 1, (panelX + panelWidth), panelHeight + y - 1);
        g.drawLine(panelX + 2, panelHeight + y - 3, (panelX + panelWidth) - 2, panelHeight + y - 3);
        g.drawLine(panelX, y, panelX, panelHeight + y + messagePadding);

        g.drawLine(panelX + 2, y, panelX + 2, panelHeight + y + messagePadding - 2);
        g.drawLine(panelX + panelWidth, y, panelX + panelWidth, panelHeight + y);

        g.drawLine(panelX + panelWidth - 2, y + 2, panelX + panelWidth - 2, panelHeight + y - 2);
        g.setColor(0xF8DBA1);
        // Each line is centred on its own width, and rows start messagePadding below the frame
        // top.
        for (int i = 0; i < messageLines.size(); i++) {
            String text = String.valueOf(messageLines.elementAt(i));
            int textWidth = GameCanvas.defaultFont.stringWidth(text);
            g.drawString(text, (Resources.screenWidth - textWidth) >> 1, y + messagePadding + i * fontH, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0xF6C50C);

        g.drawLine(panelX + 1, y + 1, (panelX + panelWidth) - 2, y + 1);
        g.drawLine(panelX + 1, panelHeight + y - 2, (panelX + panelWidth) - 2, panelHeight + y - 2);
        g.drawLine(panelX + 1, y + 1, panelX + 1, panelHeight + y - 2);
        g.drawLine(panelX + panelWidth - 1, y + 1, (panelX + panelWidth) - 1, panelHeight + y - 2);

        // Any key closes the panel. Clearing keysPressed here matters because paint may call
        // handleInput later in the same frame once showingMessage is false, and the dismissing key
        // would otherwise move the cursor.
        if (GameCanvas.keysPressed != 0 && showingMessage) {
            GameCanvas.keysPressed = 0;
            showingMessage = false;
            messageLines = null;
        }
    }

    /**
     * Returns false as soon as it finds a cell that would complete a line of three by moving one
     * step into an adjacent cell whose stage is not 10. Any stage above 10 also returns false
     * because such a tile can be activated. paint treats true, after clearMatches finds nothing,
     * as game over. Stage-10 cells are skipped and never serve as swap targets, matching
     * handleInput, which refuses those swaps.
     */
    private boolean isBoardStable() {
        for (int i = 0; i < Resources.rows; i++) {
            for (int j = 0; j < Resources.cols; j++) {
                byte stage = blocks[i][j].getStage();

                if (stage > 10) return false;
                if (stage == 10) continue;
                // 向上查
                if (i > 0) {
                    // Moving up into row i-1: the checks are a vertical pair above (rows i-2 and
                    // i-3), two to the left or right in row i-1, or one on each side. For example,
                    // stage 3 at (5,2) with stage 3 at (4,0) and (4,1) completes row 4, columns 0
                    // to 2.
                    if (blocks[i - 1][j].getStage() != 10) {
                        if (i - 3 >= 0) {
                            if (stage == blocks[i - 2][j].getStage()
                                    && stage == blocks[i - 3][j].getStage()) {
                                System.out.println(i + "," + j);
                                return false;
                            }

                        }
                        if (j - 2 >= 0) {
                            if (stage == blocks[i - 1][j - 1].getStage()
                                    && stage == blocks[i - 1][j - 2].getStage()) {
                                System.out.println(i + "," + j);
                                return false;
                            }
                        }
                        if (j + 2 < Resources.cols) {
                            if (stage == blocks[i - 1][j + 1].getStage()
                                    && stage == blocks[i - 1][j + 2].getStage()) {
                                System.out.println(i + "," + j);
                                return false;
                            }
                        }
                        if (j - 1 >= 0 && j + 1 < Resources.cols) {
                            if (stage == blocks[i - 1][j + 1].getStage()
                                    && stage == blocks[i - 1][j - 1].getStage()) {
                                System.out.println(i + "," + j);
                                return false;
                            }
                        }
                    }
                }

                // 向下查
                if (i + 1 < Resources.rows) {
                    // Moving down mirrors the upward checks, with rows i+2 and i+3 and the side
                    // pairs taken from row i+1.
                    if (blocks[i + 1][j].getStage() != 10) {
                        if (j - 2 >= 0) {
                            if (stage == blocks[i + 1][j - 1].getStage()
                                    && stage == blocks[i + 1][j - 2].getStage()) {
                                System.out.println(i + "," + j);
                                return false;
                            }
                        }
                        if (i + 3 < Resources.rows) {
                            if (stage == blocks[i + 2][j].getStage()
                                    && stage == blocks[i + 3][j].getStage()) {
                                System.out.println(i + "," + j);
                                return false;
                            }
                        }

                        if (j + 2 < Resources.cols) {
                            if (stage == blocks[i + 1][j + 1].getStage()
                                    && stage == blocks[i + 1][j + 2].getStage()) {
                                System.out.println(i + "," + j);
                                return false;
                            }
                        }
                        if (j - 1 >= 0 && j + 1 < Resources.cols) {
                            if (stage == blocks[i + 1][j + 1].getStage()
                                    && stage == blocks[i + 1][j - 1].getStage()) {
                                System.out.println(i + "," + j);
                                return false;
                            }
                        }
                    }
                }

                // 向左查
                if (j > 0) {
                    // Moving left into column j-1: the checks are two above or below in that
                    // column, one on each side, or the pair at j-2 and j-3 in the same row.
                    if (blocks[i][j - 1].getStage() != 10) {
                        if (i - 2 >= 0) {
                            if (stage == blocks[i - 1][j - 1].getStage()
                                    && stage == blocks[i - 2][j - 1].getStage()) {
                                System.out.println(i + "," + j);
                                return false;
                            }
                        }
                        if (j - 3 >= 0) {
                            if (stage == blocks[i][j - 3].getStage()
                                    && stage == blocks[i][j - 2].getStage()) {
                                System.out.println(i + "," + j);
                                return false;
                            }
                        }

                        if (i + 2 < Resources.cols) {
                            if (stage == blocks[i + 1][j - 1].getStage()
                                    && stage == blocks[i + 2][j - 1].getStage()) {
                                System.out.println(i + "," + j);
                                return false;
                            }
                        }

                        if (i - 1 >= 0 && i + 1 < Resources.rows) {
                            if (stage == blocks[i - 1][j - 1].getStage()
                                    && stage == blocks[i + 1][j - 1].getStage()) {
                                System.out.println(i + "," + j);
                                return false;
                            }
                        }
                    }
                }

                // 向右查
                if (j + 1 < Resources.cols) {
                    // Moving right mirrors the left checks, using column j+1 and the pair at j+2
                    // and j+3.
                    if (blocks[i][j + 1].getStage() != 10) {
                        if (i - 2 >= 0) {
                            if (stage == blocks[i - 1][j + 1].getStage()
                                    && stage == blocks[i - 2][j + 1].getStage()) {
                                System.out.println(i + "," + j);
                                return false;
                            }
                        }
                        if (j + 3 < Resources.cols) {
                            if (stage == blocks[i][j + 3].getStage()
                                    && stage == blocks[i][j + 2].getStage()) {
                                System.out.println(i + "," + j);
                                return false;
                            }
                        }

                        if (i + 2 < Resources.cols) {
                            if (stage == blocks[i + 1][j + 1].getStage()
                                    && stage == blocks[i + 2][j + 1].getStage()) {
                                System.out.println(i + "," + j);
                                return false;
                            }
                        }

                        if (i - 1 >= 0 && i + 1 < Resources.rows) {
                            if (stage == blocks[i - 1][j + 1].getStage()
                                    && stage == blocks[i + 1][j + 1].getStage()) {
                                System.out.println(i + "," + j);
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Game starts background loading immediately upon constructor call.
     */
    public MatchGame() {
        // The loading sprites are built here on the calling thread because paint draws them before
        // the loader thread has set anything else. loadingText reuses the same sprite data with
        // animation 1.
        loadingLabel = new AnimatedSprite("loading",
                Resources.screenWidth >> 1,
                Resources.screenHeight >> 1);
        loadingLabel.load();
        loadingText = new AnimatedSprite("loading",
                Resources.screenWidth >> 1,
                (Resources.screenHeight >> 1) - 18);
        loadingText.load();

        loadingText.setAnimation(1);

        loadingIcon = new AnimatedSprite("e10",
                Resources.screenWidth >> 1,
                (Resources.screenHeight >> 1) + 20);
        loadingIcon.load();

        // The loader thread fills every game field. The instance initializer runs inside this
        // constructor before start, so loadingInProgress is already true by the first paint, and
        // paint touches no game field until both loading flags are off.
        new Thread() {
            private byte[] savedTypes = null;
            private short[] savedSpecials = null;

            {
                loadingInProgress = true;
            }

            public void run() {
                try {
                    boardImage = null;
                    offGraphics = null;

                    // Off-screen board buffer, one tile per cell. drawBoard renders into it and
                    // paint blits it at offsetX, offsetY.
                    boardImage = Image.createImage(
                            Resources.tileSize * Resources.cols,
                            Resources.tileSize * Resources.rows);
                    // The board buffer is cleared once to the board colour before any tile is
                    // drawn into it.
                    offGraphics = boardImage.getGraphics();
                    offGraphics.setColor(0xF1D4A8);
                    offGraphics.fillRect(0, 0,
                            boardImage.getWidth(),
                            boardImage.getHeight());

                    loadPercent = 0;
                    blocks = null;
                    blocks = new Cell[Resources.rows][Resources.cols];

                    backgroundImage = null;
                    backgroundImage = Resources.loadImage("/view.png");

                    tileImage = null;
                    tileImage = Resources.loadImage("/plate.png");

                    hudImage = null;
                    hudImage = Resources.loadImage("/target.png");

                    scoreBarImage = null;
                    scoreBarImage = Resources.loadImage("/time.png");

                    panelImage = null;
                    panelImage = Resources.loadImage("/blocks.png");

                    navImage = null;
                    navImage = Resources.loadImage("/navigate.png");
                    // Progress is coarse: fixed marks from 10 to 16, then one step per resource
                    // and per header entry. The grid loop later replaces it with a linear ramp to
                    // 100.
                    loadPercent = 10;
                    leftSprite = new AnimatedSprite("r1",
                            39, Resources.offsetY - 10);
                    leftSprite.load();
                    loadPercent = 11;

                    rightSprite = new AnimatedSprite("r2",
                            Resources.screenWidth - 39,
                            Resources.offsetY - 6);
                    rightSprite.load();
                    loadPercent = 12;
                    Resources.loadSpriteData("e1");
                    loadPercent = 13;
                    Resources.loadSpriteData("e2");
                    loadPercent = 14;
                    Resources.loadSpriteData("e4");
                    loadPercent = 15;
                    Resources.loadCachedImage("eff_2");

                    loadPercent = 16;
                    timerIcon = Resources.loadImage("/timeEater.png");
                    loadPercent++;
                    // -- 指示器和效果精灵 --
                    // 左箭头
                    arrowLeft = null;
                    arrowLeft = new AnimatedSprite("e7", 0, 0);
                    arrowLeft.load();
                    loadPercent++;
                    // 下箭头
                    arrowDown = null;
                    arrowDown = new AnimatedSprite("e5", 0, 0);
                    arrowDown.load();
                    loadPercent++;
                    // 右箭头
                    arrowRight = null;
                    arrowRight = new AnimatedSprite("e6", 0, 0);
                    arrowRight.load();
                    loadPercent++;
                    digitImage = null;
                    digitImage = Resources.loadImage("/goalNumber.png");
                    loadPercent++;
                    smallDigitImage = null;
                    smallDigitImage = Resources.loadImage("/leftNumber.png");
                    loadPercent++;
                    // 卡牌背景
                    if (Resources.cardBackground == null) {
                        Resources.cardBackground = Resources.loadImage("/cardbg.png");
                    }
                    loadPercent++;
                    // 闪烁指针
                    cursorSprite = null;
                    cursorSprite = Resources.loadImage("/a1.png");
                    arrowLeftImage = null;
                    arrowLeftImage = Resources.loadImage("/b4.png");
                    arrowRightImage = null;
                    arrowRightImage = Resources.loadImage("/b2.png");
                    arrowTopImage = null;
                    arrowTopImage = Resources.loadImage("/b1.png");
                    arrowBottomImage = null;
                    arrowBottomImage = Resources.loadImage("/b3.png");
                    loadPercent++;
                    loadPercent++;
                    int i = 0;

                    // Header layout: a byte count, that many stage codes, a short bonus interval,
                    // a byte match chance, a short score-bonus interval and a byte level count.
                    // Codes below 10 become blockTypes, codes above 10 become bonusTypes, and 10
                    // goes to neither. Every code except 16 has its sprite data loaded.
                    DataInputStream dis = new DataInputStream(
                            getClass().getResourceAsStream("/infinite_1_1"));
                    byte entryCount = dis.readByte();
                    Vector types = new Vector();
                    Vector bonuses = new Vector();
                    for (i = 0; i < entryCount; i++) {
                        byte specialCode = dis.readByte();
                        if (specialCode != 16) {
                            Resources.loadSpriteData(specialCode + "");
                        }
                        if (specialCode < 10) {
                            types.addElement(new Byte(specialCode));
                        } else if (specialCode > 10) {
                            bonuses.addElement(new Byte(specialCode));
                        }
                        loadPercent++;
                    }

                    // 保存方块类型
                    blockTypes = null;
                    blockTypes = new byte[types.size()];

                    // Seven counter cells, stages 0 to 6, stacked from y = 112 one tile apart at x
                    // = 0. startX holds the collected count that the HUD shows and saveRecord
                    // stores.
                    int x = 0;
                    int y = 112;
                    typeCounters = new Cell[7];
                    for (int j = 0; j < 7; j++) {
                        typeCounters[j] = new Cell(0, 0, j);
                        typeCounters[j].setPosX((short) x);
                        typeCounters[j].setPosY((short) (y + Resources.tileSize * j));
                        typeCounters[j].init();
                        if (savedSpecials != null) {
                            typeCounters[j].setStartX(savedSpecials[j]);
                        }
                    }

                    for (i = 0; i < types.size(); i++) {
                        Byte tile = (Byte) types.elementAt(i);
                        blockTypes[i] = tile;
                    }
                    types.removeAllElements();
                    types = null;
                    // 准备道具类型
                    bonusTypes = null;
                    bonusTypes = new byte[bonuses.size()];

                    for (i = 0; i < bonuses.size(); i++) {
                        bonusTypes[i] = ((Byte) bonuses.elementAt(i)).byteValue();
                    }

                    // The intro text is wrapped 10 px narrower than the panel. showingMessage
                    // keeps paint from handling input until a key dismisses it.
                    messageLines = Resources.wrapText(GameCanvas.defaultFont, "无时间限制，一旦出现不能消除的情况，游戏就失败了，向着最高分数努力吧。\n", panelWidth - 10);
                    showingMessage = true;

                    bonuses.removeAllElements();
                    bonuses = null;

                    // The stored interval is read to keep the stream position and then replaced by
                    // 30, so a bonus tile appears for every 30 counted blocks. The score-bonus
                    // short is treated the same way and set to 0.
                    bonusInterval = dis.readShort();

                    bonusInterval = 30;
                    matchChance = dis.readByte();
                    scoreBonusInterval = dis.readShort();
                    scoreBonusInterval = 0;
                    levelCount = dis.readByte();

                    dis.close();
                    dis = null;

                    // Applies the score thresholds to the starting score: at 4000 or more score
                    // tiles are enabled, and above 8000 the bonus pool becomes stages 0 to 6.
                    if (score >= 4000) {

                        scoreBonusInterval = 25;
                    }
                    if (score > 8000) {
                        byte[] offsetTiles = new byte[]{0, 1, 2, 3, 4, 5, 6};
                        bonusTypes = offsetTiles;
                    }

                    // Progress reached so far becomes the base of the grid ramp: generator + (100
                    // - generator) * (k + 1) / cells. With a base of 30 and 64 cells, the first
                    // cell gives 31 and the last gives 100.
                    byte generator = loadPercent;
                    // 随机关卡数据
                    levelIndex = (byte) Math.abs(new Random().nextInt() % levelCount);
                    // 从文件加载方块
                    if (savedTypes == null) {
                        // savedTypes is this thread's own field and is left null, so this
                        // constructor reads a layout resource.
                        dis = new DataInputStream(getClass().getResourceAsStream("/infinite_1_1" + levelIndex));

                        for (i = 0; i < Resources.rows; i++) {
                            blocks[i] = new Cell[Resources.cols];

                            for (int j = 0; j < Resources.cols; j++) {
                                // Each layout byte is a stage. Stage 16 is a colour-cycling tile
                                // that gets a random real colour through setLevel, and every other
                                // stage is set up with init.
                                blocks[i][j] = new Cell(i, j, dis.readByte());
                                if (blocks[i][j].getStage() == 16) {
                                    int idx = Math.abs(new Random().nextInt() % blockTypes.length);
                                    blocks[i][j].setLevel(blockTypes[idx]);
                                } else {
                                    blocks[i][j].init();
                                }
                                loadPercent = (byte) (generator + (100 - generator) * (i * Resources.cols + j + 1) / (Resources.rows * Resources.cols));
                            }
                        }
                        dis.close();
                    } else {
                        // 从保存数据加载方块
                        int pos = 0;
                        // Saved stages are read row-major, one byte per cell, in the order
                        // saveRecord writes them.
                        for (int j = 0; j < Resources.rows; j++) {
                            blocks[j] = new Cell[Resources.cols];
                            for (int n = 0; n < Resources.cols; n++) {
                                blocks[j][n] = new Cell(j, n, savedTypes[pos++]);
                                if (blocks[j][n].getStage() == 16) {
                                    int idx = Math.abs(new Random().nextInt() % blockTypes.length);
                                    blocks[j][n].setLevel(blockTypes[idx]);
                                } else {
                                    blocks[j][n].init();
                                }
                                loadPercent = (byte) (generator + (100 - generator) * (j * Resources.cols + n + 1) / (Resources.rows * Resources.cols));
                            }
                        }
                    }
                    // Loading is done once this point is reached. paint still waits for the bar to
                    // catch up before it leaves the loading screen.
                    loadPercent = 100;
                    loadingInProgress = false;
                } catch (Exception e) {
                    // A failure is only printed. loadingInProgress stays true, so paint keeps
                    // showing the loading screen.
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Starts a new game with the given score.
     *
     * @param savedScore    saved score value
     */
    public MatchGame(int savedScore, byte[] savedTypes, short[] savedSpecials) {
        // Restores a saved game. It matches the default constructor except that the thread reads
        // savedTypes and savedSpecials from the arguments, in the formats saveRecord writes.
        loadingLabel = new AnimatedSprite("loading",
                Resources.screenWidth >> 1,
                Resources.screenHeight >> 1);
        loadingLabel.load();
        loadingText = new AnimatedSprite("loading",
                Resources.screenWidth >> 1,
                (Resources.screenHeight >> 1) - 18);
        loadingText.load();

        loadingText.setAnimation(1);

        loadingIcon = new AnimatedSprite("e10",
                Resources.screenWidth >> 1,
                (Resources.screenHeight >> 1) + 20);
        loadingIcon.load();

        // The score is set before the thread starts, so the 4000 and 8000 thresholds in the thread
        // apply to the restored score.
        score = savedScore;
        new Thread() {

            {
                loadingInProgress = true;
            }

            public void run() {
                try {
                    boardImage = null;
                    offGraphics = null;

                    boardImage = Image.createImage(
                            Resources.tileSize * Resources.cols,
                            Resources.tileSize * Resources.rows);
                    offGraphics = boardImage.getGraphics();
                    offGraphics.setColor(0xF1D4A8);
                    offGraphics.fillRect(0, 0,
                            boardImage.getWidth(),
                            boardImage.getHeight());

                    loadPercent = 0;
                    blocks = null;
                    blocks = new Cell[Resources.rows][Resources.cols];

                    backgroundImage = null;
                    backgroundImage = Resources.loadImage("/view.png");

                    tileImage = null;
                    tileImage = Resources.loadImage("/plate.png");

                    hudImage = null;
                    hudImage = Resources.loadImage("/target.png");

                    scoreBarImage = null;
                    scoreBarImage = Resources.loadImage("/time.png");

                    panelImage = null;
                    panelImage = Resources.loadImage("/blocks.png");

                    navImage = null;
                    navImage = Resources.loadImage("/navigate.png");
                    loadPercent = 10;
                    leftSprite = new AnimatedSprite("r1",
                            39, Resources.offsetY - 10);
                    leftSprite.load();
                    loadPercent = 11;

                    rightSprite = new AnimatedSprite("r2",
                            Resources.screenWidth - 39,
                            Resources.offsetY - 6);
                    rightSprite.load();
                    loadPercent = 12;
                    Resources.loadSpriteData("e1");
                    loadPercent = 13;
                    Resources.loadSpriteData("e2");
                    loadPercent = 14;
                    Resources.loadSpriteData("e4");
                    loadPercent = 15;
                    Resources.loadCachedImage("eff_2");

                    loadPercent = 16;
                    timerIcon = Resources.loadImage("/timeEater.png");
                    loadPercent++;
                    // -- 指示器和效果精灵 --
                    // 左箭头
                    arrowLeft = null;
                    arrowLeft = new AnimatedSprite("e7", 0, 0);
                    arrowLeft.load();
                    loadPercent++;
                    // 下箭头
                    arrowDown = null;
                    arrowDown = new AnimatedSprite("e5", 0, 0);
                    arrowDown.load();
                    loadPercent++;
                    // 右箭头
                    arrowRight = null;
                    arrowRight = new AnimatedSprite("e6", 0, 0);
                    arrowRight.load();
                    loadPercent++;
                    digitImage = null;
                    digitImage = Resources.loadImage("/goalNumber.png");
                    loadPercent++;
                    smallDigitImage = null;
                    smallDigitImage = Resources.loadImage("/leftNumber.png");
                    loadPercent++;
                    // 卡牌背景
                    if (Resources.cardBackground == null) {
                        Resources.cardBackground = Resources.loadImage("/cardbg.png");
                    }
                    loadPercent++;
                    // 闪烁指针
                    cursorSprite = null;
                    cursorSprite = Resources.loadImage("/a1.png");
                    arrowLeftImage = null;
                    arrowLeftImage = Resources.loadImage("/b4.png");
                    arrowRightImage = null;
                    arrowRightImage = Resources.loadImage("/b2.png");
                    arrowTopImage = null;
                    arrowTopImage = Resources.loadImage("/b1.png");
                    arrowBottomImage = null;
                    arrowBottomImage = Resources.loadImage("/b3.png");
                    loadPercent++;
                    loadPercent++;
                    int i = 0;

                    DataInputStream dis = new DataInputStream(
                            getClass().getResourceAsStream("/infinite_1_1"));
                    byte entryCount = dis.readByte();
                    Vector types = new Vector();
                    Vector bonuses = new Vector();
                    for (i = 0; i < entryCount; i++) {
                        byte specialCode = dis.readByte();
                        if (specialCode != 16) {
                            Resources.loadSpriteData(specialCode + "");
                        }
                        if (specialCode < 10) {
                            types.addElement(new Byte(specialCode));
                        } else if (specialCode > 10) {
                            bonuses.addElement(new Byte(specialCode));
                        }
                        loadPercent++;
                    }

                    // 保存方块类型
                    blockTypes = null;
                    blockTypes = new byte[types.size()];

                    int x = 0;
                    int y = 112;
                    typeCounters = new Cell[7];
                    for (int j = 0; j < 7; j++) {
                        typeCounters[j] = new Cell(0, 0, j);
                        typeCounters[j].setPosX((short) x);
                        typeCounters[j].setPosY((short) (y + Resources.tileSize * j));
                        typeCounters[j].init();
                        // When restoring, savedSpecials must have at least seven entries, one per
                        // counter. saveRecord writes exactly typeCounters.length, which is seven.
                        if (savedSpecials != null) {
                            typeCounters[j].setStartX(savedSpecials[j]);
                        }
                    }

                    for (i = 0; i < types.size(); i++) {
                        Byte tile = (Byte) types.elementAt(i);
                        blockTypes[i] = tile;
                    }
                    types.removeAllElements();
                    types = null;
                    // 准备道具类型
                    bonusTypes = null;
                    bonusTypes = new byte[bonuses.size()];

                    for (i = 0; i < bonuses.size(); i++) {
                        bonusTypes[i] = ((Byte) bonuses.elementAt(i)).byteValue();
                    }

                    messageLines = Resources.wrapText(GameCanvas.defaultFont, "无时间限制，一旦出现不能消除的情况，游戏就失败了，向着最高分数努力吧。\n", panelWidth - 10);
                    showingMessage = true;

                    bonuses.removeAllElements();
                    bonuses = null;

                    // As in the default constructor, the two intervals are read and then replaced,
                    // by 30 and by 0.
                    bonusInterval = dis.readShort();

                    bonusInterval = 30;
                    matchChance = dis.readByte();
                    scoreBonusInterval = dis.readShort();
                    scoreBonusInterval = 0;
                    levelCount = dis.readByte();

                    dis.close();
                    dis = null;

                    if (score >= 4000) {

                        scoreBonusInterval = 25;
                    }
                    if (score > 8000) {
                        byte[] offsetTiles = new byte[]{0, 1, 2, 3, 4, 5, 6};
                        bonusTypes = offsetTiles;
                    }

                    byte generator = loadPercent;
                    // 随机关卡数据
                    levelIndex = (byte) Math.abs(new Random().nextInt() % levelCount);
                    // 从文件加载方块
                    if (savedTypes == null) {
                        // With no saved stages, a fresh random layout is loaded. Otherwise
                        // savedTypes must hold rows * cols bytes.
                        dis = new DataInputStream(getClass().getResourceAsStream("/infinite_1_1" + levelIndex));

                        for (i = 0; i < Resources.rows; i++) {
                            blocks[i] = new Cell[Resources.cols];

                            for (int j = 0; j < Resources.cols; j++) {
                                blocks[i][j] = new Cell(i, j, dis.readByte());
                                if (blocks[i][j].getStage() == 16) {
                                    int idx = Math.abs(new Random().nextInt() % blockTypes.length);
                                    blocks[i][j].setLevel(blockTypes[idx]);
                                } else {
                                    blocks[i][j].init();
                                }
                                loadPercent = (byte) (generator + (100 - generator) * (i * Resources.cols + j + 1) / (Resources.rows * Resources.cols));
                            }
                        }
                        dis.close();
                    } else {
                        // 从保存数据加载方块
                        int pos = 0;
                        for (int j = 0; j < Resources.rows; j++) {
                            blocks[j] = new Cell[Resources.cols];
                            for (int n = 0; n < Resources.cols; n++) {
                                blocks[j][n] = new Cell(j, n, savedTypes[pos++]);
                                if (blocks[j][n].getStage() == 16) {
                                    int idx = Math.abs(new Random().nextInt() % blockTypes.length);
                                    blocks[j][n].setLevel(blockTypes[idx]);
                                } else {
                                    blocks[j][n].init();
                                }
                                loadPercent = (byte) (generator + (100 - generator) * (j * Resources.cols + n + 1) / (Resources.rows * Resources.cols));
                            }
                        }
                    }
                    loadPercent = 100;
                    loadingInProgress = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Starts the effect of a special tile under the cursor. Codes 11, 12 and 13 only set
     * pendingMove, lift the cell and place an arrow, and drawPlaying then carries out the clear
     * frame by frame. Codes 16 and 18 finish here. Any other code does nothing.
     */
    private void applyPendingMove(byte moveType) {

        switch (moveType) {

            case 11: { // 清除周围3x3
                pendingMove = moveType;

                // Puts the special cell into state 0. drawPlaying waits for it to report state 1
                // (frame 10 for code 11) before it treats the move as active.
                blocks[cursorRow][cursorCol].setStartY((short) -Resources.tileSize);
                blocks[cursorRow][cursorCol].setState(0);

                // 箭头状态

                arrowRight.setPosX(
                        (short) (Resources.offsetX + (Resources.tileSize) * cursorCol
                                + (Resources.tileSize >> 1) + 3));
                // The arrow sits at the centre of the cursor column, 3 px inside the bottom of the
                // cursor row.
                arrowRight.setPosY((short) (Resources.offsetY + (Resources.tileSize) * (cursorRow + 1)
                        - 3));
                arrowRight.setAnimation(0);
                // Clearing the finished flag makes drawPlaying's isFinished check wait for this
                // run of the animation.
                arrowRight.setFinished(false);
                break;
            }
            case 12: { // 清除整行
                pendingMove = moveType;

                blocks[cursorRow][cursorCol].setStartY((short) -Resources.tileSize);
                blocks[cursorRow][cursorCol].setState(0);

                // 箭头状态

                arrowLeft.setPosX(
                        (short) (Resources.offsetX - (Resources.tileSize >> 1)
                                - 3));
                // arrowLeft starts half a tile plus 3 px left of the board, on the cursor row, and
                // drawPlaying moves it 3 px right each frame.
                arrowLeft.setPosY((short) (Resources.offsetY + (Resources.tileSize) * (cursorRow + 1)
                        - 3));
                arrowLeft.setAnimation(0);
                break;
            }
            case 13: { // 清除整列
                pendingMove = moveType;

                blocks[cursorRow][cursorCol].setStartY((short) -Resources.tileSize);
                blocks[cursorRow][cursorCol].setState(0);

                // 箭头状态

                arrowDown.setPosX(
                        (short) (Resources.offsetX + (Resources.tileSize) * cursorCol
                                + (Resources.tileSize >> 1) + 3));
                // arrowDown starts one row below the board in the cursor column and climbs 3 px
                // each frame.
                arrowDown.setPosY((short) (Resources.offsetY + (Resources.tileSize) * (Resources.rows + 1)
                        - 3));
                arrowDown.setAnimation(0);
                break;

            }
            case 16: { // 清除同色方块
                // Clears every cell whose stage equals the special tile's saved colour, plus the
                // tile itself. In each column, kept cells are appended to temp and cleared ones
                // are inserted at the front. With rows 2 and 5 cleared, temp becomes 5, 2, 0, 1,
                // 3, 4. Only rows 0 to 5 are rewritten, so the cleared cells move to the top and
                // rows 6 and 7 stay.
                byte c = blocks[cursorRow][cursorCol].getSavedStage();

                for (int j = 0; j < Resources.cols; j++) {
                    Vector temp = new Vector();
                    int topRowIndex = -1;

                    int tile = 0;
                    for (int i1 = 0; i1 < Resources.rows; i1++) {
                        Cell currentTile = blocks[i1][j];
                        if (currentTile.getStage() != c && !(i1 == cursorRow && j == cursorCol)) {
                            temp.addElement(currentTile);
                            continue;
                        }

                        topRowIndex = i1;

                        // The new colour index is deterministic: a Random seeded with row + stage,
                        // multiplied by column + stage, taken modulo the table length.
                        int newStage = blockTypes[Math.abs((j + currentTile.getStage())
                                * new Random(i1 + currentTile.getStage()).nextInt() % blockTypes.length)];

                        tile++;
                        temp.insertElementAt(currentTile, 0);

                        currentTile.setNextStage((byte) newStage);

                        // Each further cleared cell in the column starts one tile higher: -T, -2T
                        // and so on.
                        currentTile.setStartY((short) (-tile * (Resources.tileSize)));

                        currentTile.setState(0);

                        // The activated tile has stage 16, not c, so it is moved and recoloured
                        // but not counted or scored.
                        if (currentTile.getStage() == c) {
                            int stage = currentTile.getStage();
                            int count = typeCounters[stage].getStartX();

                            count++;

                            // Counts stop at 999, which keeps the HUD number to three digits.
                            if (count > 999) {
                                count = 999;
                            }
                            typeCounters[stage].setStartX((short) count);
                            score += 10;

                            // These two checks repeat after every scoring step. The first enables
                            // score tiles once score reaches 4000, and the second switches the
                            // bonus pool to 0 to 6 above 8000. The length test makes the switch
                            // happen once.
                            if (scoreBonusInterval == 0) {
                                if (score >= 4000) {
                                    scoreBonusInterval = 25;
                                }
                            }
                            if (bonusTypes.length != 7 && score > 8000) {
                                byte[] offsetTiles = new byte[]{0, 1, 2, 3, 4, 5, 6};
                                bonusTypes = offsetTiles;
                            }
                        }
                    }
                    // 把列元素刷新
                    if (topRowIndex != -1) {
                        // Adds every moved cell, including the activated tile. The single
                        // decrement after the loop takes that one back out.
                        moveCount += tile;

                        for (int i = 0; i <= topRowIndex; i++) {

                            Cell tile2 = (Cell) temp.elementAt(i);

                            tile2.setTileY((byte) i);

                            blocks[i][j] = tile2;
                        }
                    }
                }
                moveCount--;

                // boardChanged routes paint to the match pass. The other two flags stay false
                // until drawBoard sees the cells come to rest.
                boardChanged = true;
                needsMatchCheck = false;
                boardSettled = false;
                break;
            }

            // Replaces the whole grid with a random layout, seeded from the frame counter. The
            // score and counters are kept. If reading fails, the rows built so far stay and the
            // error is only printed.
            case 18: { // 重新随机关卡
                try {
                    // 载入新关卡
                    levelIndex = (byte) (Math
                            .abs(new Random(Resources.frameCounter).nextInt()) % levelCount);
                    DataInputStream dis = new DataInputStream(
                            getClass().getResourceAsStream("/infinite_1_1" + levelIndex));

                    for (int i = 0; i < Resources.rows; i++) {
                        blocks[i] = new Cell[Resources.cols];
                        for (int j = 0; j < Resources.cols; j++) {
                            blocks[i][j] = new Cell(i, j, dis.readByte());

                            if (blocks[i][j].getStage() == 16) {
                                int idx = Math.abs(new Random().nextInt() % blockTypes.length);
                                blocks[i][j].setLevel(blockTypes[idx]);
                            } else {
                                blocks[i][j].init();
                            }
                        }
                    }
                    dis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * Draws the frame while a row, column or 3x3 clear is in progress. paint calls it in place of
     * its normal path, so no input, matching or effects run until the move sets pendingMove back
     * to -1. Ending a move also sets gravityApplied and boardChanged, and clears needsMatchCheck,
     * so paint resumes with a match check.
     */
    private void drawPlaying(Graphics g) {
        // 绘制背景
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

         // 绘制人物
        leftSprite.render(g);

        rightSprite.render(g);

        // 绘制分数
        g.drawRegion(panelImage, 84,
                31,
                68, 25, 0,
                Resources.screenWidth >> 1,
                0, Graphics.TOP | Graphics.HCENTER);
        char[] scoreText = String.valueOf(score).toCharArray();
        int digitWidth = 8;
        int digitsTotalWidth = scoreText.length * digitWidth;
        int digitStartX = 3 + ((Resources.screenWidth - digitsTotalWidth) >> 1);
        for (int i = 0; i < scoreText.length; i++) {
            int digit = scoreText[i] - '0';
            g.drawRegion(digitImage,
                    digit * digitWidth, 0,
                    digitWidth, 11,
                    0,
                    digitStartX + i * digitWidth,
                    13, Graphics.HCENTER | Graphics.VCENTER);
        }

        g.drawRegion(panelImage, 0,
                1,
                84,
                30, 0,
                0,
                1, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(panelImage, 0,
                69,
                55,
                9, 0,
                27,
                4, Graphics.TOP | Graphics.LEFT);

        g.drawRegion(panelImage, 0, 40, 84, 28, 0, Resources.screenWidth, 0, Graphics.TOP | Graphics.RIGHT);

        int elapsed = 55;
        // The source starts at 0 here, unlike in drawLaunching, but with elapsed fixed at 55 both
        // draw the full strip.
        g.drawRegion(panelImage, 0, 31, elapsed, 9, 0, Resources.screenWidth - 84 + 2 + 55 - elapsed, 4, Graphics.TOP | Graphics.LEFT);

        // 绘制道具计数器
        Resources.drawPlateBackground(g);

        g.drawImage(hudImage, 0, 86, Graphics.TOP | Graphics.LEFT);

        // 渲染方块计数
        for (int i = 0; i < typeCounters.length; i++) {
            if (typeCounters[i] != null) {
                typeCounters[i].render(g);

                char[] countText = String.valueOf(typeCounters[i].getStartX()).toCharArray();
                int scaleW = 7;


                int amountX = typeCounters[i].getPosX() + 27 - 2;
                int amountY = typeCounters[i].getPosY() + (Resources.tileSize >> 1);
                g.drawRegion(smallDigitImage, 0, 0,
                        scaleW, 7, 0, amountX, amountY, Graphics.HCENTER | Graphics.VCENTER);
                for (int j = 0; j < countText.length; j++) {
                    // 图片第一格不是数字，数字从第二格开始
                    int digit = countText[j] - 47;
                    g.drawRegion(smallDigitImage, digit * (scaleW), 0,
                            scaleW, 7, 0, amountX + (j + 1) * (scaleW),
                            amountY, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }


        // 绘制进度条
        g.drawRegion(scoreBarImage, 0, 7, 189, 21, 0, 51, 279, Graphics.TOP | Graphics.LEFT);
        int sum2 = 175;
        g.drawRegion(scoreBarImage, 0,
                0,
                sum2,
                7, 0, 57, 286, Graphics.TOP | Graphics.LEFT);
        if(Resources.frameCounter%10<5) {
            g.drawImage(timerIcon, 56 + sum2, 277, Graphics.TOP | Graphics.LEFT);
        }else {
            g.drawImage(timerIcon, 56 + sum2, 277, Graphics.TOP | Graphics.LEFT);
        }

        g.drawRegion(panelImage, 84, 0, 58, 27, 0, 0, Resources.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
        g.drawRegion(panelImage, 84, 0, 58, 27, 0, Resources.screenWidth, Resources.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);

        g.drawRegion(navImage, 17, 0,
                17, 17, 0, 29, Resources.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
        g.drawRegion(navImage, 0, 0,
                17, 17, 0, Resources.screenWidth - 29, Resources.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);

        // 绘制方块
        drawBoard();

        // Row clear. Once the activated cell reports state 1 it is marked -1, and from then on the
        // board shakes and the arrow travels.
        if (pendingMove == 12) { // 整行消除
            int swingX = 0;
            if (blocks[cursorRow][cursorCol].getState() == 1) {
                blocks[cursorRow][cursorCol].setState(-1);
            }
            if (blocks[cursorRow][cursorCol].getState() == -1) {
                // nextInt() % 2 is -1, 0 or 1, so the shake moves the board up to one pixel each
                // way.
                swingX = (new Random().nextInt() % 2);
            }

            // 绘制激活方块
            g.drawImage(boardImage, Resources.offsetX + swingX,
                    Resources.offsetY + swingX, Graphics.TOP | Graphics.LEFT);
            if (blocks[cursorRow][cursorCol].getState() == -1) { // 绘制激活精灵
                arrowLeft.render(g);

                // The arrow moves 3 px per frame, and pos is the column under its centre. With T =
                // 24 and offsetX = 10, the arrow starts at x = -5, which gives pos -1 under Java's
                // truncating division, and it reaches column 0 at x = 25.
                arrowLeft.setPosX((short) (arrowLeft.getPosX() + 3));
                // 精灵位置
                int pos = (arrowLeft.getPosX() - Resources.offsetX - 3
                        - (Resources.tileSize >> 1)) / Resources.tileSize;

                // Each cell the arrow passes is lifted one tile above the board.
                if ((pos >= 0 && pos < Resources.cols)) {
                    blocks[cursorRow][pos].setPosY((short) -Resources.tileSize);

                }
                // Once the arrow has passed the last column, the rows above the cursor row move
                // down one slot, the cleared row gets tileY 0 and new colours, and the column
                // rotation below moves each cleared cell to row 0.
                if ((pos >= Resources.cols)) { // 箭头走完整行
                    for (int i = 0; i < cursorRow; i++) { // 不包括该行
                        for (int j = 0; j < Resources.cols; j++) { // 下放
                            blocks[i][j].setTileY((byte) (blocks[i][j].getTileY() + 1));
                            blocks[i][j].setState((byte) 1);
                        }
                    }
                    // 消除的个数
                    int sum = 0;
                    // Only stages below 10 are counted and scored, but every cell in the row,
                    // special ones included, is recoloured and moved.
                    for (int j = 0; j < Resources.cols; j++) { // 置0
                        blocks[cursorRow][j].setTileY((byte) 0);
                        blocks[cursorRow][j].setState((byte) 1);


                        // 个数操作 收集次数
                        if (blocks[cursorRow][j].getStage() < 10) {
                            sum++; // 消除个数
                            int stage = blocks[cursorRow][j].getStage();
                            int count = typeCounters[stage].getStartX();


                            count++;

                            if (count > 999) { // 限制
                                count = 999;
                            }
                            typeCounters[stage].setStartX((short) count);

                        }

                        // 设置新方块
                        int newStage = blockTypes[Math.abs(j * new Random(j).nextInt()
                                % blockTypes.length)];

                        // Seeding Random with the column makes the colour per column repeatable.
                        // In column 0 the product is 0, so it takes blockTypes[0].
                        blocks[cursorRow][j].setStage((byte) newStage);
                    }

                    // 数量和分数更新
                    moveCount += sum; // 移动次数更新
                    // Scores 10 per counted block. The thresholds below are the same as everywhere
                    // else a score is added.
                    score += (sum) * 10;

                    if (scoreBonusInterval == 0) {
                        if (score >= 4000) {
                            scoreBonusInterval = 25;
                        }
                    }
                    if (bonusTypes.length != 7 && score > 8000) {
                        byte[] offsetTiles = new byte[]{0, 1, 2, 3, 4, 5, 6};
                        bonusTypes = offsetTiles;
                    }
                    // 把该行移到顶部

                    for (int j = 0; j < Resources.cols; j++) {
                        // Rotates rows 0 to cursorRow in each column down by one so the cleared
                        // cell ends up on top. With cursorRow 2, the order a, b, c becomes c, a,
                        // b.
                        Cell ss = blocks[cursorRow][j];
                        for (int i = 0; i <= (cursorRow); i++) {
                            Cell tile = blocks[i][j];
                            blocks[i][j] = ss;
                            ss = tile;
                        }
                    }

                    // Ending the move returns paint to its normal path. gravityApplied stops
                    // paint's settle pass from overriding the states just set, and boardChanged
                    // triggers the match check.
                    pendingMove = -1; // 操作完毕

                    gravityApplied = true;
                    needsMatchCheck = false;
                    boardChanged = true; // 进入消除检查
                }
            }
        } else if (pendingMove == 13) { // 整列消除
            // Column clear. It works like the row clear, but the arrow climbs and the cells of the
            // cursor column are lifted.
            int swingX = 0;
            if (blocks[cursorRow][cursorCol].getState() == 1) {
                blocks[cursorRow][cursorCol].setState(-1);
            }
            if (blocks[cursorRow][cursorCol].getState() == -1) {
                swingX = (new Random().nextInt() % 2);
            }
            // 绘制激活方块
            g.drawImage(boardImage, Resources.offsetX + swingX,
                    Resources.offsetY + swingX, Graphics.TOP | Graphics.LEFT);
            if (blocks[cursorRow][cursorCol].getState() == -1) {
                // 绘制激活精灵
                arrowDown.render(g);

                arrowDown.setPosY((short) (arrowDown.getPosY() - 3));
                // 方块位置
                int pos = (arrowDown.getPosY() - Resources.offsetY - 3
                        - (Resources.tileSize >> 1)) / Resources.tileSize;

                // A lifted cell in row pos is placed rows - pos tiles up. The bottom row goes one
                // tile above and row 0 goes a full board height above, so the column refills in
                // order.
                if ((pos >= 0 && pos < Resources.rows)) {
                    blocks[pos][cursorCol].setPosY((short) (-Resources.tileSize * (Resources.rows - pos)));
                }
                // Once the arrow is above row 0, the whole column is counted, recoloured in place
                // and set to state 1. No reordering is needed because every cell in the column is
                // replaced.
                if ((pos < 0)) { // 置空
                    int fre = 0;
                    for (int j = 0; j < Resources.rows; j++) { // 置0
                        blocks[j][cursorCol].setState((byte) 1);

                        // 个数操作 收集次数
                        if (blocks[j][cursorCol].getStage() < 10) {
                            fre++;
                            int stage = blocks[j][cursorCol].getStage();

                            int count = typeCounters[stage].getStartX();

                            count++;

                            if (count > 999) { // 限制
                                count = 999;
                            }
                            typeCounters[stage].setStartX((short) count);

                        }
                        // 设置新方块
                        int newStage = blockTypes[Math.abs(j * new Random(j).nextInt()
                                % blockTypes.length)];
                        blocks[j][cursorCol].setStage((byte) newStage);
                    }
                    moveCount += fre;
                    score += fre * 10;

                    if (scoreBonusInterval == 0) {
                        if (score >= 4000) {
                            scoreBonusInterval = 25;
                        }
                    }
                    if (bonusTypes.length != 7 && score > 8000) {
                        byte[] offsetTiles = new byte[]{0, 1, 2, 3, 4, 5, 6};
                        bonusTypes = offsetTiles;
                    }
                    pendingMove = -1;

                    gravityApplied = true;
                    needsMatchCheck = false;
                    boardChanged = true;
                }
            }
        } else if (pendingMove == 11) { // 周围3x3消除
            // 3x3 clear. It starts when the activated cell's frame reaches 10: the cell is marked
            // -1 and shows its saved colour frame while arrowRight plays.
            int swingX = 0;

            if (blocks[cursorRow][cursorCol].getFrame() == 10) {
                blocks[cursorRow][cursorCol].setState(-1);
                blocks[cursorRow][cursorCol].setFrame(0);
                blocks[cursorRow][cursorCol].setFrame(blocks[cursorRow][cursorCol].getSavedStage());
            }
            if (blocks[cursorRow][cursorCol].getState() == -1) {
                swingX = (new Random().nextInt() % 2);
            }

            // 绘制激活方块
            g.drawImage(boardImage, Resources.offsetX + swingX,
                    Resources.offsetY + swingX, Graphics.TOP | Graphics.LEFT);
            if (blocks[cursorRow][cursorCol].getState() == -1) {
                // 绘制激活精灵
                arrowRight.render(g);

                // At frame 9 of the arrow, every cell in the clamped 3x3 block is lifted, stacked
                // by how far it sits below the block's top row.
                if (arrowRight.getFrame() == 9) {

                    // Clamping at the board edges shrinks the block. A cursor at a corner clears
                    // only 2x2.
                    int left = cursorCol - 1;
                    if (left < 0) left = 0;

                    int right = cursorCol + 1;
                    if (right >= Resources.cols) right = Resources.cols - 1;

                    int up = cursorRow - 1;
                    if (up < 0) up = 0;

                    int down = cursorRow + 1;
                    if (down >= Resources.rows) down = Resources.rows - 1;
                    for (int y = up; y <= down; y++) {
                        for (int x = left; x <= right; x++) {
                            blocks[y][x].setPosY((short) (-(y - up + 1) * Resources.tileSize));
                        }
                    }
                }
                // Counting, scoring and refilling wait for the arrow animation to finish.
                // applyPendingMove cleared the finished flag before the animation started.
                if (arrowRight.isFinished()) {
                    int firstCol = cursorCol - 1;
                    if (firstCol < 0) firstCol = 0;

                    int lastCol = cursorCol + 1;
                    if (lastCol >= Resources.cols) lastCol = Resources.cols - 1;

                    int firstRow = cursorRow - 1;
                    if (firstRow < 0) firstRow = 0;

                    int lastRow = cursorRow + 1;
                    if (lastRow >= Resources.rows) lastRow = Resources.rows - 1;
                    for (int y = firstRow; y <= lastRow; y++) {
                        for (int x = firstCol; x <= lastCol; x++) {
                            if (blocks[y][x].getStage() < 10) {
                                // 个数操作 收集次数
                                int stage = blocks[y][x].getStage();
                                int count = typeCounters[stage].getStartX();
                                count++;
                                // 溢出处理
                                if (count > 999) { // 限制
                                    count = 999;
                                }
                                typeCounters[stage].setStartX((short) count);
                                moveCount++;
                                score += 10;

                                if (scoreBonusInterval == 0) {
                                    if (score >= 4000) {
                                        scoreBonusInterval = 25;
                                    }
                                }
                                if (bonusTypes.length != 7 && score > 8000) {
                                    byte[] offsetTiles = new byte[]{0, 1, 2, 3, 4, 5, 6};
                                    bonusTypes = offsetTiles;
                                }
                            }
                        }
                    }

                    // 整体下落
                    for (int i = firstCol; i <= lastCol; i++) {

                        // For each affected column, rows 0..lastRow are rebuilt. The first
                        // (lastRow-firstRow+1) rows get new colours and the rest take the tiles that
                        // were above the cleared block. For example, with rows 2..4 cleared, temp
                        // has 5 entries: 3 new, then old rows 0 and 1.
                        byte[] temp = new byte[1 + lastRow];
                        // Each affected column is rebuilt from row 0 to lastRow, where k = lastRow
                        // - firstRow + 1 is the cleared height.
                        for (int j = 0; j < temp.length; j++) {
                            if (j < (lastRow - firstRow + 1)) {
                                // New colours come from a Random seeded with the old stage shifted
                                // left 10, mixed with the row and column.
                                temp[j] = blockTypes[Math.abs((j + i + blocks[j][i].getStage())
                                        * new Random(blocks[j][i].getStage() << 10).nextInt() % blockTypes.length)];
                            } else {
                                temp[j] = blocks[j - lastRow + firstRow - 1][i].getStage();
                            }
                        }


                        for (int j = 0; j < temp.length; j++) {
                            blocks[j][i].setStage(temp[j]);
                            blocks[j][i].setTileY((byte) j);
                            // Cell j starts with posY (j - k) * T, which is k tiles above j * T,
                            // so the whole stretch from row 0 to lastRow appears to fall by the
                            // cleared height. With k = 3, row 0 starts at -3T.
                            blocks[j][i].setPosY((short) ((j - lastRow + firstRow - 1) * Resources.tileSize));

                            blocks[j][i].setState((byte) 1);
                        }
                    }

                    pendingMove = -1;

                    gravityApplied = true;
                    needsMatchCheck = false;
                    boardChanged = true;
                }
            }
        }
    }

    // === 渲染 ===
    public void paint(Graphics g) {

        // Frame dispatch: a pending special move goes to drawPlaying, game over goes to
        // drawLaunching, loading shows the progress screen, and everything else draws a normal
        // frame and advances the game.
        if (pendingMove != -1) {
            drawPlaying(g);
            return;
        }

        if (launched) {
            drawLaunching(g);
            return;
        }
        // 加载画面
        if (loadingInProgress || showingLoadScreen) {
            // The target advances 36 px for each full 25 percent: 0, 36, 72, 108 and 144 px past
            // the start. At 60 percent, 60 / 25 = 2, so the target is 72.
            int targetBarX = (Resources.screenWidth >> 1)
                    - 68 + ((loadPercent / 25) << 2) * 9;

            // Maps the bar's travel to a sprite frame from 1 to 16. At 72 px, 72 * 16 / 152 = 7,
            // which gives frame 8. At 144 px the result is 15, which gives frame 16.
            int pct = (loadingBarX - ((Resources.screenWidth >> 1) - 68)) << 4;
            pct /= 152; // 68*2+16=152

            loadingLabel.setFrame(1 + pct);
            loadingLabel.render(g);
            if (loadingBarX < targetBarX) {
                loadingBarX++;
            }
            loadingText.setPosX(loadingBarX);
            loadingText.render(g);

            loadingIcon.render(g);
            // The loading screen ends only when the bar has reached the 100 percent target and
            // loading is complete, which also stops the loading audio.
            if (loadingBarX >= targetBarX && loadPercent == 100) {
                showingLoadScreen = false;
                AudioManager.stop();
            }

            // Keys pressed during loading are dropped so they do not act on the first playable
            // frame.
            GameCanvas.keysPressed = 0;
            return;
        }

        // Runs once after loading: the loading sprites and their cached images are released.
        if (loadingLabel != null) {
            loadingLabel = null;
            loadingText = null;
            Resources.imageCache.remove("loading");
            Resources.imageCache.remove("e10");
            Resources.imageCache.remove("p19");
            Resources.imageCache.remove("UIlood");
        }

        // 绘制背景
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        g.drawRegion(panelImage, 84,
                31,
                68, 25, 0,
                Resources.screenWidth >> 1,
                0, Graphics.TOP | Graphics.HCENTER);
        char[] scoreText = String.valueOf(score).toCharArray();
        int digitWidth = 8;
        int digitsTotalWidth = scoreText.length * digitWidth;
        int digitStartX = 3 + ((Resources.screenWidth - digitsTotalWidth) >> 1);
        for (int i = 0; i < scoreText.length; i++) {
            int digit = scoreText[i] - '0';
            g.drawRegion(digitImage,
                    digit * digitWidth, 0,
                    digitWidth, 11,
                    0,
                    digitStartX + i * digitWidth,
                    13, Graphics.HCENTER | Graphics.VCENTER);
        }
        g.drawRegion(panelImage, 0,
                1,
                84,
                30, 0,
                0,
                1, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(panelImage, 0,
                69,
                55,
                9, 0,
                27,
                4, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(panelImage, 0, 40, 84, 28, 0, Resources.screenWidth, 0, Graphics.TOP | Graphics.RIGHT);

        int elapsed = 55;
        g.drawRegion(panelImage, 0, 31, elapsed, 9, 0, Resources.screenWidth - 84 + 2, 4, Graphics.TOP | Graphics.LEFT);
        // 定时切换提示方块
        for (int i = 0; i < 3; i++) {
            // At frame counts 25, 50 and 75 modulo 100, hint slot 0, 1 or 2 moves. The old cell is
            // reset to mode 0, and a new random index from 0 to 63 is picked that differs from the
            // old one and whose cell is in mode 0.
            if (Resources.frameCounter % 100 == 25 * (i + 1)) {
                blocks[hintCells[i] / Resources.cols][hintCells[i] % Resources.rows].setMode((byte) 0);
                int n = Math.abs(new Random().nextInt() % 64);
                Cell tile = blocks[n / Resources.cols][n % Resources.rows];
                while (hintCells[i] == n || tile.getMode() != 0) {
                    n = Math.abs(new Random().nextInt() % 64);
                    tile = blocks[n / Resources.cols][n % Resources.rows];
                }

                tile.setMode((byte) 1);
                hintCells[i] = (byte) n;
            }
        }
        leftSprite.render(g);
        // The bonus effect is handed over at frame 5 of the left sprite's animation 1, and the
        // sprite then returns to its idle animation.
        if (bonusEffect != null) {
            if (leftSprite.getAnimation() == 1
                    && leftSprite.getFrame() == 5) {
                bonusEffects.addElement(bonusEffect);
                leftSprite.setAnimation(0);
                leftSprite.setFinished(false);
                bonusEffect = null;
            }
        }
        rightSprite.render(g);

        // 添加得分效果
        if (scoreEffect != null) {
            // The score effect is added at frame 2, and the right sprite resets at frame 5.
            if (rightSprite.getAnimation() == 1
                    && rightSprite.getFrame() == 2) {
                scoreEffects.addElement(scoreEffect);
            }
            if (rightSprite.getAnimation() == 1
                    && rightSprite.getFrame() == 5) {

                rightSprite.setAnimation(0);
                rightSprite.setFinished(false);
                scoreEffect = null;
            }
        }
        int i = 0;
        // The index advances only when nothing is removed, so removing a finished effect does not
        // skip the next one.
        while (i < bonusEffects.size()) {
            SlidingEffect effect = (SlidingEffect) bonusEffects
                    .elementAt(i);
            effect.render(g);
            if (effect.isDone()) {
                // 销毁
                bonusEffects.removeElementAt(i);
            } else {
                i++;
            }
        }

        i = 0;
        while (i < scoreEffects.size()) {
            IntroSprite effect = (IntroSprite) scoreEffects.elementAt(i);
            effect.render(g);
            if (effect.isDone()) {
                // 销毁
                scoreEffects.removeElementAt(i);
            } else {
                i++;
            }
        }


        // 绘制道具计数器
        Resources.drawPlateBackground(g);

        g.drawImage(hudImage, 0, Resources.offsetY - 11, Graphics.TOP | Graphics.LEFT);

        // 渲染方块计数
        for (i = 0; i < typeCounters.length; i++) {
            if (typeCounters[i] != null) {
                typeCounters[i].render(g);

                char[] countText = String.valueOf(typeCounters[i].getStartX()).toCharArray();
                int scaleW = 7;


                int amountX = typeCounters[i].getPosX() + 27 - 2;
                int amountY = typeCounters[i].getPosY() + (Resources.tileSize >> 1);
                g.drawRegion(smallDigitImage, 0, 0,
                        scaleW, 7, 0, amountX, amountY, Graphics.HCENTER | Graphics.VCENTER);
                for (int j = 0; j < countText.length; j++) {
                    // 图片第一格不是数字，数字从第二格开始
                    int digit = countText[j] - 47;
                    g.drawRegion(smallDigitImage, digit * (scaleW), 0,
                            scaleW, 7, 0, amountX + (j + 1) * (scaleW),
                            amountY, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }

        // 方块
        if (!startMessageShown && !endMessageShown) {
            // drawBoard also refreshes boardSettled and needsMatchCheck. While a start or end
            // message is up, neither the board image nor those flags change.
            drawBoard();
        }
        g.drawImage(boardImage, Resources.offsetX, Resources.offsetY, Graphics.TOP | Graphics.LEFT);

        // 绘制进度条
        g.drawRegion(scoreBarImage, 0, 7, 189, 21, 0, 51, Resources.offsetY + 182, Graphics.TOP | Graphics.LEFT);
        // The bar width is fixed at 175, and the timer icon sits at its right end.
        int sum = 175;
        g.drawRegion(scoreBarImage, 0,
                0,
                sum, 7, 0, 57, Resources.offsetY + 182 + 5 + 2, Graphics.TOP | Graphics.LEFT);
        if(Resources.frameCounter%10<5) {
            g.drawImage(timerIcon, 56 + sum, -2 + (Resources.offsetY + 182), Graphics.TOP | Graphics.LEFT);
        }else {
            g.drawImage(timerIcon, 56 + sum, -2 + (Resources.offsetY + 182), Graphics.TOP | Graphics.LEFT);
        }
        g.drawRegion(panelImage, 84, 0, 58, 27, 0, 0, Resources.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
        g.drawRegion(navImage, 17, 0,
                17, 17, 0, 29, Resources.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);

        // 显示消息
        if (showingMessage || startMessageShown || endMessageShown) {

            drawMessages(g);
        }

        // Input is read only when the board is idle: no pending change, no swap, not game over and
        // no message. Otherwise the match and settle logic below runs.
        if (!boardChanged && swapState == -1 && !launched && !showingMessage) {
            // 空闲时处理按键
            if (!startMessageShown && !endMessageShown) {
                handleInput();
            }
        } else if (!showingMessage) {
            // 是否需要匹配检查
            if (needsMatchCheck && swapState == -1) {
                // The board is at rest and no swap is running. If nothing matches and
                // isBoardStable finds no useful swap, game over starts. Either way with no match,
                // the flags return to idle so input resumes. When matches are found, boardChanged
                // stays set and the loop waits for the next rest.
                boolean matched = clearMatches();
                if (!matched) {
                    // 没有可移动的方块时游戏结束
                    if (isBoardStable()) {
                        launched = true;
                        phase = 1;
                        leftSprite.setAnimation(2);
                        rightSprite.setAnimation(0);
                        // Places the polar centre 4/3 of a screen width below the sprite, with an
                        // equal radius, so at angle 270 the path starts at the sprite's position.
                        // On a 240 px screen both distances are 320.
                        launchX = leftSprite.getPosX();
                        launchY = (short) (leftSprite.getPosY() + Resources.screenWidth + (Resources.screenWidth / 3));
                        fallDistance = (short) (launchY - leftSprite.getPosY());
                        resetSprites();
                    }
                    swapState = -1;
                    cellSelected = false;
                    boardChanged = false;
                    boardSettled = false;
                    gravityApplied = false;
                } else {

                    boardSettled = false;
                    gravityApplied = false;
                    needsMatchCheck = false;
                }
            }
            // Once no cell is in state 0 after a swap or clear, every cell is set to state 1 once.
            // gravityApplied blocks a repeat until the next match check resets it.
            if (swapState == -1 && boardSettled && !gravityApplied) {
                for (int row = 0; row < Resources.rows; row++) {
                    for (int col = 0; col < Resources.cols; col++) {
                        blocks[row][col].setState((byte) 1);
                    }
                }
                gravityApplied = true;
            }
        }

        // 打开菜单
        if ((GameCanvas.keysPressed & 0x8000) != 0) {
            // Key bit 0x8000 opens the menu, which is given this stage.
            GameCanvas.setScreen(
                    new MainMenu(this));
        }
        // Keys are consumed every frame, so a press that nothing handled does not carry over.
        GameCanvas.keysPressed = 0;
    }



    /**
     * Saves the score, the type counters and the grid (stage values) to RMS
     * record 3 and updates the high score in record 4.
     */
    public void saveRecord() {

        // Nothing is saved for a zero score or after game over.
        if (score <= 0 || launched) {
            return;
        }
        try {
            RecordStore rs = RecordStore.openRecordStore("match1", true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Record 3 holds an int score, seven short counts and rows * cols stage bytes in
            // row-major order, the order the restoring constructor reads. The record must already
            // exist for setRecord to succeed.
            dos.writeInt(score);

            for (int i = 0; i < this.typeCounters.length; i++) {
                dos.writeShort(this.typeCounters[i].getStartX());
            }
            for (int i = 0; i < Resources.rows; i++) {
                for (int j = 0; j < Resources.cols; j++) {
                    dos.writeByte(blocks[i][j].getStage());
                }
            }
            byte[] rec = baos.toByteArray();
            rs.setRecord(3, rec, 0, rec.length);

            dos.close();
            dos = null;

            // Record 4 holds three ints. The first two are copied unchanged, and the third, the
            // best score, is replaced by the current score.
            byte[] data = rs.getRecord(4);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            ByteArrayOutputStream recBaos = new ByteArrayOutputStream();
            DataOutputStream recDos = new DataOutputStream(recBaos);
            recDos.writeInt(dis.readInt());
            recDos.writeInt(dis.readInt());
            int highScore = dis.readInt();
            recDos.writeInt(score);
            // Record 4 is rewritten only when the current score beats the stored best. Any RMS or
            // stream error, including a missing record, is ignored.
            if (score > highScore) {
                byte[] recData = recBaos.toByteArray();
                rs.setRecord(4, recData, 0, recData.length);
            }

            dis.close();
            recDos.close();

            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // === 核心方块逻辑 ===
    /**
     * Starts the shake animation on all blocks.
     */
    private void resetSprites() {
        // Every cell starts shaking. paint calls this when game over begins.
        for (int i = 0; i < Resources.rows; i++) {
            for (int j = 0; j < Resources.cols; j++) {
                blocks[i][j].startShake();
            }
        }
    }

    /**
     * Each key mask combines two bits, both mapped to the same action. Without a selection, keys
     * move the cursor with wrap-around, and select either marks the cell or activates a special
     * one. With a selection, direction keys start a swap and select cancels it. Only one direction
     * is handled per call, and each handled mask is cleared.
     */
    private void handleInput() {
        if (!cellSelected) {
            // === 上移光标 ===
            if ((GameCanvas.keysPressed & 0x404) != 0) {
                cursorRow--;
                if (cursorRow < 0) {
                    cursorRow = (byte) (Resources.rows - 1);
                }
                GameCanvas.keysPressed &= ~0x404;
            }
            // === 下移光标 ===
            else if ((GameCanvas.keysPressed & 0x900) != 0) {
                cursorRow++;
                if (cursorRow >= Resources.rows) {
                    cursorRow = 0;
                }
                GameCanvas.keysPressed &= ~0x900;
            }
            // === 左移光标 ===
            else if ((GameCanvas.keysPressed & 0x1010) != 0) {
                cursorCol--;
                if (cursorCol < 0) {
                    cursorCol = (byte) (Resources.cols - 1);
                }
                GameCanvas.keysPressed &= ~0x1010;
            }
            // === 右移光标 ===
            else if ((GameCanvas.keysPressed & 0x2040) != 0) {
                cursorCol++;
                if (cursorCol >= Resources.cols) {
                    cursorCol = 0;
                }
                GameCanvas.keysPressed &= ~0x2040;
            }

            // === 选择方块 ===
            if ((GameCanvas.keysPressed & 0x4020) != 0) {
                // Stages below 10 can be selected for swapping, stages above 10 trigger their
                // move, and stage 10 does nothing.
                byte selected = blocks[cursorRow][cursorCol].getStage();
                if (selected < 10) {
                    cellSelected = true;
                } else if (selected > 10) {
                    applyPendingMove(selected);
                }
                GameCanvas.keysPressed &= ~0x4020;
            }
        } else {
            // === 与上方交换 ===
            if ((GameCanvas.keysPressed & 0x404) != 0) {
                // A swap starts only inside the board, when no swap is running and the neighbour
                // is not stage 10. Both starting coordinates are recorded for animateSwap.
                if (cursorRow != 0 && swapState == -1
                        && blocks[cursorRow - 1][cursorCol]
                        .getStage() != 10) {
                    swapState = 0;
                    swapDirection = 0;
                    swapTargetA = blocks[cursorRow - 1][cursorCol]
                            .getPosY();
                    swapTargetB = blocks[cursorRow][cursorCol]
                            .getPosY();
                }
                GameCanvas.keysPressed &= ~0x404;
            }
            // === 与下方交换 ===
            else if ((GameCanvas.keysPressed & 0x900) != 0) {
                if (cursorRow != Resources.rows - 1 && swapState == -1
                        && blocks[cursorRow + 1][cursorCol]
                        .getStage() != 10) {
                    swapState = 0;
                    swapDirection = 2;
                    swapTargetA = blocks[cursorRow + 1][cursorCol]
                            .getPosY();
                    swapTargetB = blocks[cursorRow][cursorCol]
                            .getPosY();
                }
                GameCanvas.keysPressed &= ~0x900;
            }
            // === 向左交换 ===
            else if ((GameCanvas.keysPressed & 0x1010) != 0) {
                if (cursorCol != 0 && swapState == -1
                        && blocks[cursorRow][cursorCol - 1]
                        .getStage() != 10) {
                    swapState = 0;
                    swapDirection = 3;
                    swapTargetA = blocks[cursorRow][cursorCol - 1]
                            .getPosX();
                    swapTargetB = blocks[cursorRow][cursorCol]
                            .getPosX();
                }
                GameCanvas.keysPressed &= ~0x1010;
            }
            // === 向右交换 ===
            else if ((GameCanvas.keysPressed & 0x2040) != 0) {
                if (cursorCol != Resources.cols - 1 && swapState == -1
                        && blocks[cursorRow][cursorCol + 1]
                        .getStage() != 10) {
                    swapState = 0;
                    swapDirection = 1;
                    swapTargetA = blocks[cursorRow][cursorCol + 1]
                            .getPosX();
                    swapTargetB = blocks[cursorRow][cursorCol]
                            .getPosX();
                }
                GameCanvas.keysPressed &= ~0x2040;
            }

            // === 取消选择 ===
            if ((GameCanvas.keysPressed & 0x4020) != 0) {
                // Cancelling is ignored while a swap is animating, so the selection cannot drop in
                // mid-move.
                if (swapState == -1) {
                    cellSelected = false;
                }
                GameCanvas.keysPressed &= ~0x4020;
            }
        }
    }

    /**
     * Repaints the checkerboard, every cell and the cursor into the board image, and as a side
     * effect recomputes boardSettled and needsMatchCheck from the cell states. It also animates
     * stage-16 colours and drives animateSwap, so each caller advances those once per frame.
     */
    private void drawBoard() {
        boardSettled = true;
        needsMatchCheck = true;
        int x = 0;
        int y = 0;
        int h = tileImage.getHeight();
        int w = tileImage.getWidth();

        for (int i = 0; i < Resources.rows; i++) {
            for (int j = 0; j < Resources.cols; j++) {
                // Alternates the two halves of tileImage so neighbouring squares differ: the left
                // half where row + column is odd and the right half where it is even.
                if (i % 2 == 0) {
                    // 这一行从 0 列开始算奇数列
                    if ((j % 2) == 1) {
                        offGraphics.drawRegion(tileImage, 0, 0,
                                w >> 1, h, 0, x + j * Resources.tileSize, y + i * Resources.tileSize, Graphics.TOP | Graphics.LEFT);
                    } else {
                        offGraphics.drawRegion(tileImage, w >> 1, 0,
                                w >> 1, h, 0, x + j * Resources.tileSize, y + i * Resources.tileSize, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    if ((j % 2) == 1) {
                        offGraphics.drawRegion(tileImage, w >> 1, 0,
                                w >> 1, h, 0, x + j * Resources.tileSize, y + i * Resources.tileSize, Graphics.TOP | Graphics.LEFT);
                    } else {
                        offGraphics.drawRegion(tileImage, 0, 0,
                                w >> 1, h, 0, x + j * Resources.tileSize, y + i * Resources.tileSize, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }


        for (int i = 0; i < Resources.rows; i++) {

            for (int j = 0; j < Resources.cols; j++) {

                blocks[i][j].render(offGraphics);

                // Colour-cycling tiles change colour every second frame. The new colour is picked
                // from blockTypes, seeded by the frame counter and position, and retried until it
                // differs from the current saved colour.
                if (blocks[i][j].getStage() == 16) {
                    if (Resources.frameCounter % 2 == 0) {
                        // 变换颜色 防止重复

                        int idx = Math.abs(new Random(Resources.frameCounter + j + i + 1).nextInt()) % blockTypes.length;
                        byte c = blockTypes[idx];

                        int n = idx;
                        while (c == blocks[i][j].getSavedStage()) {
                            c = (byte) (c + 1);
                            n++;
                            // The resulting colour is always taken from blockTypes, in the fallback
                            // too.
                            c = blockTypes[Math.abs(c + j + i + 1 + new Random(c).nextInt()) % blockTypes.length];
                            if (c == blocks[i][j].getSavedStage()) {
                                c = blockTypes[n % blockTypes.length];
                            }
                        }

                        blocks[i][j].setLevel((int) c);
                    }
                }

                // A cell with a state of 0 or more is still active, which blocks the match check.
                // State 0 is the falling state, which also means the board is not settled.
                byte tileState = blocks[i][j].getState();
                if (tileState >= 0) {
                    needsMatchCheck = false;
                }
                if (tileState == 0) {
                    boardSettled = false; // 下落状态
                }
            }
        }

        int dx = cursorCol * Resources.tileSize;
        int dy = cursorRow * Resources.tileSize;

        offGraphics.setColor(0x568788);
        // The unselected cursor is four 11 px corner pieces, taken from source x 33, 22, 0 and 11,
        // placed on the cell's corners and pushed in and out by blinkPhase.
        if (cellSelected == false) {
            if (Resources.frameCounter % 2 == 0) {
                blinkPhase++;


                if (blinkPhase >= 2) {
                    blinkPhase = -1;
                }
            }
            offGraphics.drawRegion(cursorSprite, 33, 0,
                    11, 11, 0, dx + blinkPhase, dy + blinkPhase, Graphics.HCENTER | Graphics.VCENTER);
            offGraphics.drawRegion(cursorSprite, 22, 0,
                    11, 11, 0, dx + blinkPhase, dy - blinkPhase + Resources.tileSize, Graphics.HCENTER | Graphics.VCENTER);
            offGraphics.drawRegion(cursorSprite, 0, 0,
                    11, 11, 0, dx - blinkPhase + Resources.tileSize, dy + blinkPhase, Graphics.HCENTER | Graphics.VCENTER);
            offGraphics.drawRegion(cursorSprite, 11, 0,
                    11, 11, 0, dx - blinkPhase + Resources.tileSize,
                    dy - blinkPhase + Resources.tileSize, Graphics.HCENTER | Graphics.VCENTER);
        } else if (swapState == -1) {

            // The selected cursor shows four arrows whose frame and offset follow blinkPhase from
            // -3 to 0, so they bounce outward from the cell centre.
            if (Resources.frameCounter % 2 == 0 || blinkPhase >= 1) {
                blinkPhase++;

                if (blinkPhase >= 1) {
                    blinkPhase = -3;
                }
            }
            offGraphics.drawRegion(arrowTopImage,
                    13 * (blinkPhase + 3), 0, 13, 10, 0, dx + (Resources.tileSize >> 1),
                    dy + blinkPhase, Graphics.HCENTER | Graphics.VCENTER);
            offGraphics.drawRegion(arrowLeftImage,
                    10 * (blinkPhase + 3), 0, 10, 13, 0, dx + blinkPhase,
                    dy + (Resources.tileSize >> 1), Graphics.HCENTER | Graphics.VCENTER);
            offGraphics.drawRegion(arrowBottomImage,
                    13 * (blinkPhase + 3), 0, 13, 10, 0, dx + (Resources.tileSize >> 1),
                    dy + Resources.tileSize - blinkPhase, Graphics.HCENTER | Graphics.VCENTER);
            offGraphics.drawRegion(arrowRightImage,
                    10 * (blinkPhase + 3), 0, 10, 13, 0, dx - blinkPhase
                            + Resources.tileSize,
                    dy + (Resources.tileSize >> 1), Graphics.HCENTER | Graphics.VCENTER);
        } else {
            animateSwap(); // 交换动画效果
        }

    }

    /**
     * Animates two blocks swapping positions.
     */
    private void animateSwap() {
        // Forward phase. The cursor cell and its neighbour move swapSpeed px toward each other
        // each frame. When the cursor cell is within swapSpeed of swapTargetA, both snap to the
        // exchanged coordinates, and trySwap decides: the swap is kept (-1) or played back (1).
        if (swapState == 0) {
            switch (swapDirection) {
                case 0: // 向上
                    blocks[cursorRow][cursorCol].setPosY(
                            (short) (blocks[cursorRow][cursorCol].getPosY() - swapSpeed));
                    blocks[cursorRow - 1][cursorCol].setPosY(
                            (short) (blocks[cursorRow - 1][cursorCol].getPosY() + swapSpeed));

                    // Only the cursor cell's distance is tested. Both cells move by the same step,
                    // so the neighbour arrives on the same frame.
                    if (Math.abs(blocks[cursorRow][cursorCol].getPosY()
                            - swapTargetA) <= swapSpeed) {
                        blocks[cursorRow][cursorCol].setPosY((short) swapTargetA);
                        blocks[cursorRow - 1][cursorCol].setPosY((short) swapTargetB);
                        if (!trySwap()) { // 交换失败
                            swapState = 1;
                        } else {
                            swapState = -1;
                        }
                    }
                    break;

                case 1: // 向右
                    blocks[cursorRow][cursorCol].setPosX(
                            (short) (blocks[cursorRow][cursorCol].getPosX() + swapSpeed));
                    blocks[cursorRow][cursorCol + 1].setPosX(
                            (short) (blocks[cursorRow][cursorCol + 1].getPosX() - swapSpeed));

                    if (Math.abs(blocks[cursorRow][cursorCol].getPosX()
                            - swapTargetA) <= swapSpeed) {
                        blocks[cursorRow][cursorCol].setPosX((short) swapTargetA);
                        blocks[cursorRow][cursorCol + 1].setPosX((short) swapTargetB);
                        if (!trySwap()) {
                            swapState = 1;
                        } else {
                            swapState = -1;
                        }
                    }
                    break;

                case 2: // 向下
                    blocks[cursorRow][cursorCol].setPosY(
                            (short) (blocks[cursorRow][cursorCol].getPosY() + swapSpeed));
                    blocks[cursorRow + 1][cursorCol].setPosY(
                            (short) (blocks[cursorRow + 1][cursorCol].getPosY() - swapSpeed));

                    if (Math.abs(blocks[cursorRow][cursorCol].getPosY()
                            - swapTargetA) <= swapSpeed) {
                        blocks[cursorRow][cursorCol].setPosY((short) swapTargetA);
                        blocks[cursorRow + 1][cursorCol].setPosY((short) swapTargetB);
                        if (!trySwap()) {
                            swapState = 1;
                        } else {
                            swapState = -1;
                        }
                    }
                    break;

                case 3: // 向左
                    blocks[cursorRow][cursorCol].setPosX(
                            (short) (blocks[cursorRow][cursorCol].getPosX() - swapSpeed));
                    blocks[cursorRow][cursorCol - 1].setPosX(
                            (short) (blocks[cursorRow][cursorCol - 1].getPosX() + swapSpeed));

                    if (Math.abs(blocks[cursorRow][cursorCol].getPosX()
                            - swapTargetA) <= swapSpeed) {
                        blocks[cursorRow][cursorCol].setPosX((short) swapTargetA);
                        blocks[cursorRow][cursorCol - 1].setPosX((short) swapTargetB);
                        if (!trySwap()) {
                            swapState = 1;
                        } else {
                            swapState = -1;
                        }
                    }
                    break;
            }
        } else if (swapState == 1) {
            // 反方向交换：将方块恢复到原来的位置。
            switch (swapDirection) {
                case 0: // 向上
                    blocks[cursorRow][cursorCol].setPosY(
                            (short) (blocks[cursorRow][cursorCol].getPosY() + swapSpeed));
                    blocks[cursorRow - 1][cursorCol].setPosY(
                            (short) (blocks[cursorRow - 1][cursorCol].getPosY() - swapSpeed));

                    if (Math.abs(blocks[cursorRow][cursorCol].getPosY()
                            - swapTargetB) <= swapSpeed) {
                        blocks[cursorRow][cursorCol].setPosY((short) swapTargetB);
                        blocks[cursorRow - 1][cursorCol].setPosY((short) swapTargetA);
                        // The return ends with both cells back at their starting coordinates and
                        // the selection cleared, so the player picks again.
                        swapState = -1;
                        cellSelected = false;
                    }
                    break;

                case 1: // 向右
                    blocks[cursorRow][cursorCol].setPosX(
                            (short) (blocks[cursorRow][cursorCol].getPosX() - swapSpeed));
                    blocks[cursorRow][cursorCol + 1].setPosX(
                            (short) (blocks[cursorRow][cursorCol + 1].getPosX() + swapSpeed));

                    if (Math.abs(blocks[cursorRow][cursorCol].getPosX()
                            - swapTargetB) <= swapSpeed) {
                        blocks[cursorRow][cursorCol].setPosX((short) swapTargetB);
                        blocks[cursorRow][cursorCol + 1].setPosX((short) swapTargetA);
                        swapState = -1;
                        cellSelected = false;
                    }
                    break;

                case 2: // 向下
                    blocks[cursorRow][cursorCol].setPosY(
                            (short) (blocks[cursorRow][cursorCol].getPosY() - swapSpeed));
                    blocks[cursorRow + 1][cursorCol].setPosY(
                            (short) (blocks[cursorRow + 1][cursorCol].getPosY() + swapSpeed));

                    if (Math.abs(blocks[cursorRow][cursorCol].getPosY()
                            - swapTargetB) <= swapSpeed) {
                        blocks[cursorRow][cursorCol].setPosY((short) swapTargetB);
                        blocks[cursorRow + 1][cursorCol].setPosY((short) swapTargetA);
                        swapState = -1;
                        cellSelected = false;
                    }
                    break;

                case 3: // 向左
                    blocks[cursorRow][cursorCol].setPosX(
                            (short) (blocks[cursorRow][cursorCol].getPosX() + swapSpeed));
                    blocks[cursorRow][cursorCol - 1].setPosX(
                            (short) (blocks[cursorRow][cursorCol - 1].getPosX() - swapSpeed));

                    if (Math.abs(blocks[cursorRow][cursorCol].getPosX()
                            - swapTargetB) <= swapSpeed) {
                        blocks[cursorRow][cursorCol].setPosX((short) swapTargetB);
                        blocks[cursorRow][cursorCol - 1].setPosX((short) swapTargetA);
                        swapState = -1;
                        cellSelected = false;
                    }
                    break;
            }
        }
    }

    /**
     * Attempts to swap two grid cells. If no match results, reverts the swap.
     *
     * @return true if the swap produced matches, false if reverted
     */
    private boolean trySwap() {
        // Finds the neighbour from swapDirection. handleInput has already checked that it lies
        // inside the board.
        byte targetCol = 0, targetRow = 0;
        switch (swapDirection) {
            case 0: // 向上
                targetCol = cursorCol;
                targetRow = (byte) (cursorRow - 1);
                break;
            case 1: // 向右
                targetCol = (byte) (cursorCol + 1);
                targetRow = cursorRow;
                break;
            case 2: // 向下
                targetCol = cursorCol;
                targetRow = (byte) (cursorRow + 1);
                break;
            case 3: // 向左
                targetCol = (byte) (cursorCol - 1);
                targetRow = cursorRow;
                break;
        }

        byte savedType = blocks[cursorRow][cursorCol].getStage();
        byte neighborType = blocks[targetRow][targetCol].getStage();

        Cell cellA = blocks[cursorRow][cursorCol];
        Cell cellB = blocks[targetRow][targetCol];

        // 同色不能交换
        if (savedType == neighborType) {
            // Swapping equal stages could not create a new match, so the swap is rejected and
            // animateSwap plays it back.
            return false;
        }

        // 交换类型并检查匹配
        blocks[targetRow][targetCol].setStage(savedType);
        // The stages are exchanged while the Cell objects stay in their slots. A stage-16 tile
        // also takes the other tile's saved colour through setLevel.
        if (savedType == 16) {
            blocks[targetRow][targetCol].setLevel((int) blocks[cursorRow][cursorCol].getSavedStage());
        }
        blocks[cursorRow][cursorCol].setStage(neighborType);
        if (neighborType == 16) {
            blocks[cursorRow][cursorCol]
                    .setLevel((int) blocks[targetRow][targetCol].getSavedStage());
        }

        // clearMatches changes nothing when it finds no run, so calling it as a test here has no
        // side effects on failure.
        boolean hasMatch = clearMatches();

        // On failure the stages are restored. The cells keep their exchanged coordinates, and the
        // reverse animation moves them home.
        if (!hasMatch) { // 没有匹配时撤销交换

            blocks[targetRow][targetCol].setStage(neighborType);//还原
            blocks[cursorRow][cursorCol].setStage(savedType);

        } else {
            // On success the two cells' coordinates are exchanged back, so each cell is drawn in
            // its own slot but now shows the other's stage.
            short tempX = cellA.getPosX();
            short tempY = cellA.getPosY();

            cellA.setPosX(cellB.getPosX());
            cellA.setPosY(cellB.getPosY());
            cellB.setPosX(tempX);
            cellB.setPosY(tempY);

            // Hands control to paint's match loop. The flags stay false until drawBoard sees the
            // cells fall and rest.
            boardChanged = true;

            needsMatchCheck = false;
            boardSettled = false;
            cellSelected = false;
            // The cursor follows the tile that was moved.
            cursorCol = targetCol;
            cursorRow = targetRow;
        }

        return hasMatch;
    }


    // -- 匹配清除 --
    private boolean clearMatches() {
        // Marks every horizontal and then vertical run of three or more equal stages below 10.
        // Each run is scored (2n - 3) * 10, which gives 30, 50 and 70 for runs of 3, 4 and 5, and
        // is counted, and its cells go into state 0 with next stages from randomTypes. A cell in
        // both a row run and a column run is counted twice, and its next stage comes from the
        // column pass. If anything matched, effects start and each column is reordered.
        int tipCount = 0;
        int scoreCount = 0;
        boolean found = false;
        // 被消除的方块
        Cell[][] grid = new Cell[Resources.rows][Resources.cols];

        // In this first pass, j is the row and i the column.
        for (int j = 0; j < Resources.rows; j++) { // 行优先遍历
            grid[j] = new Cell[Resources.cols];
            byte lastType = blocks[j][0].getStage();
            int runLength = 1;
            int runStart = 0;

            for (int i = 1; i < Resources.cols; i++) {
                byte current = blocks[j][i].getStage();
                if (current == lastType) {
                    runLength++;
                } else {
                    // A run closes when the stage changes, and the closed run is the one before
                    // column i. In the row 1, 1, 1, 2, the run closes at i = 3 and marks columns 0
                    // to 2.
                    if (lastType < 10 && runLength > 2) {
                        score += (runLength + runLength - 3) * 10;

                        if (scoreBonusInterval == 0) {
                            if (score >= 4000) {
                                scoreBonusInterval = 25;
                            }
                        }
                        if (bonusTypes.length != 7 && score > 8000) {
                            byte[] offsetTiles = new byte[]{0, 1, 2, 3, 4, 5, 6};
                            bonusTypes = offsetTiles;
                        }

                        // Runs of stages 5 to 9 feed scoreCount and the right-hand effect, and
                        // runs of stages 0 to 4 feed tipCount and the left-hand effect.
                        if (lastType > 4 && lastType < 10) {
                            scoreCount += runLength;
                        } else {
                            tipCount += runLength;
                        }

                        found = true;
                        // 随机实例
                        byte[] replacements = randomTypes(runLength);

                        // Marked cells keep their slot for now and are recorded in grid, so the
                        // rebuild can move them to the top of their column.
                        for (int k = runStart; k < i; k++) { // 这个i 不参与
                            blocks[j][k].setState(0);
                            blocks[j][k].setNextStage((byte) replacements[k - runStart]);

                            grid[j][k] = blocks[j][k];
                        }
                        // The counter for that stage grows by the run length and stops at 999.
                        int count = typeCounters[lastType].getStartX();
                        count += runLength;
                        if (count > 999) {
                            count = 999;
                        }
                        typeCounters[lastType].setStartX((short) count);

                    }
                    runStart = i;
                    lastType = current;
                    runLength = 1;
                }
            }
            // 处理行末一段
            if (lastType < 10 && runLength > 2) {
                score += (runLength + runLength - 3) * 10;

                if (scoreBonusInterval == 0) {
                    if (score >= 4000) {
                        scoreBonusInterval = 25;
                    }
                }
                if (bonusTypes.length != 7 && score > 8000) {
                    byte[] offsetTiles = new byte[]{0, 1, 2, 3, 4, 5, 6};
                    bonusTypes = offsetTiles;
                }

                if (lastType > 4 && lastType < 10) {
                    scoreCount += runLength;
                } else {
                    tipCount += runLength;
                }

                found = true;
                // 随机实例
                byte[] replacements = randomTypes(runLength);

                for (int k = runStart; k < Resources.cols; k++) {
                    blocks[j][k].setState(0);
                    blocks[j][k].setNextStage((byte) replacements[k - runStart]);

                    grid[j][k] = blocks[j][k];
                }
                int count = typeCounters[lastType].getStartX();
                count += runLength;
                if (count > 999) {
                    count = 999;
                }
                typeCounters[lastType].setStartX((short) count);
            }
        }

        // The second pass scans columns the same way, with i as the column and j as the row.
        for (int i = 0; i < Resources.cols; i++) { // 列遍历
            byte lastType = blocks[0][i].getStage();
            int runLength = 1;
            int runStart = 0;


            for (int j = 1; j < Resources.rows; j++) {
                byte current = blocks[j][i].getStage();

                if (current == lastType) {
                    runLength++;
                } else {
                    // The replacement stages are drawn before the score changes. randomTypes only
                    // reads moveCount and the intervals, so the order does not matter here.
                    if (lastType < 10 && runLength > 2) { // 方块参与算
                        // 方块生成
                        byte[] replacements = randomTypes(runLength);
                        score += (runLength + runLength - 3) * 10;

                        if (scoreBonusInterval == 0) {
                            if (score >= 4000) {
                                scoreBonusInterval = 25;
                            }
                        }
                        if (bonusTypes.length != 7 && score > 8000) {
                            byte[] offsetTiles = new byte[]{0, 1, 2, 3, 4, 5, 6};
                            bonusTypes = offsetTiles;
                        }


                        // 个数添加
                        if (lastType > 4 && lastType < 10) {
                            scoreCount += runLength;
                        } else {
                            tipCount += runLength;
                        }

                        found = true;

                        for (int k = runStart; k < j; k++) { // 这个j 不参与
                            blocks[k][i].setState(0);
                            blocks[k][i].setNextStage((byte) replacements[k - runStart]);
                            grid[k][i] = blocks[k][i];
                        }

                        int count = typeCounters[lastType].getStartX();
                        count = count + runLength;
                        if (count > 999) {
                            count = 999;
                        }
                        typeCounters[lastType].setStartX((short) count);


                    }
                    runStart = j;
                    lastType = current;
                    runLength = 1;
                }
            }

            // 处理最后一段
            if (lastType < 10 && runLength > 2) {
                score += (runLength + runLength - 3) * 10;

                if (scoreBonusInterval == 0) {
                    if (score >= 4000) {
                        scoreBonusInterval = 25;
                    }
                }
                if (bonusTypes.length != 7 && score > 8000) {
                    byte[] offsetTiles = new byte[]{0, 1, 2, 3, 4, 5, 6};
                    bonusTypes = offsetTiles;
                }


                // 个数添加
                if (lastType > 4 && lastType < 10) {
                    scoreCount += runLength;
                } else {
                    tipCount += runLength;
                }

                found = true;
                byte[] replacements = randomTypes(runLength);
                for (int k = runStart; k < Resources.cols; k++) {
                    blocks[k][i].setState(0);
                    blocks[k][i].setNextStage((byte) replacements[k - runStart]);
                    grid[k][i] = blocks[k][i];

                }
                int count = typeCounters[lastType].getStartX();
                count += runLength;
                if (count > 999) {
                    count = 999;
                }
                typeCounters[lastType].setStartX((short) count);
            }
        }

        if (found) { // 重新计算位置

            // An effect starts only for more than two cleared blocks of a group. Its tally is
            // added to moveCount, which is how moveCount gains cleared blocks from runs.
            if (tipCount > 2) {

                this.bonusEffect = new SlidingEffect(tipCount);
                this.leftSprite.setAnimation(1);

                this.moveCount += tipCount;
            }

            if (scoreCount > 2) {
                this.scoreEffect = new IntroSprite(scoreCount);
                this.rightSprite.setAnimation(1);
                this.rightSprite.setFrame(0);

                this.moveCount += scoreCount;
            }

            // Rebuilds each column in two passes over temp. The first pass takes cleared cells top
            // to bottom, and the second appends cells still in state -1. Cleared cells in rows 3
            // and 4 give the order c3, c4, c0, c1, c2, c5, and so on. Uncleared cells are taken
            // only in state -1, so the rebuild expects the rest of the column at rest.
            for (int i = 0; i < Resources.cols; i++) { // 按列重排
                // 被消除的方块放在该列顶部
                int filled = 0;
                Cell[] temp = new Cell[Resources.rows];

                int flag = 1;
                for (int j = 0; j < Resources.rows << 1; j++) { // 两次循环
                    if (j < Resources.rows) { // 添加被消除的方块
                        if (grid[j][i] != null) {
                            temp[filled++] = grid[j][i];
                        }
                    } else { // 再添加其余方块
                        if (j == Resources.rows) {

                            // A column with no cleared cell is left exactly as it is.
                            if (filled == 0) {
                                // 该列没有被消除的方块
                                flag = 0;
                                break;
                            } else {
                                for (int k = 0; k < filled; k++) {
                                    // Cleared cells are stacked above the board: with two of them,
                                    // the first starts at -2T and the second at -T.
                                    temp[k].setStartY((short) ((k - filled) * Resources.tileSize));
                                }
                            }
                        }


                        if (-1 == blocks[j - Resources.rows][i].getState()) {
                            temp[filled++] = blocks[j - Resources.rows][i];
                        }
                    }
                }

                // Each cell's tileY is updated to match its new row.
                if (flag != 0) {
                    for (int j = 0; j < Resources.rows; j++) {
                        temp[j].setTileY((byte) j);
                        blocks[j][i] = temp[j];
                    }
                }
                temp = null;
            }
        }
        grid = null;
        return found;
    }

    /**
     * Makes count replacement stages. With probability 1 / matchChance the next two slots get the
     * same stage, the second only if there is room. Each new pick differs from the entry before
     * it, so equal neighbours occur only inside a pair. Afterwards, one slot may become a bonus
     * tile and another a stage-10 score tile.
     */
    private byte[] randomTypes(int count) {
        byte[] result = new byte[count];
        for (int i = 0; i < count; ) {
            if (Math.abs(new Random().nextInt() % matchChance) == 0) { // 生成两个相同的方块

                byte nextTile = blockTypes[Math.abs(new Random().nextInt()
                        % blockTypes.length)];
                while (i > 0 && nextTile == result[i - 1]) {
                    nextTile = blockTypes[Math.abs(new Random().nextInt()
                            % blockTypes.length)];
                }

                result[i++] = nextTile;
                if (i <= count - 1) {
                    result[i++] = nextTile;
                }
            } else {
                byte nextTile = blockTypes[Math.abs(new Random().nextInt()
                        % blockTypes.length)];
                while (i > 0 && nextTile == result[i - 1]) {
                    nextTile = blockTypes[Math.abs(new Random().nextInt()
                            % blockTypes.length)];
                }
                result[i++] = nextTile;
            }
        }
        // 道具方块与类型10的方块不放在同一位置

        int special = -1;
        // At most one bonus tile per call, and only when moveCount / bonusInterval exceeds
        // bonusCount. With an interval of 30, a moveCount of 65 and a bonusCount of 1, 2 > 1, so a
        // tile is placed and the count becomes 2.
        if (bonusInterval != 0) { // 道具生成
            if (bonusTypes != null) {
                if (bonusTypes.length > 0) {
                    if (moveCount / bonusInterval > bonusCount) {
                        int b = Math.abs(new Random().nextInt() % bonusTypes.length);
                        while (bonusTypes[b] == 10) {
                            b = Math.abs(new Random().nextInt() % bonusTypes.length);
                        }
                        byte token = bonusTypes[b];

                        // The bonus replaces a random slot, and special records which one so the
                        // score tile avoids it.
                        int random = Math.abs(new Random().nextInt() % result.length);

                        special = random;
                        result[special] = token;

                        // 数量变化
                        bonusCount++;
                    }
                }
            }
        }

        // Score tiles follow the same scheme with scoreBonusInterval, and stay disabled while it
        // is 0.
        if (scoreBonusInterval != 0) {
            if (moveCount / scoreBonusInterval > scoreBonusCount) {
                int c = Math.abs(new Random().nextInt() % result.length);
                while (c == special) {
                    c = Math.abs(new Random().nextInt() % result.length);
                }
                result[c] = (byte) 10;
                scoreBonusCount++;
            }
        }

        return result;
    }

    // 重置发射状态并随机载入新关卡
    public void update() {

        // Restarts after game over: clears the launch state, rebuilds the left sprite and loads a
        // new random layout. The score, counters and the other flags are left as they are.
        launched = false;
        phase = -1;
        launchStage = 0;
        ascending = true;
        launchAngle = 270;
        leftSprite = null;
        leftSprite = new AnimatedSprite("r1",
                39, Resources.offsetY - 10);
        // A new sprite is loaded because the launch animation moved and re-animated the old one.
        leftSprite.load(); // 需要重新读取图片

        try {
            levelIndex = (byte) (Math
                    .abs(new Random(Resources.frameCounter).nextInt()) % levelCount);
            DataInputStream dis = new DataInputStream(
                    getClass().getResourceAsStream("/infinite_1_1" + levelIndex));

            for (int i = 0; i < Resources.rows; i++) {
                blocks[i] = new Cell[Resources.cols];
                for (int j = 0; j < Resources.cols; j++) {
                    // Layout bytes become cells exactly as at load time, and stage-16 tiles get a
                    // random starting colour.
                    blocks[i][j] = new Cell(i, j, dis.readByte());

                    if (blocks[i][j].getStage() == 16) { // 初使化设置


                        int idx = Math.abs(new Random().nextInt() % blockTypes.length);
                        byte c = blockTypes[idx];

                        blocks[i][j].setLevel(c);
                    } else {
                        blocks[i][j].init();
                    }
                }
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
