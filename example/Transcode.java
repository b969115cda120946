import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

/**
 * Converts standard input from one charset to another: java Transcode FROM TO.
 * Bytes that FROM cannot decode, and chars that TO cannot encode, are replaced.
 */
public class Transcode {
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: Transcode FROM TO");
            System.exit(2);
        }
        Charset from;
        Charset to;
        try {
            from = Charset.forName(args[0]);
            to = Charset.forName(args[1]);
        } catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
            System.err.println("unknown charset: " + e.getMessage());
            System.exit(1);
            // Never reached, but without it the compiler cannot see that from and to are assigned
            // below.
            return;
        }
        CharBuffer text = from.decode(ByteBuffer.wrap(System.in.readAllBytes()));
        ByteBuffer bytes = to.encode(text);
        // The array is sized for the longest output, so only the bytes from the position up to the
        // limit are written.
        System.out.write(bytes.array(), bytes.arrayOffset() + bytes.position(), bytes.remaining());
        System.out.flush();
    }
}
