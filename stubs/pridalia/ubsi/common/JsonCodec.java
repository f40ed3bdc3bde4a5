// Stand-in for the UBSI common library's JsonCodec: JSON text to plain Java values, through Jackson.
package pridalia.ubsi.common;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonCodec {
	// shared by the stand-ins; fields that a target class lacks are ignored
	public static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	// Map, List, String, Number, Boolean or null
	public static Object simpleJson(String text) throws Exception {
		return MAPPER.readValue(text, Object.class);
	}
}
