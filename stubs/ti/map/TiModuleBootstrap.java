// Stands in for the bootstrap of the Titanium module ti.map (ti.map.MapModule), whose code is not in this
// repository. SpikeApplication registers it with the runtime; bootstrap() binds JavaScript natively
// and is never called here.
package ti.map;

import org.appcelerator.kroll.KrollExternalModule;

public class TiModuleBootstrap implements KrollExternalModule {

	@Override
	public void bootstrap() {
	}
}
