/*
 * Keeps the static state the login forms share and persists one user to a record store. saveUser
 * writes phone, password and Settings.savedIndex as UTF, UTF and byte into record 1, and loadUser
 * reads them back in that same order into phone, password and accountIndex. FormCanvas fills the
 * screen and font fields when it is built, and sets pressedKey around each call to the form's
 * handleKey.
 */
package tortatro;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * What the forms share: the user being edited, the screen and font sizes, and the key being
 * handled.
 */
public final class AppState {
    public static String phone = "";
    public static String password = "";
    /**
     * The chosen account option, 0 or 1.
     */
    public static byte accountIndex;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Character width in bits 5-9, line height in bits 0-4.
     */
    public static int fontInfo;
    /**
     * The form's code of the key being handled; 0 when none.
     */
    public static int pressedKey;

    /**
     * True only while FormCanvas.keyPressed has set pressedKey to this code, which is the span of
     * the form's handleKey call.
     */
    public static boolean isKeyPressed(int code) {
        return pressedKey == code;
    }

    /**
     * Called after every handled key, so pressedKey reads 0 between keys.
     */
    public static void reset() {
        pressedKey = 0;
    }

    public static Image loadImage(String path) {
        try {
            // Turns the checked IOException into a RuntimeException that names the path, so
            // callers need no try block.
            return Image.createImage(path);
        } catch (IOException e) {
            throw new RuntimeException(path + ": " + e.getMessage());
        }
    }

    /**
     * Loads the user saved by saveUser into phone, password and accountIndex.
     */
    public static void loadUser(String name) {
        try {
            // With false a missing store throws instead of being created, which ends in the catch
            // below.
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                // Record IDs start at 1, and saveUser keeps a single record, so record 1 is the
                // saved user.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                phone = in.readUTF();
                password = in.readUTF();
                // The stored byte is Settings.savedIndex, so it comes back here as accountIndex.
                accountIndex = in.readByte();
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // No store or no saved user yet: the fields keep what they hold.
        }
    }

    /**
     * Saves phone, password and Settings.savedIndex as the one record of the store.
     */
    public static void saveUser(String name) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(phone);
            out.writeUTF(password);
            out.writeByte(Settings.savedIndex);
            byte[] data = bytes.toByteArray();
            // With true the first save creates the store.
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                // An empty store gets its first record, which takes ID 1; later saves overwrite
                // record 1, so the store keeps one record.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // A full or locked store loses the save; the login itself goes on.
        }
    }
}
