package com.ibm.oti.nio.charset;

import com.ibm.oti.io.CharacterConverter;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.HashMap;
import java.util.Properties;

/**
 * Charset backed by a CharacterConverter; modal charsets keep only the converter name and get a
 * fresh converter on each request.
 */
public class CharsetImpl extends Charset {

	CharacterConverter converter;

	private String converterName;

	private boolean isModal;

	boolean isUTF16;

	byte[] defaultReplacement;

	private char maxValidChar;

	private char maxSurrogate;

	int minimumBytesPerChar;

	private float averageBytesPerChar;

	private float maxBytesPerChar;

	private float averageCharsPerByte;

	private float maxCharsPerByte;

	/**
	 * Maps converter names to the canonical charset name; names not listed are used as they are.
	 */
	public static final Properties PREFERRED_MIME_NAME = new Properties();
	static {
		PREFERRED_MIME_NAME.put("ASCII", "US-ASCII"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFERRED_MIME_NAME.put("CP1250", "WINDOWS-1250"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFERRED_MIME_NAME.put("CP1251", "WINDOWS-1251"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFERRED_MIME_NAME.put("CP1252", "WINDOWS-1252"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFERRED_MIME_NAME.put("CP1253", "WINDOWS-1253"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFERRED_MIME_NAME.put("CP1254", "WINDOWS-1254"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFERRED_MIME_NAME.put("CP1255", "WINDOWS-1255"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFERRED_MIME_NAME.put("CP1256", "WINDOWS-1256"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFERRED_MIME_NAME.put("CP1257", "WINDOWS-1257"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFERRED_MIME_NAME.put("CP1258", "WINDOWS-1258"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFERRED_MIME_NAME.put("EUC_KR", "EUC-KR"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFERRED_MIME_NAME.put("EUC_JP", "EUC-JP"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFERRED_MIME_NAME.put("ISO2022JP", "ISO-2022-JP"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFERRED_MIME_NAME.put("ISO8859_1", "ISO-8859-1"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFERRED_MIME_NAME.put("ISO8859_2", "ISO-8859-2"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFERRED_MIME_NAME.put("ISO8859_3", "ISO-8859-3"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFERRED_MIME_NAME.put("ISO8859_4", "ISO-8859-4"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFERRED_MIME_NAME.put("ISO8859_5", "ISO-8859-5"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFERRED_MIME_NAME.put("ISO8859_6", "ISO-8859-6"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFERRED_MIME_NAME.put("ISO8859_7", "ISO-8859-7"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFERRED_MIME_NAME.put("ISO8859_8", "ISO-8859-8"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFERRED_MIME_NAME.put("ISO8859_9", "ISO-8859-9"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFERRED_MIME_NAME.put("ISO8859_10", "ISO-8859-10"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFERRED_MIME_NAME.put("ISO8859_13", "ISO-8859-13"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFERRED_MIME_NAME.put("ISO8859_14", "ISO-8859-14"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFERRED_MIME_NAME.put("ISO8859_15", "ISO-8859-15"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFERRED_MIME_NAME.put("ISO8859_16", "ISO-8859-16"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFERRED_MIME_NAME.put("MS932", "WINDOWS-31J"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFERRED_MIME_NAME.put("UNICODEBIGUNMARKED", "UTF-16BE"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFERRED_MIME_NAME.put("UNICODELITTLEUNMARKED", "UTF-16LE"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFERRED_MIME_NAME.put("UTF16", "UTF-16"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFERRED_MIME_NAME.put("UTF8", "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFERRED_MIME_NAME.put("CP874", "X-CP874"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFERRED_MIME_NAME.put("MS936", "X-MSWIN-936"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFERRED_MIME_NAME.put("MS949", "X-WINDOWS-949"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFERRED_MIME_NAME.put("MS950", "X-WINDOWS-950"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Per-name values in order: average chars per byte, max chars per byte, average bytes per
	 * char, max bytes per char (UTF-16's 4 leaves room for the byte order mark). Names not listed
	 * use 1 for all four.
	 */
	private static final HashMap AVERAGE_AND_MAX_VALUES;
	static {
		AVERAGE_AND_MAX_VALUES = new HashMap(22);
		AVERAGE_AND_MAX_VALUES.put("BIG5", new float[] {0.5f, 1.0f, 2.0f, 2.0f}); //$NON-NLS-1$

		AVERAGE_AND_MAX_VALUES.put("EUC-KR", new float[] {0.5f, 1.0f, 2.0f, 2.0f}); //$NON-NLS-1$

		AVERAGE_AND_MAX_VALUES.put("GBK", new float[] {0.5f, 1.0f, 2.0f, 2.0f}); //$NON-NLS-1$

		AVERAGE_AND_MAX_VALUES.put("SJIS", new float[] {0.5f, 1.0f, 2.0f, 2.0f}); //$NON-NLS-1$

		AVERAGE_AND_MAX_VALUES.put("UTF-16", new float[] {0.5f, 1.0f, 2.0f, 4.0f}); //$NON-NLS-1$

		AVERAGE_AND_MAX_VALUES.put("UTF-16BE", new float[] {0.5f, 1.0f, 2.0f, 2.0f}); //$NON-NLS-1$

		AVERAGE_AND_MAX_VALUES.put("UTF-16LE", new float[] {0.5f, 1.0f, 2.0f, 2.0f}); //$NON-NLS-1$

		AVERAGE_AND_MAX_VALUES.put("WINDOWS-31J", new float[] {0.5f, 1.0f, 2.0f, 2.0f}); //$NON-NLS-1$

		AVERAGE_AND_MAX_VALUES.put("X-MSWIN-936", new float[] {0.5f, 1.0f, 2.0f, 2.0f}); //$NON-NLS-1$

		AVERAGE_AND_MAX_VALUES.put("X-WINDOWS-949", new float[] {0.5f, 1.0f, 2.0f, 2.0f}); //$NON-NLS-1$

		AVERAGE_AND_MAX_VALUES.put("X-WINDOWS-950", new float[] {0.5f, 1.0f, 2.0f, 2.0f}); //$NON-NLS-1$

		AVERAGE_AND_MAX_VALUES.put("EUC-JP", new float[] {0.5f, 1.0f, 3.0f, 3.0f}); //$NON-NLS-1$

		AVERAGE_AND_MAX_VALUES.put("UTF-8", new float[] {1.0f, 2.0f, 1.1f, 4.0f}); //$NON-NLS-1$

		AVERAGE_AND_MAX_VALUES.put("GB18030", new float[] {1.0f, 2.0f, 4.0f, 4.0f}); //$NON-NLS-1$

		AVERAGE_AND_MAX_VALUES.put("UTF-32", new float[] {0.25f, 1.0f, 4.0f, 4.0f}); //$NON-NLS-1$

		AVERAGE_AND_MAX_VALUES.put("ISO-2022-JP", new float[] {0.5f, 1.0f, 4.0f, 8.0f}); //$NON-NLS-1$
	}

	/**
	 * Chars up to maxValidChar are valid; when maxSurrogate is set, chars above it are too, so
	 * only the surrogate range is rejected.
	 */
	boolean isValidCharacter (char c) {
		if (c <= maxValidChar || (maxSurrogate > 0 && c > maxSurrogate)) {
			return true;
		}
		return false;
	}

	CharsetImpl (String name, String[] aliases, CharacterConverter converter) {
		super(name, aliases);
		initializeSpecifics(name);
		// Modal converters keep state between calls, so only the name is stored and getConverter
		// builds a new one each time.
		if (isModal) {
			converterName = converter.getName();
		} else {
			this.converter = converter;
		}
	}

	private void initializeSpecifics (String name) {
		float[] values = (float[]) AVERAGE_AND_MAX_VALUES.get(name);
		if (values != null) {
			averageCharsPerByte = values[0];
			maxCharsPerByte = values[1];
			averageBytesPerChar = values[2];
			maxBytesPerChar = values[3];
		} else {
			averageCharsPerByte = maxCharsPerByte = averageBytesPerChar = maxBytesPerChar = 1f;
		}
		// UTF-32 needs four bytes before the decoder tries a conversion; every other charset tries
		// after each byte.
		minimumBytesPerChar = 1;
		if (name.equals("UTF-16")) { //$NON-NLS-1$
			isUTF16 = true;
			isModal = true;
			// U+FFFD in big-endian order; the decoder uses these byte pairs to tell real U+FFFD
			// input from substituted replacements.
			defaultReplacement = new byte[] {(byte) 0xFF, (byte) 0xFD};
		} else if (name.equals("UTF-16LE")) { //$NON-NLS-1$
			isModal = true;
			defaultReplacement = new byte[] {(byte) 0xFD, (byte) 0xFF};
		} else if (name.equals("UTF-16BE")) { //$NON-NLS-1$
			isModal = true;
			defaultReplacement = new byte[] {(byte) 0xFF, (byte) 0xFD};
		} else if (name.equals("ISO-2022-JP")) { //$NON-NLS-1$
			isModal = true;
		} else if (name.equals("UTF-32")) { //$NON-NLS-1$
			minimumBytesPerChar = 4;
		}
		maxSurrogate = 0;
		// For UTF and GB charsets maxValidChar is 0xd7ff and maxSurrogate 0xdfff, leaving D800 to
		// DFFF to surrogate handling; US-ASCII allows up to 0x7f and ISO-8859-1 up to 0xff. The
		// other ISO-8859 charsets map chars above 0xff, so for them, as for the rest, the converter
		// decides.
		if (name.startsWith("UTF-") || name.startsWith("GB")) { //$NON-NLS-1$ //$NON-NLS-2$
			maxValidChar = (char) 0xd7ff;
			maxSurrogate = (char) 0xdfff;
		} else if (name.equals("US-ASCII")) { //$NON-NLS-1$
			maxValidChar = (char) 0x007f;
		} else if (name.equals("ISO-8859-1")) { //$NON-NLS-1$
			maxValidChar = (char) 0x00FF;
		} else {
			maxValidChar = (char) 0xffff;
		}
	}

	/**
	 * Indicates whether this charset contains the given charset or not.
	 * 
	 * @param charset
	 *            The given charset to test with.
	 * @return true if the given charset is this charset.
	 */
	@Override
	public boolean contains (Charset charset) {
		// Only identity counts; no other charset is reported as a subset.
		if (this == charset) {
			return true;
		}
		return false;
	}

	public CharacterConverter getConverter () {
		return isModal() ? CharacterConverter.getConverter(converterName) : converter;
	}

	boolean isModal () {
		return isModal;
	}

	/**
	 * Returns a new decoder for this charset.
	 * 
	 * @return a decoder to decode this charset.
	 */
	@Override
	public CharsetDecoder newDecoder () {
		// The max is rounded up, so a fractional value such as 1.1 sizes the staging array at 2.
		return new CharsetDecoderImpl(this, averageCharsPerByte, maxCharsPerByte, (int) Math.ceil(maxBytesPerChar),
				minimumBytesPerChar);
	}

	/**
	 * Returns a new encoder for this charset.
	 * 
	 * @return a encoder to encode this charset.
	 */
	@Override
	public CharsetEncoder newEncoder () {
		// With no charset replacement, CharsetEncoder's default replacement is used.
		return defaultReplacement == null ? new CharsetEncoderImpl(this, averageBytesPerChar, maxBytesPerChar)
				: new CharsetEncoderImpl(this, averageBytesPerChar, maxBytesPerChar, defaultReplacement);
	}
}
