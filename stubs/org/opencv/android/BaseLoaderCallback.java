// Stand-in for OpenCV's Android BaseLoaderCallback (org.opencv.android, Android-only): the callers subclass it and
// call onManagerConnected(0) themselves once OpenCVLoader has loaded the natives.
package org.opencv.android;

import android.content.Context;

public class BaseLoaderCallback {

    public BaseLoaderCallback(Context context) {
    }

    /** status 0 is success. */
    public void onManagerConnected(int status) {
    }
}
