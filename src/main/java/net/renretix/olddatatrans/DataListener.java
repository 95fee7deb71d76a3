package net.renretix.olddatatrans;

/**
 * One step of a DataProvider's load (begin, load error, parse error, parse success), called on the
 * UI thread.
 */
public interface DataListener {
	void OnDataProcess(Object obj);
}
