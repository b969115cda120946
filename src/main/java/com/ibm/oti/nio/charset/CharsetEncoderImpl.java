package com.ibm.oti.nio.charset;

import com.ibm.oti.io.CharacterConverter;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;

/**
 * Encoder that converts one character or surrogate pair at a time, with a bulk path when every
 * error is replaced with the default replacement.
 */
public class CharsetEncoderImpl extends CharsetEncoder {

	private CharsetImpl charsetImpl;

	private CharacterConverter converter;

	private char[] chars = new char[2];

	private boolean useDefaultReplacement;

	private boolean writeBOM;

	// Bytes converted but not written for lack of room: a modal converter has already moved past
	// them, so they are not converted again
	private byte[] pendingBytes;

	// If the default replacement has not been initialized, this is the replacement that
	// would be used
	private static final byte[] INITIAL_REPLACEMENT = new byte[] {(byte) '?'};

	protected CharsetEncoderImpl (CharsetImpl charset, float averageBytesPerCharacters, float maxBytesPerCharacters) {
		super(charset, averageBytesPerCharacters, maxBytesPerCharacters);
		this.charsetImpl = charset;
		converter = charset.getConverter();
		writeBOM = charset.isUTF16;
		useDefaultReplacement = true;
	}

	protected CharsetEncoderImpl (CharsetImpl charset, float averageBytesPerCharacters, float maxBytesPerCharacters,
			byte[] replacement) {
		super(charset, averageBytesPerCharacters, maxBytesPerCharacters, replacement);
		charsetImpl = charset;
		converter = charset.getConverter();
		writeBOM = charset.isUTF16;
		useDefaultReplacement = isDefaultReplacement(replacement);
	}

	@Override
	protected CoderResult encodeLoop (CharBuffer in, ByteBuffer out) {
		CoderResult result = CoderResult.UNDERFLOW;
		// In this case the converter's own substitution matches what CharsetEncoder would write,
		// so the whole input is converted in one call, when its longest output fits; a smaller
		// output takes the chars one at a time below.
		if (malformedInputAction() == CodingErrorAction.REPLACE &&
				unmappableCharacterAction() == CodingErrorAction.REPLACE && useDefaultReplacement &&
				in.remaining() * maxBytesPerChar() <= out.remaining()) {
			// A high surrogate at the end is left to the loop below: its low half may come with
			// the next call.
			int count = in.remaining();
			if (count > 0 && Character.isHighSurrogate(in.charAt(count - 1))) {
				count--;
			}
                        	char[] characters = new char[count];
	                        in.get(characters, 0, characters.length);
        	                byte[] bytes = converter.convert(characters, 0, characters.length);
                	        if (out.remaining() >= bytes.length) {
                        	        out.put(bytes);
					// The converter wrote the BOM that was owed, before the first chars
					if (characters.length > 0) {
						writeBOM = false;
					}
					if (!in.hasRemaining()) {
						return CoderResult.UNDERFLOW;
					}
	                        } else {
	                        // Rewinds all the characters read so the bulk conversion is retried
	                        // whole after the caller drains the output.
	                        in.position(in.position() - characters.length);
        	                return CoderResult.OVERFLOW;
				}
		}

		// First write BOM if required (UTF16 only)
		if (writeBOM) {
			writeBOM(out);
		}

		int i = 0;
		int j = 1;
		char c;
		while (result == CoderResult.UNDERFLOW && in.remaining() > i) {
			c = in.charAt(i);
			// Grows the scratch array when more invalid characters are held than it can store.
			if (chars.length == i) {
				char[] tmp = new char[j];
				System.arraycopy(chars, 0, tmp, 0, chars.length);
				chars = tmp;
			}
			chars[i] = c;

			// Check for surrogate pairs
			if (Character.isHighSurrogate(c)) {
				// A high surrogate is only accepted at the start of the run and with its low half
				// present; otherwise it is malformed.
				if (i == 0 && in.remaining() > j) {
					char low = in.charAt(j);
					if (Character.isLowSurrogate(low)) {
						chars[j] = low;
						result = encode(chars, j + 1, j + 1, in, out);
					} else {
						return CoderResult.malformedForLength(j);
					}
				} else {
					return CoderResult.malformedForLength(j);
				}
			} else if (charsetImpl.isValidCharacter(c)) {
				result = encode(chars, j, 1, in, out);
				i = 0;
				j = 1;
			} else {
				i++;
				j++;
				// j exceeds 2 on the second consecutive invalid character, so such input is
				// reported as one malformed character.
				if (j > 2 || in.remaining() <= i) {
					return CoderResult.malformedForLength(1);
				}
			}
		}
		return result;
	}

