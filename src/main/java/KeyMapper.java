/**
 * Holds fixed screen dimensions and action constants, and converts device key codes into screen
 * key ids and key ids into menu indexes; mapKeyCode reads the shared GameCanvas.currentState, so
 * one code's result depends on that state when called.
 */
public final class KeyMapper {

    public static final int screenWidth = 176;
    public static final int screenHeight = 208;

    public static final int actionNone = 0;
    public static final int actionConfirm = 1;

    // Translates device key codes into the key ids used by the screens.
    public static int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case -7:
                return 3;
            case -6:
                return 10;
            case -5:
                // Code -5 yields 10 unless the current state is -5 or -16, where it yields 5, the
                // same as code 53.
                if (GameCanvas.currentState != -5 && GameCanvas.currentState != -16) {
                    return 10;
                }
                return 5;
            case -4:
            case 54:
                return 6;
            case -3:
            case 52:
                return 4;
            case -2:
            case 56:
                return 8;
            case -1:
            case 50:
                return 2;
            case '#':
                return '#';
            case '*':
                return '*';
            case 53:
                return 5;
            default:
                // Unlisted codes pass through unchanged.
                return keyCode;
        }
    }

    public static int toMenuIndex(int key) {
        if (key == actionConfirm) {
            return 0;
        }
        if (key == actionConfirm + 1) {
            return 1;
        }
        // Any key other than 1 or 2 gives 100, for example toMenuIndex(7) returns 100.
        return 100;
    }
}
