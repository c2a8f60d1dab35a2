// Stand-in for the maker's app-indexing bridge (com.common.android SDK): the engine stand-in's library implements it.
package com.common.android.jni;

public class JniAppIndexing {
    public static native void sendInfo(String data);
}
