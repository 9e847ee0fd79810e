/* Stand-in for the host's administrator table. */
package net.embr.dp.db;

import java.util.ArrayList;
import java.util.List;

import net.embr.stub.Host;

public class AdministratorTable {
	/** List of net.embr.dp.apisrvint.Administrator. */
	public List getList() {
		return new ArrayList(Host.get().admins);
	}
}
