package net.dorneto.inceptus.frontend.launcher.upload;

import java.io.File;

/**
 * Uploads an image to the game's site at siteBase + "/api/images", which passes it on to the
 * image host it is set up with and answers with the hosted image's addresses.
 */
public class DelegatingImageUpload extends ImageUpload {
	/** 10 MiB. */
	public static final long MAX_FILE_SIZE = 10L * 1024 * 1024;

	public DelegatingImageUpload(File file, String title, String description,
								 ICallback<ImageResponse> callback) {
		super(file, title, description, callback);
	}

	@Override
	public long getMaxFileSize() {
		return MAX_FILE_SIZE;
	}

	@Override
	protected String getUploadURL(String siteBase) {
		return siteBase + "/api/images";
	}
}
