// Stand-in for the downloader library's result callback.
package com.downloader.resume;

public interface ResultCallback {

	void onSuccess(byte[] bytes);

	void onFailure(Throwable throwable);
}
