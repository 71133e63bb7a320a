// Stand-in helper for the native face engine's model files: reads the plain "key=value" text that the
// stand-ins Detect and Recognition keep in <name>.param and <name>.bin (src/main/assets, copied to the
// model folder by Vision.init).
package uz.datalab.face;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

final class ModelFile {

    private final Properties values = new Properties();
    private final String     name;

    ModelFile(File folder, String name) throws IOException {
        this.name = name;
        for (String suffix : new String[]{".param", ".bin"}) {
            try (InputStream in = new FileInputStream(new File(folder, name + suffix))) {
                values.load(in);
            }
        }
    }

    private String get(String key) throws IOException {
        String value = values.getProperty(key);
        if (value == null) throw new IOException("Model " + name + " lacks " + key);
        return value.trim();
    }

    int getInt(String key) throws IOException {
        try {
            return Integer.parseInt(get(key));
        } catch (NumberFormatException e) {
            throw new IOException("Model " + name + ": bad " + key, e);
        }
    }

    float getFloat(String key) throws IOException {
        try {
            return Float.parseFloat(get(key));
        } catch (NumberFormatException e) {
            throw new IOException("Model " + name + ": bad " + key, e);
        }
    }
}
