package com.ibm.oti.nio.charset;

import com.ibm.oti.io.CharacterConverter;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

/**
 * Decoder that hands growing byte runs to a CharacterConverter until it yields characters, so
 * multi-byte sequences may arrive split across calls.
 */
public class CharsetDecoderImpl extends CharsetDecoder {

	private CharacterConverter converter;

	private int maxBytesPerChar;

	private int minBytesPerChar;

	// special bytes to test if we should encode the BE or LE BOM
	private static final byte[] BIG_ENDIAN_BOM = new byte[] {(byte)0xfe, (byte)0xff};

	private static final byte[] LITTLE_ENDIAN_BOM = new byte[] {(byte)0xff, (byte)0xfe};

	private boolean writeBOM;

	byte[] bytes;

	protected CharsetDecoderImpl (CharsetImpl charset, float averageCharactersPerByte, float maxCharactersPerByte, int maxBytesPerCharacter, int minBytesPerCharacter) {
		super(charset, averageCharactersPerByte, maxCharactersPerByte);
		
		converter = charset.getConverter();
		writeBOM = charset.isUTF16;
		minBytesPerChar = minBytesPerCharacter;
		maxBytesPerChar = maxBytesPerCharacter;
		
		// Room for the two BOM bytes that insertBOM may shift in ahead of the first two input
		// bytes.
		if (writeBOM) {
			maxBytesPerChar += 2;
		}
		bytes = new byte[maxBytesPerChar];
	}

	@Override
	protected CoderResult decodeLoop (ByteBuffer in, CharBuffer out) {
		char[] chars;
		int i = 0;
		int o = 0;
		// i counts input bytes peeked past position, o counts bytes staged in the array; they
		// differ by two once a BOM has been inserted.
		while (in.remaining() > i) {
			// The staged run reached the longest possible sequence without producing a character.
			if (o >= maxBytesPerChar) {
				return malformedPrefix(o);
			}
			bytes[o] = in.get(in.position() + i);
			// Checked once, after the first two input bytes are staged, so a missing BOM is
			// detected before the first conversion.
			if (writeBOM && o == 1) {
				// Should we insert the BOM?
				if (insertBOM()) {
					// Two input bytes now sit behind the inserted BOM; o is incremented to 4 just
					// below.
					o = 3;
				}
				writeBOM = false;
			}
			i++;
			o++;
			// Conversion is only tried once a minimum-length run is staged, for example 4 bytes
			// for UTF-32.
			if (i >= minBytesPerChar) {
				chars = converter.convert(bytes, 0, o);
				if (chars.length > 0) {
					if (returnedReplacementCharacters(bytes, o, chars)) {
						return CoderResult.malformedForLength(minBytesPerChar);
					}
					if (chars.length > out.remaining()) {
						return CoderResult.OVERFLOW;
					}
					out.put(chars);
					// Input is consumed only after the characters fit, so OVERFLOW leaves the
					// whole run to be retried.
					in.position(in.position() + i);
					o = i = 0;
				}
			}
		}
		// A trailing partial run is malformed, except a three-byte ISO-2022-JP run starting with
		// 0x1b, which is left for the next call.
		if (i > 0 && (in.remaining() != 3 || bytes[0] != (byte) 0x1b || !charset().name().equals("ISO-2022-JP"))) {
			return CoderResult.malformedForLength(i);
		}
		return CoderResult.UNDERFLOW;
	}

	/**
	 * Returns true and moves bytes 0 and 1 to 2 and 3 when the input has no BOM of either order,
	 * so the converter sees a big-endian BOM first.
	 */
	private boolean insertBOM() {
		// Insert the BE BOM if no BOM is present.  If so we will need to
		// shift the bytes up two
		if (bytes.length >= 2 &&
			((bytes[0] == BIG_ENDIAN_BOM[0] && bytes[1] == BIG_ENDIAN_BOM[1]) ||
			 (bytes[0] == LITTLE_ENDIAN_BOM[0] && bytes[1] == LITTLE_ENDIAN_BOM[1]))) {
			return false;
		}
		bytes[2] = bytes[0];
		bytes[3] = bytes[1];

		bytes[0] = BIG_ENDIAN_BOM[0];
		bytes[1] = BIG_ENDIAN_BOM[1];
		return true;
	}

	/**
	 * A '?' from a single-byte charset or U+FFFD counts as a replacement unless the same bytes
	 * were in the input, as the ?, EF BF BD (UTF-8), FF FD or FD FF checks show.
	 */
	private boolean returnedReplacementCharacters(byte[] buffer, int length, char[] chars) {
		// Detect replacement characters that do not come from the input itself
		if ((chars.length == 1 && chars[0] == '?' && maxBytesPerChar == 1 && length == 1 && buffer[0] != '?') ||
			(chars[0] == 0xFFFD &&
				(length != 3 || buffer[0] != (byte) 0xEF || buffer[1] != (byte) 0xBF || buffer[2] != (byte) 0xBD) &&
				(buffer.length <= 1 || (buffer[0] != (byte) 0xFF || buffer[1] != (byte) 0xFD) &&
				(buffer[0] != (byte) 0xFD || buffer[1] != (byte) 0xFF)) &&
				(buffer.length <= 3 || (buffer[2] != (byte) 0xFF || buffer[3] != (byte) 0xFD) &&
				 (buffer[2] != (byte) 0xFD || buffer[3] != (byte) 0xFF)))) {
			return true;
		}
		return false;
	}

	/**
	 * Finds the first offset j from which the staged bytes still convert; j is the malformed
	 * length, or o when none converts.
	 */
	private CoderResult malformedPrefix(int o) {
		char[] chars;
		int count = o;
		for (int j = 1; j < bytes.length; j++) {
			chars = converter.convert(bytes, j, o - j);
			if (chars.length > 0) {
				count = j;
				break;
			}
		}
		return CoderResult.malformedForLength(count);
	}

	@Override
	protected void implReset () {
		writeBOM = ((CharsetImpl) charset()).isUTF16;
		converter = ((CharsetImpl) charset()).getConverter();
	}
}
