package cn.fenvefen.xsqlite;

import java.util.ArrayList;
import java.util.Map;

/**
 * Receives the results of a model's asynchronous calls, on the UI thread.
 */
public interface DBAsynReceiver {

	void receSelectResult(ArrayList<Map<String, String>> rsList, int searchID);

	void receFindResult(Map<String, String> rsMap, int searchID);

	@SuppressWarnings("rawtypes")
	void receObjectResult(ArrayList<ArrayList> list, int searchID);
}
