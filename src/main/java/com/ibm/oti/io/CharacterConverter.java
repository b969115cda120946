package com.ibm.oti.io;

import com.ibm.oti.nio.charset.CharsetImpl;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.spi.CharsetProvider;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * Converts between bytes and chars for one charset. The tables are the JVM's own charsets:
 * java.base's standard provider and, for what java.base lacks, the installed charset providers.
 * The UTF-16 family is decoded here, one char for every two bytes.
 */
public class CharacterConverter {

	/**
	 * Converter names that are their own canonical names; the others are the keys of
	 * CharsetImpl.PREFERRED_MIME_NAME.
	 */
	private static final String[] OTHER_CONVERTER_NAMES = {"BIG5", "GBK", "SJIS", "GB18030", "UTF-32"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

	/**
	 * Keys are converter names and canonical names. A converter name maps to itself, and a
	 * canonical name maps to its converter name.
	 */
	private static final Map ALIAS_MAP = new HashMap();
	static {
		Iterator names = CharsetImpl.PREFERRED_MIME_NAME.entrySet().iterator();
		while (names.hasNext()) {
			Map.Entry entry = (Map.Entry) names.next();
			ALIAS_MAP.put(entry.getKey(), entry.getKey());
			// A canonical name that equals its converter name overwrites the entry above with the
			// same value.
			ALIAS_MAP.put(entry.getValue(), entry.getKey());
		}
		for (int i = 0; i < OTHER_CONVERTER_NAMES.length; i++) {
			ALIAS_MAP.put(OTHER_CONVERTER_NAMES[i], OTHER_CONVERTER_NAMES[i]);
		}
	}

	/**
	 * Asked first, so a java.base table wins over any installed provider of the same name.
	 */
	private static final CharsetProvider STANDARD_CHARSETS = new sun.nio.cs.StandardCharsets();

	/**
	 * Created on the first name that java.base lacks. It is read and written only inside the
	 * synchronized installedCharsetForName.
	 */
	private static ServiceLoader installedProviders;

	private String name;

	private CharsetDecoder decoder;

	private CharsetEncoder encoder;

	// For the UTF-16 family: decoded here, in this byte order.
	private boolean isUnicode;

	private boolean littleEndian;

	// The last run that gave no characters, and how many of its bytes the decoder consumed.
	private byte[] pending = new byte[0];

	private int pendingConsumed;

	private CharacterConverter (String name, Charset table) {
		this.name = name;
		// UTF16 and every name starting with UNICODE skip the charset decoder. Only
		// UNICODELITTLEUNMARKED starts little endian.
		isUnicode = name.equals("UTF16") || name.startsWith("UNICODE"); //$NON-NLS-1$ //$NON-NLS-2$
		littleEndian = name.equals("UNICODELITTLEUNMARKED"); //$NON-NLS-1$
		decoder = table.newDecoder();
		decoder.onMalformedInput(CodingErrorAction.REPLACE);
		decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
		encoder = table.newEncoder();
		encoder.onMalformedInput(CodingErrorAction.REPLACE);
		encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
	}

	/**
	 * Maps upper case names to converter names: each converter name to itself, each canonical
	 * name to its converter name.
	 */
	public static Map getAliasMap () {
		return ALIAS_MAP;
	}

	/**
	 * Returns a new converter, or null when there is no table for that converter name.
	 */
	public static CharacterConverter getConverter (String converterName) {
		// Only a name that maps to itself passes, so a canonical name or an unknown name gives
		// null here.
		if (converterName == null || !converterName.equals(ALIAS_MAP.get(converterName))) {
			return null;
		}
		Charset table = STANDARD_CHARSETS.charsetForName(converterName);
		if (table == null) {
			table = installedCharsetForName(converterName);
		}
		return table == null ? null : new CharacterConverter(converterName, table);
	}

	/**
	 * Not reached while the JVM starts: its default charset is in java.base.
	 */
	private static synchronized Charset installedCharsetForName (String converterName) {
		if (installedProviders == null) {
			installedProviders = ServiceLoader.loadInstalled(CharsetProvider.class);
		}
		Iterator providers = installedProviders.iterator();
		while (providers.hasNext()) {
			Charset table = ((CharsetProvider) providers.next()).charsetForName(converterName);
			if (table != null) {
				return table;
			}
		}
		return null;
	}

	public String getName () {
		return name;
	}

	/**
	 * Decodes a run of bytes. A run that is only the start of a sequence gives no characters; a bad
	 * sequence gives U+FFFD. When a run comes back longer, the bytes its shorter form consumed
	 * (such as an escape that changes the mode) are not decoded again.
	 */
	public synchronized char[] convert (byte[] bytes, int offset, int count) {
		if (isUnicode) {
			return convertUnicode(bytes, offset, count);
		}
		int skip = 0;
		// The length test comes first: it keeps startsWith within this run. The run must also be
		// longer, or an identical retry would skip everything.
		if (count > pending.length && startsWith(bytes, offset, pending)) {
			// Those bytes already changed the decoder's state. For example, a 3-byte run that gave
			// no chars makes a later 5-byte run starting with the same 3 bytes decode from its
			// fourth byte.
			skip = pendingConsumed;
		}
		ByteBuffer in = ByteBuffer.wrap(bytes, offset + skip, count - skip);
		CharBuffer out = CharBuffer.allocate(2 * count);
		// With endOfInput, bad bytes near the end are replaced at once; a sequence cut short by
		// the end of the run is left, as always, unconsumed.
		decoder.decode(in, out, true);
		if (out.position() == 0) {
			pending = new byte[count];
			System.arraycopy(bytes, offset, pending, 0, count);
			// Counted from offset rather than from offset + skip, so it also covers bytes skipped
			// in this call.
			pendingConsumed = in.position() - offset;
		} else {
			pending = new byte[0];
			pendingConsumed = 0;
		}
		char[] chars = new char[out.position()];
		out.flip();
		out.get(chars);
		return chars;
	}

	/**
	 * Requires at least prefix.length bytes from offset; an empty prefix always matches.
	 */
	private static boolean startsWith (byte[] bytes, int offset, byte[] prefix) {
		for (int i = 0; i < prefix.length; i++) {
			if (bytes[offset + i] != prefix[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * UTF16 takes FE FF or FF FE at the start of a run as the byte order, and keeps it once
	 * characters come back.
	 */
	private char[] convertUnicode (byte[] bytes, int offset, int count) {
		boolean little = littleEndian;
		// Only UTF16 looks for a mark, and the two mark bytes never appear in the output.
		if (name.equals("UTF16") && count >= 2) { //$NON-NLS-1$
			int mark = ((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff);
			if (mark == 0xfeff || mark == 0xfffe) {
				little = mark == 0xfffe;
				offset += 2;
				count -= 2;
			}
		}
		// An odd last byte is dropped rather than kept for the next run; a 5-byte run gives 2
		// chars.
		char[] chars = new char[count / 2];
		for (int i = 0; i < chars.length; i++) {
			int first = bytes[offset + 2 * i] & 0xff;
			int second = bytes[offset + 2 * i + 1] & 0xff;
			// Little endian takes the second byte as the high one: 0x61 0x00 gives 'a'.
			chars[i] = (char) (little ? (second << 8) | first : (first << 8) | second);
		}
		// A run that is only a mark gives no chars and leaves the byte order as it was.
		if (chars.length > 0) {
			littleEndian = little;
		}
		return chars;
	}

	/**
	 * Encodes chars; one that the charset cannot map gives the charset's replacement.
	 */
	public synchronized byte[] convert (char[] chars, int offset, int count) {
		// For example, 3 chars at 1.5 bytes each give room for 5 bytes. Using endOfInput true
		// keeps the encoder usable for the next call, since only calls with false throw once it is
		// DONE.
		ByteBuffer out = ByteBuffer.allocate((int) Math.ceil(count * encoder.maxBytesPerChar()));
		encoder.encode(CharBuffer.wrap(chars, offset, count), out, true);
		return getBytes(out);
	}

	/**
	 * Returns the bytes that take the output back to the initial mode, and starts the next output
	 * from there.
	 */
	public synchronized byte[] getClosingBytes () {
		ByteBuffer out = ByteBuffer.allocate((int) Math.ceil(encoder.maxBytesPerChar()));
		// Brings the state to DONE, which flush requires.
		encoder.encode(CharBuffer.allocate(0), out, true);
		encoder.flush(out);
		// Lets the next convert start in the initial mode. Without it, flush would throw on the
		// next call.
		encoder.reset();
		return getBytes(out);
	}

	private static byte[] getBytes (ByteBuffer out) {
		byte[] bytes = new byte[out.position()];
		out.flip();
		out.get(bytes);
		return bytes;
	}
}
