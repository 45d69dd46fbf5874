/*
 * Reads bundled JavaScript assets under Resources/gethop.calendar for the Kroll runtime; the
 * no-argument call loads the main script.
 */
package gethop.calendar;

import org.appcelerator.kroll.common.KrollSourceCodeProvider;
import org.appcelerator.kroll.util.KrollAssetHelper;

public class CommonJsSourceProvider implements KrollSourceCodeProvider {
    @Override
    public String getSourceCode() {
    	return getSourceCode("gethop.calendar");
    }
    
    @Override
    public String getSourceCode(String name) {
    	// The literal placeholder-prefixed id resolves to the main script file.
    	if (name.equals("${moduleid}/" + "gethop.calendar")) {
    		name = "gethop.calendar";
    	}
    	
    	return KrollAssetHelper.readAsset("Resources/" + "gethop.calendar" + "/" + name + ".js");
    }
}
