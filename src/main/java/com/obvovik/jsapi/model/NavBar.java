/*
 * Describes one title-bar button a page asks for: its text, icon, side and the callback it reports
 * to.
 */
package com.obvovik.jsapi.model;

/**
 * A button of a page's title bar.
 */
public class NavBar {
	public enum BarPosition {
		LEFT, RIGHT
	}

	public static class NavItem {
		public String title;
		/** back, close, navmore, home, setting, filter; empty shows the title. */
		public String icon;
		/** Told to the page when the button is tapped; empty gives the plain back button. */
		public String callbackId;
		/**
		 * Buttons go on the left unless a side is given.
		 */
		public BarPosition position = BarPosition.LEFT;
	}
}
