/*
 * Response shape for a paged favorites list: paging data plus favorite entries, each wrapping a
 * VideoResult.
 */
package tw.com.garrazo.youtube.player.webapi.result;

import java.util.List;

public class FavoriteListResult extends BaseResult {
	public Data data;

	/**
	 * Delegates to Data, so the output is just the paging summary.
	 */
	@Override
	public String toString() {
		return data.toString();
	}

	public class Data {
		public String updated; // (ISO 8601 format)
		public int totalItems;
		public int startIndex;
		public long itemsPerPage; // 10
		public List<FavoriteResult> items;

		/**
		 * Prints only the update time and paging counts, one per line; the items list is left out.
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("updated > ").append(updated).append("\n");
			sb.append(" totalItems > ").append(totalItems).append("\n");
			sb.append(" startIndex > ").append(startIndex).append("\n");
			sb.append(" itemsPerPage > ").append(itemsPerPage);

			return sb.toString();
		}

		/**
		 * One favorite: its own id and creation time, who added it, and the favorited video.
		 */
		public class FavoriteResult {
			public String id; // kkhm12-zifI:APA9100049300166
			public String created; // (ISO 8601 format)
			public String author;
			public VideoResult video;

			/**
			 * Appends the nested video through its own toString, so the whole video field dump
			 * follows these lines.
			 */
			@Override
			public String toString() {
				StringBuilder sb = new StringBuilder();
				sb.append("id > ").append(id).append("\n");
				sb.append(" created > ").append(created).append("\n");
				sb.append(" author > ").append(author).append("\n");
				sb.append(" video > ").append(video);

				return sb.toString();
			}
		}
	}
}
