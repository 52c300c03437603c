/*
 * Plain Serializable holder for one channel's text fields and an int count. It has no logic, so
 * each getter returns exactly what its setter last stored, and unset fields stay null or 0. The
 * subscriber and total-view figures are kept as Strings, so any number parsing or formatting
 * belongs to the code that reads them. serialVersionUID stays fixed at 1 whatever fields are added
 * or removed.
 */
package tw.com.garrazo.youtube.player.webapi.item;

import java.io.Serializable;

public class ChannelItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String title;
	private String summary;
	private String author;
	private String url;
	private String thumbnailUrl;
	private String subscriberCount;
	private String totalUploadViews;
	private int count;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getSubscriberCount() {
		return subscriberCount;
	}

	public void setSubscriberCount(String subscriberCount) {
		this.subscriberCount = subscriberCount;
	}

	public String getTotalUploadViews() {
		return totalUploadViews;
	}

	public void setTotalUploadViews(String totalUploadViews) {
		this.totalUploadViews = totalUploadViews;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
