// The player's movement state, shared by GameScreen and AnimatedSprite.
public final class Globals {
    /**
     * All fields are static, so every instance and every caller share one set of values.
     */
    public static int moveMode;
    public static int jumpState;
    public static int wallCheck;
    public static int touchState;
    public static int fallSpeed;
    public static int landTimer;
    public static int cooldown;
    public static int blockCooldown;
    public static int freezeTimer;
    public static int attackX;
    public static int landX;
    public static int landY;
    public static boolean falling;
    public static boolean grounded;
    public static boolean hanging;
    public static boolean knockedBack;
    public static boolean pushReady;
    public static boolean canClimb;
    public static boolean atLedge;
    public static boolean exiting;
    public static boolean actionPending;

    /**
     * Only resets; since the fields are static, creating a Globals clears state for all code.
     */
    public Globals(AnimatedSprite player) {
        this.reset();
    }

    // puts every field back to its value at the start of a level
    public void reset() {
        moveMode = 0;
        jumpState = 0;
        wallCheck = 0;
        touchState = 0;
        // The one field not reset to zero or false: fall speed starts at 2.
        fallSpeed = 2;
        landTimer = 0;
        cooldown = 0;
        blockCooldown = 0;
        freezeTimer = 0;
        attackX = 0;
        landX = 0;
        landY = 0;
        falling = false;
        grounded = false;
        hanging = false;
        knockedBack = false;
        pushReady = false;
        canClimb = false;
        atLedge = false;
        exiting = false;
        actionPending = false;
    }
}
