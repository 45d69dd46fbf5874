/*
 * Reads the module's bundled JavaScript from assets; the no-argument form loads the main module
 * file through the path-based lookup.
 */
package bencoding.blur;

import org.appcelerator.kroll.common.KrollSourceCodeProvider;
import org.appcelerator.kroll.util.KrollAssetHelper;

public class CommonJsSourceProvider implements KrollSourceCodeProvider {
    public CommonJsSourceProvider() {
    }

    @Override
    public String getSourceCode() {
        return this.getSourceCode("bencoding.blur");
    }

    @Override
    public String getSourceCode(String path) {
        // A "${moduleid}/bencoding.blur" path resolves like "bencoding.blur", to
        // Resources/bencoding.blur/bencoding.blur.js.
        return KrollAssetHelper.readAsset("Resources/bencoding.blur/" + (path.equals("${moduleid}/bencoding.blur")?"bencoding.blur":path) + ".js");
    }
}
