package unnamed;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Calls classes, constructors and methods by their names.
 */

public class ReflectionUtil {
	
	/**
	 * Calls the static method of the named class that takes the given
	 * arguments.
	 */
	
	public static Object invoke(String className, String methodName,
			Object[] args) throws Exception {
		// getMethods lists only public methods, in no fixed order. The first one whose parameters
		// accept the arguments wins, and the null target suits only static methods.
		for (Method method : Class.forName(className).getMethods()) {
			if (method.getName().equals(methodName)
					&& accepts(method.getParameterTypes(), args)) {
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(className + "." + methodName);
	}
	
	/**
	 * Creates an instance of the named class through the constructor whose
	 * parameters take the given arguments.
	 */
	
	public static Object invoke(String className, Object... args)
			throws Exception {
		// A call with a class name and a single String argument binds to invoke(Object, String),
		// not to this method.
		for (Constructor<?> constructor : Class.forName(className)
				.getConstructors()) {
			if (accepts(constructor.getParameterTypes(), args)) {
				return constructor.newInstance(args);
			}
		}
		throw new NoSuchMethodException(className);
	}
	
	/**
	 * Calls the method of the given object that takes no arguments.
	 */
	
	public static Object invoke(Object target, String methodName)
			throws Exception {
		return target.getClass().getMethod(methodName).invoke(target);
	}
	
	/**
	 * A null argument fits any parameter. A non-null one never fits a primitive parameter, since
	 * isInstance is false for primitive classes.
	 */
	private static boolean accepts(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			if (args[i] != null && !types[i].isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}
}
