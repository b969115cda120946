package java.nio.charset;

import com.ibm.oti.nio.charset.Msg;
import com.ibm.oti.util.PriviAction;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.spi.CharsetProvider;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A {@code Charset} encodes and decodes.
 */
public abstract class Charset implements Comparable<Charset> {
    private String name;
    private String[] aliases;

    private CharsetDecoder decoder;
    private CharsetEncoder encoder;
    boolean isUTF16;

    /**
     * Cache of looked-up charsets, keyed by the exact name the caller passed, not the canonical
     * name.
     */
    private static Map charsets;

    private static final String NOT_REGISTERED_PREFIX = "X-";

    private static List providers;

    /*
     * Coder state codes.
     */
    static final int NEW = 0; // Before reset has been called.

    static final int RESET = 1; // After reset has been called.

    static final int IN_PROGRESS = 2; // After encode or decode has been called.

    static final int DONE = 3; // After a result other than an overflow
                               // result is returned.

    static final int FLUSHED = 4; // After flush has been called.

    static {
        // Providers are loaded under doPrivileged so that class loading does not depend on the
        // permissions of whichever caller first touches Charset.
        AccessController
                .doPrivileged(new PrivilegedAction() {
                    /**
                     * @see java.security.PrivilegedAction#run()
                     */
                    public Object run() {
                        initProviders();
                        return null;
                    }
                });
    }

    static void initProviders() {
        charsets = new HashMap();
        providers = new ArrayList();
        // A provider that cannot be loaded or instantiated is skipped after a message on
        // System.err. The list may end up empty, and then every lookup returns null.
        addProvider("com.ibm.oti.nio.charset.CharsetProviderImpl");
    }

    private static void addProvider(String name) {
        Class providerClass = loadClass(name);
        if (null == providerClass) {
            return;
        }

        try {
            CharsetProvider provider = (CharsetProvider) providerClass
                    .newInstance();
            if (null != provider) {
                providers.add(provider);
            }
        } catch (Exception e) {
            System.err.println(e.toString() + " instantiating " + name); //$NON-NLS-1$
        }
    }

    /**
     * Tries the system class loader first, then the thread's context loader. If both fail, only
     * the first failure is printed and null is returned.
     */
    private static Class loadClass(String name) {
        Class providerClass = null;
        try {
            providerClass = ClassLoader.getSystemClassLoader().loadClass(name);
        } catch (Exception e1) {
            try {
                providerClass = Thread.currentThread().getContextClassLoader()
                        .loadClass(name);
            } catch (Exception e2) {
                System.err.println(e1.toString() + " loading " + name); //$NON-NLS-1$
                return null;
            }
        }
        return providerClass;
    }

    /**
     * Constructs a {@code Charset} with the given canonical and alias names.
     * 
     * @param name
     *            the canonical name.
     * @param aliases
     *            the aliases.
     * @exception IllegalCharsetNameException
     *                if one of canonical name and aliases are illegal.
     * @exception NullPointerException
     *                if {@code name} is {@code null}.
     */
    protected Charset(String name, String[] aliases) {
        checkCharsetName(name);
        this.name = name;

        if (aliases != null) {
            for (int i = 0; i < aliases.length; i++) {
                checkCharsetName(aliases[i]);
            }
            // The caller's array is sorted in place and kept, not copied. checkCache depends on
            // this order for its binary search.
            Arrays.sort(aliases);
            this.aliases = aliases;
        }
        // Exact, case-sensitive match, so "utf-16" does not set the flag.
        if (name.equals("UTF-16")) { //$NON-NLS-1$
            isUTF16 = true;
        }
    }

    /**
     * Null here is an IllegalArgumentException, as forName and isSupported document, rather than
     * the NullPointerException that checkCharsetName throws.
     */
    private static void checkNullName(String name) {
        if (name == null) {
            String msg = Msg.getString("K0512"); //$NON-NLS-1$
            throw new IllegalArgumentException(msg);
        }
    }

    /**
     * A legal name is non-empty and uses only letters, digits, '.', '-', '_' and ':'.
     * Character.isLetter and isDigit also accept non-ASCII letters and digits.
     */
    private static void checkCharsetName(String csName) {
        if (csName == null) {
            String msg = Msg.getString("K0512"); //$NON-NLS-1$
            throw new NullPointerException(msg);
        }

        if (csName.length() == 0) {
            String msg = Msg.getString("K0513"); //$NON-NLS-1$
            throw new IllegalCharsetNameException(msg);
        }

        for (int i = 0; i < csName.length(); i++) {
            char c = csName.charAt(i);
            if (!(c == '.' || c == '-' || c == '_' || c == ':'
                    || Character.isLetter(c) || Character.isDigit(c))) {
                throw new IllegalCharsetNameException(csName);
            }
        }

    }

