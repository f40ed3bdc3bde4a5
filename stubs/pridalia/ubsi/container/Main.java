// Stand-in for the UBSI container, its part and no more, from the command line:
//   Main <service class> [-H name=value]... <entry> [arg]...
// It starts the service (@USInit), makes the one call and stops it (@USClose); the result is printed as JSON.
package pridalia.ubsi.container;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import pridalia.ubsi.annotation.USBefore;
import pridalia.ubsi.annotation.USClose;
import pridalia.ubsi.annotation.USConfigGet;
import pridalia.ubsi.annotation.USConfigSet;
import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.USInfo;
import pridalia.ubsi.annotation.USInit;
import pridalia.ubsi.common.JsonCodec;

public class Main {
	static boolean started = false;

	static Object invoke(Method m, Object target, ServiceContext ctx, String... args) throws Exception {
		Type[] types = m.getGenericParameterTypes();
		Object[] values = new Object[types.length];
		values[0] = ctx;
		// each arg fills one parameter after the ServiceContext: null, a String as it is, else JSON of the declared type
		for (int i = 1; i < types.length && i <= args.length; i++) {
			String arg = args[i - 1];
			if (arg == null || arg.equals("null")) continue;
			values[i] = types[i] == String.class ? arg : JsonCodec.MAPPER.readValue(arg, JsonCodec.MAPPER.constructType(types[i]));
		}
		try {
			return m.invoke(target, values);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	static Method find(Class<?> service, Class<? extends Annotation> annotation) {
		for (Method m : service.getMethods()) if (m.isAnnotationPresent(annotation)) return m;
		return null;
	}

	public static void start(Class<?> service) throws Exception {
		invoke(find(service, USInit.class), null, new ServiceContext(Map.of()));
		started = true;
	}

	public static void stop(Class<?> service) throws Exception {
		started = false;
		invoke(find(service, USClose.class), null, new ServiceContext(Map.of()));
	}

	// an @USEntry on a new instance after its @USBefore, or a static management call
	public static Object call(Class<?> service, Map<String, String> headers, String entry, String... args) throws Exception {
		ServiceContext ctx = new ServiceContext(headers);
		for (Method m : service.getMethods()) {
			if (!m.getName().equals(entry)) continue;
			if (m.isAnnotationPresent(USEntry.class)) {
				if (!started) throw new Exception("service not started");
				Object instance = service.getDeclaredConstructor().newInstance();
				invoke(find(service, USBefore.class), instance, ctx);
				return invoke(m, instance, ctx, args);
			}
			if (m.isAnnotationPresent(USConfigGet.class) || m.isAnnotationPresent(USConfigSet.class) || m.isAnnotationPresent(USInfo.class))
				return invoke(m, null, ctx, args);
		}
		throw new Exception("no entry: " + entry);
	}

	public static void main(String[] args) throws Exception {
		Class<?> service = Class.forName(args[0]);
		Map<String, String> headers = new HashMap();
		int i = 1;
		for (; args[i].equals("-H"); i += 2) {
			String[] kv = args[i + 1].split("=", 2);
			headers.put(kv[0], kv[1]);
		}
		try {
			start(service);
		} catch (Exception e) {
			System.err.println("init: " + e);
		}
		int rc = 0;
		try {
			System.out.println(JsonCodec.MAPPER.writeValueAsString(call(service, headers, args[i], Arrays.copyOfRange(args, i + 1, args.length))));
		} catch (Exception e) {
			System.err.println(e.getMessage());
			rc = 1;
		}
		stop(service);
		System.exit(rc);
	}
}
