/*
 * Meets the ClassLoadingStatsHook contract with empty callbacks, so registering it adds no work to
 * class or resource lookup, and none of the methods throw.
 */
package unnamed;

import java.net.URL;

import org.eclipse.osgi.baseadaptor.bundlefile.BundleEntry;
import org.eclipse.osgi.baseadaptor.hooks.ClassLoadingStatsHook;
import org.eclipse.osgi.baseadaptor.loader.ClasspathEntry;
import org.eclipse.osgi.baseadaptor.loader.ClasspathManager;

public class NoOpClassLoadingStatsHook implements ClassLoadingStatsHook
{
    public NoOpClassLoadingStatsHook()
    {
    }

    public void postFindLocalClass(String name, Class clazz,
        ClasspathManager manager) throws ClassNotFoundException
    {
    }

    public void postFindLocalResource(String name, URL resource,
        ClasspathManager manager)
    {
    }

    public void preFindLocalClass(String name, ClasspathManager manager)
        throws ClassNotFoundException
    {
    }

    public void preFindLocalResource(String name, ClasspathManager manager)
    {
    }

    /**
     * Receives the class bytes and entry of each newly defined class and keeps nothing; the bytes
     * are not changed.
     */
    public void recordClassDefine(String name, Class clazz, byte[] classbytes,
        ClasspathEntry classpathEntry, BundleEntry bundleEntry,
        ClasspathManager manager)
    {
    }

}
