/*
 * Plays the demo under a headless emulator and reads or writes warpCanvas's private fields by
 * reflection to steer it and check its state. Setup waits until the canvas is shown and gameMode
 * is 2, which the tests call attract mode; teardown sends key -7 and interrupts the runner thread.
 * Keys go through hold, which presses a key, polls a condition through await for up to 15 seconds,
 * and then releases it. startGame and gameOverWith bring the game to a known state by overwriting
 * fields such as counter, score and lifeW before the real checks begin.
 */
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static javax.microedition.lcdui.Canvas.*;
import static org.junit.Assert.*;

// Runs the suite as MicroEmulator does, headless, and plays it through warpCanvas's keys.
public class warpTest {

    private warpCanvas canvas;

    @Before
    public void start() throws Exception {

        // Runs warpdemo in this JVM with an in-memory record store, which the highscore test later
        // reads back directly.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "warpdemo"});
        canvas = newCanvas();
        // Every test therefore starts from gameMode 2.
        await("attract mode", () -> num("gameMode") == 2);
    }

    @After
    public void stop() throws Exception {

        exit();
    }

    @Test
    public void startShowsDemoAndHighscoresInTurn() throws Exception {

        warpObject[] objs = objs();
        assertEquals(1, objs[0].type);
        // The demo ship is expected to start at x 48, so any other x shows it moving.
        await("the demo ship to fly", () -> objs[0].x != 48);
        // A type of 2 in slot 1 or 2 is taken as the demo ship's shot.
        await("the demo ship to fire", () -> objs[1].type == 2 || objs[2].type == 2);
        set("counter", 150);
        // With counter forced to 150, the canvas is expected to reach gameMode 3; forcing it to
        // 250 afterwards should bring back gameMode 2.
        await("the highscore screen", () -> num("gameMode") == 3);
        set("counter", 250);
        await("the demo screen again", () -> num("gameMode") == 2);
    }

    @Test
    public void leftSoftKeyStartsGameShipSteersAndFires() throws Exception {

        warpObject ship = startGame();
        assertArrayEquals(new int[] {0, 1, 4, 7, 8, 0, 0}, (int[]) get("looks"));
        assertArrayEquals(new int[] {0, 0, 0, 3, 1, 0, 0}, (int[]) get("qualities"));
        int[] distr = (int[]) get("distr");
        int[] kinds = new int[5];

        // Counts how often each kind 0 to 4 appears in distr; the expected totals add up to 32
        // entries.
        for (int kind : distr) {

            kinds[kind]++;
        }

        assertArrayEquals(new int[] {0, 21, 6, 3, 2}, kinds);
        // With every entry set to 2, newly made terrain rows can only be of kind 2, which the
        // final await looks for.
        Arrays.fill(distr, 2);
        int x = ship.x;
        // Columns are 12 pixels apart and var holds the ship's target x; with x at 48, one step
        // left sets var to 36 before x itself catches up.
        hold(KEY_NUM4, "a column left", () -> ship.var == x - 12);
        await("the ship to reach it", () -> ship.x == x - 12);
        hold(KEY_NUM6, "a column right", () -> ship.var == x);
        await("the ship to reach it", () -> ship.x == x);

        // Key -1 is checked as a second fire key beside KEY_NUM2.
        hold(-1, "a bullet", () -> bullets(ship.x) == 1);
        // The next press is made only once acceptKey is true again, so it is counted as a fresh
        // press.
        await("the fire key to be free again", () -> (Boolean) get("acceptKey"));
        hold(KEY_NUM2, "a second bullet", () -> bullets(ship.x) == 2);
        await("the fire key to be free again", () -> (Boolean) get("acceptKey"));
        // Holding fire for more than three frames must not add a third bullet in the ship's
        // column.
        canvas.keyPressed(KEY_NUM2);
        int frame = num("counter");
        await("three frames", () -> num("counter") > frame + 3);
        canvas.keyReleased(KEY_NUM2);
        assertTrue(bullets(ship.x) <= 2);

        int[] funcMap = (int[]) get("funcMap");
        int[] tileMap = (int[]) get("tileMap");
        await("a terrain row of the second kind", () -> {

            // funcMap and tileMap are read as 12 rows of 10 entries each; entry r + 1 is the
            // second cell of a row.
            for (int r = 0; r < 120; r += 10) {

                if (funcMap[r + 1] == 2 && tileMap[r + 1] == 1000 + 4 * 144) {

                    return true;
                }
            }

            return false;
        });
    }

