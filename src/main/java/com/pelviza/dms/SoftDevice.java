package com.pelviza.dms;

import com.pelviza.config.core.KvpNode;
import com.pelviza.config.core.RCIv1QuerySetting;
import com.pelviza.config.core.RCIv1QueryState;
import com.pelviza.config.core.RCIv1Reboot;
import com.pelviza.config.core.RCIv1SetFactoryDefault;
import com.pelviza.config.core.RCIv1SetSetting;
import com.pelviza.config.core.RCIv1SetState;
import com.pelviza.config.core.RciCommand;
import com.pelviza.config.core.RciCommandError;
import com.pelviza.config.core.RciCommandImpl;
import com.pelviza.config.util.SystemLog;
import com.pelviza.config.util.XmlHelper;
import com.pelviza.dms.alarms.AlarmHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The plug-in's side of one device. It keeps the device's settings (cached device data), the
 * changes that wait for the device's next connection and the device's last backup, all stored in
 * one file: <soft_device><settings/><pending/><backup/></soft_device>.
 */
public class SoftDevice {
  /** Error id of a command that needs the device while it cannot be reached. */
  private static final int DEVICE_NOT_CONNECTED = 301;

  /** Commands that are kept for the next connection when the device cannot be reached. */
  private static final List QUEUED = Arrays.asList(new String[] {"set_setting", "set_state",
      "set_factory_default", "reboot", "rci_restore"});

  private String deviceId;
  private File file;
  /**
   * The whole stored document; settings, pending and backup are its three section elements.
   */
  private Document data;
  private Element settings;
  private Element pending;
  private Element backup;
  /** Last firmware version that the device reported; null while unknown. */
  private String firmwareVersion;

  /**
   * The file is read once, here; every later change is written back by store.
   */
  SoftDevice(String deviceId, File file) {
    this.deviceId = deviceId;
    this.file = file;
    load();
  }

  /**
   * Runs an RCI 1.1 command; its outcome (result data, errors) goes into the command's result. The
   * device is called without holding this object's lock, since an AIC connection runs the
   * connection handling (which reads this soft device) on another thread.
   */
  public void doCommand(RciCommand command) {
    ((RciCommandImpl) command).createResult();
    // Declared outside the try so the not-connected branch can keep the request. That branch is
    // reached only from send, after prepare gave a non-null request.
    String request = null;

    try {
      request = prepare(command);

      if (request != null) {
        // Called without the lock; prepare, update and keep each take it only for their own step.
        List groups = PhysicalDeviceAdapterManager.getInstance().getPhysicalDeviceAdapter(deviceId)
            .send(request, command);

        // The read-back is a query_setting with no groups. It always reaches the device, and its
        // result is not copied into this command.
        if (update(command, request, groups)) {
          // The device's settings, read back, refresh the cache with the groups just set.
          doCommand(new RCIv1QuerySetting(new KvpNode()));
        }
      }
    } catch (DeviceNotConnectedException e) {
      // Keeping may fail too (a parse error); that failure becomes a processing error of the
      // command.
      try {
        keep(command, request);
      } catch (Exception ex) {
        command.addProcessingError(ex);
      }
    } catch (Exception e) {
      command.addProcessingError(e);
    }
  }

  /**
   * Sends the kept changes, in order, on a new thread; they are dropped from the soft device first
   * (a change that still cannot reach the device is kept again).
   */
  public synchronized void doPendingOperationsAysynchronously() {
    final List commands = new ArrayList();

    // elements gives a separate list, so removing the children from pending does not disturb this
    // loop.
    for (Iterator iter = elements(pending, null).iterator(); iter.hasNext();) {
      Element op = (Element) iter.next();
      commands.add(createCommand(op));
      pending.removeChild(op);
    }

    if (!commands.isEmpty()) {
      // The emptied pending section is stored before sending; a change that again finds the device
      // unreachable is appended anew by keep.
      store();

      // The kept changes run one at a time, in the order they were kept; the method returns once
      // the thread starts.
      new Thread() {
        public void run() {
          for (Iterator iter = commands.iterator(); iter.hasNext();) {
            RciCommand command = (RciCommand) iter.next();
            doCommand(command);

            // Any other failure is only logged by command name; the change is not kept again.
            if (command.hasErrors()) {
              SystemLog.log("PendingOperationFailure " + deviceId + ": " + command.getName());
            }
          }
        }
      }.start();
    }
  }

