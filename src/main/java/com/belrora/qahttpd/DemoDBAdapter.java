package com.belrora.qahttpd;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * Example SQL connection adapter: connections to an in-memory H2 database named like the adapter nickname.
 */
class DemoDBAdapter implements HTTPdSQLConnectionAdapterInterface {

	private String nickname;

	public DemoDBAdapter() {
		// default constructor
	}

	@Override
	public void init(String nickname, String[] configArgs, QAHTTPdContext httpdContext) throws Exception {
		this.nickname = nickname;
	}

	@Override
	public Connection getNewConnection() throws Exception {
		return DriverManager.getConnection("jdbc:h2:mem:" + nickname);
	}
	
}
