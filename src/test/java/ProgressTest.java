/*
 * Plays the whole game through one new game, stage by stage, using GameDriver's input and
 * placement calls instead of real walking wherever it can. Each pass finds the level's exit
 * trigger with exit(), grabs the key sprite first when the exit demands one, then checks that the
 * stage advanced, that maxUnlocked and save slot 3 both record it, and that the story screen is
 * skipped. The seventh stage goes to climbTheShaft, and after it the ending picture must give way
 * to the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Every stage up to the ending, each finished at its exit: the hero is put beside what it needs,
// but for the last stage, climbed by keys ahead of the venom.
public class ProgressTest {

    static HitBox exit() {
        // Returns the first trigger of mode -2 in the current level, or null when the level has
        // none.
        for (int i = 0; i < GameScreen.level.triggerCount; ++i) {
            if (GameScreen.level.triggers[i].mode == -2) {
                return GameScreen.level.triggers[i];
            }
        }
        return null;
    }

    // stage 7 as a player climbs it: Right to each ledge's wall, Up to hang, Up to climb, then Right to the exit
    static void climbTheShaft(final GameCanvas canvas, HitBox exit) {
        GameDriver.press(GameDriver.RIGHT);
        assertTrue("the hint", GameDriver.until(() -> canvas.menuVisible, 2000));
        GameDriver.waitForPanel(canvas);
        GameDriver.press(GameDriver.DOWN);
        // Triggers are visited in array order, so the ledges must be stored in the order they are
        // climbed.
        for (int i = 0; i < GameScreen.level.triggerCount; ++i) {
            final HitBox ledge = GameScreen.level.triggers[i];
            if (ledge.mode == -4) {
                // Stops 8 px short of the ledge's x, at its wall. The first Up hangs and the
                // second climbs; the wait then expects the hero standing 4 px above ledge.y with
                // animation 2.
                GameDriver.walk(GameDriver.RIGHT, ledge.x - 8);
                GameDriver.press(GameDriver.UP);
                GameDriver.press(GameDriver.UP);
                assertTrue("on the ledge at " + ledge.x, GameDriver.until(() -> GameDriver.hero().positionY == ledge.y - 4 && GameDriver.hero().animationId == 2, 3000));
            }
        }
        GameDriver.walk(GameDriver.RIGHT, exit.x);
    }

    @Test
    public void everyStageUnlocksTheNextAndTheLastEndsTheGame() {
        GameDriver.newGame();
        GameCanvas canvas = GameCanvas.gameScreen.owner;
        for (int stage = 0; stage < 7; ++stage) {
            assertEquals(stage, canvas.currentStage);
            HitBox exit = exit();
            if (stage == 6) {
                climbTheShaft(canvas, exit);
            } else {
                // A nonzero count means the exit needs a pickup first: sprite 36 on stage 4 and 19
                // elsewhere.
                if (exit.count != 0) {
                    AnimatedSprite key = GameDriver.find(stage == 4 ? 36 : 19);
                    GameDriver.putHero(key.positionX, key.positionY);
                    GameDriver.sleep(500);
                    // Two DOWN presses go out only when a menu opened after the pickup.
                    if (canvas.menuVisible) {
                        GameDriver.press(GameDriver.DOWN);
                        GameDriver.press(GameDriver.DOWN);
                    }
                }
                GameDriver.putHero(exit.x, exit.y);
            }
            // The failure message carries the bonus, menu, position, animation, timer and
            // completion values, so a stalled stage can be diagnosed from the message alone.
            assertTrue("stage " + stage + " finished " + GameCanvas.gameScreen.bonusTaken + " " + canvas.menuVisible + " " + GameDriver.hero().positionX + " " + GameDriver.hero().animationId + " " + GameScreen.timer + " " + GameCanvas.gameScreen.levelComplete, GameDriver.waitFor(-12, 5000));
            assertEquals(stage + 1, canvas.currentStage);
            // After the last stage no unlock or story follows; maxUnlocked stays 6, as checked at
            // the end.
            if (stage < 6) {
                assertEquals("unlocked", stage + 1, canvas.maxUnlocked);
                // Only the last of the slot's four bytes holds progress; after stage 2 it reads
                // {0,0,0,3}.
                assertArrayEquals(new byte[] {0, 0, 0, (byte) (stage + 1)}, new SaveSlot("SaveGame").readSlot(3));
                GameDriver.skipStory();
            }
        }
        assertTrue("the ending picture", canvas.endImage != null && GameCanvas.stateTimer < 0);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the main menu", GameDriver.waitFor(-4, 10000));
        assertEquals(6, canvas.maxUnlocked);
    }
}
