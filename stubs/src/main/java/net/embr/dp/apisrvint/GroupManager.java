/*
 * Stand-in for the host's group manager extension ("GroupManager"): named groups whose objects
 * are opaque to the host.
 */
package net.embr.dp.apisrvint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class GroupManager {
	private TreeMap groups = new TreeMap();

	public synchronized Object getGroup(String name) throws GroupManagerException {
		Object group = groups.get(name);
		if (group == null) {
			throw new GroupManagerException("Group " + name + " does not exist");
		}
		return group;
	}

	/** Names equal to namespace or below it ("namespace/..."); all names for "". */
	public synchronized List getGroupNames(String namespace) {
		List names = new ArrayList();
		Iterator iter = groups.keySet().iterator();
		while (iter.hasNext()) {
			String name = (String) iter.next();
			if ("".equals(namespace) || name.equals(namespace) || name.startsWith(namespace + "/")) {
				names.add(name);
			}
		}
		return names;
	}

	public synchronized void addGroup(String name, Object group) throws GroupManagerException {
		if (groups.containsKey(name)) {
			throw new GroupManagerException("Group " + name + " already exists");
		}
		groups.put(name, group);
	}

	public synchronized void renameGroup(String name, String newName) throws GroupManagerException {
		Object group = getGroup(name);
		if (groups.containsKey(newName)) {
			throw new GroupManagerException("Group " + newName + " already exists");
		}
		groups.remove(name);
		groups.put(newName, group);
	}

	public synchronized void removeGroup(String name) throws GroupManagerException {
		getGroup(name);
		groups.remove(name);
	}
}
