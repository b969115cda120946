package java.nio.charset;

import com.ibm.oti.nio.charset.Msg;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;

/**
 * An engine that can transform a sequence of bytes in a specific charset into a
 * sequence of 16-bit Unicode characters, that is, to a sequence of Java
 * characters.
 */
public abstract class CharsetDecoder {

    private Charset charset;

    /**
     * Set once by the constructor, with 0 < averageCharsPerByte <= maxCharsPerByte.
     */
    private float averageCharsPerByte;

    private float maxCharsPerByte;

    /**
     * Taken from the charset's encoder. It stays 0 when the charset is null, cannot encode or has
     * a null encoder, and then the partial-input check in decodeImpl never triggers.
     */
    private float maxBytesPerChar;

    private String replacement;

    private CodingErrorAction malformedInputAction;

    private CodingErrorAction unmappableCharacterAction;

    /**
     * Starts at 0, which is Charset.NEW.
     */
    private int state;

    /**
     * isLegalReplacement compares against this constant by reference to skip its encode check.
     */
    private static final String INITIAL_REPLACEMENT = "\uFFFD"; //$NON-NLS-1$

    /**
     * Constructs a {@code CharsetDecoder} based on the given
     * charset,average char number per byte (used for calculating the size of
     * an output buffer), maximum char number per byte.
     * 
     * @param charset the given charset.
     * @param averageCharactersPerByte the given average number of characters.
     * @param maxCharactersPerByte the given largest number of characters allowed.
     * @exception IllegalArgumentException if the arguments are not {@code positive value}.
     */
    protected CharsetDecoder(
            Charset charset,
            float averageCharactersPerByte,
            float maxCharactersPerByte) {
        this.charset = charset;
        // Both values must be positive and the average must not exceed the maximum. For example,
        // (1.5, 1.0) is rejected.
        if (averageCharactersPerByte<=0||maxCharactersPerByte<=0
                ||averageCharactersPerByte>maxCharactersPerByte) {
            String msg = Msg.getString("K0514"); //$NON-NLS-1$
            throw new IllegalArgumentException(msg);   
        }
        this.averageCharsPerByte = averageCharactersPerByte;
        this.maxCharsPerByte = maxCharactersPerByte;
        // newEncoder is called twice here. Only the second encoder's maxBytesPerChar is kept.
        if (null!=charset&&charset.canEncode()&&null!= charset.newEncoder()) {
            this.maxBytesPerChar
                    = charset.newEncoder().maxBytesPerChar();
        }
        // Errors are reported by default. Charset.decode switches both actions to REPLACE.
        this.replacement = INITIAL_REPLACEMENT;
        this.malformedInputAction = CodingErrorAction.REPORT;
        this.unmappableCharacterAction = CodingErrorAction.REPORT;
    }

    /**
     * Returns the average character number produced by this CharsetDecoder.
     * 
     * @return the average character number produced by this CharsetDecoder.
     */
    public final float averageCharsPerByte() {
        return averageCharsPerByte;
    }

    /**
     * Returns the largest character number produced by this CharsetDecoder.
     * 
     * @return the largest character number produced by this CharsetDecoder.
     */
    public final float maxCharsPerByte() {
        return maxCharsPerByte;
    }

    /**
     * Returns the charset which created this CharsetDecoder.
     * 
     * @return the charset which created this CharsetDecoder.
     */
    public final Charset charset() {
        return charset;
    }

