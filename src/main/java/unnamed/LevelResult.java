/*
 * Shows a level outcome: first a win or lose image, then after a confirm press the wrapped
 * message, and after a loss a continue prompt. When the score is positive, the constructor also
 * saves the level and score in record store match1 and raises that mode's best score in record 4.
 * paint draws for the current state, then calls update, which advances the states on key presses
 * and clears GameCanvas.keysPressed.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class LevelResult implements Drawable {
    private Vector messageLines = new Vector();
    private boolean won;
    private byte level;
    /**
     * State 0 shows the image, 1 the message, and 2 the continue prompt with a cancel label.
     */
    private byte state = 0;
    private int score;
    private byte mode;
    private Image resultImage = null;
    private Stage nextScreen = null;

    public LevelResult(boolean result, int lvl, int sc, int mod, Stage next) {
        nextScreen = next;
        if (Resources.menuTiles == null) {
            Resources.menuTiles = Resources.loadImage("/menutiles.png");
        }
        mode = (byte) mod;
        level = (byte) lvl;
        score = sc;
        won = result;
        if (result == true) {
            resultImage = Resources.loadImage("/win.png");
            // The level shown is lvl plus mod. For example, lvl 3 in mode 1 reads as level 4.
            String msg1 = "您攻克了第" + (lvl + mod) + "关,成功进入下一关!\n";
            if (mod == 0 && lvl == 50) {
                msg1 = "战斗模式取得通关成就！！\n请重新开始挑战\n";
                // The saved level and the next screen both go back to level 1.
                lvl = level = 0;
            }
            messageLines = Resources
                    .wrapText(GameCanvas.defaultFont, msg1, Resources.screenWidth);
            msg1 = null;
        } else {
            resultImage = Resources.loadImage("/lost.png");
            String msg2 = "您挑战第" + (lvl + mod) + "关失败-_-\n革命尚未成功，同志仍需努力\n";
            // An lvl of -1 gets a message with no level number.
            if (lvl == -1) {
                msg2 = "您挑战无限模式失败-_-\n革命尚未成功，同志仍需努力\n";
            }
            messageLines = Resources
                    .wrapText(GameCanvas.defaultFont, msg2, Resources.screenWidth);
            msg2 = null;
        }
        // Nothing is saved when the score is zero or negative. An exception anywhere in this
        // block, such as a record id that does not exist yet, is swallowed and skips the rest of
        // the saving.
        if (score > 0) {
            try {
                RecordStore matchDb = RecordStore.openRecordStore("match1", true);
                ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                DataOutputStream dataOut = new DataOutputStream(byteOut);
                // Stores lvl + 1. After the level 50 reset, that value is 1.
                dataOut.writeInt(lvl + 1);
                dataOut.writeInt(score);
                byte[] saveData = byteOut.toByteArray();
                // Record mod + 1 holds this mode's progress, so mode 0 uses record 1 and mode 1
                // uses record 2, apart from leaderboard record 4.
                matchDb.setRecord(mod + 1, saveData, 0, saveData.length);
                dataOut.close();
                byteOut = null;

                final int LEADERBOARD_RECORD_ID = 4;
                byte[] leaderboardData = matchDb.getRecord(LEADERBOARD_RECORD_ID);
                ByteArrayInputStream byteIn = new ByteArrayInputStream(leaderboardData);
                DataInputStream dataIn = new DataInputStream(byteIn);
                ByteArrayOutputStream topOut = new ByteArrayOutputStream();
                DataOutputStream topDataOut = new DataOutputStream(topOut);
                final int MODE_COUNT = 3;
                int[] topScores = new int[MODE_COUNT];
                // Record 4 must already hold three ints, one best score per mode, indexed by mod.
                topScores[0] = dataIn.readInt();
                topScores[1] = dataIn.readInt();
                topScores[2] = dataIn.readInt();
                // Rewrites record 4 only on a new best. For example, bests of 100, 50, 0 and a
                // mode 1 score of 80 become 100, 80, 0.
                if (score > topScores[mod]) {
                    topScores[mod] = score;
                    topDataOut.writeInt(topScores[0]);
                    topDataOut.writeInt(topScores[1]);
                    topDataOut.writeInt(topScores[2]);
                    byte[] updatedData = topOut.toByteArray();
                    matchDb.setRecord(LEADERBOARD_RECORD_ID, updatedData, 0, updatedData.length);
                }
                dataIn.close();

                topDataOut.close();
                matchDb.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    public void paint(Graphics g) {
        Resources.drawMenuTiles(g);
        g.setColor(16579091);
        if (state == 0) {
            g.drawImage(resultImage, Resources.screenWidth >> 1,
                    Resources.screenHeight >> 1,
                    Graphics.VCENTER | Graphics.HCENTER);
        } else {
            int first = 0;
            int last = messageLines.size();
            int lineHeight = GameCanvas.defaultFont.getHeight();
            // Centers the message block vertically. With 3 lines of 12 pixels on a 320-pixel
            // screen, startY is (320-36)>>1 = 142.
            int startY = (Resources.screenHeight - (last * lineHeight)) >> 1;
            for (int i = first; i < last; i++) {
                String line = String.valueOf(messageLines.elementAt(i));
                g.drawString(line,
                        ((Resources.screenWidth - GameCanvas.defaultFont.stringWidth(line)) >> 1),
                        startY + ((i - first) * lineHeight),
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        g.drawString("确定", 0, Resources.screenHeight,
                Graphics.BOTTOM | Graphics.LEFT);
        if (state == 2) {
            g.drawString("取消", Resources.screenWidth, Resources.screenHeight,
                    Graphics.BOTTOM | Graphics.RIGHT);
        }
        // update runs after drawing, so a key press changes what the next paint shows.
        update();
    }

    private void update() {
        if ((GameCanvas.keysPressed & 0x8000) != 0
                || (GameCanvas.keysPressed & 0x4020) != 0) {
            // In state 1, a win opens the next level with the score carried over: a LevelScreen in
            // mode 0, otherwise a PuzzleScreen. A loss moves to state 2 with the continue
            // question.
            if (state == 1) {
                messageLines.removeAllElements();
                messageLines = null;
                if (won == true) {
                    if (mode == 0) {
                        //LevelScreen
                        GameCanvas.setScreen(new LevelScreen(level + 1, score));
                    } else {
                        GameCanvas.setScreen(new PuzzleScreen(level + 1, score));
                    }
                } else {
                    state = 2;
                    messageLines = Resources
                            .wrapText(
                            GameCanvas.defaultFont,
                            "是否继续游戏，这样您可以保存当前你辛苦拼来的分数\n",
                            Resources.screenWidth);
                }
            } else if (state == 0) {
                state = 1;
            } else {
                // A confirm in state 2 updates the Stage passed to the constructor and shows it.
                nextScreen.update();
                GameCanvas.setScreen(nextScreen);
            }
        }
        // The 0x10000 mask acts only in state 2, going to a TitleScreen built with this mode.
        if ((GameCanvas.keysPressed & 0x10000) != 0
                && state == 2) {
            GameCanvas.setScreen(new TitleScreen(mode));
        }
        GameCanvas.keysPressed = 0;
    }
}
