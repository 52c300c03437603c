/*
 * Serializable holder for one comment: the commenter's name, the content, a published value and a
 * separately stored formatted time, all Strings. Nothing here links published to formatedTime;
 * whoever fills the item must set both, and unset fields stay null.
 */
package tw.com.garrazo.youtube.player.webapi.item;

import java.io.Serializable;

public class CommentItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String published;
	private String content;
	private String name;
	private String formatedTime;

	public String getPublished() {
		return published;
	}

	public void setPublished(String published) {
		this.published = published;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFormatedTime() {
		return formatedTime;
	}

	public void setFormatedTime(String formatedTime) {
		this.formatedTime = formatedTime;
	}
}
