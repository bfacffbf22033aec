/*
 * Stand-in for the Android MIDlet host's javax.microedition.util.ContextHolder,
 * which no registry serves. Only the member the game calls is here: it opens a
 * resource from the root of the program's resources, for absolute and relative
 * names alike, through the program's own class loader.
 */
package javax.microedition.util;

import java.io.InputStream;

public class ContextHolder {
	public static InputStream getResourceAsStream(Class cls, String name) {
		ClassLoader loader = ContextHolder.class.getClassLoader();
		return loader.getResourceAsStream(name.startsWith("/") ? name.substring(1) : name);
	}
}
