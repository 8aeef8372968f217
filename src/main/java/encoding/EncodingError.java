package encoding;

/** A value that can't be encoded. */
public final class EncodingError extends RuntimeException {
    public EncodingError(String message) {
        super(message);
    }

    public EncodingError(String message, Throwable cause) {
        super(message, cause);
    }
}