  /**
   * Asks the device for its state group device_info when it is connected; otherwise gives the
   * version it last reported (null while unknown).
   */
  public String getDeviceFirmwareVersion() {
    // Only the host session is checked here. If the query then fails (for example, the adapter is
    // inactive), no device_info comes back and the last known version is returned.
    if (PhysicalDeviceAdapter.getSession(deviceId) != null) {
      KvpNode groups = new KvpNode();
      groups.addChild(new KvpNode("device_info"));
      RCIv1QueryState query = new RCIv1QueryState(groups);
      // query_state is never answered from the cache, so this always asks the device.
      doCommand(query);

      KvpNode result = query.getResultData();
      KvpNode info = (result == null) ? null : result.getGroup("device_info");
      KvpNode version = (info == null) ? null : info.getChild("firmware_version");

      if (version != null) {
        firmwareVersion = version.getStringValue();
      }
    }

    return firmwareVersion;
  }

  /**
   * Drops the cached settings; with store, the stored file drops them too. Kept changes and the
   * backup stay.
   */
  public synchronized void invalidateCachedDeviceData(boolean store) {
    // Only settings are cleared; pending changes and the backup stay, as store keeps writing them.
    clear(settings, null);

    if (store) {
      store();
    }
  }

  /**
   * Handles what needs no device call. Gives the command element to send (XML text), or null when
   * the command was answered here: a query of cached groups, a backup handed in, a restore without
   * a backup, or alarm settings that do not validate.
   */
  private synchronized String prepare(RciCommand command) throws Exception {
    String name = command.getName();
    ArrayList params = new ArrayList();
    command.getParameters().getChildren(params);

    // A query with no groups asks for everything and always goes to the device.
    if ("query_setting".equals(name) && !params.isEmpty() && answerFromCache(command, params)) {
      return null;
    }

    if ("set_setting".equals(name)) {
      KvpNode errors = new KvpNode();
      // Alarm checks run before anything is sent or kept, so a set that fails them is neither sent
      // nor queued.
      AlarmHelper.validateAlarms(command.getParameters(), errors);

      if (errors.hasErrors()) {
        addErrors(command, errors);
        return null;
      }
    }

    StringBuffer request = new StringBuffer();

    if ("rci_restore".equals(name)) {
      // A restore sends the stored backup groups, not the command's own parameters.
      List groups = elements(backup, null);

      if (groups.isEmpty()) {
        command.addError(new RciCommandError(name, 1, 1, "No backup kept for the device"));
        return null;
      }

      // The kept backup goes back to the device as one set_setting.
      request.append("<set_setting>");
      // Each stored group is serialized back to XML text without a declaration.
      for (Iterator iter = groups.iterator(); iter.hasNext();) {
        request.append(toXml((Node) iter.next()));
      }
      request.append("</set_setting>");
    } else {
      // The command name is used unescaped as the tag name.
      request.append("<" + name + ">");
      for (Iterator iter = params.iterator(); iter.hasNext();) {
        request.append(((KvpNode) iter.next()).toXml());
      }
      request.append("</" + name + ">");

      // An rci_backup without parameters asks the device for a backup. With parameters, the groups
      // are kept here and the device is not called.
      if ("rci_backup".equals(name) && !params.isEmpty()) {
        // A backup handed in (a stored rci_backup document) is kept as the device's backup.
        clear(backup, null);
        // Parsing the built request gives the groups as DOM elements; refresh puts copies of them
        // into this document.
        refresh(backup, elements(parse(request.toString()), null));
        store();
        return null;
      }
    }

    return request.toString();
  }

  /**
   * Answers a query from the cache when the cache holds every group it names (all instances of
   * each).
   */
  private boolean answerFromCache(RciCommand command, List params) {
    KvpNode result = new KvpNode();
    HashSet names = new HashSet();

    for (Iterator iter = params.iterator(); iter.hasNext();) {
      String group = ((KvpNode) iter.next()).getName();
      List cached = elements(settings, group);

      // One uncached group sends the whole query to the device; partial answers are never given.
      if (cached.isEmpty()) {
        return false;
      }

      // A group named twice in the query is added only once.
      if (names.add(group)) {
        for (Iterator cachedIter = cached.iterator(); cachedIter.hasNext();) {
          result.addChild(KvpNode.parse((Node) cachedIter.next()));
        }
      }
    }

    ((RciCommandImpl) command).setResultData(result);
    return true;
  }

