package com.belrora.qahttpd;

/**
 * Holds no state and no behavior; only the default constructor is declared.
 */
class DemoDBAdapter {

	public DemoDBAdapter() {
		// default constructor
	}
	
}
