/*
 * Hosts one LoginForm on a full-screen canvas. The constructor records the screen size and a
 * packed font metric in AppState before building the form. A timer repaints every 100 ms while the
 * canvas is shown. Each key is mapped to the form's own code, handed over through
 * AppState.pressedKey and cleared again. When the form reports submitted or cancelled the menu
 * comes back, and a submitted 登录 first saves the user to the store USER.
 */
package tortatro;

import java.util.Timer;
import java.util.TimerTask;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Shows one LoginForm and feeds it the phone's keys. It has no Commands, so the soft keys reach
 * keyPressed.
 */
final class FormCanvas extends Canvas {
    private final String title;
    private final Display display;
    private final Displayable menu;
    final LoginForm form;
    private Timer timer;

    FormCanvas(String title, Display display, Displayable menu) {
        this.title = title;
        this.display = display;
        this.menu = menu;
        // Stored before new LoginForm, so the values are in place while the form is constructed.
        AppState.screenWidth = getWidth();
        AppState.screenHeight = getHeight();
        Font font = Font.getDefaultFont();
        // A 12 px wide character and a 16 px line pack to 12 << 5 | 16 = 400; the height must stay
        // under 32 to fit its five bits.
        AppState.fontInfo = font.charWidth('中') << 5 | font.getHeight();
        form = new LoginForm(title);
    }

    protected void showNotify() {
        // About ten frames a second make the cursor blink and the register notice scroll.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                repaint();
            }
        }, 0, 100);
    }

    protected void hideNotify() {
        // A cancelled Timer can't schedule again, which is why showNotify makes a new one each
        // time.
        timer.cancel();
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Only the titles 登录 and 注册 draw the full screen; any other title, such as 手机号, draws the
        // dialog.
        if (title.equals("登录") || title.equals("注册")) {
            form.paintScreen(g);
        } else {
            form.paintDialog(g);
        }
    }

    protected void keyPressed(int keyCode) {
        // Digits first: keys 1, 3, 7 and 9 carry game actions too. The soft keys -6 (confirm) and
        // -7 (cancel) are passed as they are.
        int code = keyCode;
        // -8 gets code 1, the same code as LEFT.
        if (keyCode == -8) {
            code = 1;
        } else if ((keyCode < KEY_NUM0 || keyCode > KEY_NUM9) && keyCode != -6 && keyCode != -7) {
            switch (getGameAction(keyCode)) {
            case LEFT:
                code = 1;
                break;
            case UP:
                code = 2;
                break;
            case DOWN:
                code = 3;
                break;
            case RIGHT:
                code = 4;
                break;
            case FIRE:
                code = 8;
                break;
            }
        }
        // The form sees the code only for the length of handleKey.
        AppState.pressedKey = code;
        form.handleKey();
        AppState.reset();

        // Either flag ends the form: the menu returns and no repaint is asked.
        if (form.submitted || form.cancelled) {
            if (form.submitted && title.equals("登录")) {
                // Only a submitted 登录 saves; 注册 and the prompt leave the store as it is.
                AppState.saveUser("USER");
            }
            display.setCurrent(menu);
        } else {
            repaint();
        }
    }
}