    @Test
    public void bulletWrecksDestructibleGroundAndKillsEnemy() throws Exception {

        warpObject ship = startGame();
        byte[] chardata = (byte[]) get("chardata");

        // Numbering the bytes 1, 2, 3 and so on makes the later copy into scorehold traceable to
        // its source range.
        for (int k = 0; k < chardata.length; k++) {

            chardata[k] = (byte) (k + 1);
        }

        // Kind 3 ground is expected to be destroyed by a bullet, giving 5 points, clearing funcMap
        // and changing the tile look to 1000 + 9 * 144.
        int tile = groundAhead(ship, 3);
        hold(KEY_NUM2, "a bullet", () -> bullets(ship.x) == 1);
        await("the ground to be wrecked", () -> num("score") == 5);
        assertEquals(0, ((int[]) get("funcMap"))[tile]);
        assertEquals(1000 + 9 * 144, ((int[]) get("tileMap"))[tile]);
        assertArrayEquals(Arrays.copyOfRange(chardata, 40, 48),
                Arrays.copyOfRange((byte[]) get("scorehold"), 32, 40));

        await("the fire key to be free again", () -> (Boolean) get("acceptKey"));
        // Places an object of type 12 and look 19 in the ship's column at y 10; shooting it is
        // expected to add 10 points, from 5 to 15.
        canvas.initiateObject(ship.x, 10, 0, 0, 12, 19, 0);
        hold(KEY_NUM2, "a bullet", () -> bullets(ship.x) == 1);
        await("the enemy to be shot", () -> num("score") == 15);
    }

    @Test
    public void bulletStopsOnSolidGroundWithoutScore() throws Exception {

        warpObject ship = startGame();
        // Kind 4 ground is expected to stop the bullet while leaving the tile, its funcMap entry
        // and the score unchanged.
        int tile = groundAhead(ship, 4);
        int[] tileMap = (int[]) get("tileMap");
        int look = tileMap[tile];
        hold(KEY_NUM2, "a bullet", () -> bullets(ship.x) == 1);
        await("the bullet to stop", () -> bullets(ship.x) == 0);
        assertEquals(4, ((int[]) get("funcMap"))[tile]);
        ((int[]) get("funcMap"))[tile] = 0;
        assertEquals(look, tileMap[tile]);
        assertEquals(0, num("score"));
    }

    @Test
    public void crashesCostLivesUntilGameOver() throws Exception {

        warpObject ship = startGame();
        int[] funcMap = (int[]) get("funcMap");

        // Marks the ship's column as kind 4 in all 12 rows; for x 48 that is cell 5 of each row.
        for (int r = 0; r < 120; r += 10) {

            funcMap[r + ship.x / 12 + 1] = 4;
        }

        await("a crash on the ground", () -> ship.type == 0);
        // Clearing the ground lets the ship that comes back keep flying.
        Arrays.fill(funcMap, 0);
        await("the ship to come back", () -> ship.type == 4);
        // The test expects lifeW to be 9 after the first crash and 1 after the second.
        assertEquals(9, num("lifeW"));

        canvas.initiateObject(ship.x, ship.y, 0, 0, 12, 19, 0);
        await("a crash into an enemy", () -> ship.type == 0);
        await("the ship to come back", () -> ship.type == 4);
        assertEquals(1, num("lifeW"));

        // Type 9 and look 17 placed 5 pixels above the ship is treated as an enemy bullet.
        canvas.initiateObject(ship.x, ship.y - 5, 0, 0, 9, 17, 0);
        await("a crash into an enemy bullet", () -> ship.type == 0);
        await("game over", () -> num("gameMode") == 5);
        assertEquals(0, ship.type);
    }