  /**
   * Refreshes the cache with what came back from the device.
   *
   * @return true when the device confirmed a set of a group that the cache does not hold
   */
  private synchronized boolean update(RciCommand command, String request, List groups)
      throws Exception {
    String name = command.getName();
    boolean readBack = false;

    // After a query, the returned groups replace the cached groups of the same names; other cached
    // groups stay.
    if ("query_setting".equals(name)) {
      refresh(settings, groups);
    } else if ("set_setting".equals(name) || "rci_restore".equals(name)) {
      // The values sent for each group that the device confirmed go into the cached group; a
      // group the cache does not hold is read back from the device instead, since the values
      // sent may be partial.
      Element sent = parse(request);

      for (Iterator iter = groups.iterator(); iter.hasNext();) {
        // Each confirmed group is matched back to the request, so cached values come from what was
        // sent. A reply group that was not sent finds nothing and is ignored.
        Element group = find(sent, (Element) iter.next());
        Element cached = (group == null) ? null : find(settings, group);

        if (cached != null) {
          merge(cached, group);
        } else if (group != null) {
          // Makes doCommand read all settings back from the device.
          readBack = true;
        }
      }
    } else if ("rci_backup".equals(name) && !command.hasErrors()) {
      clear(backup, null);
      refresh(backup, groups);
      refresh(settings, groups);
    } else if ("set_factory_default".equals(name) && !command.hasErrors()) {
      // After a factory default the cache is emptied; the next query refills it from the device.
      clear(settings, null);
    } else {
      // Other commands leave the cache alone, and nothing is stored.
      return false;
    }

    store();
    return readBack;
  }

  /**
   * For a device that cannot be reached: a change is kept for the next connection and answered
   * with the groups sent plus a pending note; anything else gets a device-not-connected error.
   */
  private synchronized void keep(RciCommand command, String request) throws Exception {
    String name = command.getName();

    // Only the commands in QUEUED are kept; queries and the rest get error DEVICE_NOT_CONNECTED.
    if (!QUEUED.contains(name)) {
      command.addError(new RciCommandError(name, DEVICE_NOT_CONNECTED, 1, "Device not connected"));
      return;
    }

    // For rci_restore the request is the built set_setting, so a set_setting is what gets kept.
    Element sent = parse(request);
    // The parsed element belongs to another document, and DOM will not append a node across
    // documents, so a copy is imported.
    pending.appendChild(data.importNode(sent, true));
    store();

    KvpNode result = new KvpNode();
    for (Iterator iter = elements(sent, null).iterator(); iter.hasNext();) {
      result.addChild(KvpNode.parse((Node) iter.next()));
    }

    // The result carries no error, so the caller sees success, plus this note that the change is
    // pending.
    KvpNode note = new KvpNode("pending");
    note.setStringValue("Device not connected; the command is sent when it connects");
    result.addChild(note);
    ((RciCommandImpl) command).setResultData(result);
  }

  /**
   * The command for a kept change (a kept rci_restore is kept as its set_setting).
   */
  private static RciCommand createCommand(Element op) {
    String name = op.getTagName();

    if ("set_setting".equals(name)) {
      return new RCIv1SetSetting(op);
    } else if ("set_state".equals(name)) {
      return new RCIv1SetState(op);
    } else if ("set_factory_default".equals(name)) {
      return new RCIv1SetFactoryDefault(op);
    } else {
      // keep stores only set_setting, set_state, set_factory_default and reboot, so only reboot
      // reaches this branch.
      return new RCIv1Reboot(op);
    }
  }

  /**
   * Puts copies of the groups into the section in place of the groups of the same names.
   */
  private void refresh(Element section, List groups) {
    Iterator iter;

    // All groups of the incoming names are removed in a first pass, so several instances of one
    // group arriving together all survive the second.
    for (iter = groups.iterator(); iter.hasNext();) {
      clear(section, ((Element) iter.next()).getTagName());
    }

    for (iter = groups.iterator(); iter.hasNext();) {
      section.appendChild(data.importNode((Node) iter.next(), true));
    }
  }

  /**
   * Merges the attributes, values and children of a sent element into the cached one.
   */
  private void merge(Element cached, Element sent) {
    NamedNodeMap attributes = sent.getAttributes();

    for (int i = 0; i < attributes.getLength(); i++) {
      // Sent attributes overwrite cached ones of the same name; cached attributes that were not
      // sent stay.
      cached.setAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
    }

    List children = elements(sent, null);

    // Sent text replaces the cached text only when the cached element has no element children, so
    // a cached structure is never wiped out by a leaf.
    if (children.isEmpty()) {
      if (elements(cached, null).isEmpty()) {
        cached.setTextContent(sent.getTextContent());
      }
      return;
    }

    for (Iterator iter = children.iterator(); iter.hasNext();) {
      Element child = (Element) iter.next();
      Element match = find(cached, child);

      // Children the cache lacks are added as copies; matching ones are merged recursively.
      if (match == null) {
        cached.appendChild(data.importNode(child, true));
      } else {
        merge(match, child);
      }
    }
  }

