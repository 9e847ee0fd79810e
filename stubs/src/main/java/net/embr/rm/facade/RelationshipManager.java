/*
 * Stand-in for the host's relationship manager: the managed device records, device types and
 * services in host memory. "ByRange" calls act on the given device only. It grants no device
 * licence, so addNewDevice always refuses.
 */
package net.embr.rm.facade;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.embr.dp.api.srvint.DeviceLicenseException;
import net.embr.stub.DeviceRecord;
import net.embr.stub.Host;

public class RelationshipManager {
	private Host host = Host.get();

	public DeviceIdentifier getDID(String deviceId) {
		return new DeviceIdentifier(deviceId);
	}

	public boolean isProvisioned(DeviceIdentifier did) {
		return host.device(did.toString()) != null;
	}

	public String getHostName(DeviceIdentifier did) throws UnknownDeviceException {
		return record(did).hostName;
	}

	public void setHostName(DeviceIdentifier did, String hostName) throws UnknownDeviceException {
		record(did).hostName = hostName;
	}

	public String getDeviceType(DeviceIdentifier did) throws UnknownDeviceException {
		return record(did).type;
	}

	public void setDeviceTypeByRange(DeviceIdentifier did, int count, String type)
			throws UnknownDeviceException, PersistenceException {
		DeviceRecord rec = record(did);
		synchronized (host) {
			if (!host.deviceTypes.contains(type)) {
				throw new PersistenceException("Unknown device type " + type);
			}
			rec.type = type;
		}
	}

	public boolean isRestricted(DeviceIdentifier did) throws UnknownDeviceException {
		return record(did).restricted;
	}

	public void restrictDevicesByRange(DeviceIdentifier did, int count) throws UnknownDeviceException {
		record(did).restricted = true;
	}

	public void unrestrictDevicesByRange(DeviceIdentifier did, int count) throws UnknownDeviceException {
		record(did).restricted = false;
	}

	public String getLastKnownAddress(DeviceIdentifier did) throws UnknownDeviceException {
		return record(did).lka;
	}

	public void setLastKnownAddress(DeviceIdentifier did, String address) throws UnknownDeviceException {
		record(did).lka = address;
	}

	/** A connected device is not deleted. */
	public void deleteDevicesByRange(DeviceIdentifier did, int count)
			throws UnknownDeviceException, PersistenceException {
		record(did);
		synchronized (host) {
			if (host.session(did.toString()) != null) {
				throw new PersistenceException("Device " + did + " is connected");
			}
			host.devices.remove(did.toString());
		}
	}

	/** Validates, then always refuses: the stand-in has no device licence to give. */
	public void addNewDevice(DeviceTypeInfo type, DeviceIdentifier did, String offering)
			throws AddDeviceHookException, UnknownOfferingException, DuplicateDeviceException,
			PersistenceException, DeviceLicenseException {
		if (isProvisioned(did)) {
			throw new DuplicateDeviceException(did.toString());
		}
		if (!"DeviceManagement".equals(offering)) {
			throw new UnknownOfferingException(offering);
		}
		if (type.getName() != null && !"".equals(type.getName()) && !getDeviceTypes().contains(type.getName())) {
			throw new PersistenceException("Unknown device type " + type.getName());
		}
		throw new DeviceLicenseException(did.toString());
	}

	/** Null for an unknown service. */
	public Service getService(String name) {
		return (Service) host.services.get(name);
	}

	/** Device type names. */
	public List getDeviceTypes() {
		synchronized (host) {
			return new ArrayList(host.deviceTypes);
		}
	}

	public void addDeviceType(String name) throws PersistenceException {
		synchronized (host) {
			if (!host.deviceTypes.add(name)) {
				throw new PersistenceException("Device type " + name + " exists");
			}
		}
	}

	public void deleteDeviceType(String name) throws PersistenceException {
		synchronized (host) {
			if (!host.deviceTypes.contains(name)) {
				throw new PersistenceException("Unknown device type " + name);
			}
			if (!getDevicesOfType(name).isEmpty()) {
				throw new PersistenceException("Device type " + name + " is in use");
			}
			host.deviceTypes.remove(name);
		}
	}

	/** Ids of the devices of that type. */
	public List getDevicesOfType(String name) {
		List ids = new ArrayList();
		Iterator iter = host.deviceIds().iterator();
		while (iter.hasNext()) {
			DeviceRecord rec = host.device((String) iter.next());
			if (rec != null && name.equals(rec.type)) {
				ids.add(rec.id);
			}
		}
		return ids;
	}

	private DeviceRecord record(DeviceIdentifier did) throws UnknownDeviceException {
		DeviceRecord rec = host.device(did.toString());
		if (rec == null) {
			throw new UnknownDeviceException(did.toString());
		}
		return rec;
	}
}