    @Test
    public void highscoreNameIsEnteredSavedAndLoadedAtNextStart() throws Exception {

        // Each table row holds 11 chars, and the name starts at char 8; highpos 0 is the top row.
        gameOverWith(1234);
        await("name entry", () -> num("gameMode") == 6);
        assertEquals(0, num("highpos"));
        assertEquals('A', letter(KEY_NUM2, 8));
        await("the key to be free again", () -> (Boolean) get("acceptKey"));
        // The key for the next letter is released once highx moves from 8 to 9.
        hold(KEY_NUM6, "the next letter", () -> num("highx") == 9);
        assertEquals('Z', letter(KEY_NUM8, 9));
        hold(-6, "attract mode", () -> num("gameMode") == 2);

        // Each row is a five-digit score, three spaces and three name chars; six rows make 66
        // chars, and the untouched third char stays '.'.
        String table = "01234   AZ." + "00000   ...00000   ...00000   ...00000   ...00000   ...";
        RecordStore rs = RecordStore.openRecordStore("warpHigh", false);
        assertEquals(table, new String(rs.enumerateRecords(null, null, false).nextRecord(), "ISO-8859-1"));
        rs.closeRecordStore();

        // After exit, initMIDlet starts a fresh warpdemo, whose new canvas must load the table
        // back from the warpHigh store.
        exit();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        canvas = newCanvas();
        assertEquals(table, new String((char[]) get("highchars"), 0, 66));
        assertEquals(1234, ((int[]) get("highscores"))[0]);
    }

    @Test
    public void highscoreGoesInOrderAndLowScoreDoesNotPlace() throws Exception {

        char[] highchars = (char[]) get("highchars");
        int[] highscores = (int[]) get("highscores");
        // Fills all six rows with scores in descending order, with highscores kept equal to each
        // row's digits.
        String[] rows = {"00500   AAA", "00400   BBB", "00300   CCC", "00200   DDD", "00100   EEE", "00050   FFF"};

        for (int k = 0; k < 6; k++) {

            rows[k].getChars(0, 11, highchars, k * 11);
            highscores[k] = Integer.parseInt(rows[k].substring(0, 5));
        }

        // A score of 250 lies between 300 and 200, so it is expected at row 3; the rows below
        // shift down and the 00050 row drops off the end.
        gameOverWith(250);
        await("name entry", () -> num("gameMode") == 6);
        assertEquals(3, num("highpos"));
        assertEquals("00500   AAA00400   BBB00300   CCC00250   ...00200   DDD00100   EEE",
                new String(highchars, 0, 66));
        assertArrayEquals(new int[] {500, 400, 300, 250, 200, 100}, Arrays.copyOf(highscores, 6));
        hold(-6, "attract mode", () -> num("gameMode") == 2);

        // A score of 40 is below the lowest entry of 100, so name entry (gameMode 6) must not be
        // reached.
        gameOverWith(40);
        await("attract mode", () -> num("gameMode") != 5);
        assertNotEquals(6, num("gameMode"));
    }

    @Test
    public void letterCyclesAtBothEnds() throws Exception {

        gameOverWith(10);
        await("name entry", () -> num("gameMode") == 6);
        // Expected cycle: KEY_NUM8 goes from '.' to 'Z' and then 'Y', KEY_NUM2 goes the other way,
        // and '.' sits between 'Z' and 'A'.
        assertEquals('Z', letter(KEY_NUM8, 8));
        assertEquals('Y', letter(KEY_NUM8, 8));
        assertEquals('Z', letter(KEY_NUM2, 8));
        assertEquals('.', letter(KEY_NUM2, 8));
        assertEquals('A', letter(KEY_NUM2, 8));
        assertEquals('.', letter(KEY_NUM8, 8));
    }

