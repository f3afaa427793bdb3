/*
 * Produces in-memory XML trees for deploying the generic portlet. It always builds a portlet
 * descriptor, in one of two formats chosen by portletAPI. On request it also builds an xmlaccess
 * update: it locates the portal, updates the web module, the portlet application and the portlet,
 * and can add a theme and a skin. getDeployment derives one uid from the WAR name and passes it to
 * every builder, which keeps the ids in the descriptor and in the request consistent. Elements are
 * added through addElement and addUpdate, which append in call order, so the output follows the
 * order of the code.
 */
package com.lanvebex.catjsystem.catjsyadmin;

import com.lanvebex.catjsystem.CATXMLNode;

import java.io.File;
import java.util.Vector;

/**
 * Builds the portal deployment files of the generic portlet: portlet.xml and the xmlaccess
 * request that deploys the WAR. CATSetEnvironment calls getDeployment by reflection for -wp.
 */
public class CATWPDeployment {

  private static final String PORTLET_NAME = "JDialogGenericPortlet";
  private static final String PORTLET_CLASS = "com.lanvebex.catjdialogwps.catjportletres.JDialogGenericPortlet";
  private static final String PORTLET_TITLE = "CATJDialog Generic Portlet";
  private static final String THEME_ROOT = "ENOVIA";
  private static final int IBM_PORTLET_API = 1;

