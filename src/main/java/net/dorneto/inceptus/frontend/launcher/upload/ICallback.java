package net.dorneto.inceptus.frontend.launcher.upload;

import com.mashape.unirest.http.exceptions.UnirestException;

/**
 * Hears how an upload goes. Exactly one of completed, failed and cancelled is called, from the
 * HTTP client's thread or from the thread that started or cancelled the upload.
 */
public interface ICallback<T> {
	/**
	 * @param fraction part sent so far, from 0 to 1
	 * @param total size of the upload in bytes
	 */
	public void progress(double fraction, double total);

	public void completed(T result);

	public void failed(UnirestException e);

	public void cancelled();
}
