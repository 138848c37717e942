package net.dorneto.inceptus.frontend.launcher.upload;

import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.mashape.unirest.request.BaseRequest;

import java.io.File;

import net.dorneto.json.JSON;

/**
 * Uploads an image with a title and a description as a multipart form (fields "file", "title"
 * and "description"). The answer is a JSON object with the image's "url" and "page".
 */
public abstract class ImageUpload extends HttpUpload<ImageResponse> {
	protected File file;
	protected String title, description;

	protected ImageUpload(File file, String title, String description,
						  ICallback<ImageResponse> callback) {
		super(callback);
		this.file = file;
		this.title = title;
		this.description = description;
	}

	/** Largest image the host takes, in bytes. */
	public abstract long getMaxFileSize();

	/**
	 * @param siteBase the site address without a trailing '/'
	 */
	protected abstract String getUploadURL(String siteBase);

	/**
	 * An image over the size limit fails at once, without being sent.
	 */
	@Override
	public synchronized void start() {
		if (file.length() > getMaxFileSize()) {
			fail(new UnirestException("Image of " + file.length() + " bytes is over the limit of "
					+ getMaxFileSize()));
			return;
		}
		super.start();
	}

	@Override
	protected BaseRequest createRequest(String siteBase) {
		return Unirest.post(getUploadURL(siteBase))
				.field("file", file)
				.field("title", title)
				.field("description", description);
	}

	@Override
	protected double getSize() {
		return file.length();
	}

	@Override
	protected ImageResponse parse(JSON answer) {
		return new ImageResponse(answer.getString("url"), answer.getString("page"));
	}
}
