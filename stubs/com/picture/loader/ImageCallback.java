// Stand-in for the picture loading library's callback.
package com.picture.loader;

public interface ImageCallback {

	void onSuccess();

	void onError();
}
