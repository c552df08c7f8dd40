/*
 * Converts a device key code into a single-bit flag so several keys can be combined in one int, as
 * HelpScreen does with masks such as 0x404 for UP or 2. Tests run in a fixed order: star and hash,
 * digits 0-9 as bits 0-9, soft keys by code magnitude, then the canvas's game actions; anything
 * else yields 0.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public class KeyMapper {
    // 将按键码转换为标志位
    public static int keyToFlag(int keyCode, Canvas canvas) {
        // 特殊按键处理
        if (keyCode == 42) return 0x040000;  // '*'
        if (keyCode == 35) return 0x080000;  // '#'
        
        // 数字键0-9
        if (keyCode >= 48 && keyCode <= 57) {
            switch (keyCode) {
                case 48: return 0x000001;  // 0
                case 49: return 0x000002;  // 1
                case 50: return 0x000004;  // 2
                case 51: return 0x000008;  // 3
                case 52: return 0x000010;  // 4
                case 53: return 0x000020;  // 5
                case 54: return 0x000040;  // 6
                case 55: return 0x000080;  // 7
                case 56: return 0x000100;  // 8
                case 57: return 0x000200;  // 9
            }
        }
        
        // 软键
        int absKey = Math.abs(keyCode);
        if (absKey == 21) {
            return 0x008000;  // 左软键
        } else if (absKey == 22) {
            return 0x010000;  // 右软键
        }
        
        // 方向键
        int gameAction = canvas.getGameAction(keyCode);
        switch (gameAction) {
            case Canvas.UP:    return 0x000400;  // 上
            case Canvas.DOWN:  return 0x000800;  // 下
            case Canvas.LEFT:  return 0x001000;  // 左
            case Canvas.RIGHT: return 0x002000;  // 右
            case Canvas.FIRE:  return 0x004000;  // 确定
            default: break;
        }
        
        return 0;  // 未识别的按键
    }
}
