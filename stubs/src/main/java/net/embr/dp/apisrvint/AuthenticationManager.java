/* Stand-in for the host's authentication of administrators against its seeded records. */
package net.embr.dp.apisrvint;

import java.util.Iterator;

import net.embr.stub.Host;

public class AuthenticationManager {
	private static AuthenticationManager instance = new AuthenticationManager();

	public static AuthenticationManager getInstance() {
		return instance;
	}

	public boolean authenticate(AdminIdentity id) {
		Iterator iter = Host.get().admins.iterator();
		while (iter.hasNext()) {
			Administrator admin = (Administrator) iter.next();
			if (admin.getUserID().equals(id.user) && admin.password.equals(id.password)) {
				return true;
			}
		}
		return false;
	}
}
