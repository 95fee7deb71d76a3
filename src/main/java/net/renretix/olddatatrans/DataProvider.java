package net.renretix.olddatatrans;

import android.os.AsyncTask;

/**
 * Loads one HttpData in the background and parses the answer with the IParseMethod; the listeners
 * are called on the UI thread: begin before the request, then load error (no answer), parse error
 * (the parse method failed) or parse success with the IEntityData.
 */
public class DataProvider {
	private DataListener beginLoadListener;
	private DataListener loadErrorListener;
	private DataListener parseErrorListener;
	private DataListener parseSuccessListener;
	private IParseMethod parseMethod;
	private HttpData httpData;

	public void setBeginLoadListener(DataListener listener) {
		this.beginLoadListener = listener;
	}

	public void setLoadErrorListener(DataListener listener) {
		this.loadErrorListener = listener;
	}

	public void setParseErrorListener(DataListener listener) {
		this.parseErrorListener = listener;
	}

	public void setParseSuccessListener(DataListener listener) {
		this.parseSuccessListener = listener;
	}

	public void setParseMethod(IParseMethod parseMethod) {
		this.parseMethod = parseMethod;
	}

	public void setHttpData(HttpData httpData) {
		this.httpData = httpData;
	}

	public void getDataFromNet() {
		new LoadTask(httpData, parseMethod).execute();
	}

	private class LoadTask extends AsyncTask<Void, Void, Object> {
		private final HttpData hd;
		private final IParseMethod pm;
		private boolean loaded;

		LoadTask(HttpData hd, IParseMethod pm) {
			this.hd = hd;
			this.pm = pm;
		}

		@Override
		protected void onPreExecute() {
			beginLoadListener.OnDataProcess(null);
		}

		@Override
		protected Object doInBackground(Void... args) {
			String text;
			try {
				text = HttpHelper.request(hd);
			} catch (Exception e) {
				return e;
			}
			loaded = true;
			try {
				return pm.parse(text);
			} catch (Exception e) {
				return e;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			if (!loaded) {
				loadErrorListener.OnDataProcess(result);
			} else if (result instanceof IEntityData) {
				parseSuccessListener.OnDataProcess(result);
			} else {
				parseErrorListener.OnDataProcess(result);
			}
		}
	}
}
