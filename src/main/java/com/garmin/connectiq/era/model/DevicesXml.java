/*
 * Builds a lookup from device part numbers to device names by reading a devices.xml file in the
 * directory that holds the code's jar, and answers name queries from it. A single instance is
 * created when the class loads, and its constructor runs the load once. Calling reinitialize again
 * rebuilds the lookup from the file's current contents. Queries for unknown part numbers get the
 * part number itself back.
 */
package com.garmin.connectiq.era.model;

import java.io.File;
import java.net.URISyntaxException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Contains metadata from the devices.xml file.
 */
public class DevicesXml {
    /**
     * Appended directly to the directory string, so the leading slash supplies the path separator.
     */
    private final String DEVICES_XML_PATH = "/devices.xml";
    private static DevicesXml INSTANCE = new DevicesXml();
    /**
     * Values can be null when a device element has no name attribute.
     */
    private HashMap<String, String> mProductNumberToNameMap;


    public static DevicesXml getInstance() {
        return INSTANCE;
    }


    private DevicesXml() {
        reinitialize();
    }


    /**
     * Clears the existing set of device names and re-loads the device name metadata from the devices.xml file
     * located next to the application's jar.
     */
    public void reinitialize() {
        // A fresh map is created before any I/O, so if loading fails every lookup falls back to
        // returning its input.
        mProductNumberToNameMap = new HashMap<String, String>();

        // Stays empty if the URI conversion fails, which makes the path resolve to "/devices.xml"
        // at the filesystem root.
        String jarFilePath = "";
        try {
            // getParent of the code source location gives the jar's directory; when running from a
            // classes directory it gives that directory's parent instead.
            jarFilePath = new File(
                    DevicesXml.class.getProtectionDomain()
                            .getCodeSource().getLocation().toURI()
            ).getParent();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        String devicesXmlPath = jarFilePath + DEVICES_XML_PATH;

        if (devicesXmlPath.length() > 0) {
            File xmlFile = new File(devicesXmlPath);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = null;

            try {
                // Do not resolve external entities or DTDs.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory.setExpandEntityReferences(false);
                builder = factory.newDocumentBuilder();
                // Any parse or I/O exception is swallowed by the catch at the end, and entries
                // added before the failure remain in the map.
                Document document = builder.parse(xmlFile);
                document.getDocumentElement().normalize();

                // Matches device elements at any depth, in document order.
                NodeList deviceNodes = document.getElementsByTagName("device");
                for (int deviceNodeIdx = 0; deviceNodeIdx < deviceNodes.getLength(); ++deviceNodeIdx) {
                    String deviceName = null;

                    // Extracts name of the device.
                    {
                        Node deviceNode = deviceNodes.item(deviceNodeIdx);
                        NamedNodeMap deviceNameAttributes = deviceNode.getAttributes();
                        // If the name attribute is absent, deviceName stays null and that null is
                        // stored for every part number of this device.
                        if (deviceNameAttributes != null) {
                            Node node = deviceNameAttributes.getNamedItem("name");
                            if (node != null) {
                                deviceName = node.getNodeValue();
                            }
                        }
                    }

                    // Maps each part number of the device to the device name.
                    {
                        Node deviceNode = deviceNodes.item(deviceNodeIdx);
                        NodeList deviceNodeChildren = deviceNode.getChildNodes();
                        // Only direct children named part_numbers are scanned; deeper ones are
                        // ignored.
                        for (int deviceNodeChildrenIdx = 0; deviceNodeChildrenIdx < deviceNodeChildren.getLength(); ++deviceNodeChildrenIdx) {
                            Node deviceNodeChild = deviceNodeChildren.item(deviceNodeChildrenIdx);
                            if (deviceNodeChild.getNodeName().equals("part_numbers")) {
                                NodeList partNumbers = deviceNodeChild.getChildNodes();
                                for (int partNumbersIdx = 0; partNumbersIdx < partNumbers.getLength(); ++partNumbersIdx) {
                                    Node partNumber = partNumbers.item(partNumbersIdx);
                                    NamedNodeMap partNumberAttributes = partNumber.getAttributes();
                                    // Text and whitespace nodes return null attributes, so only
                                    // element children are considered.
                                    if (partNumberAttributes != null) {
                                        Node node = partNumberAttributes.getNamedItem("number");
                                        if (node != null) {
                                            String number = node.getNodeValue();
                                            // A number listed under two devices keeps the later
                                            // device's name, e.g. number A1 under devices X then Y
                                            // maps to Y.
                                            mProductNumberToNameMap.put(number, deviceName);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {}
        }
    }


    /**
     * Returns the input unchanged when the number is unknown, but returns null when the number was
     * stored with a null device name.
     */
    public String getNameForPartNumber(String partNumber) {
        return mProductNumberToNameMap.getOrDefault(partNumber, partNumber);
    }
}
