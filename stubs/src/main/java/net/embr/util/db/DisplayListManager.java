/* Stand-in for the host's paged listing of a table, here all managed devices by id. */
package net.embr.util.db;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.embr.rm.db.ManagedDeviceOffering;
import net.embr.rm.db.ManagedDeviceOfferingSQLObj;
import net.embr.stub.Host;

public class DisplayListManager {
	private ArrayList items = new ArrayList();

	public DisplayListManager(Table2 table, ManagedDeviceOfferingSQLObj query) {
	}

	/** The stand-in always lists every row. */
	public void setPageSize(int size) {
	}

	/** Reads the rows. */
	public void getItems() {
		items = new ArrayList();
		Iterator iter = Host.get().deviceIds().iterator();
		while (iter.hasNext()) {
			items.add(new ManagedDeviceOffering((String) iter.next()));
		}
	}

	/** ArrayList of ManagedDeviceOffering read by getItems(). */
	public List getItemsArray() {
		return items;
	}
}
