/* Stand-in for the host's group manager failure (no such group, name taken). */
package net.embr.dp.apisrvint;

public class GroupManagerException extends RuntimeException {
	public GroupManagerException(String msg) {
		super(msg);
	}
}