	private void writeBOM (ByteBuffer out) {
		if (writeBOM) {
			// Put the BOM in BE order
			out.put((byte) 0xfe);
			out.put((byte) 0xff);
			writeBOM = false;
		}
	}

	/**
	 * length is how many chars are converted and consumed; unmappableLength is what gets reported
	 * if the result is a replacement.
	 */
	private CoderResult encode (char[] characters, int length, int unmappableLength, CharBuffer in, ByteBuffer out) {
		byte[] bytes = pendingBytes != null ? pendingBytes : converter.convert(characters, 0, length);
		if (charsetImpl.isUTF16) {
			// Drops a BOM produced by the converter unless one is still owed, so only the BOM from
			// writeBOM reaches the output.
			if (bytes.length > 1 && ((bytes[0] == (byte) 0xfe && bytes[1] == (byte) 0xff) ||
					(bytes[0] == (byte) 0xff && bytes[1] == (byte) 0xfe)) &&
					! writeBOM) {
				byte[] tmp = new byte[bytes.length - 2];
				System.arraycopy(bytes, 2, tmp, 0, tmp.length);
				bytes = tmp;
			}
			writeBOM = false;
		}
		// An empty result, or a '?' for a non-'?' first character that is all of the output or one
		// byte of it per character (an invalid character converted with the next one), means the
		// converter could not map the input.
		if (bytes.length == 0 || ((bytes.length == 1 || bytes.length == length) && bytes[0] == (byte) '?' && characters[0] != '?') ||
				bytes[0] == 65517) {
			return CoderResult.unmappableForLength(unmappableLength);
		}
		if (bytes.length > out.remaining()) {
			pendingBytes = bytes;
			return CoderResult.OVERFLOW;
		}
		pendingBytes = null;
		out.put(bytes);
		// Input advances only after the bytes are written, so OVERFLOW and unmappable results
		// leave the position unchanged; after OVERFLOW the same chars come back and take the kept
		// bytes.
		in.position(in.position() + length);
		return CoderResult.UNDERFLOW;
	}

	@Override
	protected CoderResult implFlush (ByteBuffer out) {
		// Emits the converter's closing bytes at the end of output, for example for modal
		// charsets. The converter gives them once, so on overflow they are kept for the retry.
		byte[] bytes = pendingBytes != null ? pendingBytes : converter.getClosingBytes();
		if (bytes.length > 0) {
			if (bytes.length > out.remaining()) {
				pendingBytes = bytes;
				return CoderResult.OVERFLOW;
			}
			pendingBytes = null;
			out.put(bytes);
		}
		return CoderResult.UNDERFLOW;
	}

	@Override
	protected void implReplaceWith (byte[] newReplacement) {
		// The superclass constructor calls this before charsetImpl is assigned
		if (charsetImpl != null) {
			useDefaultReplacement = isDefaultReplacement(newReplacement);
		}
	}

	/**
	 * Equal to the charset's replacement, or to '?' when the charset has none, allows the bulk
	 * path in encodeLoop.
	 */
	private boolean isDefaultReplacement (byte[] bytes) {
		byte[] defaultReplacement = charsetImpl.defaultReplacement;
		if (defaultReplacement == null) {
			// No charset specific replacement, compare against the initial one
			defaultReplacement = INITIAL_REPLACEMENT;
		}
		return Arrays.equals(bytes, defaultReplacement);
	}

	@Override
	protected void implReset () {
		writeBOM = charsetImpl.isUTF16;
		pendingBytes = null;
		converter = charsetImpl.getConverter();
	}
	
}
