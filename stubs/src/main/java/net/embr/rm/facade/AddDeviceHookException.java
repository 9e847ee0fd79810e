/* Stand-in for the host's refusal of a new device by an add-device hook (the stand-in has none). */
package net.embr.rm.facade;

public class AddDeviceHookException extends Exception {
}
