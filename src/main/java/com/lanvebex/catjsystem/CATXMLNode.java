/*
 * Builds a CATXMLNode tree from an XML file with the JDK DOM parser. The public method parses the
 * file and hands the document element to the private method. That method recurses over child
 * elements, copying each element's tag and attributes and merging its text into one content
 * string.
 */
package com.lanvebex.catjsystem;

import com.lanvebex.catjsystem.catjsyxmlapp.CATXmlDefaultNode;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An XML element tree, built by hand or parsed from a file.
 */
public class CATXMLNode extends CATXmlDefaultNode {

  public CATXMLNode(String tag) {
    super(tag);
  }

  /**
   * Parses the file into a tree of CATXMLNode. Returns null when the file does not exist.
   */
  public static CATXMLNode createNode(File file) {
    // A missing file gives null instead of an exception. Any parser or configuration error becomes
    // an unchecked RuntimeException whose message names the file.
    if (!file.exists()) return null;
    try {
      return createNode(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement());
    } catch (Exception e) {
      throw new RuntimeException("Cannot parse " + file + ": " + e);
    }
  }

  /**
   * Child elements are appended in document order, so sibling order in the tree matches the file.
   */
  private static CATXMLNode createNode(Element element) {
    CATXMLNode node = new CATXMLNode(element.getTagName());
    NamedNodeMap attrs = element.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      node.setAttr(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
    }
    // Text and CDATA pieces are joined in document order, even when child elements separate them.
    // Comments and processing instructions are skipped.
    StringBuffer text = new StringBuffer();
    NodeList nodes = element.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node n = nodes.item(i);
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        node.addNode(createNode((Element)n));
      } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
        text.append(n.getNodeValue());
      }
    }
    // Trimming makes indentation-only text empty, so an element that holds only child elements
    // gets no content and is later written without text.
    String content = text.toString().trim();
    if (content.length() > 0) node.setContent(content);
    return node;
  }
}
