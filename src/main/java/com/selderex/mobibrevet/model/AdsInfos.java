package com.selderex.mobibrevet.model;

/**
 * One splash-screen ad of the ads JSON file.
 */
public class AdsInfos {

	private final String imageUrl; // URL, ou id de ressource en décimal
	private final String linkUrl;
	private final int duration; // en secondes

	public AdsInfos(String imageUrl, String linkUrl, int duration) {
		this.imageUrl = imageUrl;
		this.linkUrl = linkUrl;
		this.duration = duration;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public int getDuration() {
		return duration;
	}

	/** True when the image is a resource id (all digits) rather than a URL. */
	public boolean isImageFromResources() {
		return imageUrl != null && imageUrl.matches("\\d+");
	}

	/** Last path segment of the image URL, used as the cache file name. */
	public String getImageCacheFileName() {
		return imageUrl.substring(imageUrl.lastIndexOf('/') + 1);
	}

	@Override
	public String toString() {
		return "AdsInfos[image=" + imageUrl + ", link=" + linkUrl + ", duration=" + duration + "]";
	}
}
