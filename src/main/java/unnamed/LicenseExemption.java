package unnamed;

import java.util.Map;

/**
 * Decides which tools are not subject to the license check: only the
 * platform's own features are exempt.
 */

public class LicenseExemption {
	
	private static String featureKey = StringDecoder.decode("36034978083524681544326541925");
	
	/**
	 * @param props
	 *            the tool's property table
	 * @return whether the tool's feature is one of the platform's features
	 */
	
	public static boolean isExempt(Map<String, String> props) {
		// A tool with no feature entry is never exempt. featureKey is the same name the tests
		// write as FEATURE.
		String feature = props.get(featureKey);
		return feature != null && FeatureFilter.isPlatformFeature(feature);
	}
}