    @Test
    public void rightSoftKeyEndsMidlet() throws Exception {

        exit();
        assertFalse((Boolean) get("active"));
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof warpdemo);
        assertNotSame(canvas, current());
    }

    // a MIDlet thread that outlives its MIDlet is interrupted, as MicroEmulator's own class loader does
    private void exit() throws Exception {

        // Runs only while the runner is alive, so calling it from a test and again from teardown
        // is harmless; join waits at most 5 seconds.
        if (canvas.runner.isAlive()) {

            canvas.keyPressed(-7);
            canvas.runner.interrupt();
            canvas.runner.join(5000);
        }
    }

    private warpObject startGame() throws Exception {

        // Key -6 is held until gameMode becomes 4, the running game, and the ship is then waited
        // for until it reaches type 4.
        hold(-6, "a game", () -> num("gameMode") == 4);
        warpObject ship = objs()[0];
        await("the ship to fly in", () -> ship.type == 4);
        set("flyCount", 0);
        await("the fire key to be free", () -> (Boolean) get("acceptKey"));
        return ship;
    }

    // puts ground of the given kind in the ship's column two rows ahead
    private int groundAhead(warpObject ship, int kind) throws Exception {

        // updatePos plus 20 is two rows of 10 ahead, and the modulo wraps around the 120 cells;
        // for updatePos 110 and x 48 this gives (110 + 20 + 4 + 1) % 120 = 15.
        int tile = (num("updatePos") + 20 + ship.x / 12 + 1) % 120;
        ((int[]) get("funcMap"))[tile] = kind;
        return tile;
    }

    /**
     * Sets the score, leaves one life and drops an enemy onto the ship, so the crash ends the
     * game; counter is then forced to 40.
     */
    private void gameOverWith(int points) throws Exception {

        warpObject ship = startGame();
        set("score", points);
        set("lifeW", 1);
        canvas.initiateObject(ship.x, ship.y, 0, 0, 12, 19, 0);
        await("game over", () -> num("gameMode") == 5);
        set("counter", 40);
    }

    private char letter(int key, int at) throws Exception {

        char[] highchars = (char[]) get("highchars");
        // With highpos 3 and at 8, this gives char 41 of the table.
        int pos = num("highpos") * 11 + at;
        char old = highchars[pos];
        // The key is held until the char changes to '.' or a capital letter, so any step counts,
        // including a wrap.
        hold(key, "a letter", () -> highchars[pos] != old
                && (highchars[pos] == '.' || highchars[pos] >= 'A' && highchars[pos] <= 'Z'));
        return highchars[pos];
    }

    private int bullets(int x) throws Exception {

        int n = 0;

        for (warpObject obj : objs()) {

            // Counts only objects of type 5 in column x, the type these tests treat as the ship's
            // bullet.
            n += obj.type == 5 && obj.x == x ? 1 : 0;
        }

        return n;
    }

    private void hold(int key, String what, Callable<Boolean> until) throws Exception {

        canvas.keyPressed(key);
        await(what, until);
        canvas.keyReleased(key);
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {

        // Polls every millisecond and fails the test with the waited-for description after 15
        // seconds.
        long end = System.currentTimeMillis() + 15000;

        while (!condition.call()) {

            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(1);
        }
    }

    private warpCanvas newCanvas() throws Exception {

        warpCanvas old = canvas;
        // Requires a canvas other than the previous one, so after a restart the old canvas is
        // never returned; on the first call old is null.
        await("the canvas", () -> current() instanceof warpCanvas && current() != old);
        return (warpCanvas) current();
    }

    private static Object current() {

        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    private warpObject[] objs() throws Exception {

        return (warpObject[]) get("objs");
    }

    private int num(String name) throws Exception {

        return (Integer) get(name);
    }

    private Object get(String name) throws Exception {

        return field(name).get(canvas);
    }

    private void set(String name, int value) throws Exception {

        field(name).setInt(canvas, value);
    }

    private static Field field(String name) throws Exception {

        // getDeclaredField finds only fields declared in warpCanvas itself, and setAccessible lets
        // private fields be read and written.
        Field f = warpCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
