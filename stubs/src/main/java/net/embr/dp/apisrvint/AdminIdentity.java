/* Stand-in for the host's administrator credentials (user and password). */
package net.embr.dp.apisrvint;

public class AdminIdentity {
	String user;
	String password;

	public AdminIdentity(String user, String password) {
		this.user = user;
		this.password = password;
	}
}
