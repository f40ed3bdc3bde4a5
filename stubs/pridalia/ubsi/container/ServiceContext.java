// Stand-in for the UBSI container's ServiceContext: a request's headers and the service's data files, kept as
// JSON in the folder named by the system property "ubsi.data" (default "data").
package pridalia.ubsi.container;

import java.io.File;
import java.util.Map;

import pridalia.ubsi.common.JsonCodec;

public class ServiceContext {
	Map<String, String> headers;

	public ServiceContext(Map<String, String> headers) {
		this.headers = headers;
	}

	public Object getHeader(String name) {
		return headers.get(name);
	}

	static File dataFile(String file) {
		return new File(System.getProperty("ubsi.data", "data"), file);
	}

	// null when there is no such file
	public <T> T readDataFile(String file, Class<T> type) throws Exception {
		File f = dataFile(file);
		return f.exists() ? JsonCodec.MAPPER.readValue(f, type) : null;
	}

	public void saveDataFile(String file, Object data) throws Exception {
		File f = dataFile(file);
		f.getParentFile().mkdirs();
		JsonCodec.MAPPER.writeValue(f, data);
	}
}
