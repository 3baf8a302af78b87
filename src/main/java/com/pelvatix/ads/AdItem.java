package com.pelvatix.ads;

public class AdItem {
	/** Image path */
	public String imgUrl;

	/** WebView URL path */
	public String webUrl;
}
