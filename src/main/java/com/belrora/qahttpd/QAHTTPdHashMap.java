/*
 * Typed key-value store shared across threads: every read and write locks on the inner HashMap, so
 * compound steps such as prefix search or prefix removal see no interleaved change. Typed getters
 * cast the stored object and return the caller's default when the key is absent or maps to null. A
 * value stored under another type makes that cast throw ClassCastException. Keys that share a
 * prefix can be listed or removed as a group.
 */
package com.belrora.qahttpd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class QAHTTPdHashMap {
	
	/**
	 * Serves as both the data and the lock object; it is never replaced, so all methods lock the
	 * same monitor.
	 */
	private volatile HashMap<String, Object> hashMap = new HashMap<String, Object>();

	public QAHTTPdHashMap() {}

	/*
	 * Generic object
	 */
	public void putObject(String key, Object o) {
		synchronized(hashMap) {
			hashMap.put(key, o);
		}
	}
	public boolean hasKey(String key) {
		synchronized(hashMap) {
			return hashMap.containsKey(key);
		}
	}
	/**
	 * Returns an array with all hash map keys that start with the given keyPrefix.
	 * @param keyPrefix to search for
	 * @return array with keys that start with the key prefix
	 */
	public String[] getAllKeysWithPrefix(String keyPrefix) {
		synchronized(hashMap) {
			// Copies the keys and returns a new array, so the caller can iterate the result
			// without holding the lock. Example: keys user.a, user.b and admin with prefix user.
			// give user.a and user.b, in HashMap order.
			String[] allKeys = hashMap.keySet().toArray(new String[0]);
			ArrayList<String> resultList = new ArrayList<>();
			for (String a_Key : allKeys) {
				if (a_Key.startsWith(keyPrefix)) {
					resultList.add(a_Key);
				}
			}
			String[] result = resultList.toArray(new String[0]);
			return result;
		}
	}
	public void removeObject(String key) {
		synchronized(hashMap) {
			hashMap.remove(key);
		}
	}
	public void removeObjectsStartWithKey(String keyPrefix) {
		synchronized(hashMap) {
			// Removing entries while iterating the live key set would throw
			// ConcurrentModificationException, so the keys are copied to an array before any
			// removal.
			String[] keys = hashMap.keySet().toArray(new String[0]);
			for (String a_Key : keys) {
				if (a_Key.startsWith(keyPrefix)) {
					hashMap.remove(a_Key);
				}
			}
		}
	}
	public Object getObject(String key) {
		synchronized(hashMap) {
			return hashMap.get(key);
		}
	}


	/*
	 * Strings
	 */
	public void putString(String key, String s) {
		synchronized(hashMap) {
			hashMap.put(key, s);
		}
	}
	public String getString(String key, String defaultValue) {
		synchronized(hashMap) {
			// A stored value that is not a String throws ClassCastException here instead of
			// falling back to the default.
			String s = (String)hashMap.get(key);
			if (s == null) {
				return defaultValue;
			} else {
				return s;
			}
		}
	}

	/*
	 * String array
	 */
	public void putStringArray(String key, String[] sa) {
		synchronized(hashMap) {
			hashMap.put(key, sa);
		}
	}
	public String[] getStringArray(String key, String[] defaultArray) {
		synchronized(hashMap) {
			String[] sa = (String[])hashMap.get(key);
			if (sa == null) {
				return defaultArray;
			} else {
				// Returns the stored array itself, so changes to its elements show up in the map
				// without another put.
				return sa;
			}
		}
	}

	/*
	 * booleans
	 */
	public void putBoolean(String key, boolean b) {
		synchronized(hashMap) {
			// The primitive is autoboxed to Boolean, which getBoolean casts back; a Boolean stored
			// through putObject is read the same way.
			hashMap.put(key, b);
		}
	}
	public boolean getBoolean(String key, boolean defaultValue) {
		synchronized(hashMap) {
			Boolean b = (Boolean)hashMap.get(key);
			if (b == null) {
				return defaultValue;
			} else {
				return b.booleanValue();
			}
		}
	}

	/*
	 * integers
	 */
	public void putInt(String key, int i) {
		synchronized(hashMap) {
			hashMap.put(key, i);
		}
	}
	public int getInt(String key, int defaultValue) {
		synchronized(hashMap) {
			// A value stored by putLong is a Long and fails this Integer cast, so each getter
			// needs the matching put.
			Integer i = (Integer)hashMap.get(key);
			if (i == null) {
				return defaultValue;
			} else {
				return i.intValue();
			}
		}
	}

	/*
	 * longs
	 */
	public void putLong(String key, long l) {
		synchronized(hashMap) {
			hashMap.put(key, l);
		}
	}
	public long getLong(String key, long defaultValue) {
		synchronized(hashMap) {
			Long l = (Long)hashMap.get(key);
			if (l == null) {
				return defaultValue;
			} else {
				return l.longValue();
			}
		}
	}

	/*
	 * floats
	 */
	public void putFloat(String key, float f) {
		synchronized(hashMap) {
			hashMap.put(key, f);
		}
	}
	public float getFloat(String key, float defaultValue) {
		synchronized(hashMap) {
			Float f = (Float)hashMap.get(key);
			if (f == null) {
				return defaultValue;
			} else {
				return f.floatValue();
			}
		}
	}

	/*
	 * doubles
	 */
	public void putDouble(String key, double d) {
		synchronized(hashMap) {
			hashMap.put(key, d);
		}
	}
	public double getDouble(String key, double defaultValue) {
		synchronized(hashMap) {
			Double d = (Double)hashMap.get(key);
			if (d == null) {
				return defaultValue;
			} else {
				return d.doubleValue();
			}
		}
	}

	/*
	 * Dump
	 */
	public void dump() {
		synchronized(hashMap) {
			String[] allKeys = hashMap.keySet().toArray(new String[0]);
			// Sorting ignores case, so keys Beta and alpha print with alpha first.
			Arrays.sort(allKeys, String.CASE_INSENSITIVE_ORDER);
			for (String a_Key : allKeys) {
				System.out.print(a_Key + " = ");
				Object o = hashMap.get(a_Key);
				if (o == null) {
					System.out.println("[null]");
				} else if (o instanceof String) {
					System.out.println((String)o);
				} else if (o instanceof Boolean) {
					System.out.println((Boolean)o);
				} else if (o instanceof Integer) {
					System.out.println("" + ((Integer)o).toString());
				} else if (o instanceof Long) {
					System.out.println("" + ((Long)o).toString());
				} else if (o instanceof Float) {
					System.out.println("" + ((Float)o).toString());
				} else if (o instanceof Double) {
					System.out.println("" + ((Double)o).toString());
				} else {
					// check for ArrayList
					if (o instanceof ArrayList<?>) {
						ArrayList<?> arrayList = (ArrayList<?>)o;
						// Only the first element's type is checked: a non-empty list starting with
						// a String prints as one comma-joined line, so a list of a and b prints
						// (ArrayList<String>) a,b. Empty lists and other lists fall through to
						// [object].
						if (arrayList.size() > 0) {
							Object listEntryObjectType = arrayList.get(0);
							if (listEntryObjectType instanceof String) {
								ArrayList<String> stringArrayList = (ArrayList<String>)arrayList;
								StringBuilder sb = new StringBuilder();
								for (String stringListEntry : stringArrayList) {
									if (sb.length() > 0) {
										sb.append(",");
									}
									sb.append(stringListEntry);
								}
								System.out.println("(ArrayList<String>) " + sb.toString());
								// Skips the [object] line below, which every other unrecognised
								// value prints.
								continue;
							}
						}
					}
					System.out.println("[object]");
				}
			}
		}
	}

}
