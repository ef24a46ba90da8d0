package json;

import android.util.Base64;
import android.util.JsonWriter;

import encoders.Encoder;
import encoders.EncodingException;
import encoders.FieldDescriptor;
import encoders.ObjectEncoder;
import encoders.ObjectEncoderContext;
import encoders.ValueEncoder;
import encoders.ValueEncoderContext;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class JsonObjectWriter implements ObjectEncoderContext, ValueEncoderContext {
    public final Map objectEncoders;
    public final Map valueEncoders;
    public final ObjectEncoder fallbackEncoder;
    public final boolean ignoreNullValues;
    public final JsonWriter writer;
    public final boolean open;
    
    public JsonObjectWriter(BufferedWriter bufferedWriter, HashMap map, HashMap map2, MapEntryEncoder encoder, boolean flag) {
        this.open = true;
        this.writer = new JsonWriter(bufferedWriter);
        this.objectEncoders = map;
        this.valueEncoders = map2;
        this.fallbackEncoder = encoder;
        this.ignoreNullValues = flag;
    }

    @Override
    public final ObjectEncoderContext add(FieldDescriptor field, Object value) throws IOException {
        encodeField(value, field.name);
        return this;
    }

    @Override
    public final ValueEncoderContext add(String value) throws IOException {
        checkOpen();
        writer.value(value);
        return this;
    }

    @Override
    public final ValueEncoderContext add(boolean value) throws IOException {
        checkOpen();
        writer.value(value);
        return this;
    }

    @Override
    public final ObjectEncoderContext add(FieldDescriptor field, long value) throws IOException {
        checkOpen();
        writer.name(field.name);
        checkOpen();
        writer.value(value);
        return this;
    }

    public final JsonObjectWriter encodeField(Object value, String name) throws IOException {
    	if (ignoreNullValues) {
    		if (value != null) {
                checkOpen();
                writer.name(name);
                encodeValue(value);
    		}
    	} else {
    		checkOpen();
            writer.name(name);
            if (value == null) {
                writer.nullValue();
            	return this;
            }
            encodeValue(value);
    	}
    	return this;
    }

    public final JsonObjectWriter encodeValue(Object value) throws IOException {
        if (value == null) {
            writer.nullValue();
            return this;
        }
        if (value instanceof Number) {
            writer.value((Number) value);
            return this;
        }
        if (value.getClass().isArray()) {
            int index;
            if (value instanceof byte[]) {
            	byte[] bytes = (byte[])value;
                checkOpen();
                writer.value(Base64.encodeToString(bytes, 2));
                return this;
            }
            writer.beginArray();
            if (value instanceof int[]) {
                int[] ints = (int[]) value;
                int length = ints.length;
                index = 0;
                while (index < length) {
                    writer.value(ints[index]);
                    index++;
                }
            } else if (value instanceof long[]) {
                long[] longs = (long[]) value;
                int length = longs.length;
                index = 0;
                while (index < length) {
                	long l = longs[index];
                    checkOpen();
                    writer.value(l);
                    index++;
                }
            } else if (value instanceof double[]) {
                double[] doubles = (double[]) value;
                int length = doubles.length;
                for (index = 0; index < length; ++index) {
                    writer.value(doubles[index]);
                }
            } else if (value instanceof boolean[]) {
                boolean[] booleans = (boolean[]) value;
                int length = booleans.length;
                for (index = 0; index < length; ++index) {
                    writer.value(booleans[index]);
                }
            } else if (value instanceof Number[]) {
                Number[] numbers = (Number[]) value;
                int length = numbers.length;
                for (index = 0; index < length; ++index) {
                    encodeValue(numbers[index]);
                }
            } else {
                Object[] values = (Object[]) value;
                int length = values.length;
                for (index = 0; index < length; ++index) {
                    encodeValue(values[index]);
                }
            }
            writer.endArray();
            return this;
        }
        if (value instanceof Collection) {
            Collection collection = (Collection) value;
            writer.beginArray();
            Iterator iterator = collection.iterator();
            while (iterator.hasNext()) {
                encodeValue(iterator.next());
            }
            writer.endArray();
            return this;
        }
        if (value instanceof Map) {
            Map map = (Map) value;
            writer.beginObject();
            Iterator iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                Object key = entry.getKey();
                try {
                    encodeField(entry.getValue(), (String) key);
                    continue;
                } catch (ClassCastException castException) {
                    throw new EncodingException(String.format("Only String keys are currently supported in maps, got %s of type %s instead.", new Object[]{key, key.getClass()}), castException);
                }
            }
            writer.endObject();
            return this;
        }
        Encoder objectEncoder = (ObjectEncoder) objectEncoders.get(value.getClass());
        if (objectEncoder != null) {
            writer.beginObject();
            objectEncoder.encode(value, this);
            writer.endObject();
            return this;
        }
        Encoder valueEncoder = (ValueEncoder) valueEncoders.get(value.getClass());
        if (valueEncoder != null) {
            valueEncoder.encode(value, this);
            return this;
        }
        if (value instanceof Enum) {
            String name = ((Enum) value).name();
            checkOpen();
            writer.value(name);
            return this;
        }
        writer.beginObject();
        fallbackEncoder.encode(value, this);
        writer.endObject();
        return this;
    }
    
    public final void checkOpen() {
		if (!open) {
			throw new IllegalStateException("Parent context used since this context was created. Cannot use this context anymore.");
		}
	}
}
