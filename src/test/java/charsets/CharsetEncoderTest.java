/*
 * Checks encoding through the public API: what each error action does with a lone surrogate,
 * surrogate pairs encoded whole and across calls, the single UTF-16 byte order mark, the
 * ISO-2022-JP closing escape with overflow and a retried flush, unmappable chars in single-byte
 * tables, round trips through multi-byte tables, and an OutputStreamWriter whose text outgrows its
 * buffer.
 */
package charsets;

import static charsets.CharsetTest.array;
import static charsets.CharsetTest.assertThrows;
import static charsets.CharsetTest.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.MalformedInputException;
import java.nio.charset.UnmappableCharacterException;

import org.junit.Test;

public class CharsetEncoderTest {

    /**
     * A fresh encoder keeps the REPORT actions, so unmappable or malformed text throws.
     */
    static byte[] encode(String charset, String text) throws Exception {
        return array(Charset.forName(charset).newEncoder().encode(CharBuffer.wrap(text)));
    }

    @Test
    public void loneSurrogateIsReportedReplacedOrIgnored() throws Exception {
        CharsetEncoder encoder = Charset.forName("UTF-8").newEncoder();
        try {
            encoder.encode(CharBuffer.wrap("a\uD800b"));
            fail();
        } catch (MalformedInputException e) {
            assertEquals(1, e.getInputLength());
        }
        encoder.onMalformedInput(CodingErrorAction.REPLACE);
        // The default replacement is '?', 0x3F.
        assertArrayEquals(bytes(0x61, 0x3F, 0x62), array(encoder.encode(CharBuffer.wrap("a\uD800b"))));
        encoder.replaceWith(new byte[] {'*'});
        assertArrayEquals(bytes(0x61, 0x2A, 0x62), array(encoder.encode(CharBuffer.wrap("a\uD800b"))));
        encoder.onMalformedInput(CodingErrorAction.IGNORE);
        assertArrayEquals(bytes(0x61, 0x62), array(encoder.encode(CharBuffer.wrap("a\uD800b"))));
        // A lone 0xFF does not decode as UTF-8, so it is not a legal replacement.
        assertThrows(IllegalArgumentException.class, () -> encoder.replaceWith(bytes(0xFF)));
    }

    @Test
    public void surrogatePairsEncodeWholeAndAcrossCalls() throws Exception {
        assertArrayEquals(bytes(0xF0, 0x9F, 0x98, 0x80), encode("UTF-8", "\uD83D\uDE00"));
        // UTF-16LE writes the low byte of each char first: D83D gives 3D D8.
        assertArrayEquals(bytes(0x3D, 0xD8, 0x00, 0xDE), encode("UTF-16LE", "\uD83D\uDE00"));
        // UTF-32 writes the code point U+1F600 big-endian, with no mark.
        assertArrayEquals(bytes(0x00, 0x01, 0xF6, 0x00), encode("UTF-32", "\uD83D\uDE00"));
        for (CodingErrorAction action : new CodingErrorAction[] {CodingErrorAction.REPORT, CodingErrorAction.REPLACE}) {
            CharsetEncoder encoder = Charset.forName("UTF-8").newEncoder().onMalformedInput(action)
                    .onUnmappableCharacter(action);
            ByteBuffer out = ByteBuffer.allocate(8);
            CharBuffer in = CharBuffer.wrap("a\uD83D");
            // With endOfInput false, the trailing high surrogate is left unread whatever the
            // action, so in.get() below hands it back together with its low surrogate.
            assertEquals(true, encoder.encode(in, out, false).isUnderflow());
            assertEquals(true, encoder.encode(CharBuffer.wrap(in.get() + "\uDE00"), out, true).isUnderflow());
            assertArrayEquals(bytes(0x61, 0xF0, 0x9F, 0x98, 0x80), array(out.flip()));
        }
    }

    @Test
    public void utf16WritesOneByteOrderMark() throws Exception {
        assertArrayEquals(bytes(0xFE, 0xFF, 0, 0x61, 0, 0x62), encode("UTF-16", "ab"));
        // Two calls and a flush must still give exactly one FE FF mark at the start.
        CharsetEncoder encoder = Charset.forName("UTF-16").newEncoder().reset();
        ByteBuffer out = ByteBuffer.allocate(8);
        encoder.encode(CharBuffer.wrap("a"), out, false);
        encoder.encode(CharBuffer.wrap("b"), out, true);
        encoder.flush(out);
        assertArrayEquals(bytes(0xFE, 0xFF, 0, 0x61, 0, 0x62), array(out.flip()));
    }

