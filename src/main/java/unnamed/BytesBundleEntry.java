/*
 * Serves a bundle entry from a byte array held in memory; EncryptedBundleFile builds one for each
 * entry it decrypts, so readers see the decrypted bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.osgi.baseadaptor.bundlefile.BundleEntry;

/**
 * Subclass of {@link BundleEntry} that stores the entry bytes in memory.
 */
public class BytesBundleEntry extends BundleEntry {
    private final byte[] bytes;
    private final String name;
    private final URL url;
    private final BundleEntry delegate;

    public BytesBundleEntry(BundleEntry delegate, String name, byte[] bytes, URL url) {
        this.url = url;
        this.delegate = delegate;
        this.name = name;
        this.bytes = bytes;
    }

    public URL getUrl() {
        return url;
    }

    @Override
    public byte[] getBytes() throws IOException {
        // This hands out the stored array itself, so a caller that writes into it changes what
        // later calls return.
        return bytes;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Each call makes a fresh stream over the same array, so the entry can be read more than
        // once.
        return new ByteArrayInputStream(bytes);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getSize() {
        // Size is the in-memory length: 1024 held bytes give 1024.
        return bytes.length;
    }

    @Override
    public long getTime() {
        // Time is reported as 0, and the local and file URLs below are null.
        return 0;
    }

    @Override
    public URL getLocalURL() {
        return null;
    }

    @Override
    public URL getFileURL() {
        return null;
    }
}
