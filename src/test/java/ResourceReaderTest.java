/*
 * Checks ResourceReader's static helpers with plain JUnit calls, without starting the MIDlet. It
 * covers the fixed-point direction tables, the ranged random number, the comma-and-line token
 * reader used for font files, and in-place wrapping of a stored string. The wrap test fills
 * GameCanvas.glyphAdvance itself, so it needs no loaded font.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

/** The rules the jobs rest on that ResourceReader keeps: angles, random numbers, font tokens, wrapping. */
public class ResourceReaderTest {

    @Test
    public void headingZeroPointsUpAndTurnsClockwise() {
        // A full turn is 256 steps. Heading 0 gives x 0 and y -4096, so up is negative y. 64 steps
        // later the vector points right, so the rotation is clockwise on screen.
        assertEquals(0, ResourceReader.cosScaled(0, 4096));
        assertEquals(-4096, ResourceReader.sinScaled(0, 4096));
        assertEquals(4096, ResourceReader.cosScaled(64, 4096));
        assertEquals(0, ResourceReader.sinScaled(64, 4096));
        assertEquals(4096, ResourceReader.sinScaled(128, 4096));
        assertEquals(-4096, ResourceReader.cosScaled(192, 4096));
        // the title background comes to rest only when moving right and up
        assertTrue(ResourceReader.cosScaled(21, 98304) > 0 && ResourceReader.sinScaled(21, 98304) < 0);
        // angleBetween maps the offset from the first point to the second back onto the same
        // steps: 50 px up gives 0, right gives 64, down 128 and left 192.
        assertEquals(0, ResourceReader.angleBetween(100, 100, 100, 50));
        assertEquals(64, ResourceReader.angleBetween(100, 100, 150, 100));
        assertEquals(128, ResourceReader.angleBetween(100, 100, 100, 150));
        assertEquals(192, ResourceReader.angleBetween(100, 100, 50, 100));
        // Equal right and up offsets lie halfway between 0 and 64, so the result is 32.
        assertEquals(32, ResourceReader.angleBetween(0, 0, 4096, -4096));
    }

    @Test
    public void randomIntCoversItsBoundsInEitherOrder() {
        boolean seen[] = new boolean[3];
        for (int i = 0; i < 2000; i++) {
            int up = ResourceReader.randomInt(0, 2);
            // Writing seen[up] also fails with an index error if a value falls outside 0 to 2.
            // With 2000 draws it is very unlikely that one of the three values never appears.
            seen[up] = true;
            // The bounds are given high first here, so the check shows that randomInt accepts
            // either order and keeps both ends inclusive.
            int down = ResourceReader.randomInt(-2048, -4096);
            assertTrue(down >= -4096 && down <= -2048);
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
    }

    @Test
    public void fontTokensEndAtCommasAndLineEnds() throws Exception {
        // The first line ends in CR LF and the rest in LF alone, so both kinds of line end must
        // close a token without leaving an empty one behind.
        InputStream in = new ByteArrayInputStream("small\r\n8\n3\n,,44,0,4\nA,8,2,5\nEND\n".getBytes("ISO-8859-1"));
        assertEquals("small", ResourceReader.readLine(in));
        assertEquals(8, ResourceReader.readInt(in));
        assertEquals(3, ResourceReader.readInt(in));
        // the comma record reads as an empty token, then loadFont skips the second comma
        assertEquals("", ResourceReader.readLine(in));
        in.skip(1);
        assertEquals(44, ResourceReader.readInt(in));
        assertEquals(0, ResourceReader.readInt(in));
        assertEquals(4, ResourceReader.readInt(in));
        // After the last number of a record, the next token starts on the following line, so the
        // glyph letter reads as a string.
        assertEquals("A", ResourceReader.readLine(in));
        assertEquals(8, ResourceReader.readInt(in));
        assertEquals(2, ResourceReader.readInt(in));
        assertEquals(5, ResourceReader.readInt(in));
        assertEquals("END", ResourceReader.readLine(in));
    }

    @Test
    public void wrapTextWrapsWideLinesAtSpacesInPlace() {
        GameCanvas.glyphAdvance = new int[256];
        for (int c = 0; c < 256; c++) {
            GameCanvas.glyphAdvance[c] = 4;
        }
        String text = new StringBuffer("Money|").append("aaaa bbbb cccc dddd").append("||").toString();
        // The text goes in slot 116 because that is where the wrapped result is read back.
        ResourceReader.strings[116] = text;
        // 5 px a character: ten fit in 50 px
        ResourceReader.wrapText(text, 50);
        // aaaa bbbb is 9 characters, 45 px, so it fits. Adding a space and cccc would make 14
        // characters, 70 px, so the space before cccc becomes a bar. The other sections stay as
        // they were.
        assertEquals("Money|aaaa bbbb|cccc dddd||", ResourceReader.strings[116]);
    }
}
