/* Stand-in for the host's configuration database: its administrator table. */
package net.embr.dp.db;

public class ConfigDB {
	public AdministratorTable administrator = new AdministratorTable();
}
