// Stand-in for the UBSI common library's ScriptUtil: runs a script in Nashorn, where it sees this object as
// "context" and can log through it.
package pridalia.ubsi.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import pridalia.ubsi.container.ServiceContext;

public class ScriptUtil {
	static final ScriptEngine ENGINE = new NashornScriptEngineFactory().getScriptEngine();

	public List<Map> Messages = new ArrayList();
	String script;

	public ScriptUtil() {
	}

	public ScriptUtil(ServiceContext ctx, String script) {
		this.script = script;
	}

	// context.log(...) in a script
	public void log(Object message) {
		Messages.add(Util.toMap("time", System.currentTimeMillis(), "script", script, "message", message));
	}

	// each params entry is a global variable; returns the value of the last statement as plain Java values
	public static Object runJs(String code, ScriptUtil context, Map params) throws Exception {
		Bindings globals = ENGINE.createBindings();
		globals.putAll(params);
		globals.put("context", context);
		return toJava(ENGINE.eval(code, globals));
	}

	static Object toJava(Object value) {
		if (!(value instanceof ScriptObjectMirror)) return ScriptObjectMirror.isUndefined(value) ? null : value;
		ScriptObjectMirror js = (ScriptObjectMirror) value;
		if (js.isArray()) {
			List res = new ArrayList();
			for (Object v : js.values()) res.add(toJava(v));
			return res;
		}
		Map res = new LinkedHashMap();
		js.forEach((k, v) -> res.put(k, toJava(v)));
		return res;
	}
}
