/*
 * Checks decoding through the public java.nio.charset API: what each error action does with a bad
 * byte, sequences cut across calls, the rules that tie decode, flush and reset together, a
 * decode-only charset whose flush overflows, UTF-16 byte order marks, multi-byte and escape-driven
 * charsets, and an InputStreamReader that reads across its own buffer. Each test builds its own
 * decoder, so no state passes between tests.
 */
package charsets;

import static charsets.CharsetTest.assertThrows;
import static charsets.CharsetTest.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.MalformedInputException;

import org.junit.Test;

public class CharsetDecoderTest {

    /**
     * A fresh decoder keeps the REPORT actions, so any bad input here throws instead of being
     * replaced.
     */
    static String decode(String charset, int... values) throws Exception {
        return Charset.forName(charset).newDecoder().decode(ByteBuffer.wrap(bytes(values))).toString();
    }

    @Test
    public void badInputIsReportedIgnoredOrReplaced() throws Exception {
        CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
        // 0xFF is never valid in UTF-8, so it is one malformed byte between 'a' and 'b'; the input
        // length of 1 shows that only that byte is blamed.
        ByteBuffer bad = ByteBuffer.wrap(bytes(0x61, 0xFF, 0x62));
        try {
            decoder.decode(bad);
            fail();
        } catch (MalformedInputException e) {
            assertEquals(1, e.getInputLength());
        }
        // The failed decode moved the position, so the buffer is rewound, and reset() puts the
        // decoder back in its initial state before the next one-pass decode.
        bad.rewind();
        assertEquals("ab", decoder.reset().onMalformedInput(CodingErrorAction.IGNORE).decode(bad).toString());
        bad.rewind();
        decoder.reset().onMalformedInput(CodingErrorAction.REPLACE).replaceWith("?");
        assertEquals("a?b", decoder.decode(bad).toString());
        // An empty replacement and a null action are both refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> decoder.replaceWith(""));
        assertThrows(IllegalArgumentException.class, () -> decoder.onMalformedInput(null));
    }

    @Test
    public void sequenceSplitAcrossCallsIsJoinedWhateverTheAction() {
        for (CodingErrorAction action : new CodingErrorAction[] {CodingErrorAction.REPORT, CodingErrorAction.REPLACE}) {
            CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder().onMalformedInput(action);
            CharBuffer out = CharBuffer.allocate(4);
            // 0xC3 starts a two-byte sequence; with endOfInput false it stays unread and the
            // result is underflow under either action, not an error.
            ByteBuffer in = ByteBuffer.wrap(bytes(0x78, 0xC3));
            assertEquals(true, decoder.decode(in, out, false).isUnderflow());
            // in.get() takes back the unread 0xC3, and with 0xA9 it decodes to U+00E9.
            ByteBuffer rest = ByteBuffer.wrap(bytes(in.get(), 0xA9));
            assertEquals(true, decoder.decode(rest, out, true).isUnderflow());
            assertEquals(true, decoder.flush(out).isUnderflow());
            assertEquals("x\u00e9", out.flip().toString());
        }
    }

    @Test
    public void decodeOrFlushAfterFlushThrowsUntilReset() {
        CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
        CharBuffer out = CharBuffer.allocate(4);
        decoder.decode(ByteBuffer.wrap(bytes(0x61)), out, true);
        decoder.flush(out);
        assertThrows(IllegalStateException.class, () -> decoder.decode(ByteBuffer.wrap(bytes(0x61)), out, true));
        assertThrows(IllegalStateException.class, () -> decoder.flush(out));
        // Once the decode with endOfInput true has been flushed, decode and flush throw; reset()
        // makes the decoder usable again, and out still holds the 'a'.
        decoder.reset().decode(ByteBuffer.wrap(bytes(0x62)), out, true);
        assertEquals("ab", out.flip().toString());
    }

    /**
     * A charset that only decodes: its decoder copies bytes to chars and ends the text with a '.'.
     */
    static class DecodeOnly extends Charset {
        DecodeOnly() {
            super("X-DECODE-ONLY", null);
        }

        public boolean contains(Charset cs) {
            return cs == this;
        }

        public boolean canEncode() {
            return false;
        }

        public CharsetEncoder newEncoder() {
            throw new UnsupportedOperationException();
        }

