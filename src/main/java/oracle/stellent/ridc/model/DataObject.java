package oracle.stellent.ridc.model;

import java.util.Map;

/**
 * A map of names to values, such as the local data of a binder.
 */
public interface DataObject extends Map<String, String>
{
	/**
	 * @return true for "1" or "true" (in any case), the default when the name is absent, else
	 *         false
	 */
	boolean getBoolean(String name, boolean defaultValue);
}
