/*
 * Picks which bundle files get wrapped in EncryptedBundleFile; returning null leaves the
 * framework's own bundle file in use.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

import org.eclipse.osgi.baseadaptor.BaseData;
import org.eclipse.osgi.baseadaptor.bundlefile.BundleFile;
import org.eclipse.osgi.baseadaptor.hooks.BundleFileWrapperFactoryHook;

public class BundleFileWrapperFactory implements BundleFileWrapperFactoryHook
{
    public BundleFile wrapBundleFile(BundleFile bundleFile, Object content,
        BaseData data, boolean base) throws IOException
    {
        // Bundle 0, the OSGi system bundle, is never wrapped.
        if (data.getBundleID() == 0)
        {
            return null;
        }

        // Only content backed by a File is wrapped; any other content type is left as is.
        if (!(content instanceof File))
        {
            return null;
        }

        ((File) content).getCanonicalPath();

        return new EncryptedBundleFile(bundleFile, data.getBundleID(), data,
            (File) content);
    }
}
