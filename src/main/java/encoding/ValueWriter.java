package encoding;

/** Writes a value as a single primitive value. */
public interface ValueWriter<T> extends BaseEncoder<T, ValueContext> {
}
