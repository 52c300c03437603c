/*
 * Response shape for a paged list of playlists, with each playlist described by a PlayListResult.
 */
package tw.com.garrazo.youtube.player.webapi.result;

import java.util.List;

public class PlayListEntryResult extends BaseResult {
	public Data data;

	@Override
	public String toString() {
		return data.toString();
	}

	public class Data {
		public int totalItems;
		public int startIndex;
		public int itemsPerPage;
		public List<PlayListResult> items;
		
		/**
		 * Prints the paging counts and the number of items instead of the items themselves.
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Data totalItems > ").append(totalItems).append("\n");
			sb.append("Data startIndex > ").append(startIndex).append("\n");
			sb.append("Data itemsPerPage > ").append(itemsPerPage).append("\n");
			sb.append("Data items > ").append(items.size());
			
			return sb.toString();
		}
	}
}