    @Test
    public void iso2022JpClosesWithTheEscapeToAscii() {
        CharsetEncoder encoder = Charset.forName("ISO-2022-JP").newEncoder();
        // Five bytes: the escape and the kanji never fit beside the 'a', so they wait for the
        // next call.
        ByteBuffer out = ByteBuffer.allocate(5);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        CharBuffer in = CharBuffer.wrap("a\u4e9c");
        boolean overflow;
        do {
            // With endOfInput true, an overflow leaves the chars it did not encode in the input;
            // the loop saves what was written and clears the buffer for the next call.
            overflow = encoder.encode(in, out, true).isOverflow();
            all.write(out.array(), 0, out.position());
            out.clear();
        } while (overflow);
        // The closing escape does not fit in two bytes; the flush is retried with more room.
        assertTrue(encoder.flush(ByteBuffer.allocate(2)).isOverflow());
        // The five bytes of room take the three-byte escape back to ASCII.
        encoder.flush(out);
        all.write(out.array(), 0, out.position());
        // 'a', ESC $ B, the kanji 30 21, then the closing ESC ( B.
        assertArrayEquals(bytes(0x61, 0x1B, 0x24, 0x42, 0x30, 0x21, 0x1B, 0x28, 0x42), all.toByteArray());
        // After the flush the encoder is FLUSHED, so encoding throws until reset().
        assertThrows(IllegalStateException.class, () -> encoder.encode(CharBuffer.wrap("a"), out, true));
    }

    @Test
    public void singleByteTablesEncodeTheirCharsAndReportTheOthers() throws Exception {
        // Cyrillic U+0416 and U+0417 map to B6 and B7, while U+00E9 is not in the table, so REPORT
        // throws.
        assertArrayEquals(bytes(0xB6, 0xB7), encode("ISO-8859-5", "\u0416\u0417"));
        assertThrows(UnmappableCharacterException.class, () -> encode("ISO-8859-5", "\u00e9"));
        // A char past US-ASCII followed by one inside it is converted with it, to "?a".
        assertThrows(UnmappableCharacterException.class, () -> encode("US-ASCII", "\u00e9a"));
        CharsetEncoder encoder = Charset.forName("US-ASCII").newEncoder().replaceWith(new byte[] {'*'})
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        // The unmappable char becomes '*' and the 'a' after it is still encoded.
        assertArrayEquals(bytes(0x2A, 0x61), array(encoder.encode(CharBuffer.wrap("\u00e9a"))));
    }

    @Test
    public void multiByteTablesRoundTrip() throws Exception {
        for (String name : new String[] {"SJIS", "EUC-JP", "GBK", "BIG5", "EUC-KR", "GB18030"}) {
            Charset charset = Charset.forName(name);
            assertEquals(name, "\u65e5\u672c", charset.decode(charset.encode("\u65e5\u672c")).toString());
        }
        StringBuilder text = new StringBuilder();
        while (text.length() < 20000) {
            // When the length so far is a multiple of 3 a surrogate pair (2 chars) is added,
            // otherwise one U+00E9: from length 0 a pair, at 2 an é, at 3 a pair, at 5 an é, so
            // the text is long and mixed.
            text.append(text.length() % 3 == 0 ? "\uD83D\uDE00" : "\u00e9");
        }
        for (String name : new String[] {"UTF-8", "UTF-16"}) {
            Charset charset = Charset.forName(name);
            assertTrue(name, text.toString().equals(charset.decode(charset.encode(text.toString())).toString()));
        }
    }

    /**
     * The timeout fails the test if the writer stops making progress.
     */
    @Test(timeout = 20000)
    public void writerMakesProgressWhenTheTextOutgrowsItsBuffer() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 20000; i++) {
            text.append("a\u4e9c");
        }
        for (String name : new String[] {"UTF-8", "ISO-2022-JP"}) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Writer writer = new OutputStreamWriter(bytes, name);
            writer.write(text.toString());
            // close() flushes the encoder, which for ISO-2022-JP writes the closing escape before
            // the bytes are decoded.
            writer.close();
            assertTrue(name, text.toString().equals(new String(bytes.toByteArray(), name)));
        }
    }
}
