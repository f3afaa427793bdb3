/*
 * Tests two helpers against files in a per-test temporary directory. The first test parses an XML
 * node from a file, edits it, writes it out, and parses that output again. The second searches a
 * separator-joined list of directories for files.
 */
package com.lanvebex.catjsystem;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CATSystemRulesTest {

  @TempDir Path tmp;

  @Test
  void xmlNodeParsesAndStreamsWellFormed() throws Exception {
    File f = tmp.resolve("in.xml").toFile();
    Files.writeString(f.toPath(), "<root b=\"2\" a=\"x &amp; &quot;y&quot;\"><first>1 &lt; 2</first><second/></root>");
    CATXMLNode root = CATXMLNode.createNode(f);
    assertTrue(root.tagIs("root") && root.attrIs("b", "2"));
    assertEquals("none", root.getAttr("c", "none"));
    root.setAttr("z", "<&>");
    CATXMLNode added = new CATXMLNode("third");
    added.setFirstContent("a & b");
    root.addNode(added);

    StringWriter w = new StringWriter();
    root.streamNode(w, "");
    // Each child is expected on its own line, indented two spaces past the parent's empty indent,
    // with its text escaped again.
    assertTrue(w.toString().contains("\n  <first>1 &lt; 2</first>\n"));
    File out = tmp.resolve("out.xml").toFile();
    Files.writeString(out.toPath(), w.toString());
    CATXMLNode again = CATXMLNode.createNode(out);
    assertEquals("x & \"y\"", again.getAttr("a", null));
    assertEquals("<&>", again.getAttr("z", null));
    String order = "";
    for (Enumeration e = again.getChildren(); e.hasMoreElements(); ) {
      CATXMLNode n = (CATXMLNode)e.nextElement();
      // This yields "123" only if the children keep document order with the added node last.
      order += n.tagIs("first") ? "1" : n.tagIs("second") ? "2" : n.tagIs("third") ? "3" : "?";
    }
    assertEquals("123", order);
    assertTrue(w.toString().contains("<third>a &amp; b</third>"));
    assertNull(CATXMLNode.createNode(tmp.resolve("missing.xml").toFile()));
  }

  @Test
  void pathSearchesFollowPathOrder() throws Exception {
    Files.createDirectories(tmp.resolve("a/d"));
    // The directory sub.x has a matching suffix, but the count of three below shows it is not
    // returned.
    Files.createDirectories(tmp.resolve("b/d/sub.x"));
    Files.writeString(tmp.resolve("a/d/one.x"), "a");
    Files.writeString(tmp.resolve("b/d/one.x"), "b");
    Files.writeString(tmp.resolve("b/d/two.x"), "b");
    Files.writeString(tmp.resolve("b/d/other.y"), "b");
    // A missing directory comes first, then b, then a, so missing entries must be skipped and b
    // wins over a.
    String path = tmp.resolve("missing") + File.pathSeparator + tmp.resolve("b") + File.pathSeparator + tmp.resolve("a");

    assertEquals(tmp.resolve("b/d/one.x").toFile(), CATUtilities.searchFile(path, "d/one.x"));
    assertNull(CATUtilities.searchFile(path, "d/none.x"));

    File[] files = CATUtilities.searchFiles(path, "d", ".x");
    assertEquals(3, files.length);
    // The three files are b's one.x and two.x plus a's one.x, which comes last because a is last
    // in the path.
    assertEquals(tmp.resolve("a/d/one.x").toFile(), files[2]);

    String[] names = CATUtilities.searchFileNames(path, "d", ".x");
    java.util.Arrays.sort(names);
    // Names lose the suffix and are merged, so "one" appears once although it exists in both b and
    // a.
    assertArrayEquals(new String[] { "one", "two" }, names);
  }
}
