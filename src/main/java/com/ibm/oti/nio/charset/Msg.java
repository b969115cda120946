package com.ibm.oti.nio.charset;

import java.io.InputStream;
import java.util.Properties;

/**
 * Looks up the messages of java.nio.charset by key. The texts are in messages.properties beside
 * this class, read on first use; "{0}" in a text stands for the argument.
 */
public class Msg {

	private static Properties messages;

	/**
	 * Returns the message for the key, or the key itself when there is no such message.
	 */
	public static String getString(String key) {
		// With an empty table, every key comes back as its own message.
		return messages().getProperty(key, key);
	}

	/**
	 * Returns the message for the key with its argument in place of "{0}".
	 */
	public static String getString(String key, Object arg) {
		// Every "{0}" in the text is replaced, and a null argument becomes "null".
		return getString(key).replace("{0}", String.valueOf(arg)); //$NON-NLS-1$
	}

	private static synchronized Properties messages() {
		// Loaded once. The lock keeps two first callers from both loading it.
		if (messages == null) {
			messages = new Properties();
			// A missing file gives a null stream; load then throws, the exception is caught, and
			// the table stays empty.
			try (InputStream in = Msg.class.getResourceAsStream("messages.properties")) { //$NON-NLS-1$
				messages.load(in);
			} catch (Exception e) {
				// Without the file every key stands for its own message.
			}
		}
		return messages;
	}
}