    /**
     * Returns a map of the charsets that this specific Java VM implementation
     * supports.
     * 
     * @return an unmodifiable map containing the supported charsets.
     */
    public static SortedMap<String, Charset> availableCharsets() {
        // Keyed by canonical name. A later provider replaces an earlier one's charset of the same
        // name. The TreeMap orders keys case-sensitively.
        SortedMap map = new TreeMap();
        Iterator i = providers.iterator();
        while (i.hasNext()) {
            CharsetProvider provider = (CharsetProvider) i.next();
            Iterator it = provider.charsets();
            while (it.hasNext()) {
                Charset cs = (Charset) it.next();
                map.put(cs.name(), cs);
            }
        }
        return Collections.unmodifiableSortedMap(map);
    }

    /**
     * Returns the default {@code Charset} of this specific Java VM
     * implementation.
     * 
     * @return the default {@code Charset} instance.
     */
    public static Charset defaultCharset() {
        // If file.encoding is unset, this throws. An unknown name falls back to UTF-8, and the
        // result is null only if UTF-8 is not provided either. An illegal name throws
        // IllegalCharsetNameException.
        String encoding = (String) AccessController
                .doPrivileged(new PriviAction("file.encoding")); //$NON-NLS-1$

        if (encoding == null) {
            throw new IllegalArgumentException(Msg.getString("K0522")); //$NON-NLS-1$
        }

        Charset cs = forNameImpl(encoding);

        if (cs != null) {
            return cs;
        } else {
            return forNameImpl("UTF-8"); //$NON-NLS-1$
        }
    }

    /**
     * Gets a {@code Charset} instance of the specified charset name.
     * 
     * @param name
     *            the name or an alias of the requested {@code Charset} instance.
     * @return the {@code Charset} instance.
     * @exception IllegalArgumentException
     *                if {@code name} is {@code null}.
     * @exception IllegalCharsetNameException
     *                if {@code name} is illegal.
     * @exception UnsupportedCharsetException
     *                if {@code name} is not supported by this specific Java VM
     *                implementation.
     */
    public static Charset forName(String name) {
        checkNullName(name);
        Charset cs = forNameImpl(name);

        if (cs != null) {
            return cs;
        } else {
            throw new UnsupportedCharsetException(name);
        }
    }

    /**
     * The cache is checked first, then providers in registration order, and the first hit wins.
     * Misses are never cached, so a repeated miss queries every provider again. Synchronized, as
     * the cache is a plain HashMap that lookups from several threads share.
     */
    private static synchronized Charset forNameImpl(String name) {
        checkCharsetName(name);

        Charset cs = checkCache(name);
        if (cs != null) {
            return cs;
        }

        Iterator i = providers.iterator();
        while (i.hasNext()) {
            CharsetProvider provider = (CharsetProvider) i.next();
            cs = provider.charsetForName(name);
            if (cs != null) {
                // Stored under the requested name, so one charset may sit in the map under several
                // keys.
                charsets.put(name, cs);
                return cs;
            }
        }
        return null;
    }

    /**
     * Uppercases the lookup name and then compares it exactly against each canonical name and
     * sorted alias. "utf-8" therefore finds a cached "UTF-8", but a lowercase stored name or alias
     * never matches. The scan is linear over the cached values.
     */
    private static Charset checkCache(String alias) {
        String name = alias.toUpperCase();
        Charset cs;
        Iterator it = charsets.values().iterator();
        while (it.hasNext()) {
            cs = (Charset) it.next();
            if (cs.name().equals(name)) {
                return cs;
            }
            if (null != cs.aliases) {
                if (Arrays.binarySearch(cs.aliases, name) >= 0) {
                    return cs;
                }
            }
        }
        return null;
    }

