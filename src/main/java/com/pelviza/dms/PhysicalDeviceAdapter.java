package com.pelviza.dms;

import com.pelviza.config.core.KvpNode;
import com.pelviza.config.core.RciCommand;
import com.pelviza.config.core.RciCommandImpl;
import com.pelviza.config.util.XmlHelper;
import com.pelviza.dms.main.Startup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.embr.dp.api.Server;
import net.embr.dp.api.Session;
import net.embr.dp.apicomp.ServerInfo;

import org.w3c.dom.Element;

/**
 * One provisioned device as the plug-in reaches it: RCI 1.1 exchanges through the device's host
 * session, while the adapter is active.
 */
public class PhysicalDeviceAdapter {
  private String deviceId;
  /**
   * A new adapter starts active. While deactivated, send and validate fail as not connected even
   * if the host still holds a session.
   */
  private boolean active = true;

  PhysicalDeviceAdapter(String deviceId) {
    this.deviceId = deviceId;
  }

  public void deactivate() {
    active = false;
  }

  public void reactivate() {
    active = true;
  }

  /**
   * @throws DeviceNotConnectedException when the adapter is inactive or the host has no session
   *           of the device
   */
  public void validate() throws DeviceNotConnectedException {
    getConnectedSession();
  }

  /**
   * Sends one RCI 1.1 command element (XML text) to the device. The reply's groups become the
   * command's result data (a container of groups) and its rci_error nodes the command's errors; a
   * group that holds an error is left out of the result.
   *
   * @return the reply's groups without errors, as DOM elements
   * @throws DeviceNotConnectedException when the device cannot be reached; other exceptions for a
   *           reply that cannot be read
   */
  public List send(String commandXml, RciCommand command) throws Exception {
    String reply;

    try {
      // The command XML is spliced in as it is, so it must already be one well-formed element.
      reply = getConnectedSession().sendRciRequest("<rci_request version=\"1.1\">" + commandXml
          + "</rci_request>");
    } catch (IOException e) {
      // The session ended while the request was under way.
      throw new DeviceNotConnectedException(deviceId, e);
    }

    // Errors anywhere in the reply, at any depth, are added to the command before the groups are
    // sorted out.
    Element root = XmlHelper.parseDocument(reply).getDocumentElement();
    SoftDevice.addErrors(command, KvpNode.parse(root));

    // The command's result data is replaced even when no group survives; it is then an empty
    // container.
    List groups = new ArrayList();
    KvpNode result = new KvpNode();

    // Walks reply root, then command elements, then groups. An rci_error at command level is
    // skipped, as is any group holding an rci_error at any depth.
    for (Iterator cmdIter = SoftDevice.elements(root, null).iterator(); cmdIter.hasNext();) {
      Element cmd = (Element) cmdIter.next();

      if (!"rci_error".equals(cmd.getTagName())) {
        for (Iterator iter = SoftDevice.elements(cmd, null).iterator(); iter.hasNext();) {
          Element group = (Element) iter.next();

          if (!"rci_error".equals(group.getTagName())
              && group.getElementsByTagName("rci_error").getLength() == 0) {
            groups.add(group);
            result.addChild(KvpNode.parse(group));
          }
        }
      }
    }

    ((RciCommandImpl) command).setResultData(result);
    return groups;
  }

  private Session getConnectedSession() throws DeviceNotConnectedException {
    // Checked on every call, so a session that ended between calls shows up here as not connected.
    Session session = active ? getSession(deviceId) : null;

    if (session == null) {
      throw new DeviceNotConnectedException(deviceId);
    }

    return session;
  }

  /**
   * The host's current session of the device, or null when it is not connected.
   */
  static Session getSession(String deviceId) {
    // The server is looked up by the plug-in's name each time; with no server there is no session.
    Server server = ServerInfo.getInstance().getServer(Startup.getName());

    return server == null ? null : server.getSession(deviceId);
  }
}
