/*
 * Drives the MIDlet end to end in the headless emulator. start launches it and keeps the menu.
 * open selects an entry and fires the select command. press sends digit characters and then raw
 * key codes straight to keyPressed. shown waits for the display's event thread before reading the
 * current screen. The tests share the static AppState and Settings fields and the in-memory store
 * USER, so each test first resets the fields it depends on.
 */
package tortatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet as the emulator starts it, headless and with record stores in memory, and
 * presses the emulator's key codes on the forms it opens.
 */
public class TortatroMIDletTest {
    /**
     * These are the emulator's raw codes. FormCanvas maps the arrows and FIRE through
     * getGameAction, and treats -6, -7 and -8 itself.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, BACKSPACE = -8;
    private static TortatroMIDlet midlet;
    private static List menu;

    @BeforeClass
    public static void start() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "tortatro.TortatroMIDlet"});
        midlet = (TortatroMIDlet) MIDletBridge.getCurrentMIDlet();
        menu = (List) shown();
    }

    /**
     * The screen shown once the emulator's event thread has taken the last setCurrent.
     */
    private static Displayable shown() {
        Display display = Display.getDisplay(midlet);
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after any setCurrent already queued, so once the latch falls
        // getCurrent returns the screen that call set. After five seconds the wait gives up and
        // reads whatever is current.
        display.callSerially(done::countDown);
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return display.getCurrent();
    }

    private static FormCanvas open(int item) {
        menu.setSelectedIndex(item, true);
        // Calls commandAction directly, as the implicit list would on a select.
        midlet.commandAction(List.SELECT_COMMAND, menu);
        return (FormCanvas) shown();
    }

    private static void press(FormCanvas canvas, String digits, int... keys) {
        for (int i = 0; i < digits.length(); i++) {
            // A digit char serves as its own key code, since KEY_NUM0 to KEY_NUM9 equal '0' to
            // '9'.
            canvas.keyPressed(digits.charAt(i));
        }
        for (int key : keys) {
            canvas.keyPressed(key);
        }
    }

    @Test
    public void loginSavesTheUserAndTheNextLoginOpensWithIt() {
        AppState.phone = "";
        AppState.password = "";
        FormCanvas login = open(0);
        // Phone, password, then the second option (focus 3) and the login button.
        press(login, "13800138000", DOWN);
        // FIRE on focus 3 picks the second option, which makes savedIndex 1. The last FIRE tries a
        // three-character password.
        press(login, "123", DOWN, DOWN, FIRE, DOWN, FIRE);
        assertEquals("a short password goes back to its field", 1, login.form.focusIndex);
        assertEquals("123", login.form.displayText);
        // With the password now 123456 the two FIREs submit the form, and 登录 saves to USER before
        // the menu returns.
        press(login, "456", FIRE, FIRE);
        assertSame(menu, shown());

        // Clearing the fields shows that the values the second form holds come from USER, not from
        // what the first login left behind.
        AppState.phone = "";
        AppState.password = "";
        AppState.accountIndex = 0;
        FormCanvas again = open(0);
        assertEquals(4, again.form.focusIndex);
        assertEquals("13800138000", again.form.displayText);
        assertEquals("123456", AppState.password);
        assertEquals(1, Settings.savedIndex);
    }

    @Test
    public void registerNeedsAnElevenDigitPhone() {
        FormCanvas register = open(1);
        // Seven digits are too few, so the two FIREs leave focus on the phone field. Four more
        // digits make eleven, and the same keys then submit.
        press(register, "1380013", FIRE, FIRE);
        assertEquals(0, register.form.focusIndex);
        press(register, "8000", FIRE, FIRE);
        assertTrue(register.form.submitted);
        assertEquals("13800138000", AppState.phone);
        assertSame(menu, shown());
    }

    @Test
    public void promptTakesDigitsAndCancelsWithTheRightSoftKey() {
        FormCanvas prompt = open(2);
        // BACKSPACE and LEFT both map to code 1 and each drop a digit, which leaves 12 before the
        // left soft key submits.
        press(prompt, "1234", BACKSPACE, LEFT, SOFT_LEFT);
        assertTrue(prompt.form.submitted);
        assertEquals("12", prompt.form.displayText);
        prompt = open(2);
        press(prompt, "", SOFT_RIGHT);
        assertTrue(prompt.form.cancelled);
        assertSame(menu, shown());
    }

    @Test
    public void cancelButtonClosesTheForm() {
        FormCanvas register = open(1);
        // After these moves focus rests on the cancel button, and FIRE there sets cancelled.
        press(register, "", DOWN, DOWN, DOWN, DOWN, UP, DOWN, FIRE);
        assertTrue(register.form.cancelled);
        assertSame(menu, shown());
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masks off the alpha byte so that colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void screensPaint() {
        Image image = Image.createImage(176, 176);
        open(0).paint(image.getGraphics());
        assertEquals("the art", 0x808080, pixel(image, 25, 21));
        assertEquals("the button frame", 0x000000, pixel(image, 30, 92));
        assertEquals("a button", 0xD6CDA5, pixel(image, 110, 100));

        open(1).paint(image.getGraphics());
        assertEquals("the notice's panel", 0xD6CDA5, pixel(image, 150, 62));

        FormCanvas prompt = open(2);
        prompt.paint(image.getGraphics());
        assertEquals("the dialog's panel", 0x31294A, pixel(image, 20, 30));
        assertEquals("its yellow field", 0xFFFF00, pixel(image, 24, 50));

        press(prompt, "88");
        image = Image.createImage(100, 30);
        // A new mutable image starts white, so any non-white pixel in the box beside (10, 5) is
        // ink from the two typed digits. More than 10 such pixels counts as text.
        prompt.form.paintInputField(image.getGraphics(), 10, 5);
        int ink = 0;
        for (int x = 12; x < 88; x++) {
            for (int y = 6; y < 21; y++) {
                ink += pixel(image, x, y) == 0xFFFFFF ? 0 : 1;
            }
        }
        assertTrue("the typed text", ink > 10);
    }

    @Test
    public void loadUserReadsTheLastSaveAndKeepsTheFieldsWithoutAStore() {
        AppState.phone = "13900139000";
        AppState.password = "111111";
        // Two saves to the same store: the second overwrites record 1, so the load must see
        // 222222, with savedIndex 1 coming back as accountIndex.
        AppState.saveUser("T");
        AppState.password = "222222";
        Settings.savedIndex = 1;
        AppState.saveUser("T");
        AppState.password = "";
        AppState.accountIndex = 0;
        AppState.loadUser("T");
        assertEquals("222222", AppState.password);
        assertEquals(1, AppState.accountIndex);

        AppState.phone = "1";
        // There is no store named NONE, so the load fails quietly and the fields keep their
        // values.
        AppState.loadUser("NONE");
        assertEquals("1", AppState.phone);
        assertEquals("222222", AppState.password);
    }
}
