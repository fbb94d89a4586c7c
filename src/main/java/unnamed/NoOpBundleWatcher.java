package unnamed;

import org.eclipse.osgi.framework.adaptor.BundleWatcher;
import org.osgi.framework.Bundle;

/**
 * Bundle watcher that ignores all events.
 */
public class NoOpBundleWatcher implements BundleWatcher
{

    /**
     * Called for every bundle event type; nothing is recorded.
     */
    public void watchBundle(Bundle bundle, int type)
    {
    }

}
