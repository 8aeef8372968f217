package encoding;

import java.io.IOException;

/** Receives the named fields of an object being encoded. */
public interface ObjectContext {
    ObjectContext writeInt(FieldInfo field, int value) throws IOException;

    ObjectContext writeLong(FieldInfo field, long value) throws IOException;

    ObjectContext writeObject(FieldInfo field, Object value) throws IOException;
}