  /**
   * The child of the parent with the element's name and index; an element without an index
   * matches the child at its own position among those of its name, a child without one the first.
   */
  private static Element find(Element parent, Element like) {
    String index = like.getAttribute("index");
    // Position among same-named siblings: the second <port> without an index matches the second
    // <port> under parent.
    int position = elements(like.getParentNode(), like.getTagName()).indexOf(like);
    List candidates = elements(parent, like.getTagName());

    for (int i = 0; i < candidates.size(); i++) {
      String other = ((Element) candidates.get(i)).getAttribute("index");

      // With an index, the first candidate with the same index or with none matches. For example,
      // index="2" against candidates [index="1", no index] picks the second.
      if (index.length() == 0 ? i == position : (other.length() == 0 || index.equals(other))) {
        return (Element) candidates.get(i);
      }
    }

    return null;
  }

  private static void clear(Element section, String name) {
    // A null name removes every element child; text and other nodes stay.
    for (Iterator iter = elements(section, name).iterator(); iter.hasNext();) {
      section.removeChild((Node) iter.next());
    }
  }

  /**
   * The element children of the node with the given name, or all of them for a null name.
   */
  static List elements(Node parent, String name) {
    List list = new ArrayList();

    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      // Only element nodes count, in document order. The list is separate from the node's live
      // children.
      if (node.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(node.getNodeName()))) {
        list.add(node);
      }
    }

    return list;
  }

  /**
   * Adds each rci_error under the node to the command's errors, with the name of the element that
   * holds it.
   */
  static void addErrors(RciCommand command, KvpNode node) {
    ArrayList children = new ArrayList();
    node.getChildren(children);

    for (Iterator iter = children.iterator(); iter.hasNext();) {
      KvpNode child = (KvpNode) iter.next();

      // Every non-error child is searched recursively, so errors at any depth are found; the
      // children of an rci_error are not searched further.
      if ("rci_error".equals(child.getName())) {
        int id = 1;
        try {
          // A missing or non-numeric id (for example "abc") makes parseInt throw, so the id stays
          // 1.
          id = Integer.parseInt(child.getAttribute("id"));
        } catch (NumberFormatException e) {
          // An error without a numeric id keeps id 1.
        }

        KvpNode desc = child.getChild("desc");
        // The error takes the name of the node holding the rci_error, so a group's error carries
        // the group's name.
        RciCommandError error = new RciCommandError(node.getName(), id, 1,
            (desc == null) ? "" : desc.getStringValue());

        ArrayList hints = new ArrayList();
        child.getChildren("hint", hints);
        for (Iterator hintIter = hints.iterator(); hintIter.hasNext();) {
          error.addHint(((KvpNode) hintIter.next()).getStringValue());
        }

        command.addError(error);
      } else {
        addErrors(command, child);
      }
    }
  }

  private static Element parse(String xml) throws Exception {
    return XmlHelper.parseDocument(xml).getDocumentElement();
  }

  private static String toXml(Node node) throws TransformerException {
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    // Without the declaration the text can be spliced into a larger request, as a restore does.
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    StringWriter out = new StringWriter();
    transformer.transform(new DOMSource(node), new StreamResult(out));
    return out.toString();
  }

  /**
   * Reads the stored file; a missing or unreadable one gives empty data.
   */
  private void load() {
    try {
      DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

      if (file.exists()) {
        try {
          // A file that exists but does not parse is logged and replaced by empty data, which the
          // next store writes over it.
          data = builder.parse(file);
        } catch (Exception e) {
          SystemLog.log("SoftDeviceDataNotRead " + deviceId, e);
        }
      }

      if (data == null) {
        data = builder.newDocument();
        data.appendChild(data.createElement("soft_device"));
      }
    } catch (Exception e) {
      SystemLog.log(e);
    }

    // A section that the file lacks is created here.
    settings = section("settings");
    pending = section("pending");
    backup = section("backup");
  }

  private Element section(String name) {
    Element root = data.getDocumentElement();
    List sections = elements(root, name);

    // The first section of the name is used; any later ones are left in place.
    return sections.isEmpty() ? (Element) root.appendChild(data.createElement(name))
        : (Element) sections.get(0);
  }

  /**
   * Writes the data to the file, or deletes the file when there is nothing to keep.
   */
  private void store() {
    try {
      // With all three sections empty the file is deleted rather than written empty, so a device
      // with nothing kept leaves no file.
      if (elements(settings, null).isEmpty() && elements(pending, null).isEmpty()
          && elements(backup, null).isEmpty()) {
        file.delete();
      } else {
        // Parent directories are created as needed. Any failure is only logged, and the in-memory
        // data stays as it is.
        file.getAbsoluteFile().getParentFile().mkdirs();
        Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");

        try {
          out.write(toXml(data));
        } finally {
          out.close();
        }
      }
    } catch (Exception e) {
      SystemLog.log("SoftDeviceDataNotStored " + deviceId, e);
    }
  }
}
