package java.nio.charset;

import java.io.IOException;

/**
 * The {@code CharacterCodingException} and its subclasses describe various
 * problems which occur while converting between encoding byte sequences and
 * decoding character sequences.
 *
 */
public class CharacterCodingException extends IOException {
    private static final long serialVersionUID = 8421532232154627783L;

    /**
     * Package-private with no accessor, so only code in java.nio.charset reads or writes it.
     */
    int inputLength;
}
