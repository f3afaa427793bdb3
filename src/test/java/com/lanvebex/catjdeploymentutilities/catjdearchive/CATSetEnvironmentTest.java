/*
 * Drives CATSetEnvironment.process inside the test JVM. It runs against an H2 in-memory database
 * that setUp creates once from the shipped CATEnvironment.sql, over runtime views built in a
 * temporary directory. run captures stdout and stderr and stores the exit code in the static rc,
 * so each test reads rc right after the run it checks. The tests share the database and the
 * directory, so environments and files written by one test stay visible to the others.
 */
package com.lanvebex.catjdeploymentutilities.catjdearchive;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvebex.catjsystem.catjsyadmin.ICustomSetup;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/** Runs CATSetEnvironment.process on runtime views made here, against H2 with the shipped schema. */
class CATSetEnvironmentTest {

  /**
   * DB_CLOSE_DELAY=-1 keeps the in-memory database after its last connection closes, so the schema
   * loaded in setUp survives across runs.
   */
  static final String URL = "jdbc:h2:mem:jsystem;DB_CLOSE_DELAY=-1";

  @TempDir static Path tmp;
  static Path rtv;
  static Path rtv2;
  static int rc;

  @BeforeAll
  static void setUp() throws Exception {
    try (Connection c = DriverManager.getConnection(URL, "sa", "");
         InputStream in = CATSetEnvironment.class.getResourceAsStream("/CATEnvironment.sql")) {
      // The whole script is passed to execute as a single string.
      c.createStatement().execute(new String(in.readAllBytes(), "UTF-8"));
    }
    // The view lives in a directory named app. The tests expect /app/ as the derived root URI and
    // app.war as the WAR name inside the EAR.
    rtv = tmp.resolve("app/rtv");
    // One servlet keeps the default authentication and the other sets Authenticated false, so
    // web.xml gets one mapping under each of two security constraints.
    write(rtv.resolve("resources/servlet/Secure.XMLServlet"), "<Servlet/>");
    write(rtv.resolve("resources/servlet/Open.XMLServlet"), "<Servlet Authenticated=\"false\"/>");
    write(rtv.resolve("resources/msgcatalog/French/a.CATNls"), "x");
    write(rtv.resolve("resources/msgcatalog/Korean/a.CATNls"), "x");
    // Unknown matches no row of the language table. So -locales all yields only fr and ko besides
    // the default, three languages in all.
    write(rtv.resolve("resources/msgcatalog/Unknown/a.CATNls"), "x");
    // The portlet jar must end up in the portal WAR. CATJSystem.jar is compared with the workspace
    // copy in the stale-jar test.
    write(rtv.resolve("docs/java/CATJPortletRes.jar"), "portlet jar");
    write(rtv.resolve("docs/java/CATJSystem.jar"), "new jar");
    // shared.txt exists in both views with different text, which lets the WAR test show that the
    // first view in the path wins.
    write(rtv.resolve("shared.txt"), "first view");
    // Each zip holds one entry. -installtheme unpacks them into the portal's themes and skins
    // directories.
    zip(rtv.resolve("resources/WP/HTML/ENOVIA_theme_5.zip"), "Default.jsp");
    zip(rtv.resolve("resources/WP/HTML/ENOVIA_skin_5.zip"), "img/skin.gif");
    rtv2 = tmp.resolve("rtv2");
    write(rtv2.resolve("shared.txt"), "second view");
    write(rtv2.resolve("extra/only2.txt"), "x");
  }

  static void write(Path p, String s) throws Exception {
    Files.createDirectories(p.getParent());
    Files.writeString(p, s);
  }

