package net.dorneto.inceptus.frontend.launcher.upload;

import assets.LaunchConfig;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.async.Callback;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.mashape.unirest.request.BaseRequest;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.dorneto.json.JSON;
import net.dorneto.json.JSONException;

/**
 * An asynchronous request to the game's site (siteBase in the launch config) that the site answers
 * with a JSON object. The HTTP client reports no progress while sending, so progress is reported
 * at the start and at the end only.
 */
abstract class HttpUpload<T> implements Future<T> {
	protected final ICallback<T> callback;
	protected final CompletableFuture<T> result = new CompletableFuture<T>();
	protected Future<?> request;

	protected HttpUpload(ICallback<T> callback) {
		this.callback = callback;
	}

	/**
	 * @param siteBase the site address without a trailing '/'
	 */
	protected abstract BaseRequest createRequest(String siteBase);

	/** Size of the upload in bytes. */
	protected abstract double getSize();

	/** Reads the result from the site's answer; a JSONException means a bad answer. */
	protected abstract T parse(JSON answer);

	/**
	 * Sends the request. Does nothing if the upload was cancelled already.
	 */
	public synchronized void start() {
		if (result.isDone())
			return;
		String siteBase = LaunchConfig.siteBase();
		if (siteBase == null) {
			fail(new UnirestException("No siteBase in the launch config"));
			return;
		}
		callback.progress(0, getSize());
		request = createRequest(siteBase.replaceAll("/+$", "")).asStringAsync(new Callback<String>() {
			@Override
			public void completed(HttpResponse<String> response) {
				if (response.getCode() != 200) {
					failed(new UnirestException("HTTP query returned " + response.getCode()));
					return;
				}
				T value;
				try {
					value = parse(JSON.parse(response.getBody()));
				} catch (JSONException e) {
					failed(new UnirestException(e));
					return;
				}
				if (!result.complete(value))
					return;
				callback.progress(1, getSize());
				callback.completed(value);
			}

			@Override
			public void failed(UnirestException e) {
				fail(e);
			}

			@Override
			public void cancelled() {
				markCancelled();
			}
		});
	}

	protected void fail(UnirestException e) {
		if (result.completeExceptionally(e))
			callback.failed(e);
	}

	/**
	 * Aborts the request; the callback hears cancelled() unless the upload had already ended.
	 */
	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		Future<?> running;
		synchronized (this) {
			running = request;
		}
		boolean cancelled = markCancelled();
		if (running != null)
			running.cancel(mayInterruptIfRunning);
		return cancelled;
	}

	/**
	 * Tells the callback, unless the upload has already ended. (CompletableFuture.cancel also
	 * answers true when it was cancelled before, so it can't tell who was first.)
	 */
	protected boolean markCancelled() {
		if (!result.completeExceptionally(new CancellationException()))
			return false;
		callback.cancelled();
		return true;
	}

	@Override
	public boolean isCancelled() {
		return result.isCancelled();
	}

	@Override
	public boolean isDone() {
		return result.isDone();
	}

	@Override
	public T get() throws InterruptedException, ExecutionException {
		return result.get();
	}

	@Override
	public T get(long timeout, TimeUnit unit)
			throws InterruptedException, ExecutionException, TimeoutException {
		return result.get(timeout, unit);
	}
}
