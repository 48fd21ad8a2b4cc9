/*
 * Keeps the game's shared static state and helpers: settings and progress saved as one record in
 * the "F16" record store, the text table of the chosen language, fixed-point trigonometry over 256
 * headings, frame drawing from one sprite sheet, and eight sound players. init reads the record
 * back or falls to defaults via resetProgress, and saveSettings writes the same fields in the same
 * order, so the two must change together. Sounds pass through a one-slot queue: playSound records
 * an id and tick starts it, once loadSounds has made the players. drawRotated draws into
 * screenGraphics, which must be set first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/** Resources, text, numbers, sprite drawing, saved settings and sound */
public final class ResourceReader {

    /** Strings resource of each flag of flags.png, in strip order */
    public static final String flagSlots[] = {
            "en.txt", "de.txt"
        };
    /**
     * Index into flagSlots choosing the strings file, saved as the record's first byte; outside 0
     * to flagSlots.length - 1 loadStrings fails on the array index.
     */
    public static byte flagIndex;
    /** Text table of the chosen language */
    public static String strings[] = new String[118];
    public static boolean soundOn;
    public static boolean musicOn;
    public static boolean gameSaved;           // true once a game was begun
    /**
     * init reads these three arrays with readFully, which takes exactly their current length, so
     * the lengths 9, 8 and 9 fix the record layout.
     */
    public static byte levelStates[] = new byte[9];  // 0 locked, 1 open, 2 done
    public static byte upgrades[] = new byte[8];     // 1 owned, 0 for sale, -1 locked
    public static byte visited[] = new byte[9];      // done levels in order, -1 after the last
    public static Player players[] = new Player[8];
    public static Graphics screenGraphics;
    /**
     * -1 means nothing queued; there is one slot, so a later playSound before tick replaces an
     * earlier one.
     */
    private static int pendingSound = -1;
    private static Random random = new Random();
    private static Image spriteSheet;
    private static final int CELL = 16;        // size of one sprite frame in the sheet
    // sine of the 256 headings, 4096 for one
    private static final int sine[] = new int[256];

    static {
        // sine[a] is sin(a × 2π/256) times 4096, rounded half up: sine[0] is 0, sine[64] is 4096,
        // sine[192] is -4096.
        for (int angle = 0; angle < 256; angle++) {
            sine[angle] = (int) Math.floor(Math.sin(angle * Math.PI / 128) * 4096 + 0.5);
        }
    }

    /**
     * Reads one byte, three booleans, the 9, 8 and 9 byte arrays and a four-byte int, 34 bytes, in
     * saveSettings' order. With an empty store or on any failure, sound and music go on and
     * progress is reset, while flagIndex and gameSaved keep whatever was read or held before.
     */
    public static void init() {
        random.setSeed(System.currentTimeMillis());
        GameCanvas.loadNumbers();
        try {
            RecordStore store = RecordStore.openRecordStore("F16", true);
            // Record 1 is the first one added to the store; saveSettings overwrites the same id.
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                flagIndex = in.readByte();
                soundOn = in.readBoolean();
                musicOn = in.readBoolean();
                gameSaved = in.readBoolean();
                in.readFully(levelStates);
                in.readFully(upgrades);
                in.readFully(visited);
                Game.money = in.readInt();
                store.closeRecordStore();
                return;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            log(e.toString());
        }
        soundOn = true;
        musicOn = true;
        resetProgress();
    }

    /**
     * Back to a fresh game: only level 0 open, an empty route, the starting shop in a new upgrades
     * array, zero money. Sound, music, flagIndex and gameSaved stay as they are, and nothing is
     * saved here.
     */
    public static void resetProgress() {
        for (int idx = 0; idx < 9; idx++) {
            levelStates[idx] = 0;
            visited[idx] = -1;
        }
        levelStates[0] = 1;
        // buying item 0, 2 or 6 opens 1, 3 or 7
        upgrades = new byte[] {
                0, -1, 0, -1, 0, 0, 0, -1
            };
        Game.money = 0;
    }

