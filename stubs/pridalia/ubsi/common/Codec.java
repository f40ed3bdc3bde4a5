// Stand-in for the UBSI common library's Codec: converts plain values (a Map from JSON) to a model class.
package pridalia.ubsi.common;

public class Codec {
	public static <T> T toType(Object value, Class<T> type) {
		return JsonCodec.MAPPER.convertValue(value, type);
	}
}
