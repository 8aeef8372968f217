package encoding;

import java.io.IOException;

/** Writes a value of type T into an encoding context C. */
public interface BaseEncoder<T, C> {
    void encode(T value, C context) throws IOException;
}
