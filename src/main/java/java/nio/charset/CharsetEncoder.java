package java.nio.charset;

import com.ibm.oti.nio.charset.Msg;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.Arrays;

/**
 * An engine that can transform a sequence of 16-bit Unicode characters into a
 * sequence of bytes in a specific charset.
 */
public abstract class CharsetEncoder {

    private Charset charset;

    /**
     * Set once by the constructor, with 0 < averageBytesPerChar <= maxBytesPerChar.
     */
    private float averageBytesPerChar;

    private float maxBytesPerChar;

    private byte[] replacement;

    private CodingErrorAction malformedInputAction;

    private CodingErrorAction unmappableCharacterAction;

    /**
     * Starts at 0, which is Charset.NEW.
     */
    private int state;

    /**
     * Constructs a {@code CharsetEncoder} with the given charset, average and
     * maximum byte numbers per char, and the replacement {'?'}.
     * 
     * @param cs the given charset.
     * @param averageBytesPerChar the average number of bytes per char.
     * @param maxBytesPerChar the largest number of bytes per char.
     * @exception IllegalArgumentException if the numbers are not positive or
     *            the average exceeds the maximum.
     */
    protected CharsetEncoder(Charset cs, float averageBytesPerChar,
            float maxBytesPerChar) {
        this(cs, averageBytesPerChar, maxBytesPerChar,
                new byte[] { (byte) '?' });
    }

    /**
     * Constructs a {@code CharsetEncoder} with the given charset, average and
     * maximum byte numbers per char, and replacement.
     * 
     * @param cs the given charset.
     * @param averageBytesPerChar the average number of bytes per char.
     * @param maxBytesPerChar the largest number of bytes per char.
     * @param replacement the replacement bytes, taken as given.
     * @exception IllegalArgumentException if the numbers are not positive or
     *            the average exceeds the maximum.
     */
    protected CharsetEncoder(Charset cs, float averageBytesPerChar,
            float maxBytesPerChar, byte[] replacement) {
        if (averageBytesPerChar<=0||maxBytesPerChar<=0
                ||averageBytesPerChar>maxBytesPerChar) {
            String msg = Msg.getString("K0514"); //$NON-NLS-1$
            throw new IllegalArgumentException(msg);
        }
        this.charset = cs;
        this.averageBytesPerChar = averageBytesPerChar;
        this.maxBytesPerChar = maxBytesPerChar;
        this.malformedInputAction = CodingErrorAction.REPORT;
        this.unmappableCharacterAction = CodingErrorAction.REPORT;
        // Not checked with isLegalReplacement: that builds a decoder, and the decoder's
        // constructor builds encoders of the same charset.
        this.replacement = replacement;
        // Called from the constructor, so an override runs before the subclass's own fields are
        // set.
        implReplaceWith(replacement);
    }

    /**
     * Returns the average number of bytes per char.
     * 
     * @return the average number of bytes per char.
     */
    public final float averageBytesPerChar() {
        return averageBytesPerChar;
    }

    /**
     * Returns the largest number of bytes per char.
     * 
     * @return the largest number of bytes per char.
     */
    public final float maxBytesPerChar() {
        return maxBytesPerChar;
    }

    /**
     * Returns the charset which created this encoder.
     * 
     * @return the charset which created this encoder.
     */
    public final Charset charset() {
        return charset;
    }

    /**
     * The standard one-pass encoding method: resets this encoder, encodes all
     * the input, and flushes.
     * 
     * @param in the input char buffer whose content will be encoded.
     * @return buffer in which the encoded bytes are placed.
     * @exception CharacterCodingException if an error is reported.
     */
    public final ByteBuffer encode(CharBuffer in)
            throws CharacterCodingException {
        int length = in.remaining();
        // Returns at once: implReset is not called and the state is left as it was.
        if (length == 0) {
            return ByteBuffer.allocate(0);
        }

        // Sized for the longest output, so that an encoder can take the whole input at once.
        int capacity = (int) Math.ceil(length*maxBytesPerChar());
        ByteBuffer out = ByteBuffer.allocate(capacity);
        // Starts as OVERFLOW so that the loop runs at least once.
        CoderResult result = CoderResult.OVERFLOW;

        // An overflow keeps what is written and goes on from there in a larger buffer.
        implReset();
        while (result.isOverflow()) {
            result = encodeImpl(in, out, true);
            // encodeImpl returns an error only when the action is REPORT, so this branch always
            // throws.
            if (result.isError()) {
                CodingErrorAction action = getCodingErrorAction(result);
                if (action == CodingErrorAction.REPORT) {
                    result.throwException();
                }
            }
            // Flushes only once the input is used up. After an overflowing flush, the loop runs
            // encodeImpl again on the empty rest and then flushes again.
            if (!result.isOverflow()) {
                result = implFlush(out);
            }
            if (result.isOverflow()) {
                // Doubles plus one; a 5-byte buffer grows to 11.
                ByteBuffer tmp = ByteBuffer.allocate(out.capacity()*2+1);
                out.flip();
                // Keeps the bytes already written; encoding goes on after them.
                tmp.put(out);
                out = tmp;
            }
        }
        // After this, encode(in, out, endOfInput) and flush throw until reset() is called.
        state = Charset.FLUSHED;
        out.flip();
        return out;
    }

