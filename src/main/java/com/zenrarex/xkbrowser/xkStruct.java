/*
 * Plain data holders with public fields, grouped as static nested classes, for tab state,
 * bookmark, history, autocomplete URL, back list, bookmark update and site filter records.
 */
package com.zenrarex.xkbrowser;

public class xkStruct {
	public static class StateTabListData {
		public int index;
		public String url;
		public String title;
		public int state;
	}

	public static class BookMarkData {
		/**
		 * The bookmark's thumbnail file name in the BookMark folder, which SetBookMarkItem also
		 * uses as the image loader key.
		 */
		public String name;
		public String title;
		public String url;
		public int position;
	}

	public static class HistoryData {
		public String name;
		public String title;
		public String date;
		public String url;
		public int position;
	}

	public static class AutoUrlData {
		public int id;
		public String url;
		public String title;
		public int hitCount;
	}

	public static class BackListData {
		public int index;
		public String url;
		public boolean isCurrent;
	}

	public static class BookMarkUpdateData {
		public boolean updated;
		public String url;
	}

	public static class SiteFilterData {
		/**
		 * Every field starts as an empty string or zero rather than null, so a record that is only
		 * partly filled can still be read without null checks.
		 */
		public String urlPattern = "";
		public String cookiePolicy = "";
		public String javaScriptPolicy = "";
		public String popupPolicy = "";
		public String imagePolicy = "";
		public String plugInPolicy = "";
		public String geoPolicy = "";
		public int cookieLevel = 0;
		public int javaScriptLevel = 0;
		public int popupLevel = 0;
		public int imageLevel = 0;
		public String plugInLevel = "";
	}
}
