/* Stand-in for the host's managed device table description. */
package net.embr.rm.db;

public class ManagedDeviceOfferingDB {
}
