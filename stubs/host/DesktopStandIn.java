// Stand-in for the desktop's file opener (java.awt.Desktop) on a machine with no desktop, such as
// under Xvfb: it records each file it is handed and prints its path, and opens nothing.
package host;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DesktopStandIn {

    public static final List<File> opened = Collections.synchronizedList(new ArrayList<File>());

    public static void open(File file) {
        opened.add(file);
        System.out.println("Desktop stand-in opens " + file);
    }
}
