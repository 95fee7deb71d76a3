package net.renretix.olddatatrans.dbold;

import android.os.AsyncTask;

/**
 * A database job: doInBackground runs off the UI thread, the listener hears of its start and gets
 * its result on the UI thread.
 */
public abstract class AsyncDbReader extends AsyncTask<String, Void, Object> {

	public interface DataListener {
		void onBeginReading();

		void onFinishReading(Object obj);
	}

	private DataListener dataListener;

	public void setDataListener(DataListener dataListener) {
		this.dataListener = dataListener;
	}

	public void myExecute(String... params) {
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	@Override
	protected void onPreExecute() {
		dataListener.onBeginReading();
	}

	@Override
	protected void onPostExecute(Object result) {
		dataListener.onFinishReading(result);
	}
}