    /**
     * Encodes chars from the given input buffer starting at its current
     * position, writing the bytes to the given output buffer.
     * 
     * @param in the input char buffer.
     * @param out the output byte buffer.
     * @param endOfInput {@code true} if no further input will be
     *        available, otherwise {@code false}.
     * @return coder result indicating outcome of the operation.
     */
    public final CoderResult encode(CharBuffer in, ByteBuffer out,
            boolean endOfInput) {
        if (null==in||null==out) {
            String msg = Msg.getString("K0515"); //$NON-NLS-1$
            throw new NullPointerException(msg);
        }
        // Once flushed, no more encoding is allowed. Once DONE, only further calls with endOfInput
        // true are allowed.
        if ((state == Charset.FLUSHED)||(!endOfInput&&(state == Charset.DONE))) {
            throwIllegalStateException();
        }
        return encodeImpl(in, out, endOfInput);
    }

    private CoderResult encodeImpl(CharBuffer in, ByteBuffer out,
            boolean endOfInput) {
        try {
            // Set before any output, so even an early return leaves the state IN_PROGRESS rather
            // than RESET.
            state = Charset.IN_PROGRESS;
            CoderResult result;
            while (true) {
                result = encodeLoop(in, out);

                if (!result.isError()) {
                    break;
                }

                // With more input to come, a malformed last char is taken as the first half of a
                // surrogate pair, whatever the action, so the caller can append the second.
                if (!endOfInput && result.isMalformed() && in.remaining()<2) {
                    return CoderResult.UNDERFLOW;
                }
                CodingErrorAction action = getCodingErrorAction(result);
                if (action == CodingErrorAction.REPORT) {
                    if (endOfInput) {
                        state = Charset.DONE;
                    }
                    return result;
                }
                if (action == CodingErrorAction.REPLACE) {
                    if (out.remaining()<replacement.length) {
                        // Returns without moving past the bad input, so a retry with more room
                        // meets the same error and replaces it then.
                        return CoderResult.OVERFLOW;
                    }
                    out.put(replacement);
                }
                // REPLACE and IGNORE both skip the result's length of chars.
                in.position(in.position()+result.length());
            }
            // With endOfInput false the state stays IN_PROGRESS, so more input may follow.
            if (endOfInput) {
                state = Charset.DONE;
            }
            return result;
        } catch (Exception e) {
            // Only a plain RuntimeException passes through unchanged. Any subclass, and any
            // checked exception, becomes a CoderMalfunctionError.
            if (e.getClass() == RuntimeException.class) {
                throw (RuntimeException) e;
            }
            throw new CoderMalfunctionError(e);
        }
    }

    /**
     * Implements the core logic of encoding. Subclasses encode the input
     * chars in their own way.
     * 
     * @param in the input char buffer.
     * @param out the output byte buffer.
     * @return coder result
     */
    protected abstract CoderResult encodeLoop(CharBuffer in, ByteBuffer out);

    /**
     * Writes the bytes that end the output, such as the escape back to a
     * charset's initial mode.
     * 
     * @param out the output byte buffer.
     * @return coder result indicating outcome of the operation.
     */
    public final CoderResult flush(ByteBuffer out) {
        // Allowed only in state DONE. State becomes FLUSHED once implFlush no longer overflows, so
        // an overflowing flush can be retried with more room, and a second flush after that throws.
        if (state != Charset.DONE) {
            throwIllegalStateException();
        }
        CoderResult result = implFlush(out);
        // An overflow leaves the state DONE, so the flush can be retried with more room.
        if (!result.isOverflow()) {
            state = Charset.FLUSHED;
        }
        return result;
    }

    /**
     * Flushes this encoder. The default implementation returns UNDERFLOW.
     * 
     * @param out see {@code flush(ByteBuffer)}
     * @return see {@code flush(ByteBuffer)}
     */
    protected CoderResult implFlush(ByteBuffer out) {
        return CoderResult.UNDERFLOW;
    }

