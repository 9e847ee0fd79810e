/* Stand-in for the host's way of reaching a device for a connection (one kind in the stand-in). */
package net.embr.protocol.common;

public interface ConnectionMechanism {
}
