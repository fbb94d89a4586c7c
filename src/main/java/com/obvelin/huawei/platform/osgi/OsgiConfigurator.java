/*
 * Registers the licence-check adaptor hook with Equinox; the OsgiAdaptorHook constructor does all
 * hook registration itself.
 */
package com.obvelin.huawei.platform.osgi;

import com.obvelin.huawei.platform.osgi.internal.OsgiAdaptorHook;

import org.eclipse.osgi.baseadaptor.HookConfigurator;
import org.eclipse.osgi.baseadaptor.HookRegistry;

public class OsgiConfigurator implements HookConfigurator {
	public void addHooks(HookRegistry hookRegistry) {
		new OsgiAdaptorHook(hookRegistry);
	}
}
