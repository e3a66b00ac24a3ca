// Stand-in for the app's HTTP servers: finds the seed data files shipped beside the stub server.
package pritero.co.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The seed data (UI-manager data, course list, update info, ...) lives in
 * stubs/pritero/co/stubserver/data/. A file is looked for, in this order:
 * <ol>
 * <li>in the folder named by the system property {@code stubserver.data}, when set;</li>
 * <li>in stubs/pritero/co/stubserver/data/ under the working directory (or under one of its
 * parents, so running from target/ or a module folder works too);</li>
 * <li>on the class path as /pritero/co/stubserver/data/NAME (when the build copies the folder
 * there).</li>
 * </ol>
 */
final class StubSeed {
    static final String PROPERTY = "stubserver.data";
    static final String FOLDER = "stubs/pritero/co/stubserver/data";
    static final String RESOURCE = "/pritero/co/stubserver/data/";

    private StubSeed() {
    }

    /** The folder the seed files are read from, or null when only the class path has them. */
    static File folder() {
        String prop = System.getProperty(PROPERTY);
        if (prop != null && !prop.trim().isEmpty()) {
            File f = new File(prop.trim());
            if (f.isDirectory()) {
                return f;
            }
        }
        File dir = new File(System.getProperty("user.dir", ".")).getAbsoluteFile();
        for (int i = 0; i < 4 && dir != null; i++) {
            File f = new File(dir, FOLDER);
            if (f.isDirectory()) {
                return f;
            }
            dir = dir.getParentFile();
        }
        return null;
    }

    /** The bytes of seed file NAME (a relative name such as "uimanager.json" or "static/a.png"), or null. */
    static byte[] read(String name) {
        if (name == null || name.isEmpty() || name.contains("..") || name.startsWith("/") || name.contains("\\")) {
            return null;
        }
        try {
            File folder = folder();
            if (folder != null) {
                File f = new File(folder, name);
                if (f.isFile()) {
                    return readAll(new FileInputStream(f));
                }
            }
            InputStream in = StubSeed.class.getResourceAsStream(RESOURCE + name);
            if (in != null) {
                return readAll(in);
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    /** The text of a seed file that must exist. */
    static String text(String name) {
        byte[] data = read(name);
        if (data == null) {
            throw new IllegalStateException("stub server seed file not found: " + name
                    + " (looked in -D" + PROPERTY + ", ./" + FOLDER + " and the class path " + RESOURCE + ")");
        }
        try {
            return new String(data, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
