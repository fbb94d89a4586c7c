package unnamed;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import org.eclipse.osgi.baseadaptor.BaseData;
import org.eclipse.osgi.baseadaptor.bundlefile.BundleEntry;
import org.eclipse.osgi.baseadaptor.bundlefile.BundleFile;

/**
 * Wraps a bundle file and decrypts entries ending in protectedSuffix, using the digest of
 * keyEntryPath as key. Every other operation goes straight to the delegate.
 */
public class EncryptedBundleFile extends BundleFile
{
    /**
     * Path of the entry whose digest is the decryption key.
     */
    private static String keyEntryPath =
        StringDecoder.decode("401213019706758367787217716188376678"); //$NON-NLS-1$

    /**
     * Arguments used to create the digest object.
     */
    private static String digestTarget =
        StringDecoder.decode("43762486840192036693690957311772906280142613827505875069398512500"); //$NON-NLS-1$
    private static String digestParameter =
        StringDecoder.decode("1397244209"); //$NON-NLS-1$
    private static String digestMember =
        StringDecoder.decode("124998463548682745364243301"); //$NON-NLS-1$

    private static String hashMember =
        StringDecoder.decode("110403869045620"); //$NON-NLS-1$
    private static String protectedSuffix =
        StringDecoder.decode("51004554965875"); //$NON-NLS-1$
    private static String digestStreamTarget =
        StringDecoder.decode("187958449770255175959034631184996705194798560213848320868262636976402162029"); //$NON-NLS-1$

    /**
     * Path whose entry is always returned undecrypted.
     */
    private static String unprotectedPath =
        StringDecoder.decode("441138380382702259153990393352176630926813318470"); //$NON-NLS-1$

    /**
     * When set to <code>false</code> no decryption is performed.
     */
    private boolean enabled = true;
    private final BundleFile delegate;
    private BaseData baseData;

    public EncryptedBundleFile(BundleFile delegate, long bundleID,
        BaseData data, File content)
    {
        // The base file comes from the delegate, so both report the same file.
        super(delegate.getBaseFile());
        this.delegate = delegate;
        this.baseData = data;
    }

    @Override
    public void close() throws IOException
    {
        delegate.close();
    }

    @Override
    public File getFile(String path, boolean nativeCode)
    {
        return delegate.getFile(path, nativeCode);
    }

    @Override
    public void open() throws IOException
    {
        delegate.open();
    }

    @Override
    public boolean containsDir(String dir)
    {
        return delegate.containsDir(dir);
    }

    @Override
    public Enumeration getEntryPaths(String path)
    {
        return delegate.getEntryPaths(path);
    }

    /**
     * This is the crux. When entry is requested, the following
     * algorithm is applied:
     * 1. get entry content from the delegate
     * 2. if the path is unprotected, does not end with the protected
     *    suffix, or the content starts with CAFEBABE, return the
     *    delegate entry
     * 3. compute the key (digest of the key entry)
     * 4. decrypt the bytes
     * 5. return the new <code>BytesBundleEntry</code>
     * On any error the delegate entry is returned.
     */
    @Override
    public BundleEntry getEntry(String path)
    {
        BundleEntry entry = delegate.getEntry(path);

        if (entry == null)
        {
            return null;
        }

        if (enabled == false)
        {
            return entry;
        }

        // Checked before the suffix test, so this path is never decrypted even if it ends with the
        // suffix.
        if (unprotectedPath.equals(path))
        {
            return entry;
        }

        try
        {
            // Only entries with the protected suffix are decrypted.
            if (path.endsWith(protectedSuffix) == false)
            {
                return entry;
            }

            // Read first bytes to check whether file is encrypted:

            byte[] buf = entry.getBytes();

            // Short-circuit if content is not encrypted, namely when it
            // starts with
            // CAFEBABE
            if (((buf[0] & 0xFF) == 0xCA) && ((buf[1] & 0xFF) == 0xFE)
                && ((buf[2] & 0xFF) == 0xBA) && ((buf[3] & 0xFF) == 0xBE))
            {
                return entry;
            }

            // Reaching here means the path has the suffix and does not start with CAFEBABE.
            // Content shorter than four bytes throws in the check above, and is then logged and
            // returned undecrypted.
            return decryptEntry(entry);
        }
        catch (Exception exception)
        {
            PlatformLogger.logError(exception.getMessage(), exception);
        }

        // Reached only after an exception, so a failure returns the raw entry instead of hiding
        // it.
        return entry;
    }

    /**
     * Compute the digest of the key entry.
     *
     * @return message digest, or <code>null</code> if the key entry
     *   is not found or an error occurs.
     */
    private byte[] computeDigest()
    {
        try
        {
            // The key is read through the delegate, so the key entry is never decrypted itself.
            // The digest is recomputed for every decrypted entry.
            BundleEntry entry = delegate.getEntry(keyEntryPath);
            if (entry == null)
            {
                return null;
            }

            InputStream in = entry.getInputStream();

            if (in == null)
            {
                return null;
            }

            // Create the digest object:

            Object sha1 =
                ReflectionUtil.invoke(digestTarget, digestMember,
                    new Object[]{digestParameter});

            // digestStream closes the stream whether or not it succeeds.
            return digestStream(sha1, in);
        }
        catch (Exception exception)
        {
            PlatformLogger.logError(exception.getMessage(), exception);
            return null;
        }
    }

    /**
     * Reads the stream fully through the digest and returns the hash,
     * or <code>null</code> on error. The stream is always closed.
     */
    public static byte[] digestStream(Object algorithm, InputStream fis)
        throws Exception
    {
        try
        {
            // Read file from stream to compute digest:

            BufferedInputStream bis = new BufferedInputStream(fis);

            // Wrap the stream so that reading it feeds the digest:
            InputStream dis = (InputStream) ReflectionUtil.invoke(
                digestStreamTarget, bis, algorithm);

            // The stream must be read to the end so every byte reaches the digest before the hash
            // is taken.
            while (dis.read() != -1)
            {
                // Consume stream, do nothing.
            }

            return (byte[]) ReflectionUtil.invoke(algorithm, hashMember);
        }
        catch (Exception exception)
        {
            // Errors here are printed rather than logged, and the null result reaches
            // computeDigest like a missing key entry.
            exception.printStackTrace();
            return null;
        }
        finally
        {
            closeQuietly(fis);
        }
    }

    /**
     * Decrypt the file by means of an RC4 cipher.
     *
     * @param entry raw non-decrypted entry
     * @return Decrypted entry
     * @throws IOException
     */
    private BundleEntry decryptEntry(BundleEntry entry) throws IOException
    {
        byte[] bytes = entry.getBytes();
        byte[] key = computeDigest();

        Rc4Cipher rc4Cipher = new Rc4Cipher(key);
        byte[] result = rc4Cipher.process(bytes);

        // The new entry keeps the original name and uses the original file URL as its URL. Its
        // size comes from the decrypted bytes.
        return new BytesBundleEntry(entry, entry.getName(), result, entry
            .getFileURL());
    }

    /**
     * Close errors are ignored so they cannot replace the digest result or an earlier exception.
     */
    private static void closeQuietly(InputStream in)
    {
        if (in != null)
        {
            try
            {
                in.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }
}
