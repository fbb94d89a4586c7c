package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Determines whether a feature belongs to the platform's own feature set.
 */

public class FeatureFilter {
	
	private static final String featureGroupSuffix = ".feature.group";
	
	/**
	 * Identifiers of the platform's own features.
	 */
	
	public static final List<String> platformFeatures = new ArrayList<String>();
	static {
		platformFeatures.add("com.obvelin.huawei.platform.api");
		platformFeatures.add("com.obvelin.huawei.platform.core");
		platformFeatures.add("com.obvelin.huawei.platform.doc");
		platformFeatures.add("com.obvelin.huawei.platform.ui");
		platformFeatures.add("com.obvelin.huawei.platform.update.feature");
	}
	
	/**
	 * Checks whether the given identifier names a platform feature.
	 * 
	 * @param id
	 *            a feature identifier, with or without the feature group
	 *            suffix.
	 * @return <code>true</code> if the identifier is one of the platform
	 *         features, <code>false</code> otherwise.
	 */
	
	public static boolean isPlatformFeature(String id) {
		// Stripping the suffix makes "a.b.feature.group" and "a.b" match the same entry.
		if (id.endsWith(featureGroupSuffix)) {
			id = id.substring(0, id.length() - featureGroupSuffix.length());
		}
		// The match is exact and case-sensitive.
		if (platformFeatures.contains(id)) {
			return true;
		}
		return false;
	}
	
}
