/*
 * Writes object graphs as JSON through an Android JsonWriter. writeValue picks a form by runtime
 * type: it writes null, numbers, arrays, collections and String-keyed maps directly. Any other
 * object goes to an adapter looked up by its exact class, is written as an enum name, or is handed
 * to the fallback serializer. Adapters write back into this same instance through the
 * ObjectContext and ValueContext methods, so nested fields recurse through writeField and
 * writeValue.
 */
package app.json;

import android.util.Base64;
import android.util.JsonWriter;

import encoding.BaseEncoder;
import encoding.EncodingError;
import encoding.FieldInfo;
import encoding.ObjectContext;
import encoding.ObjectWriter;
import encoding.ValueContext;
import encoding.ValueWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class JsonEncoder implements ObjectContext, ValueContext {
    public final boolean isOpen;
    public final JsonWriter writer;
    /**
     * Maps classes to adapters that write fields, so their output is wrapped in a JSON object.
     */
    public final Map typeAdapters;
    /**
     * Maps classes to adapters that write a bare value with no object braces added.
     */
    public final Map hierarchyAdapters;

    public final ObjectWriter fallbackSerializer;
    // When set, fields with a null value are left out.
    public final boolean ignoreNullValues;

    public JsonEncoder(BufferedWriter writer,
                HashMap typeAdapters,
                HashMap hierarchyAdapters,
                DefaultEncoder fallbackSerializer,
                boolean ignoreNullValues) {
        this.isOpen = true;
        this.writer = new JsonWriter(writer);
        this.typeAdapters = typeAdapters;
        this.hierarchyAdapters = hierarchyAdapters;
        this.fallbackSerializer = fallbackSerializer;
        this.ignoreNullValues = ignoreNullValues;
    }

    @Override
    public final ValueContext writeString(String string) throws IOException {
        this.checkOpen();
        this.writer.value(string);
        return this;
    }

    @Override
    public final ValueContext writeBoolean(boolean value) throws IOException {
        this.checkOpen();
        this.writer.value(value);
        return this;
    }

    @Override
    public final ObjectContext writeInt(FieldInfo field, int value) throws IOException {
        String name = field.name;
        this.checkOpen();
        JsonWriter writer = this.writer;
        writer.name(name);
        this.checkOpen();
        writer.value(value);
        return this;
    }

    @Override
    public final ObjectContext writeLong(FieldInfo field, long value) throws IOException {
        String name = field.name;
        this.checkOpen();
        JsonWriter writer = this.writer;
        writer.name(name);
        this.checkOpen();
        writer.value(value);
        return this;
    }

    @Override
    public final ObjectContext writeObject(FieldInfo field, Object value) throws IOException {
        this.writeField(value, field.name);
        return this;
    }

    /**
     * Returns this so calls can be chained. Recursion handles collections, maps and arrays nested
     * to any depth.
     */
    public final JsonEncoder writeValue(Object value) throws IOException {
        JsonWriter writer = this.writer;
        if (value == null) {
            writer.nullValue();
        } else if (value instanceof Number) {
            writer.value((Number)value);
        } else if (value.getClass().isArray()) {
            // A byte array becomes one Base64 string with no line breaks rather than a JSON array;
            // for example, bytes 1, 2, 3 give "AQID".
            if (value instanceof byte[]) {
                this.checkOpen();
                writer.value(Base64.encodeToString((byte[]) value, Base64.NO_WRAP));
            } else {
                writer.beginArray();
                if (value instanceof int[]) {
                    for (int item : (int[]) value) {
                        writer.value(item);
                    }
                } else if (value instanceof long[]) {
                    for (long item : (long[]) value) {
                        this.checkOpen();
                        writer.value(item);
                    }
                } else if (value instanceof double[]) {
                    for (double item : (double[]) value) {
                        writer.value(item);
                    }
                } else if (value instanceof boolean[]) {
                    for (boolean item : (boolean[]) value) {
                        writer.value(item);
                    }
                } else if (value instanceof Number[]) {
                    for (Number item : (Number[]) value) {
                        this.writeValue(item);
                    }
                } else {
                    for (Object item : (Object[]) value) {
                        this.writeValue(item);
                    }
                }

                writer.endArray();
            }
        } else if (value instanceof Collection) {
            Collection collection = (Collection) value;
            writer.beginArray();
            for (Object item : collection) {
                this.writeValue(item);
            }

            writer.endArray();
        } else if (value instanceof Map) {
            Map map = (Map) value;
            writer.beginObject();
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                Object key = entry.getKey();
                try {
                    // A non-String key makes this cast fail, and the failure is rethrown as an
                    // EncodingError naming the key and its class.
                    String fieldName = (String) key;
                    this.writeField(entry.getValue(), fieldName);
                } catch (ClassCastException e) {
                    throw new EncodingError(String.format("Only String keys are currently supported in maps, got %s of type %s instead.", key, key.getClass()), e);
                }
            }

            writer.endObject();
        } else {
            Class type = value.getClass();
            // The lookup uses the exact runtime class, so a subclass of a registered type does not
            // match. This adapter writes fields, so the call is wrapped in an object.
            BaseEncoder adapter = (ObjectWriter)this.typeAdapters.get(type);
            if (adapter != null) {
                writer.beginObject();
                adapter.encode(value, this);
                writer.endObject();
            } else {
                Class valueType = value.getClass();
                // This second table also matches by exact class, but its adapter writes a bare
                // value, so no object braces are added.
                BaseEncoder valueAdapter = (ValueWriter)this.hierarchyAdapters.get(valueType);
                if (valueAdapter != null) {
                    valueAdapter.encode(value, this);
                } else if (value instanceof Enum) {
                    // Enums are written as their constant name.
                    String str = ((Enum)value).name();
                    this.checkOpen();
                    writer.value(str);
                } else {
                    // Anything else is written as an object whose fields the fallback serializer
                    // fills.
                    writer.beginObject();
                    this.fallbackSerializer.encode(value, this);
                    writer.endObject();
                }
            }
        }

        return this;
    }

   public final JsonEncoder writeField(Object value, String fieldName) throws IOException {
      // With ignoreNullValues set, a null field writes neither its name nor a value, so a null
      // field a is left out entirely. Otherwise it is written as "a":null.
      if (this.ignoreNullValues) {
         if (value != null) {
            this.checkOpen();
            this.writer.name(fieldName);
            this.writeValue(value);
         }
      } else {
         this.checkOpen();
         this.writer.name(fieldName);
         if (value == null) {
            this.writer.nullValue();
         } else {
            this.writeValue(value);
         }
      }

      return this;
   }

   /**
    * Each write that runs this guard throws IllegalStateException if isOpen is false.
    */
   public final void checkOpen() {
      if (!this.isOpen) {
         throw new IllegalStateException("Parent context used since this context was created. Cannot use this context anymore.");
      }
   }
 }
