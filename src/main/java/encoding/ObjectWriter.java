package encoding;

/** Writes a value as the fields of an object. */
public interface ObjectWriter<T> extends BaseEncoder<T, ObjectContext> {
}
