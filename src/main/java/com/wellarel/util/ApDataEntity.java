package com.wellarel.util;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One access point read from an XML node's child elements. Unknown children are ignored, and
 * missing ones leave the field defaults. An empty Name (a hidden network) or Security gives "".
 */
public class ApDataEntity {
	public int channel;
	public String security;
	public String name;
	public int signal;
	public boolean connected;
	
	public ApDataEntity(Node node) {
		NodeList nodeList = node.getChildNodes(); 
		for(int i=0; i<nodeList.getLength(); i++) {
			Node child = nodeList.item(i);
			String nodeName = child.getNodeName();
			if("Name".equals(nodeName)) {
				name = child.getTextContent();
			} else if("Security".equals(nodeName)) {
				security = child.getTextContent();
			} else if("Channel".equals(nodeName)) {
				// Unlike Signal, a missing or non-numeric Channel throws out of the constructor.
				channel = Integer.valueOf(child.getFirstChild().getNodeValue());
			} else if("Signal".equals(nodeName)) {
				try {
					signal = Integer.valueOf(child.getFirstChild().getNodeValue());
				} catch (Exception e) {
					signal = 0;
				}
			} else if("Connected".equals(nodeName)) {
				try {
					// Only the exact text "1" counts as connected. Missing text falls back to
					// false.
					connected = child.getFirstChild().getNodeValue().equals("1");
				} catch (Exception e) {
					connected = false;
				}
			}
		}
	}

}
