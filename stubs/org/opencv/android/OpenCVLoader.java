// Stand-in for OpenCV's Android OpenCVLoader (org.opencv.android, Android-only): loads the natives through
// openpnp's loader, which unpacks them from the org.openpnp:opencv jar.
package org.opencv.android;

public class OpenCVLoader {

    /** True when the OpenCV natives are loaded. */
    public static boolean initLocal() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
