/*
 * Stand-in for the ads library's AdRequest: it only keeps the keywords it is given.
 */
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class AdRequest {

	final List<String> keywords;

	private AdRequest(List<String> keywords) {
		this.keywords = keywords;
	}

	/**
	 * Only keywords can be set, unlike the library's builder.
	 */
	public static class Builder {
		private final List<String> keywords = new ArrayList<String>();

		public Builder addKeyword(String keyword) {
			keywords.add(keyword);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(new ArrayList<String>(keywords));
		}
	}
}
