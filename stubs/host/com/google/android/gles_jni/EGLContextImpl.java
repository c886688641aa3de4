// Stand-in for android-all's EGLContextImpl, on the test class path only: the real one builds a GLImpl that
// calls native code Robolectric does not have, so this one holds no GL and getGL answers null.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {

    final long handle;

    public EGLContextImpl(long handle) {
        this.handle = handle;
    }

    @Override
    public GL getGL() {
        return null;
    }
}