  /**
   * Returns [0] the portlet.xml root, [1] the xmlaccess request root or null, [2] its url element
   * or null. The unique ids derive from the WAR's file name, cut at its first dot.
   */
  public static CATXMLNode[] getDeployment(String rtvPath, String envName, String defaultLang, String[] locales,
                                           String warFile, boolean createXmlAccess, boolean installTheme, int portletAPI) {
    // Example: warFile "/tmp/dep.v1.war" gives the name dep.v1.war, which is cut at index 3 to
    // dep, so uid is com.lanvebex.dep. A null warFile uses PORTLET_NAME. The test idot > 0 keeps a
    // name that starts with a dot whole.
    String uid = (warFile == null) ? PORTLET_NAME : new File(warFile).getName();
    int idot = uid.indexOf('.');
    if (idot > 0) uid = uid.substring(0, idot);
    uid = "com.lanvebex." + uid;

    CATXMLNode[] nodes = new CATXMLNode[3];
    // When portletAPI equals IBM_PORTLET_API (1), the portlet-app-def format is built. Any other
    // value gives the version 1.0 portlet-app descriptor.
    nodes[0] = (portletAPI == IBM_PORTLET_API) ? createIBMPortletApp(uid, envName, defaultLang, locales)
                                               : createJSR168PortletApp(uid, envName, defaultLang, locales);
    // Without xmlaccess, slots 1 and 2 stay null.
    if (!createXmlAccess) return nodes;

    CATXMLNode request = new CATXMLNode("request");
    request.setAttr("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
    request.setAttr("xsi:noNamespaceSchemaLocation", "PortalConfig_1.4.xsd");
    request.setAttr("type", "update");
    request.setAttr("create-oids", "true");
    CATXMLNode portal = addElement(request, "portal", null);
    portal.setAttr("action", "locate");

    CATXMLNode webApp = addUpdate(portal, "web-app", "uid", uid + ".webmod");
    String path = new File(warFile).getAbsolutePath().replace(File.separatorChar, '/');
    if (path.startsWith("/")) path = path.substring(1);
    // The url element is also returned as nodes[2], which gives the caller direct access to this
    // text.
    nodes[2] = addElement(webApp, "url", "file:///" + path);
    // This uid must equal the application uid in the descriptor. In the portlet-app-def format
    // that is the concrete-portlet-app uid, uid + ".1"; in the other format it is the portlet-app
    // id, uid.
    CATXMLNode portletApp = addUpdate(webApp, "portlet-app", "uid", (portletAPI == IBM_PORTLET_API) ? uid + ".1" : uid);
    addUpdate(portletApp, "portlet", "name", PORTLET_NAME);

    // Theme and skin go under the portal element, as siblings of the web module. Only the skin
    // gets type default.
    if (installTheme) {
      addThemeOrSkin(portal, "theme", uid, defaultLang);
      addThemeOrSkin(portal, "skin", uid, defaultLang).setAttr("type", "default");
    }
    nodes[1] = request;
    return nodes;
  }

  private static CATXMLNode createJSR168PortletApp(String uid, String envName, String defaultLang, String[] locales) {
    CATXMLNode app = new CATXMLNode("portlet-app");
    app.setAttr("xmlns", "http://java.sun.com/xml/ns/portlet/portlet-app_1_0.xsd");
    app.setAttr("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
    app.setAttr("xsi:schemaLocation", "http://java.sun.com/xml/ns/portlet/portlet-app_1_0.xsd http://java.sun.com/xml/ns/portlet/portlet-app_1_0.xsd");
    app.setAttr("version", "1.0");
    app.setAttr("id", uid);

    CATXMLNode portlet = addElement(app, "portlet", null);
    addElement(portlet, "portlet-name", PORTLET_NAME);
    addElement(portlet, "display-name", PORTLET_TITLE);
    addElement(portlet, "portlet-class", PORTLET_CLASS);
    CATXMLNode param = addElement(portlet, "init-param", null);
    addElement(param, "name", "Environment");
    addElement(param, "value", envName);
    CATXMLNode supports = addElement(portlet, "supports", null);
    addElement(supports, "mime-type", "text/html");
    addElement(supports, "portlet-mode", "view");
    // The languages are the default first, then each distinct locale. Example: default fr with
    // locales de,it gives three supported-locale elements: fr, de, it.
    String[] langs = getLanguages(defaultLang, locales);
    for (int i = 0; i < langs.length; i++) {
      addElement(portlet, "supported-locale", langs[i]);
    }
    addElement(addElement(portlet, "portlet-info", null), "title", PORTLET_TITLE);
    return app;
  }

  private static CATXMLNode createIBMPortletApp(String uid, String envName, String defaultLang, String[] locales) {
    CATXMLNode def = new CATXMLNode("portlet-app-def");

    CATXMLNode app = addElement(def, "portlet-app", null);
    app.setAttr("uid", uid);
    app.setAttr("major-version", "1");
    app.setAttr("minor-version", "0");
    addElement(app, "portlet-app-name", PORTLET_TITLE);
    CATXMLNode portlet = addElement(app, "portlet", null);
    portlet.setAttr("id", uid + ".portlet");
    // The href points into web.xml at the fragment named by PORTLET_CLASS.
    portlet.setAttr("href", "WEB-INF/web.xml#" + PORTLET_CLASS);
    portlet.setAttr("major-version", "1");
    portlet.setAttr("minor-version", "0");
    addElement(portlet, "portlet-name", PORTLET_NAME);
    CATXMLNode markup = addElement(addElement(portlet, "supports", null), "markup", null);
    markup.setAttr("name", "html");
    addElement(markup, "view", null);

    CATXMLNode capp = addElement(def, "concrete-portlet-app", null);
    capp.setAttr("uid", uid + ".1");
    addElement(capp, "portlet-app-name", PORTLET_TITLE);
    CATXMLNode cportlet = addElement(capp, "concrete-portlet", null);
    // "#" + uid + ".portlet" refers to the id set on the abstract portlet above, which links the
    // two. Both must change together.
    cportlet.setAttr("href", "#" + uid + ".portlet");
    addElement(cportlet, "portlet-name", PORTLET_NAME);
    addElement(cportlet, "default-locale", defaultLang);
    String[] langs = getLanguages(defaultLang, locales);
    for (int i = 0; i < langs.length; i++) {
      CATXMLNode language = addElement(cportlet, "language", null);
      language.setAttr("locale", langs[i]);
      addElement(language, "title", PORTLET_TITLE);
    }
    CATXMLNode param = addElement(cportlet, "config-param", null);
    addElement(param, "param-name", "Environment");
    addElement(param, "param-value", envName);
    return def;
  }

  /**
   * The default language first, then each locale not already listed.
   */
  private static String[] getLanguages(String defaultLang, String[] locales) {
    // Example: defaultLang fr and locales {de, fr, it} give {fr, de, it}. An empty locales array
    // gives only the default. locales itself must not be null.
    Vector vlangs = new Vector();
    vlangs.addElement(defaultLang);
    for (int i = 0; i < locales.length; i++) {
      if (!vlangs.contains(locales[i])) vlangs.addElement(locales[i]);
    }
    String[] langs = new String[vlangs.size()];
    vlangs.copyInto(langs);
    return langs;
  }

  private static CATXMLNode addElement(CATXMLNode parent, String tag, String content) {
    CATXMLNode node = new CATXMLNode(tag);
    // With null content the element stays empty and is written as a self-closing tag.
    if (content != null) node.setFirstContent(content);
    parent.addNode(node);
    return node;
  }

  private static CATXMLNode addUpdate(CATXMLNode parent, String tag, String idName, String id) {
    CATXMLNode node = addElement(parent, tag, null);
    // Every xmlaccess element built this way carries action update and active true. The
    // identifying attribute's name depends on the tag: uid, name or uniquename.
    node.setAttr("action", "update");
    node.setAttr("active", "true");
    node.setAttr(idName, id);
    return node;
  }

  private static CATXMLNode addThemeOrSkin(CATXMLNode portal, String tag, String uid, String lang) {
    // The uniquename is the uid followed by the tag, for example com.lanvebex.dep.theme and
    // com.lanvebex.dep.skin.
    CATXMLNode node = addUpdate(portal, tag, "uniquename", uid + "." + tag);
    node.setAttr("domain", "rel");
    node.setAttr("resourceroot", THEME_ROOT);
    CATXMLNode data = addElement(node, "localedata", null);
    data.setAttr("locale", lang);
    addElement(data, "title", THEME_ROOT);
    return node;
  }
}
