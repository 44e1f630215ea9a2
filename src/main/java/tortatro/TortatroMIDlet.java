/*
 * Runs the app. startApp builds the menu list once and shows it. Each selection opens a new
 * FormCanvas, titled with the chosen entry, which returns to this same menu when it is done.
 */
package tortatro;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * Starts on a list of the three forms; picking one opens it in a FormCanvas.
 */
public final class TortatroMIDlet extends MIDlet implements CommandListener {
    private List menu;

    protected void startApp() {
        // startApp runs again after a pause; the screen shown then stays as it was.
        if (menu == null) {
            // Any title but 登录 and 注册 gives LoginForm's digit prompt.
            menu = new List("tortatro", List.IMPLICIT, new String[] {"登录", "注册", "手机号"}, null);
            menu.setCommandListener(this);
            Display.getDisplay(this).setCurrent(menu);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * The implicit list's select command is the only command.
     */
    public void commandAction(Command c, Displayable d) {
        Display display = Display.getDisplay(this);
        // Builds a new canvas and LoginForm for every pick instead of reusing the last one, and
        // passes the list as the screen to go back to.
        display.setCurrent(new FormCanvas(menu.getString(menu.getSelectedIndex()), display, menu));
    }
}