    /**
     * The standard one-pass decoding method.
     * <p>
     * The input sequence will be decoded completely unless an error is
     * reported, in which case the corresponding exception is thrown.
     * 
     * @param in the input byte buffer whose content will be decoded.
     * @return buffer in which the decoded characters are placed.
     */
    public final CharBuffer decode(ByteBuffer in)
            throws CharacterCodingException {
        // Empty input returns at once and leaves state unchanged, so it does not become FLUSHED.
        int length = in.remaining();
        if (length == 0) {
            return CharBuffer.allocate(0);
        }

        // Initial size is an estimate. For example, 10 bytes at 1.2 chars per byte gives
        // ceil(12.0) = 12 chars.
        int capacity = (int) Math.ceil(length*averageCharsPerByte());
        CharBuffer out = CharBuffer.allocate(capacity);
        CoderResult result = CoderResult.OVERFLOW;

        // Each overflow grows the buffer and retries. The input position stays where the last
        // attempt stopped, and the chars already written are copied across, so nothing is decoded
        // twice, and the decoder is reset only before the first attempt, so a modal charset keeps
        // its mode.
        implReset();
        while (result.isOverflow()) {
            result = decodeImpl(in, out, true);
            // decodeImpl only returns an error result when the action is REPORT. IGNORE and
            // REPLACE are resolved inside it.
            if (result.isError()) {
                CodingErrorAction action = getCodingErrorAction(result);
                if (action == CodingErrorAction.REPORT) {
                    result.throwException();
                }
            }

            // Flush only after input is fully consumed. A flush that itself overflows also
            // triggers growth.
            if (!result.isOverflow()) {
                result = implFlush(out);
            }
            if (result.isOverflow()) {
                if (length - in.remaining()>0) {
                    // Estimate is 1 + length / bytesConsumed. For example, 100 bytes with 40
                    // consumed gives 1 + 100/40 = 3.
                    capacity = 1+length/(length-in.remaining());
                }
                // The estimate is usually below the current size, so growth falls back to 5 extra
                // chars. For example, capacity 120 becomes 125.
                if (capacity<=out.capacity()) {
                    capacity = out.capacity()+5;
                }
                CharBuffer tmp = CharBuffer.allocate(capacity);
                // Flip then put copies exactly the chars written so far, and leaves tmp positioned
                // after them for the next attempt.
                out.flip();
                tmp.put(out);
                out = tmp;
            }
        }
        // After this, decode(in, out, endOfInput) and flush throw until reset() is called.
        state = Charset.FLUSHED;
        out.flip();
        return out;
    }

    /**
     * Decodes a sequence of bytes from the given input buffer starting at the
     * buffer's current position, writing the resulting characters to the given
     * output buffer. Returns a coder result when it can't decode remaining
     * bytes.
     * 
     * @param in the input byte buffer whose content will be decoded.
     * @param out the output Char buffer for decoded result.
     * @param endOfInput {@code true} if no further input will be
     *        available, otherwise {@code false}.
     * @return coder result indicating outcome of the operation.
     */
    public final CoderResult decode(ByteBuffer in, CharBuffer out,
            boolean endOfInput) {
        if (null==in||null==out) {
            String msg = Msg.getString("K0515"); //$NON-NLS-1$
            throw new NullPointerException(msg);
        }
        // Once flushed, no more decoding is allowed. Once DONE, only further calls with endOfInput
        // true are allowed.
        if ((state == Charset.FLUSHED)||(!endOfInput&&(state == Charset.DONE))) {
            throwIllegalStateException();
        }
        return decodeImpl(in, out, endOfInput);
    }

    private CoderResult decodeImpl(ByteBuffer in, CharBuffer out,
            boolean endOfInput) {
        try {
            state = Charset.IN_PROGRESS;
            CoderResult result;
            while (true) {
                result = decodeLoop(in, out);

                if (!result.isError()) {
                    break;
                }

                // With more input to come, a malformed result on fewer than maxBytesPerChar
                // remaining bytes is treated as a partial sequence, whatever the action. For
                // example, 2 bytes left with a maximum of 3 returns UNDERFLOW so the caller can
                // append more.
                if (!endOfInput && result.isMalformed()
                        && in.remaining()<maxBytesPerChar) {
                    return CoderResult.UNDERFLOW;
                }
                CodingErrorAction action = getCodingErrorAction(result);
                if (action == CodingErrorAction.REPORT) { // report
                    if (endOfInput) {
                        state = Charset.DONE;
                    }
                    return result;
                }
                if (action == CodingErrorAction.REPLACE) {// replace
                    // The whole replacement must fit. Otherwise OVERFLOW is returned without
                    // skipping the bad input, so the next call meets the same error again.
                    if (out.remaining()<replacement().length()) {
                        return CoderResult.OVERFLOW;
                    }
                    out.put(replacement());
                }
                // IGNORE and REPLACE both skip the offending bytes, whose count comes from the
                // result.
                in.position(in.position()+result.length());
            }
            if (endOfInput) {
                state = Charset.DONE;
            }
            return result;
        } catch (Exception e) {
            // Only an exception whose class is exactly RuntimeException is rethrown. Subclasses
            // and checked exceptions are wrapped in CoderMalfunctionError, and Errors are not
            // caught here.
            if (e.getClass() == RuntimeException.class) {
                throw (RuntimeException) e;
            }
            throw new CoderMalfunctionError(e);
        }
    }