    /**
     * Resets this encoder, clearing all internal states.
     * 
     * @return this encoder.
     */
    public final CharsetEncoder reset() {
        // A second reset in a row does nothing. The first one on a new encoder calls implReset,
        // because NEW is not RESET.
        if (state != Charset.RESET) {
            state = Charset.RESET;
            implReset();
        }
        return this;
    }

    /**
     * Resets this encoder, clearing internal states.
     */
    protected void implReset() {
    }

    /**
     * Gets the action taken on a malformed input.
     * 
     * @return the action taken on a malformed input.
     */
    public CodingErrorAction malformedInputAction() {
        return malformedInputAction;
    }

    /**
     * Sets the action taken on a malformed input.
     * 
     * @param newAction the new action, not null
     * @return this encoder.
     * @exception IllegalArgumentException if the new action differs from the
     *            current one and is {@code null}.
     */
    public final CharsetEncoder onMalformedInput(CodingErrorAction newAction) {
        // Compared by identity. Setting the current action again skips the check and the hook.
        if (malformedInputAction != newAction) {
            checkAction(newAction);
            malformedInputAction = newAction;
            implOnMalformedInput(newAction);
        }
        return this;
    }

    /**
     * Called when the malformed input action changes.
     * 
     * @param newAction see {@code onMalformedInput(CodingErrorAction)}
     */
    protected void implOnMalformedInput(CodingErrorAction newAction) {
    }

    /**
     * Gets the action taken on a char that the charset cannot map.
     * 
     * @return the action taken on an unmappable char.
     */
    public CodingErrorAction unmappableCharacterAction() {
        return unmappableCharacterAction;
    }

    /**
     * Sets the action taken on a char that the charset cannot map.
     * 
     * @param newAction the new action, not null
     * @return this encoder.
     * @exception IllegalArgumentException if the new action differs from the
     *            current one and is {@code null}.
     */
    public final CharsetEncoder onUnmappableCharacter(
            CodingErrorAction newAction) {
        if (unmappableCharacterAction != newAction) {
            checkAction(newAction);
            unmappableCharacterAction = newAction;
            implOnUnmappableCharacter(newAction);
        }
        return this;
    }

    /**
     * Called when the unmappable character action changes.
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
        // Every error that is not unmappable uses the malformed-input action.
        return result.isUnmappable() ? unmappableCharacterAction()
                : malformedInputAction();
    }

    /**
     * Gets the replacement bytes used in replace operations.
     * 
     * @return the replacement bytes.
     */
    public final byte[] replacement() {
        return replacement;
    }

    /**
     * Sets the replacement bytes used in replace operations, which must pass
     * {@code isLegalReplacement(byte[])}.
     * 
     * @param newReplacement the new replacement bytes.
     * @return this encoder.
     * @exception IllegalArgumentException if the new replacement is illegal.
     */
    public final CharsetEncoder replaceWith(byte[] newReplacement) {
        // An equal array is accepted without the legality check.
        if (Arrays.equals(replacement, newReplacement)) {
            return this;
        }
        if (!isLegalReplacement(newReplacement)) {
            String msg = Msg.getString("K0503", Arrays.toString(newReplacement)); //$NON-NLS-1$
            throw new IllegalArgumentException(msg);
        }
        // The caller's array is kept rather than copied, and replacement() hands out the same
        // array.
        replacement = newReplacement;
        implReplaceWith(newReplacement);
        return this;
    }

    /**
     * Called when the replacement changes.
     * 
     * @param newReplacement the new replacement bytes.
     */
    protected void implReplaceWith(byte[] newReplacement) {
    }

    /**
     * Tells whether the given bytes are a legal replacement: not null, not
     * empty, not longer than the largest number of bytes per char, and
     * decodable by the charset's decoder.
     * 
     * @param repl the bytes to check.
     * @return whether the bytes are a legal replacement.
     */
    public boolean isLegalReplacement(byte[] repl) {
        if ((repl == null)||(repl.length == 0)
                ||(repl.length>maxBytesPerChar)) {
            return false;
        }
        // A fresh decoder on each call, set to REPORT, so a bad replacement throws instead of
        // being replaced.
        CharsetDecoder decoder = charset().newDecoder();
        decoder.onMalformedInput(CodingErrorAction.REPORT);
        decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
        try {
            decoder.decode(ByteBuffer.wrap(repl));
        } catch (CharacterCodingException e) {
            return false;
        }
        return true;
    }

    /*
     * Throws an IllegalStateException describing the current state.
     */
    private void throwIllegalStateException() {
        String msg = Msg.getString("K0501", Charset.getStateString(state)); //$NON-NLS-1$
        throw new IllegalStateException(msg);
    }
}
