package app.json;

import encoding.EncodingError;
import encoding.ObjectContext;
import encoding.ObjectWriter;

// The fallback for a type with no registered encoder: it refuses the value.
public final class DefaultEncoder implements ObjectWriter<Object> {
    @Override
    public void encode(Object value, ObjectContext context) {
        throw new EncodingError("Couldn't find encoder for type " + value.getClass().getCanonicalName());
    }
}
