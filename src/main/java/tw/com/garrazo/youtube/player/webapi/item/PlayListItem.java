/*
 * Serializable holder for one playlist's details and the VideoItems in it. The video list is
 * created with the object and setVideos replaces it only with a copy, so getVideos returns a list
 * this item owns. size is a separate int that nothing here keeps in step with that list.
 */
package tw.com.garrazo.youtube.player.webapi.item;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import tw.com.garrazo.youtube.player.webapi.result.BaseThumbnailResult;

public class PlayListItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String title;
	private String description;
	private String author;
	private String authorId;
	private String created;
	private String updated;
	private int size;
	private BaseThumbnailResult thumbnail;
	private List<VideoItem> videos = new ArrayList<VideoItem>();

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAuthorId() {
		return authorId;
	}

	public void setAuthorId(String authorId) {
		this.authorId = authorId;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public String getUpdated() {
		return updated;
	}

	public void setUpdated(String updated) {
		this.updated = updated;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public BaseThumbnailResult getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(BaseThumbnailResult thumbnail) {
		this.thumbnail = thumbnail;
	}

	/**
	 * Never null; empty until videos are set or added.
	 */
	public List<VideoItem> getVideos() {
		return videos;
	}

	public void setVideos(List<VideoItem> videos) {
		// Copies the given list, so later changes to the caller's list do not reach this item; a
		// null argument throws NullPointerException from the ArrayList constructor.
		this.videos = new ArrayList<VideoItem>(videos);
	}

	public void addVideos(List<VideoItem> videos) {
		// Appends to the end of the owned list in the given order, keeping any duplicates.
		this.videos.addAll(videos);
	}
}