    /**
     * Determines if a charset of the specified charset name is supported by
     * this specific Java VM implementation.
     * 
     * @param name
     *            the charset name.
     * @return whether the specified {@code Charset} is supported.
     * @exception IllegalArgumentException
     *                if {@code name} is {@code null}.
     * @exception IllegalCharsetNameException
     *                if {@code name} is illegal.
     */
    public static boolean isSupported(String name) {
        // Still throws IllegalCharsetNameException for a malformed name instead of returning
        // false.
        checkNullName(name);
        if (forNameImpl(name) != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns an unmodifiable set of aliases of this {@code Charset}.
     * 
     * @return the set of aliases.
     */
    public final Set aliases() {
        // A new set is built on every call, so changes to the array are not shared with earlier
        // results.
        if (aliases == null) {
            return Collections.unmodifiableSet(Collections.EMPTY_SET);
        }
        Set set = new HashSet(aliases.length);
        for (int i = 0; i < aliases.length; i++) {
            set.add(aliases[i]);
        }
        return Collections.unmodifiableSet(set);
    }

    /**
     * Indicates whether or not this {@code Charset} can encode characters. The
     * sub classes should enhance this method if they cannot encode characters.
     * 
     * @return {@code true} for every {@code Charset}.
     */
    public boolean canEncode() {
        return true;
    }

    /**
     * Compares this {@code Charset} with the given {@code Charset}.
     * 
     * @param charset
     *            the given Charset to compare.
     * @return the result of comparison.
     * @see Comparable
     */
    public final int compareTo(Charset charset) {
        // Case-insensitive, unlike equals and hashCode. "utf-8" and "UTF-8" compare as 0 yet are
        // not equal.
        return name().compareToIgnoreCase(charset.name());
    }

    /**
     * Finds out if this {@code Charset} contains the given {@code Charset}.
     * 
     * @param cs
     *            the given Charset to determine.
     * @return {@code true} means this {@code Charset} include the given
     *         {@code Charset}, {@code false} means not include.
     */
    public abstract boolean contains(Charset cs);

    /**
     * Returns the display name of this {@code Charset} suitable for this
     * default {@code Locale}. Returns the canonical name as default
     * implementation.
     * 
     * @return the display name.
     */
    public String displayName() {
        return name();
    }

    /**
     * Returns the display name of this {@code Charset} suitable for the given
     * {@code Locale}. Returns the canonical name as default implementation.
     * 
     * @param locale
     *            the {@code Locale} to be used for the display name.
     * @return the display name.
     */
    public String displayName(Locale locale) {
        return name();
    }

    /**
     * Decodes the content of the given {@code ByteBuffer} from byte array to
     * char array.
     * 
     * @param bb
     *            the buffer which contains the byte array to be decoded.
     * @return a {@code CharBuffer} which contains the decoded result.
     */
    public final synchronized CharBuffer decode(ByteBuffer bb) {
        // One decoder per Charset, created on first use with REPLACE for both error kinds and
        // reused by later calls on this instance, one call at a time. If a coding exception still
        // escapes, an empty buffer is returned.
        if (decoder == null) {
            decoder = newDecoder();
            decoder.onMalformedInput(CodingErrorAction.REPLACE);
            decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
        }
        try {
            return decoder.decode(bb);
        } catch (CharacterCodingException cce) {
            return CharBuffer.allocate(0);
        }
    }

    /**
     * Encodes the content of the given {@code CharBuffer} from char array to
     * byte array.
     * 
     * @param cb
     *            the buffer which contains the char array to be decoded.
     * @return a {@code ByteBuffer} which contains the encoded result.
     */
    public final synchronized ByteBuffer encode(CharBuffer cb) {
        // Same scheme as decode: a lazily created encoder with REPLACE actions, and an empty
        // buffer on a coding exception.
        if (encoder == null) {
            encoder = newEncoder();
            encoder.onMalformedInput(CodingErrorAction.REPLACE);
            encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
        }
        try {
            return encoder.encode(cb);
        } catch (CharacterCodingException cce) {
            return ByteBuffer.allocate(0);
        }
    }

    /**
     * Encodes the content of a given string from char array to byte array.
     * 
     * @param string
     *            the string to be decoded.
     * @return a {@code ByteBuffer} which contains the encoded result.
     */
    public final ByteBuffer encode(String string) {
        return encode(CharBuffer.wrap(string));
    }

    /**
     * Compares this {@code Charset} with the given object.
     * 
     * @param ob
     *            the given object to compare with.
     * @return {@code true} if equals, {@code false} otherwise.
     */
    public final boolean equals(Object ob) {
        if (ob instanceof Charset) {
            // Exact, case-sensitive canonical name comparison. hashCode uses the same name.
            if (name().equals(((Charset) ob).name())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the hash code of this {@code Charset}.
     * 
     * @return the hash code.
     */
    public final int hashCode() {
        return name().hashCode();
    }

    /**
     * Indicates whether this {@code Charset} is registered in the <i>IANA
     * Charset Registry</i>.
     * 
     * @return {@code true} if this {@code Charset} is a registered charset,
     *         {@code false} otherwise.
     */
    public final boolean isRegistered() {
        // Case-insensitive prefix test: "x-foo" and "X-Foo" both count as unregistered.
        return !name().toUpperCase().startsWith(NOT_REGISTERED_PREFIX);
    }

    /**
     * Returns the canonical name of this {@code Charset}.
     * 
     * @return the canonical name.
     */
    public final String name() {
        return name;
    }

    /**
     * Creates a {@code CharsetDecoder} of this {@code Charset}.
     * 
     * @return the new {@code CharsetDecoder} of this {@code Charset}.
     */
    public abstract CharsetDecoder newDecoder();

    /**
     * Creates a {@code CharsetEncoder} of this {@code Charset}.
     * 
     * @return the new {@code CharsetEncoder} of this {@code Charset}.
     */
    public abstract CharsetEncoder newEncoder();

    /**
     * Returns the textual representation of this {@code Charset}.
     * 
     * @return the textual representation of this {@code Charset}.
     */
    public final String toString() {
        return name();
    }

    /**
     * Returns a message describing the given coder state.
     */
    static String getStateString(int state) {
        // Unknown state codes fall through to the default message.
        switch (state) {
            case NEW:
                return Msg.getString("K0517"); //$NON-NLS-1$
            case RESET:
                return Msg.getString("K0518"); //$NON-NLS-1$
            case IN_PROGRESS:
                return Msg.getString("K0519"); //$NON-NLS-1$
            case DONE:
                return Msg.getString("K0520"); //$NON-NLS-1$
            case FLUSHED:
                return Msg.getString("K0521"); //$NON-NLS-1$
            default:
                return Msg.getString("K0516"); //$NON-NLS-1$
        }
    }
}
