// Stand-in for Vosk's org.vosk.Model (com.alphacephei:vosk-android is not served here): it only
// checks that the model folder exists and loads no model.
package org.vosk;

import java.io.File;
import java.io.IOException;

public class Model {
    public Model(String path) throws IOException {
        if (!new File(path).isDirectory()) {
            throw new IOException("Failed to create a model from " + path);
        }
    }

    public void close() {
    }
}
