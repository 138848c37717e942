package net.dorneto.inceptus.frontend.launcher.upload;

/**
 * Where an uploaded image can be found.
 */
public class ImageResponse {
	/** The image itself. */
	public String url;
	/** The web page that shows the image. */
	public String page;

	public ImageResponse(String url, String page) {
		this.url = url;
		this.page = page;
	}

	@Override
	public String toString() {
		return "Image " + url + " on page " + page;
	}
}