  static void zip(Path p, String entry) throws Exception {
    Files.createDirectories(p.getParent());
    try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(p))) {
      z.putNextEntry(new ZipEntry(entry));
      z.write(entry.getBytes());
    }
  }

  /** Runs process, keeps its exit code in rc and returns what it printed. */
  static String run(String... args) {
    // Both streams go to one buffer and are restored in finally, so a process that throws does not
    // leave the output redirected for later tests.
    PrintStream out = System.out, err = System.err;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    System.setErr(new PrintStream(buf, true));
    try {
      rc = CATSetEnvironment.process(args);
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
    return buf.toString();
  }

  static String[] args(String... more) {
    // The shared prefix: the first view, and the H2 URL with user sa, an empty password and the
    // driver class as the optional fourth database parameter.
    String[] base = { "-p", rtv.toString(), "-db", URL, "sa", "", "org.h2.Driver" };
    String[] all = new String[base.length + more.length];
    System.arraycopy(base, 0, all, 0, base.length);
    System.arraycopy(more, 0, all, base.length, more.length);
    return all;
  }

  static String stored(String env, String var) throws Exception {
    try (Connection c = DriverManager.getConnection(URL, "sa", "")) {
      var ps = c.prepareStatement("SELECT VarValue FROM CATEnvironment WHERE EnvName = ? AND VarName = ?");
      ps.setString(1, env);
      ps.setString(2, var);
      ResultSet rs = ps.executeQuery();
      // null when no row exists for the environment and variable.
      return rs.next() ? rs.getString(1) : null;
    }
  }

  /** Parses XML without fetching the DTD that it declares; fails when it is not well-formed. */
  static Document parse(InputStream in) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    // Turning off external DTD loading lets the tests parse the portlet-app-def descriptor, which
    // declares a DOCTYPE, without fetching that DTD.
    f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    return f.newDocumentBuilder().parse(in);
  }

  static String entry(ZipFile z, String name) throws Exception {
    // Reads the whole named entry as UTF-8 text.
    return new String(z.getInputStream(z.getEntry(name)).readAllBytes(), "UTF-8");
  }

  @Test
  void argumentsAndHelp() {
    String help = run("-h");
    assertEquals(0, rc);
    // Help exits 0. A missing -p, an unknown option and the removed -eclipseClassPath each exit 1
    // and print a ## message.
    assertTrue(help.contains("[-locales ListOfLanguages]"));
    assertTrue(run("-eclipse", "-h").contains("Use custom class loader"));
    assertEquals(0, rc);
    assertTrue(run("-env", "x").contains("## Missing -p option"));
    assertEquals(1, rc);
    assertTrue(run("-p", rtv.toString(), "-unknown").contains("## Bad arguments"));
    assertEquals(1, rc);
    assertTrue(run("-p", rtv.toString(), "-eclipseClassPath").contains("has been removed"));
    assertEquals(1, rc);
  }

  @Test
  void environmentIsSavedAndFoundAgain() throws Exception {
    // Per the stored values below, -notx sets CATTransactionOnServlet to false. -ws points at a
    // directory that does not exist.
    String out = run(args("-env", "dev", "-notx", "-ws", tmp.resolve("nows").toString()));
    assertEquals(0, rc, out);
    assertTrue(out.contains("## DB Connection OK"));
    assertTrue(out.contains("CATServletRootURI=[/app/]"));
    assertTrue(out.contains("CATDialogResourceURI=[/app/file/]"));
    assertTrue(out.contains("CATUserSettingPath=[Administrator;%USER%]"));
    // A run with -db stores the view path as CATInstallPath.
    assertEquals(rtv.toString(), stored("dev", "CATInstallPath"));
    assertEquals("false", stored("dev", "CATTransactionOnServlet"));
    assertEquals("true", stored("dev", "LazyLoading"));
    // With -p ".", the root URI comes from the name of the current directory. Example: /catj/ when
    // the tests run in a directory named catj.
    run("-p", ".", "-db", URL, "sa", "", "-env", "here");
    assertEquals("/" + Path.of("").toAbsolutePath().getFileName() + "/", stored("here", "CATServletRootURI"));

    try (Connection c = DriverManager.getConnection(URL, "sa", "")) {
      // LazyLoading is changed directly in the table, so the next run can show that stored values
      // are reused rather than recomputed.
      c.createStatement().execute("UPDATE CATEnvironment SET VarValue = 'false' WHERE EnvName = 'dev' AND VarName = 'LazyLoading'");
    }
    // This is a run with -datasource instead of -db and without -notx. The stored dev values are
    // still printed, while CATInstallPath is neither printed nor left in the table.
    out = run("-p", rtv.toString(), "-datasource", URL, "sa", "", "-env", "dev", "-addResources", "-ws", tmp.resolve("nows").toString());
    assertEquals(0, rc, out);
    assertTrue(out.contains("CATTransactionOnServlet=[false]"));
    assertTrue(out.contains("LazyLoading=[false]"));
    assertFalse(out.contains("CATInstallPath"));
    assertNull(stored("dev", "CATInstallPath"));
  }

  @Test
  void badDatabaseSavesNothing() throws Exception {
    // The driver class cannot be loaded, so the connection check fails with exit 2 and nothing is
    // stored for environment bad.
    String out = run("-p", rtv.toString(), "-db", "jdbc:h2:mem:none", "sa", "", "no.such.Driver", "-env", "bad");
    assertEquals(2, rc);
    assertTrue(out.contains("## DB access failure."));
    assertNull(stored("bad", "CATUserSettingPath"));
  }

  @Test
  void webXmlMapsEachServletUnderItsConstraint() throws Exception {
    Path xml = tmp.resolve("xml/web.xml");
    Files.createDirectories(xml.getParent());
    // -xml writes web.xml to the given path and ibm-web-ext.xmi next to it.
    run(args("-xml", xml.toString()));
    assertEquals(0, rc);
    assertTrue(Files.exists(tmp.resolve("xml/ibm-web-ext.xmi")));
    Document d = parse(Files.newInputStream(xml));
    assertEquals(2, d.getElementsByTagName("servlet-mapping").getLength());
    var constraints = d.getElementsByTagName("security-constraint");
    assertEquals(2, constraints.getLength());
    String all = constraints.item(0).getTextContent(), everyone = constraints.item(1).getTextContent();
    assertTrue(all.contains("AllAuthenticated") && all.contains("/Secure/*") && !all.contains("/Open/*"));
    assertTrue(everyone.contains("Everyone") && everyone.contains("/Open/*") && !everyone.contains("/Secure/*"));
  }

  @Test
  void warBundlesResourcesOfEveryViewFirstWinning() throws Exception {
    Path war = tmp.resolve("res.war");
    // The two views are joined with ':', which is the path separator on Unix-like platforms.
    run("-p", rtv + ":" + rtv2, "-db", URL, "sa", "", "-addResources", "-war", war.toString());
    assertEquals(0, rc);
    try (ZipFile z = new ZipFile(war.toFile())) {
      assertTrue(entry(z, "META-INF/MANIFEST.MF").startsWith("Manifest-Version: 1.0"));
      parse(z.getInputStream(z.getEntry("WEB-INF/web.xml")));
      assertNotNull(z.getEntry("WEB-INF/ibm-web-bnd.xmi"));
      assertNotNull(z.getEntry("WEB-INF/ibm-web-ext.xmi"));
      // shared.txt comes from the first view. A file found only in the second view is still
      // bundled.
      assertEquals("first view", entry(z, "resources/shared.txt"));
      assertNotNull(z.getEntry("resources/extra/only2.txt"));
    }
  }

  /**
   * Loaded by class name through -customClass. It reports two parameter names but only one value,
   * and the test expects web.xml to hold Site and not Dropped.
   */
  public static class Custom implements ICustomSetup {
    String args;
    public void setArguments(String a) { args = a; }
    public String[] getParameterNames() { return new String[] { "Site", "Dropped" }; }
    public String[] getParameterValues() { return new String[] { args }; }
    public String[] getFileNames() { return new String[] { "META-INF/custom.properties" }; }
    /**
     * Writes "site=" followed by the -customArgs value, so paris gives site=paris.
     */
    public void generateFile(String name, Writer w) throws java.io.IOException { w.write("site=" + args); }
  }

  @Test
  void earHoldsWarAndCustomFiles() throws Exception {
    Path ear = tmp.resolve("app.ear");
    try {
      String out = run(args("-rootURI", "/cat", "-customClass", Custom.class.getName(), "-customArgs", "paris", "-ear", ear.toString()));
      assertEquals(0, rc, out);
    } finally {
      // The custom setup stays in the static field customSetup. It is cleared by reflection in
      // finally, so later runs do not pick it up.
      Field f = CATSetEnvironment.class.getDeclaredField("customSetup");
      f.setAccessible(true);
      f.set(null, null);
    }
    try (ZipFile z = new ZipFile(ear.toFile())) {
      String app = entry(z, "META-INF/application.xml");
      // -rootURI /cat names the nested WAR cat.war and sets the context root to /cat.
      assertTrue(app.contains("<web-uri>cat.war</web-uri>") && app.contains("<context-root>/cat</context-root>"));
      assertEquals("site=paris", entry(z, "META-INF/custom.properties"));
      Path war = tmp.resolve("nested.war");
      // ZipFile reads only files on disk, so the nested WAR is first copied out to a file.
      Files.copy(z.getInputStream(z.getEntry("cat.war")), war);
      try (ZipFile w = new ZipFile(war.toFile())) {
        String web = entry(w, "WEB-INF/web.xml");
        assertTrue(web.contains("<param-name>Site</param-name>") && web.contains("<param-value>paris</param-value>"));
        assertFalse(web.contains("Dropped"));
      }
    }
  }

  @Test
  void workspaceWarnsOfStaleAndEclipseBuiltJars() throws Exception {
    Path ws = tmp.resolve("ws");
    write(ws.resolve("webApplication/WEB-INF/lib/CATJSystem.jar"), "old jar");
    // The workspace copy differs in content from the view's jar and is dated at the epoch.
    ws.resolve("webApplication/WEB-INF/lib/CATJSystem.jar").toFile().setLastModified(0);
    write(ws.resolve("webApplication/WEB-INF/lib/Foo.jar"), "x");
    // Foo.mj is a src entry and CATJSystem.mj a lib entry. Only Foo.jar is expected in the
    // Eclipse-project warning.
    write(ws.resolve(".classpath"), "<classpath><classpathentry kind=\"src\" path=\"/Foo.mj/src\"/>"
                                  + "<classpathentry kind=\"lib\" path=\"/CATJSystem.mj/src\"/></classpath>");
    String out = run(args("-ws", ws.toString()));
    assertEquals(0, rc);
    // The output is cut between the two messages so that each assertion checks only its own list.
    String stale = out.substring(out.indexOf("are different"), out.indexOf("Please update"));
    assertTrue(stale.contains("docs/java/CATJSystem.jar") && !stale.contains("Foo.jar"));
    String eclipse = out.substring(out.indexOf("part of your Eclipse project"));
    assertTrue(eclipse.contains("Foo.jar") && !eclipse.contains("CATJSystem.jar"));
  }

  @Test
  void portalWarHoldsJSR168PortletXml() throws Exception {
    Path war = tmp.resolve("portal.war");
    // With -lang fr and -locales de,it, the message lists de and it. portlet.xml holds three
    // supported-locale elements, fr first.
    String out = run(args("-wp", tmp.resolve("wp").toString(), "-war", war.toString(), "-lang", "fr", "-locales", "de,it"));
    assertEquals(0, rc, out);
    assertTrue(out.contains("## Deployed Languages: de, it"));
    try (ZipFile z = new ZipFile(war.toFile())) {
      assertTrue(entry(z, "META-INF/MANIFEST.MF").contains("Implementation-Title: "));
      String web = entry(z, "WEB-INF/web.xml");
      // The portal web.xml carries a ContextRootFile parameter and has no security constraints.
      assertTrue(web.contains("ContextRootFile") && !web.contains("security-constraint"));
      assertEquals("portlet jar", entry(z, "WEB-INF/lib/CATJPortletRes.jar"));
      Document d = parse(z.getInputStream(z.getEntry("WEB-INF/portlet.xml")));
      assertEquals("1.0", d.getDocumentElement().getAttribute("version"));
      assertEquals(3, d.getElementsByTagName("supported-locale").getLength());
      assertTrue(d.getDocumentElement().getTextContent().contains("JDialogGenericPortlet"));
    }
    Path ear = tmp.resolve("portal.ear");
    // Given -wp without a directory, plus -ear, the EAR still takes its WAR name and context root
    // from the view directory, app.
    out = run(args("-wp", "-ear", ear.toString()));
    assertEquals(0, rc, out);
    try (ZipFile z = new ZipFile(ear.toFile())) {
      assertTrue(entry(z, "META-INF/application.xml").contains("<context-root>/app</context-root>"));
      assertNotNull(z.getEntry("app.war"));
    }
  }

  @Test
  void ibmApiPortletWithClickToAction() throws Exception {
    Path c2a = tmp.resolve("c2a.war");
    try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(c2a))) {
      z.putNextEntry(new ZipEntry("WEB-INF/lib/pbportlet.jar"));
      z.write("c2a jar".getBytes());
    }
    Path war = tmp.resolve("ibm.war");
    // -ibmapi selects the portlet-app-def descriptor. -c2a_war supplies pbportlet.jar for
    // WEB-INF/lib, and the servlet class becomes the wrapper.
    String out = run(args("-wp", "-ibmapi", "-c2a_war", c2a.toString(), "-locales", "all", "-war", war.toString()));
    assertEquals(0, rc, out);
    try (ZipFile z = new ZipFile(war.toFile())) {
      String portlet = entry(z, "WEB-INF/portlet.xml");
      assertTrue(portlet.contains("<!DOCTYPE portlet-app-def"));
      Document d = parse(z.getInputStream(z.getEntry("WEB-INF/portlet.xml")));
      // Three languages: the default, plus fr and ko from the catalog directories.
      assertEquals(3, d.getElementsByTagName("language").getLength());
      assertTrue(portlet.contains("locale=\"ko\"") && portlet.contains("locale=\"fr\""));
      String web = entry(z, "WEB-INF/web.xml");
      assertTrue(web.contains("<servlet-class>com.ibm.wps.pb.wrapper.PortletWrapper</servlet-class>"));
      assertTrue(portlet.contains("href=\"WEB-INF/web.xml#com.lanvebex.catjdialogwps.catjportletres.JDialogGenericPortlet\""));
      assertEquals("c2a jar", entry(z, "WEB-INF/lib/pbportlet.jar"));
    }
    // A C2A WAR that does not exist prints an error, process still returns 0, and the WAR has no
    // pbportlet.jar.
    out = run(args("-wp", "-ibmapi", "-c2a_war", tmp.resolve("none.war").toString(), "-war", war.toString()));
    assertEquals(0, rc);
    assertTrue(out.contains("## Error war file with C2A Wrapper"));
    try (ZipFile z = new ZipFile(war.toFile())) {
      assertNull(z.getEntry("WEB-INF/lib/pbportlet.jar"));
    }
  }

  @Test
  void xmlaccessAndThemeGoToThePortalRoot() throws Exception {
    // A portal root wp with a bin directory, and a sibling AppServer tree with one installed
    // wps.war where the theme and skin are unpacked.
    Path root = tmp.resolve("portal/wp");
    Files.createDirectories(root.resolve("bin"));
    Path cell = tmp.resolve("portal/AppServer/installedApps/cell1/wps.ear/wps.war");
    Files.createDirectories(cell);
    Path war = tmp.resolve("dep.v1.war");
    String out = run(args("-wp", root.toString(), "-war", war.toString(), "-xmlaccess", "-installtheme"));
    assertEquals(0, rc, out);
    // With -xmlaccess and no file name, the WAR is copied into the root's bin directory and the
    // request is written there. Its name is Deploydep.xml, because dep.v1.war is cut at its first
    // dot.
    assertTrue(Files.exists(root.resolve("bin/dep.v1.war")));
    assertTrue(Files.exists(cell.resolve("themes/html/ENOVIA/Default.jsp")));
    assertTrue(Files.exists(cell.resolve("skins/html/ENOVIA/img/skin.gif")));
    Document d = parse(Files.newInputStream(root.resolve("bin/Deploydep.xml")));
    // The url shows $server_root$ in place of the absolute path that getDeployment built.
    assertEquals("file:///$server_root$/bin/dep.v1.war", d.getElementsByTagName("url").item(0).getTextContent());
    assertEquals(1, d.getElementsByTagName("theme").getLength());
    assertEquals(1, d.getElementsByTagName("skin").getLength());

    Path other = tmp.resolve("other/wp");
    Files.createDirectories(other);
    Files.createDirectories(tmp.resolve("other/AppServer/installedApps/empty"));
    Path access = tmp.resolve("access.xml");
    out = run(args("-wp", other.toString(), "-war", war.toString(), "-xmlaccess", access.toString(), "-installtheme"));
    assertEquals(0, rc, out);
    assertTrue(out.contains("## Warning: Unable to find server cell node"));
    d = parse(Files.newInputStream(access));
    assertTrue(d.getElementsByTagName("url").item(0).getTextContent().startsWith("file:///"));
    assertEquals(0, d.getElementsByTagName("theme").getLength());
  }
}
