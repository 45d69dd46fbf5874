/*
 * Holds the module's shared log tag and a debug flag read once from TiConfig.LOGD.
 */
package net.evdevik.tiws;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.common.TiConfig;

public class TiwsModule extends KrollModule
{
	public static final String LCAT = "[HOP][WS]";
	public static final boolean DBG = TiConfig.LOGD;
}
