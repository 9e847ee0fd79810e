/* Stand-in for the host's administrator record: user, password and admin space. */
package net.embr.dp.apisrvint;

public class Administrator {
	private String userID;
	String password;
	private String adminSpace;

	public Administrator(String userID, String password, String adminSpace) {
		this.userID = userID;
		this.password = password;
		this.adminSpace = adminSpace;
	}

	public String getUserID() {
		return userID;
	}

	public String getAdminSpace() {
		return adminSpace;
	}
}
