// Stand-in for the phone's JSR-184 (M3G) renderer API: keeps what it is given, draws nothing.
package javax.microedition.m3g;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// reads a PNG's size into an Image2D; any other resource (the 3D scenes are not shipped) gives a blank placeholder
public class Loader {

    private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' };

    private Loader() {
    }

    public static Object3D[] load(String name) throws IOException {
        InputStream in = null;
        // the MIDlet's resources are in its jar, which MicroEmulator loads with a class loader of its own
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (context != null) {
            in = context.getResourceAsStream(name.startsWith("/") ? name.substring(1) : name);
        }
        if (in == null) {
            in = Loader.class.getResourceAsStream(name);
        }
        if (in != null) {
            try {
                // signature, IHDR chunk length and type; then width and height
                DataInputStream data = new DataInputStream(in);
                byte[] header = new byte[16];
                data.readFully(header);
                boolean png = true;
                for (int i = 0; i < PNG.length; i++) {
                    png &= header[i] == PNG[i];
                }
                if (png) {
                    return new Object3D[] { new Image2D(Image2D.RGBA, data.readInt(), data.readInt()) };
                }
            } catch (IOException e) {
                // shorter than a PNG header: not a picture
            } finally {
                in.close();
            }
        }
        // Unlike M3G, a missing resource also gets these groups, user IDs 0 to 255.
        Object3D[] scene = new Object3D[256];
        for (int i = 0; i < scene.length; i++) {
            Group group = new Group();
            group.setUserID(i);
            group.placeholder = true;
            scene[i] = group;
        }
        return scene;
    }
}