        public CharsetDecoder newDecoder() {
            return new CharsetDecoder(this, 1, 1) {
                protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
                    // Room is checked before each put, so an overflow leaves the unread byte in
                    // the input.
                    for (; in.hasRemaining(); out.put((char) in.get())) {
                        if (!out.hasRemaining()) {
                            return CoderResult.OVERFLOW;
                        }
                    }
                    return CoderResult.UNDERFLOW;
                }

                // Without room the '.' is not written and OVERFLOW tells the caller to flush again
                // with more space.
                protected CoderResult implFlush(CharBuffer out) {
                    if (!out.hasRemaining()) {
                        return CoderResult.OVERFLOW;
                    }
                    out.put('.');
                    return CoderResult.UNDERFLOW;
                }
            };
        }
    }

    @Test
    public void decodeOnlyCharsetDecodesAndAnOverflowingFlushIsRetried() {
        // replaceWith has to succeed here although this charset's newEncoder throws.
        CharsetDecoder decoder = new DecodeOnly().newDecoder().replaceWith("?");
        // One char of room: 'a' fills it, so the '.' from the flush cannot fit.
        CharBuffer out = CharBuffer.allocate(1);
        assertTrue(decoder.decode(ByteBuffer.wrap(bytes(0x61)), out, true).isUnderflow());
        assertTrue(decoder.flush(out).isOverflow());
        CharBuffer more = CharBuffer.allocate(1);
        // The overflowing flush left the decoder able to flush again; once a flush succeeds, a
        // third one throws.
        assertTrue(decoder.flush(more).isUnderflow());
        assertEquals("a.", out.flip().toString() + more.flip());
        assertThrows(IllegalStateException.class, () -> decoder.flush(more));
    }

    @Test
    public void utf16TakesItsByteOrderFromTheMark() throws Exception {
        // FE FF means big-endian and FF FE little-endian; the mark itself gives no char.
        assertEquals("a", decode("UTF-16", 0xFE, 0xFF, 0, 0x61));
        assertEquals("ab", decode("UTF-16", 0xFF, 0xFE, 0x61, 0, 0x62, 0));
        // With no mark the bytes are read big-endian.
        assertEquals("ab", decode("UTF-16", 0, 0x61, 0, 0x62));
        // Three bytes leave one byte that makes no char, which REPORT turns into an exception.
        assertThrows(MalformedInputException.class, () -> decode("UTF-16", 0, 0x61, 0));
    }

    @Test
    public void multiByteSequencesGiveTheirChars() throws Exception {
        assertEquals("\uD83D\uDE00", decode("UTF-8", 0xF0, 0x9F, 0x98, 0x80));
        // EF BF BD is U+FFFD itself, decoded as an ordinary char rather than as an error.
        assertEquals("a\uFFFDb", decode("UTF-8", 0x61, 0xEF, 0xBF, 0xBD, 0x62));
        // 00 01 F6 00 is code point U+1F600, which becomes the same surrogate pair as the UTF-8
        // line above.
        assertEquals("\uD83D\uDE00", decode("UTF-32", 0, 1, 0xF6, 0));
        assertEquals("a", decode("UTF-32", 0, 0, 0, 0x61));
        assertEquals("\uD83D\uDE00", decode("UTF-16BE", 0xD8, 0x3D, 0xDE, 0));
        assertEquals("\u65e5\u672c", decode("SJIS", 0x93, 0xFA, 0x96, 0x7B));
        assertEquals("\u65e5\u672c", decode("EUC-JP", 0xC6, 0xFC, 0xCB, 0xDC));
        // ESC $ B enters the two-byte mode, 30 21 is one kanji, and ESC ( B returns to ASCII; the
        // escapes give no chars.
        assertEquals("a\u4e9cb", decode("ISO-2022-JP", 0x61, 0x1B, 0x24, 0x42, 0x30, 0x21, 0x1B, 0x28, 0x42, 0x62));
    }

    @Test
    public void iso2022JpKeepsItsModeWhenTheOutputGrows() {
        StringBuilder text = new StringBuilder();
        // Inserting at the front and appending at the end gives 100 'a' followed by 100 kanji, so
        // the encoder has to stay in kanji mode across the whole second half.
        for (int i = 0; i < 100; i++) {
            text.insert(0, 'a').append('\u4e9c');
        }
        Charset charset = Charset.forName("ISO-2022-JP");
        assertEquals(text.toString(), charset.decode(charset.encode(text.toString())).toString());
    }

    /**
     * The timeout fails the test if the reader stops making progress.
     */
    @Test(timeout = 20000)
    public void readerJoinsSequencesSplitAcrossItsBuffer() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 20000; i++) {
            text.append('\u00e9');
        }
        // After the one-byte 'a', each U+00E9 starts at an odd offset, so a byte buffer of any
        // even size ends on a lead byte whose second byte comes only with the next fill.
        byte[] bytes = ("a" + text).getBytes("UTF-8");
        Reader reader = new InputStreamReader(new ByteArrayInputStream(bytes), "UTF-8");
        StringBuilder read = new StringBuilder();
        char[] buffer = new char[1000];
        for (int n; (n = reader.read(buffer)) > 0;) {
            read.append(buffer, 0, n);
        }
        assertTrue(read.toString().equals("a" + text));
    }
}
