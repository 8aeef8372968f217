/*
 * Writes one primitive value; each write returns a context so calls can be chained.
 */
package encoding;

import java.io.IOException;

/** Receives a single value. */
public interface ValueContext {
    ValueContext writeString(String value) throws IOException;

    ValueContext writeBoolean(boolean value) throws IOException;
}
