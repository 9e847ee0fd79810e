/* Stand-in for the host's query object of the managed device table (all rows). */
package net.embr.rm.db;

public class ManagedDeviceOfferingSQLObj {
}
