package json;

import java.io.IOException;
import java.util.Map;

import encoders.EncodingException;
import encoders.ObjectEncoder;
import encoders.ObjectEncoderContext;
import protobuf.ProtobufEncoder;

public final class MapEntryEncoder implements ObjectEncoder {
    public final int type;
    
    public MapEntryEncoder(int i) {
    	type = i;
    }
    
    @Override
    public final void encode(Object o, Object o2) throws IOException {
    	switch (type) {
			case 0:
		    	throw new EncodingException(new StringBuilder().append("Couldn't find encoder for type ").append(o.getClass().getCanonicalName()).toString());
			case 1:
		    	Map.Entry entry = (Map.Entry) o;
		    	ObjectEncoderContext context = (ObjectEncoderContext) o2;
		    	context.add(ProtobufEncoder.keyDescriptor, entry.getKey());
		    	context.add(ProtobufEncoder.valueDescriptor, entry.getValue());
		    	return;
			default:
				throw new EncodingException(new StringBuilder().append("Couldn't find encoder for type ").append(o.getClass().getCanonicalName()).toString());	
    	}
    }
}