    /**
     * Implements the core logic of decoding operation. Subclasses must
     * implement this method to decode input bytes in subclass-defined way.
     * 
     * @param in the input byte buffer whose content will be decoded.
     * @param out the output Char buffer for decoded result.
     * @return coder result
     */
    protected abstract CoderResult decodeLoop(ByteBuffer in, CharBuffer out);

    /**
     * Causes any internal state information, which resulted from previous
     * calling of {@code decode(ByteBuffer, CharBuffer, boolean)},to be
     * written to the output buffer.
     * 
     * @param out the output Char buffer for decoded result.
     * @return coder result indicating outcome of the operation.
     */
    public final CoderResult flush(CharBuffer out) {
        // Allowed only in state DONE. State becomes FLUSHED once implFlush no longer overflows, so
        // an overflowing flush can be retried with more room, and a second flush after that throws.
        if (state != Charset.DONE) {
            throwIllegalStateException();
        }
        CoderResult result = implFlush(out);
        if (!result.isOverflow()) {
            state = Charset.FLUSHED;
        }
        return result;
    }

    /**
     * Flushes the decoder.
     * <p>
     * Some decoder, for example, base64 decoder, need to flush some additional
     * data at the end of decoding. The default implementation is provided, just
     * return UNDERFLOW.
     * 
     * @param out see {@code flush(CharBuffer)}
     * @return see {@code flush(CharBuffer)}
     */
    protected CoderResult implFlush(CharBuffer out) {
        return CoderResult.UNDERFLOW;
    }

    /**
     * Returns if this CharsetDecoder implements auto detection.
     * 
     * @return {@code true} if implementing auto detection and
     *         {@code false} otherwise.
     */
    public boolean isAutoDetecting() {
        return false;
    }

    /**
     * Determines if this CharsetDecoder has detected the desired Charset.
     * 
     * @return {@code true} if the desired {@code Charset} is detected,
     *         {@code false} otherwise.
     * @throws UnsupportedOperationException for a CharsetDecoder which cannot
     *         auto detect desired decoder.
     */
    public boolean isCharsetDetected() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the auto detected char set by subclass.
     * 
     * @return detected char set.
     * @throws UnsupportedOperationException for a CharsetDecoder which cannot
     *         auto detect desired decoder.
     */
    public Charset detectedCharset() {
        throw new UnsupportedOperationException();
    }

    /**
     * Resets this CharsetDecoder, clearing all internal states.
     * 
     * @return This decoder.
     */
    public final CharsetDecoder reset() {
        // A decoder already in RESET skips implReset. decode(ByteBuffer) calls implReset directly
        // without changing state.
        if (state != Charset.RESET) {
            state = Charset.RESET;
            implReset();
        }
        return this;
    }

    /**
     * Resets this decoder, clearing internal states.
     */
    protected void implReset() {
    }

    /**
     * Gets the action of this decoder taking when encountering a malformed
     * decoding error.
     * 
     * @return the action when encountering error during decoding.
     */
    public CodingErrorAction malformedInputAction() {
        return malformedInputAction;
    }

    /**
     * Sets the action taking when encountering a unicode sequence unsuitable
     * for decoding. {@code CodingErrorAction} descibes 3 kinds of actions.
     * 
     * @param newAction the new action, not null
     * @return this If new action is not null, return {@code CharsetDecoder}.
     * @exception IllegalArgumentException If the new action differs from the
     *            current one and is {@code null}.
     */
    public final CharsetDecoder onMalformedInput(CodingErrorAction newAction) {
        // Setting the current action again skips both the null check and the hook. Null always
        // differs from the non-null current action, so it reaches checkAction.
        if (malformedInputAction != newAction) {
            checkAction(newAction);
            malformedInputAction = newAction;
            implOnMalformedInput(newAction);
        }
        return this;
    }

    /**
     * Implements the detail logic of setting of the malformed action input.
     * 
     * @param newAction see {@code onMalformedInput(CodingErrorAction)}
     */
    protected void implOnMalformedInput(CodingErrorAction newAction) {
    }

