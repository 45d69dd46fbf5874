/*
 * Titanium module bootstrap entry that passes control straight to a native routine.
 */
package com.obnora.touchimageview2;

import org.appcelerator.kroll.KrollExternalModule;

public class TiModuleBootstrap implements KrollExternalModule
{

  @Override
  public void bootstrap()
  {
    nativeBootstrap();
  }

  private native void nativeBootstrap();

}
