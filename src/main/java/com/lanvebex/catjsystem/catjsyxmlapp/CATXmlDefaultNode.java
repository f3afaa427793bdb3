/*
 * Models an XML element in memory and writes it out as text. Attribute values live in a Hashtable
 * for lookup, and a Vector of names keeps their output order. Children sit in a Vector. streamNode
 * serializes the element recursively, escaping attribute values and content.
 */
package com.lanvebex.catjsystem.catjsyxmlapp;

import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An XML element: a tag, attributes in the order they were set, a text content and child
 * elements in the order they were added.
 */
public class CATXmlDefaultNode {

  private String tag;
  private Vector attrNames = new Vector();
  private Hashtable attrValues = new Hashtable();
  private String content = null;
  private Vector children = new Vector();

  public CATXmlDefaultNode(String tag) {
    this.tag = tag;
  }

  public boolean tagIs(String name) {
    return tag.equals(name);
  }

  public boolean attrIs(String name, String value) {
    // Calling equals on value means an absent attribute gives false instead of throwing. value
    // itself must not be null.
    return value.equals(attrValues.get(name));
  }

  public String getAttr(String name, String defaultValue) {
    String value = (String)attrValues.get(name);
    return (value == null) ? defaultValue : value;
  }

  public void setAttr(String name, String value) {
    // Setting an existing attribute again replaces its value but keeps its original position in
    // the output.
    if (!attrNames.contains(name)) attrNames.addElement(name);
    attrValues.put(name, value);
  }

  public void setContent(String text) {
    content = text;
  }

  /**
   * Delegates to setContent, so it replaces any earlier content.
   */
  public void setFirstContent(String text) {
    setContent(text);
  }

  public void addNode(CATXmlDefaultNode node) {
    children.addElement(node);
  }

  public Enumeration getChildren() {
    return children.elements();
  }

  /**
   * Writes the element and its children, each level indented two more spaces than its parent.
   */
  public void streamNode(Writer w, String indent) throws IOException {
    w.write(indent + "<" + tag);
    for (int i = 0; i < attrNames.size(); i++) {
      String name = (String)attrNames.elementAt(i);
      w.write(" " + name + "=\"" + escape((String)attrValues.get(name)) + "\"");
    }
    // An element with neither content nor children is written self-closing, for example <view/>.
    if (content == null && children.size() == 0) {
      w.write("/>\n");
      return;
    }
    w.write(">");
    // Content goes right after the start tag. Children start on a new line, and the end tag is
    // indented to line up with the start tag. Example: <a>\n  <b/>\n</a>.
    if (content != null) w.write(escape(content));
    if (children.size() > 0) {
      w.write("\n");
      for (int i = 0; i < children.size(); i++) {
        ((CATXmlDefaultNode)children.elementAt(i)).streamNode(w, indent + "  ");
      }
      w.write(indent);
    }
    w.write("</" + tag + ">\n");
  }

  private static String escape(String s) {
    // & is replaced first so the entities added by the later replacements are not escaped a second
    // time. None of these characters is special in a regular expression, so replaceAll matches
    // them literally.
    return s.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;");
  }
}