    /**
     * Gets the action of this decoder taking when encountering an input
     * characters unmappable to Unicode.
     * 
     * @return the action taking when encountering an input characters
     *         unmappable to Unicode.
     */
    public CodingErrorAction unmappableCharacterAction() {
        return unmappableCharacterAction;
    }

    /**
     * Sets the action taking when encountering an input characters unmappable
     * to Unicode. {@code CodingErrorAction} describes 3 kinds of actions.
     * 
     * @param newAction the new {@code CodingErrorAction}, not null
     * @return this If new action is not null, return {@code CharsetDecoder}.
     * @exception IllegalArgumentException If the new action differs from the
     *            current one and is {@code null}.
     */
    public final CharsetDecoder onUnmappableCharacter(
            CodingErrorAction newAction) {
        if (unmappableCharacterAction != newAction) {
            checkAction(newAction);
            unmappableCharacterAction = newAction;
            implOnUnmappableCharacter(newAction);
        }
        return this;
    }

    /**
     * Implements the logic of setting the action taking when encoutering an
     * unmmappable input characters.
     * 
     * @param newAction see {@code onUnmappableCharacter(CodingErrorAction)}
     */
    protected void implOnUnmappableCharacter(CodingErrorAction newAction) {
    }

    private void checkAction(CodingErrorAction newAction) {
        if (newAction == null) {
            String msg = Msg.getString("K0505"); //$NON-NLS-1$
            throw new IllegalArgumentException(msg);
        }
    }

    private CodingErrorAction getCodingErrorAction(CoderResult result) {
        // Any error that is not unmappable, including malformed input, uses the malformed-input
        // action.
        return result.isUnmappable() ? unmappableCharacterAction()
                : malformedInputAction();
    }

    /**
     * Gets the replacement string used in replace operations.
     * 
     * @return a {@code String} of the replacement in replace operations, which
     *         is initialized to be "\uFFFD".
     */
    public final String replacement() {
        return replacement;
    }

    /**
     * Sets the replacement string used in replace operations. The given
     * replacement string must be an legal replacement. The criterion of a
     * replacement verified by {@code isLegalReplacement(String)}.
     * 
     * @param newReplacement the new replacement string
     * @return this {@code CharsetDecoder}
     * @exception IllegalArgumentException If the new replacement is an illegal
     *            replacement.
     */
    public final CharsetDecoder replaceWith(String newReplacement) {
        // An equal replacement returns early, without validation or the implReplaceWith hook.
        if ((replacement != null)&&(replacement.equals(newReplacement))) {
            return this;
        }
        if (!isLegalReplacement(newReplacement)) {
            throwIllegalArgumentException(newReplacement);
        }
        replacement = newReplacement;
        implReplaceWith(newReplacement);
        return this;
    }

    /*
     * Verifies if a string represents a legal replacement. A replacement is
     * legal if the input string is not null and not empty, is not longer than
     * the max length, and can be encoded by the encoder of this decoder, when its charset can
     * encode.
     */
    private boolean isLegalReplacement(String repl) {
        // The length limit uses maxCharsPerByte. For example, a maximum of 1.0 allows only
        // one-char replacements.
        if ((repl == null)||(repl.length() == 0)
                ||(repl.length()>maxCharsPerByte)) {
            return false;
        }
        // Reference comparison: only the constant itself skips the encode check, while an equal
        // string built elsewhere is still encoded.
        if (repl!=INITIAL_REPLACEMENT&&charset().canEncode()) {
            CharsetEncoder encoder = charset().newEncoder();
            encoder.onMalformedInput(CodingErrorAction.REPORT);
            encoder.onUnmappableCharacter(CodingErrorAction.REPORT);
            try {
                encoder.encode(CharBuffer.wrap(repl));
            } catch (Throwable e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Implements the detailed logic of changing the replacement string.
     */
    protected void implReplaceWith(String newReplacement) {
    }

    private void throwIllegalArgumentException(String newReplacement) {
        String msg = Msg.getString("K0503", newReplacement); //$NON-NLS-1$
        throw new IllegalArgumentException(msg);
    }

    /*
     * Throws an IllegalStateException describing the current state.
     */
    private void throwIllegalStateException() {
        String msg = Msg.getString("K0501", Charset.getStateString(state)); //$NON-NLS-1$
        throw new IllegalStateException(msg);
    }

}
