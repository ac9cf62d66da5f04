package components.snmp;

import java.util.HashMap;

/***
 * Stores SNMP Exception objects linked to unique keys
 * 
 * Note: Retrieving the object also removes it from the list
 */
public class SnmpApiExceptions {

	/***
	 * Object lock to make accesses synchronized
	 */
	private static Object listLock = new Object();

	/***
	 * Stored SNMP Exception objects
	 */
	protected static HashMap<String, SnmpException> exceptions = new HashMap<String, SnmpException>();

	/***
	 * Add a new SnmpException object into the list
	 * 
	 * @param key   Request ID string
	 * @param value SNMP Exception object to store
	 */
	public static void add(String key, SnmpException value) {
		synchronized (listLock) {
			// A later add with the same key replaces the stored exception.
			exceptions.put(key, value);
		}
	}

	/***
	 * Retrieve the SNMP Exception linked to the key
	 * 
	 * Note: If the object exists, retrieve by key will remove the object from the
	 * internal list
	 * 
	 * @param key Request ID string
	 * @return The SNMP Exception object or null if not present
	 */
	public static SnmpException pop(String key) {
		SnmpException exc = null;

		// The check and the removal share the lock, so each stored exception reaches at most one
		// caller. Later pops with that key get null.
		synchronized (listLock) {
			if (exceptions.containsKey(key)) {
				exc = exceptions.get(key);
				exceptions.remove(key);
			}
		}

		return exc;
	}
}
