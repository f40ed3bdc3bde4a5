// Stand-in for the UBSI common library's Util: only the helpers that the script service calls.
package pridalia.ubsi.common;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.bson.Document;

import pridalia.ubsi.annotation.USNote;

public class Util {
	public static <T> T json2Type(String json, Class<T> type) throws Exception {
		return JsonCodec.MAPPER.readValue(json, type);
	}

	public static List toList(Object... items) {
		return new ArrayList(Arrays.asList(items));
	}

	// the set takes null too
	public static Set toSet(Object[] items) {
		return new HashSet(Arrays.asList(items));
	}

	// key, value, key, value, ... in that order
	public static Map toMap(Object... pairs) {
		Map res = new LinkedHashMap();
		for (int i = 0; i + 1 < pairs.length; i += 2) res.put(pairs[i], pairs[i + 1]);
		return res;
	}

	public static Document toBson(Object... pairs) {
		return new Document(toMap(pairs));
	}

	// null for null or blank, else trimmed
	public static String checkEmpty(String s) {
		return s == null || s.trim().isEmpty() ? null : s.trim();
	}

	// every ancestor of each role ("org/dept/staff": "org/dept", "org"), the roles themselves if withSelf, "/" if withRoot
	public static Set tracePath(Set roles, boolean withSelf, boolean withRoot) {
		Set res = new HashSet();
		for (Object role : roles) {
			if (role == null) continue;
			String path = (String) role;
			if (withSelf) res.add(path);
			for (int i = path.lastIndexOf('/'); i > 0; i = path.lastIndexOf('/', i - 1)) res.add(path.substring(0, i));
		}
		if (withRoot) res.add("/");
		return res;
	}

	// { simple class name: { field: its @USNote text, ... }, ... }
	public static Map<String, Map<String, String>> getUSNotes(Class[] classes) {
		Map<String, Map<String, String>> res = new LinkedHashMap();
		for (Class cls : classes) {
			Map<String, String> fields = new LinkedHashMap();
			for (Field f : cls.getDeclaredFields()) {
				USNote note = f.getAnnotation(USNote.class);
				if (note != null) fields.put(f.getName(), note.value());
			}
			res.put(cls.getSimpleName(), fields);
		}
		return res;
	}

	// finds the text literally, anchored only where asked
	public static Pattern fuzzyMatch(String text, boolean caseSensitive, boolean fromStart, boolean toEnd) {
		return Pattern.compile((fromStart ? "^" : "") + Pattern.quote(text) + (toEnd ? "$" : ""), caseSensitive ? 0 : Pattern.CASE_INSENSITIVE);
	}

	// a null pattern matches every name, a trailing "*" is a wildcard
	public static boolean matchString(String name, String pattern) {
		if (pattern == null) return true;
		if (pattern.endsWith("*")) return name.startsWith(pattern.substring(0, pattern.length() - 1));
		return pattern.equals(name);
	}
}
