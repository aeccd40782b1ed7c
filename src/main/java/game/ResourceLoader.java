package game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Central resource manager.
 * <p>
 * All game resources are stored in the <code>/x/</code> subdirectory.
 * Uses a singleton pattern for easy access.
 */
public final class ResourceLoader {

    // ── Singleton ───────────────────────────────────────────
    private static ResourceLoader instance;

    /** Returns the singleton instance, creating it on first call. */
    public static ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    // ── Image loading ───────────────────────────────────────

    /**
     * Loads an image from the <code>/x/</code> directory.
     *
     * @param imageName image filename
     * @return the loaded Image, or null on failure
     */
    public static Image loadImage(String imageName) {
        try {
            // Paths are absolute within the JAR, under /x/.
            return Image.createImage("/x/" + imageName);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // ── Byte array loading ──────────────────────────────────

    /**
     * Loads a binary resource from the <code>/x/</code> directory.
     * Tries extension ".ajo" first, falls back to ".zif".
     *
     * @param resourceName resource name
     * @param hasExtension if false, automatically appends ".ajo" or ".zif"
     * @return raw byte array, or null on failure
     */
    public final byte[] loadBytes(String resourceName, boolean hasExtension) {
        // Try .ajo first
        InputStream is = null;
        // A missing resource yields a null stream, so the read fails and control falls to the .zif
        // attempt. With hasExtension both attempts open the same name.
        try {
            is = getClass().getResourceAsStream(
                    "/x/" + (hasExtension ? resourceName : resourceName + ".ajo"));
            DataInputStream dis = new DataInputStream(is);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Reads in 100-byte chunks until end of stream, then closes the stream.
            byte[] buffer = new byte[100];
            int bytesRead;
            while ((bytesRead = dis.read(buffer)) != -1) {
                baos.write(buffer, 0, bytesRead);
            }
            dis.close();
            return baos.toByteArray();
        }
        catch (Exception ajoError) {
            // Fall back to .zif
            try {
                is = getClass().getResourceAsStream(
                        "/x/" + (hasExtension ? resourceName : resourceName + ".zif"));
                DataInputStream dis = new DataInputStream(is);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[100];
                int bytesRead;
                while ((bytesRead = dis.read(buffer)) != -1) {
                    baos.write(buffer, 0, bytesRead);
                }
                dis.close();
                return baos.toByteArray();
            }
            catch (Exception zifError) {
                // Returns null only when both attempts fail. Callers must handle null.
                System.out.println("Err loading " + resourceName + ": " + zifError.getMessage());
                return null;
            }
        }
    }
}
