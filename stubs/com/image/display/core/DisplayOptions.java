// Stand-in for the image display library's options. Caching is left out: every display fetches.
package com.image.display.core;

public final class DisplayOptions {

	public static final class DisplayOptionsBuilder {

		public DisplayOptionsBuilder cacheInMemory() {
			return this;
		}

		public DisplayOptionsBuilder cacheOnDisk() {
			return this;
		}

		public DisplayOptions build() {
			return new DisplayOptions();
		}
	}
}