    /**
     * Builds the record in the order init reads it and stores it; write(byte[]) adds no lengths,
     * so init reads the arrays back by their sizes. Failures are only logged.
     */
    public static void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(flagIndex);
            out.writeBoolean(soundOn);
            out.writeBoolean(musicOn);
            out.writeBoolean(gameSaved);
            out.write(levelStates);
            out.write(upgrades);
            out.write(visited);
            out.writeInt(Game.money);
            byte data[] = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("F16", true);
            // Overwrites record 1 once it exists; otherwise the first record added takes id 1.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            log(e.toString());
        }
    }

    /*************************************************************************/
    /** ********************* Resources and text *****************************/
    /*************************************************************************/

    public static byte[] readResource(String name) {
        // Reads the resource from the class path root in 1024-byte chunks; any failure, including
        // a missing resource for which getResourceAsStream gives null, is logged and yields null.
        try {
            InputStream in = ResourceReader.class.getResourceAsStream("/" + name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte buffer[] = new byte[1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            in.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            log(name + ": " + e);
            return null;
        }
    }

    /** Reads one token: it ends at ',' or at a line end; '\r' is skipped */
    public static String readLine(InputStream in) throws IOException {
        // Each byte becomes one char; the ending ',' or '\n' is consumed but not returned, and end
        // of stream gives an empty token. From "12,34\r\n" two calls give "12" and "34".
        StringBuffer token = new StringBuffer();
        int c;
        while ((c = in.read()) != -1 && c != ',' && c != '\n') {
            if (c != '\r') {
                token.append((char) c);
            }
        }
        return token.toString();
    }

    public static int readInt(InputStream in) throws IOException {
        return Integer.parseInt(readLine(in).trim());
    }

    /** Loads the strings of the chosen language: one entry a line */
    public static void loadStrings() {
        // Builds a new table from the file flagIndex names: '\n' ends an entry, '\r' is dropped,
        // each byte maps to one char 0 to 255, so "A\r\nB" gives "A" and "B". Lines past the 118th
        // are ignored; missing entries become "".
        byte data[] = readResource(flagSlots[flagIndex]);
        strings = new String[118];
        int entry = 0;
        StringBuffer line = new StringBuffer();
        // idx reaches data.length so a last line without a newline is kept; a file ending in '\n'
        // gives one empty entry there.
        for (int idx = 0; idx <= data.length && entry < strings.length; idx++) {
            if (idx == data.length || data[idx] == '\n') {
                strings[entry++] = line.toString();
                line.setLength(0);
            } else if (data[idx] != '\r') {
                line.append((char) (data[idx] & 0xff));
            }
        }
        while (entry < strings.length) {
            strings[entry++] = "";
        }
    }

    /** Wraps each line of the entry holding text at a space where it is wider than width */
    public static void wrapText(String text, int width) {
        // Inserts '|' breaks: once the run from lineStart through the current char measures wider
        // than width, the last space after lineStart becomes '|' and the new line starts after it;
        // a word with no such space is never broken. If measureSubstring gave 6 a char with width
        // 30, "aa bb cc" breaks at its sixth char into "aa bb|cc".
        StringBuffer wrapped = new StringBuffer(text);
        int lineStart = 0;
        int lastSpace = -1;
        for (int idx = 0; idx < wrapped.length(); idx++) {
            char c = wrapped.charAt(idx);
            if (c == '|') {
                lineStart = idx + 1;
                lastSpace = -1;
                continue;
            }
            if (c == ' ') {
                lastSpace = idx;
            }
            if (lastSpace > lineStart && GameCanvas.measureSubstring(wrapped.toString(), lineStart, idx + 1 - lineStart) > width) {
                wrapped.setCharAt(lastSpace, '|');
                lineStart = lastSpace + 1;
                lastSpace = -1;
            }
        }
        // Matches by reference, so only entries that are this very String object change; equal
        // text in another object stays unwrapped.
        for (int idx = 0; idx < strings.length; idx++) {
            if (strings[idx] == text) {
                strings[idx] = wrapped.toString();
            }
        }
    }

    public static void log(String message) {
        System.out.println(message);
    }

    /*************************************************************************/
    /** ************************* Numbers ************************************/
    /*************************************************************************/

    /** Uniform between a and b inclusive, in either order */
    public static int randomInt(int a, int b) {
        // After the swap, randomInt(5, 2) is 2 + nextInt(4), giving 2 to 5; b - a + 1 must fit a
        // positive int or nextInt throws.
        if (a > b) {
            int swap = a;
            a = b;
            b = swap;
        }
        return a + random.nextInt(b - a + 1);
    }

    /** X part of a vector of length r at heading angle 0-255 (0 up, 64 right) */
    public static int cosScaled(int angle, int r) {
        // The product is taken in long so a fixed-point r does not overflow, then the 4096 scale
        // is shifted off: angle 64 with r 10 gives 10, angle 192 gives -10.
        return (int) ((long) r * sine[angle & 255] >> 12);
    }

    /** Y part of a vector of length r at heading angle 0-255 (0 up, 128 down) */
    public static int sinScaled(int angle, int r) {
        // + binds before &, so the index is (angle + 64) & 255, a quarter turn on; angle 0 with r
        // 10 gives -10, angle 128 gives 10.
        return (int) ((long) -r * sine[angle + 64 & 255] >> 12);
    }

    /** Heading 0-255 from the first point to the second */
    public static int angleBetween(int x1, int y1, int x2, int y2) {
        // Keeps the heading whose unit vector (sine[a], -sine[a + 64]), as cosScaled and sinScaled
        // give it, has the largest dot product with the offset; ties keep the lowest, so equal
        // points give 0. A point straight right gives 64, straight below 128.
        long dx = x2 - x1;
        long dy = y2 - y1;
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        for (int angle = 0; angle < 256; angle++) {
            long dot = dx * sine[angle] - dy * sine[angle + 64 & 255];
            if (dot > bestDot) {
                bestDot = dot;
                best = angle;
            }
        }
        return best;
    }

    /** The nearest quarter turn to angle, as a Sprite transform */
    public static int rotationIndex(int frame, int angle) {
        // Adding 32 before shifting by 6 rounds to the nearest quarter turn, and & 3 wraps any
        // int: 31 gives 0, 32 gives 1, 100 gives 2.
        switch ((angle + 32 >> 6) & 3) {
            case 1:
                return Sprite.TRANS_ROT90;
            case 2:
                return Sprite.TRANS_ROT180;
            case 3:
                return Sprite.TRANS_ROT270;
            default:
                return Sprite.TRANS_NONE;
        }
    }

    /*************************************************************************/
    /** ************************* Drawing ************************************/
    /*************************************************************************/

    public static void drawSprite(int frame, int x, int y) {
        drawRotated(frame, Sprite.TRANS_NONE, x, y);
    }

    /** Draws frame turned and centred on x, y; true when it lies on the screen */
    public static boolean drawRotated(int frame, int rotation, int x, int y) {
        if (spriteSheet == null) {
            byte data[] = readResource("sprites.png");
            spriteSheet = Image.createImage(data, 0, data.length);
        }
        // Frames run row by row over 16-pixel cells: with a 128-wide sheet frame 19 comes from x
        // 48, y 32.
        int cols = spriteSheet.getWidth() / CELL;
        screenGraphics.drawRegion(spriteSheet, frame % cols * CELL, frame / cols * CELL, CELL, CELL, rotation, x, y, Graphics.HCENTER | Graphics.VCENTER);
        // The draw happens anyway; the result only says whether the 16 by 16 box overlaps a 176 by
        // 220 area, so x = -8 counts as off.
        return x + CELL / 2 > 0 && x - CELL / 2 < 176 && y + CELL / 2 > 0 && y - CELL / 2 < 220;
    }

    public static void unloadImages() {
        spriteSheet = null;
    }

    /*************************************************************************/
    /** ************************** Sound *************************************/
    /*************************************************************************/

    /** A sound that can't be made leaves its player null: the game goes on silently */
    public static void loadSounds() {
        // Sound 0 loops forever; catching Throwable also covers errors, so one bad sound leaves
        // only its own slot null.
        for (int id = 0; id < players.length; id++) {
            try {
                players[id] = Manager.createPlayer(ResourceReader.class.getResourceAsStream("/sound" + id + ".wav"), "audio/x-wav");
                players[id].realize();
                if (id == 0) {
                    players[id].setLoopCount(-1);
                }
            } catch (Throwable e) {
                players[id] = null;
            }
        }
    }

    public static void playSound(int id) {
        // Sound 0 needs music on as well as sound; the id is only queued for tick.
        if (soundOn && (id != 0 || musicOn)) {
            pendingSound = id;
        }
    }

    /** Starts the sound asked for in this frame */
    public static void tick() {
        if (pendingSound == -1) {
            return;
        }
        try {
            if (players[pendingSound] != null) {
                players[pendingSound].stop();
                players[pendingSound].setMediaTime(0);
                players[pendingSound].start();
            }
        } catch (Throwable e) {
        }
        // Cleared even after a failure, so a sound that cannot start is not retried each tick.
        pendingSound = -1;
    }

    public static void stopMusic() {
        try {
            if (players[0] != null) {
                players[0].stop();
            }
        } catch (Throwable e) {
        }
    }

    public static void unloadSounds() {
        for (int id = 0; id < players.length; id++) {
            try {
                if (players[id] != null) {
                    players[id].deallocate();
                }
            } catch (Throwable e) {
            }
        }
    }

    /** Stops what plays while the canvas is hidden */
    public static void flush() {
        pendingSound = -1;
        for (int id = 0; id < players.length; id++) {
            try {
                if (players[id] != null) {
                    players[id].stop();
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Each slot is nulled even if close throws, so tick and stopMusic skip it until loadSounds
     * runs again.
     */
    public static void shutdown() {
        for (int id = 0; id < players.length; id++) {
            try {
                if (players[id] != null) {
                    players[id].close();
                }
            } catch (Throwable e) {
            }
            players[id] = null;
        }
    }
}
