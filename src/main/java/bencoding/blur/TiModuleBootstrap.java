/*
 * Module bootstrap hook whose bootstrap() call is forwarded straight to a native method
 * implemented outside Java.
 */
package bencoding.blur;

import org.appcelerator.kroll.KrollExternalModule;

public class TiModuleBootstrap implements KrollExternalModule {
    public TiModuleBootstrap() {
    }

    @Override
    public void bootstrap() {
        this.nativeBootstrap();
    }

    private native void nativeBootstrap();
}
