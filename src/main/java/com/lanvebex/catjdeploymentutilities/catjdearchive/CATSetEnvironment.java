/*
 * Turns a runtime view into deployment files for an application server. process parses the command
 * line, checks the JSystem database connection, then saves a named CATEnvironment. It then builds
 * one web-app XML tree, which it can write as web.xml, stream into a WAR, or nest inside an EAR,
 * and in portal mode it can also install theme zips and write an xmlaccess file. The create*
 * helpers only return detached nodes, and process attaches them in order. customSetup is static
 * state, set while process parses its options and read later by process and createEar, so
 * createEar depends on process having run first.
 */
package com.lanvebex.catjdeploymentutilities.catjdearchive;

import com.lanvebex.catjsystem.CATCodePageV5Map;
import com.lanvebex.catjsystem.CATUtilities;
import com.lanvebex.catjsystem.CATXMLNode;
import com.lanvebex.catjsystem.catjsyadmin.ICustomSetup;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjsystem.catjsypersistency.CATPersistencyManager;
import com.lanvebex.catjsystem.catjsypersistency.jdbc.CATJDBCConnection;
import com.lanvebex.catjsystem.catjsyxmlapp.CATXmlDefaultNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Has only static members, and main is the entry point; it turns whatever process returns into the
 * JVM exit code.
 */
public class CATSetEnvironment {

  /**
   * Used as the servlet-class of the servlet manager and, in portal mode, also as that servlet's
   * id attribute.
   */
  private static final String SERVLET_MANAGER_CLASS = "com.lanvebex.catjsystem.catjsyj2ee.CATJ2EEServletManager";

  /**
   * Written as the manifest titles, but only when createWar receives a portlet descriptor node.
   */
  private static final String APPLICATION_NAME = "ENOVIA Application";
  /**
   * Servlet name of the generic portlet; the same name is used for its servlet-mapping.
   */
  private static final String IBM_PORTLET_NAME = "JDialogGenericPortlet";
  /**
   * Used as the portlet servlet's id, inside its URL pattern, and as the class the wrapper is told
   * to load.
   */
  private static final String IBM_PORTLET_CLASS = "com.lanvebex.catjdialogwps.catjportletres.JDialogGenericPortlet";
  /**
   * Chosen as servlet-class instead of IBM_PORTLET_CLASS whenever either -c2a or -c2a_war is
   * given.
   */
  private static final String IBM_PORTLET_WRAPPER_CLASS = "com.ibm.wps.pb.wrapper.PortletWrapper";
  /**
   * Name of the init-param that carries IBM_PORTLET_CLASS to the wrapper class.
   */
  private static final String IBM_PORTLET_WRAPPER_ATTR = "c2a-application-portlet-class";

  // Portlet API
  private static final int IBM_PORTLET_API = 1;
  /**
   * Default value of portletAPI in process; createEar passes 0, which matches neither constant.
   */
  private static final int JSR168_PORTLET_API = 2;

  /**
   * Static, so a -was6 seen during parsing stays set for the rest of the run.
   */
  static boolean forWAS6 = false;

  /**
   * Warns about jars in <project>/webApplication/WEB-INF/lib that are stale against the -p
   * classpath or that duplicate project sources named in the .classpath file. It only prints
   * warnings and never changes or deletes a jar, though it may create the WEB-INF and lib
   * directories.
   */
  private static void checkRuntime(String rtvPath, Vector vclasspath) {

    // Joins the -p entries with the platform path separator so CATUtilities.searchFile can scan
    // them in order; entries "A" and "B" give "A;B" on Windows.
    StringBuffer sbcp = new StringBuffer();
    for (int i = 0; i < vclasspath.size(); i++) {
      if (i > 0) sbcp.append(File.pathSeparator);
      sbcp.append(vclasspath.elementAt(i));
    }
    String jsystemClasspath = sbcp.toString();

    
    File dwebApp = new File(rtvPath, "webApplication");
    // Without a webApplication directory there is nothing to compare, and the method returns
    // before creating anything.
    if (!dwebApp.isDirectory()) return;

    File dwebInf = new File(dwebApp, "WEB-INF");
    // The directories are created so that dlib.list() below has a directory to read; a newly made
    // lib is empty and yields no warnings.
    if (!dwebInf.isDirectory()) dwebInf.mkdir();

    File dlib = new File(dwebInf, "lib");
    if (!dlib.isDirectory()) dlib.mkdir();

    // Key and value are both the jar name, so the contains() test below, which checks values,
    // matches by jar name.
    Hashtable htfromEclipse = new Hashtable();
    // .classpath is read from the project directory given by -ws; when createNode yields null, no
    // jar is treated as a project duplicate.
    CATXmlDefaultNode dotClasspath = CATXMLNode.createNode(new File(new File(rtvPath), ".classpath"));
    if (dotClasspath != null) {

      for (Enumeration e = dotClasspath.getChildren(); e.hasMoreElements(); ) {
        CATXMLNode n = (CATXMLNode)e.nextElement();
        if (n.tagIs("classpathentry") && n.attrIs("kind", "src")) {

          // Only source entries whose path ends in "/src" are used; for example "/ws/Foo.mj/src"
          // becomes dsource "/ws/Foo.mj", sprj "Foo.mj", and jar name "Foo.jar".
          String source = n.getAttr("path", "");
          if (!source.endsWith("/src")) continue;
          
          String dsource = source.substring(0, source.length() - "/src".length());
          int ipos = dsource.lastIndexOf("/");
          // A path with no slash before the project folder, such as "Foo.mj/src", has no folder
          // name to take and is skipped.
          if (ipos < 0) continue;
          
          String sprj =  dsource.substring(ipos + 1);
          // Source folders whose parent name does not end in ".mj" map to no jar and are ignored.
          if (sprj.endsWith(".mj")) {
            String sjar = sprj.substring(0, sprj.length() - 3) + ".jar";
            htfromEclipse.put(sjar, sjar);
          }
        }
      }
    }

    String[] jars = dlib.list();
    Vector mjsystem = new Vector();
    Vector dup = new Vector();
    for (int i = 0; i < jars.length; i++) {
      if (!jars[i].endsWith(".jar")) continue;
      
      File fjar = new File(dlib, jars[i]);
      
      // Looks for a jar with the same name under docs/java of each classpath entry; the first
      // match found is used.
      File f = CATUtilities.searchFile(jsystemClasspath, "docs/java/" + jars[i]);

      // A jar that matches a project source folder is reported only as a duplicate, even when a
      // classpath copy also exists.
      if (htfromEclipse.contains(jars[i])) {
        dup.addElement(jars[i]);
      } else
      if (f == null) {
        mjsystem.addElement(jars[i]);
      } else {
        // Only a classpath copy that is strictly newer counts as stale; adding the File makes the
        // warning print its full path.
        if (f.lastModified() > fjar.lastModified()) {
          mjsystem.addElement(f);
        }
      }
    }

    // Both reports only print; the run continues and its exit code is unchanged.
    if (mjsystem.size() > 0) {
      System.out.println("## WARNING : some .jar files in your WebSphere runtime directory");
      System.out.println("   are different from the ones in your Workspace concatenation:");
      for (int i = 0; i < mjsystem.size(); i++) {
        System.out.println("      " + mjsystem.elementAt(i));
      }
      System.out.println("   Your runtime environment may not work properly.");
      System.out.println("   Please update those files in webApplication/WEB-INF/lib.");
    }
    
    if (dup.size() > 0) {
      System.out.println("## WARNING : some .jar files in your WebSphere runtime directory");
      System.out.println("   are also part of your Eclipse project :");
      for (int i = 0; i < dup.size(); i++) {
        System.out.println("      "+dup.elementAt(i));
      }
      System.out.println("   Your runtime environment may not work properly.");
      System.out.println("   Please remove those files from the webApplication/WEB-INF/lib");
      System.out.println("   directory.");
    }
  }

  /**
   * Stays null unless both -customClass and -customArgs are given and the class loads; when set,
   * it adds servlet init-params in process and extra EAR entries in createEar.
   */
  private static ICustomSetup customSetup = null;

  /**
   * iret stays 1 when process throws, so any uncaught error, including a missing option value,
   * exits with 1.
   */
  public static void main(String[] args)
  {
    int iret = 1;
    try {
      // Codes returned by process: 0 for success or -h, 1 for bad options, 2 for database failure,
      // 3 for environment or web.xml failure, and 4 for archive failure.
      iret = process(args);
    } catch (Throwable t) {
      t.printStackTrace();
    }
    System.exit(iret);
  }

  /**
   * Runs the steps in a fixed order: parse options, apply defaults, connect to the database, save
   * the environment, install themes, build web.xml, call the portal deployment, check the runtime,
   * write the WAR and then the EAR, and finally the xmlaccess file. Each later step reads values
   * set by the earlier ones.
   */
  public static int process(String[] args)
  {
    // Set before CATPersistencyManager.createInstance, so the connection below is created with
    // this flag off.
    CATJDBCConnection._useDataSource = false;

    String rtvPath = null;
    String servletPath = null;

    // Default persistency parameters, in the order the -h text gives: JDBC URL, user, password,
    // driver class and data source class. -db and -datasource replace the whole array, and element
    // 0 becomes the Persistency0 init-param.
    String[] jsystemParam = { "jdbc:db2:JSystem", "db2admin", "db2admin", "COM.ibm.db2.jdbc.app.DB2Driver", "COM.ibm.db2.jdbc.DB2ConnectionPoolDataSource" };

    String rootURI = null;
    String resourceURI = null;
    String warFile = null;
    String earFile = null;
    String xmlFile = null;
    String mjuws = null;
    String envName = "default";
    boolean useCustomClassLoader = false;
    boolean bundleJarInWar = false;
    boolean bundleResourcesInWar = false;
    boolean transactionOnServlet = true;
    boolean forWS5 = true;
    boolean createPortal = false;
    String wasProductRootDirectory = null;

    boolean wps_xmlAccess = false;
    String wps_xmlAccessFile = null;
    boolean wps_installTheme = false;
    
    // JSR168 is the default, and -ibmapi switches to IBM_PORTLET_API.
    int portletAPI = JSR168_PORTLET_API;

    String c2aSupport = null;
    String c2aSupportWAR = null;
    String defaultLang = "en";

    // Only "en" by default; null, set by "-locales all", means the list is built later from the
    // catalog directories.
    String locales[] = { "en" };
    
    // Receives each -p entry in order; checkRuntime later uses it as the classpath to search.
    Vector vclasspath = new Vector();
    
    String customClassName = null;
    String customArgs = null;
    
    // Options that take a value read it with ++i; a value missing at the end of the line raises
    // ArrayIndexOutOfBoundsException, which main catches and turns into exit code 1.
    for (int i=0; i < args.length; i++) {
      if (args[i].equals("-p")) {
        
        // For example "-p C:\a\rtv;C:\b\rtv" on Windows adds both entries to vclasspath and sets
        // servletPath to "C:\a\rtv\"; rtvPath keeps the whole list.
        rtvPath = args[++i];
        StringTokenizer st = new StringTokenizer(rtvPath, File.pathSeparator);
        while (st.hasMoreElements()) {
          if (servletPath == null) {
            servletPath = st.nextToken();
            vclasspath.addElement(servletPath);
            servletPath += File.separator;
          } else {
            vclasspath.addElement(st.nextToken());
          }
        }
      } else
      if (args[i].equals("-db")) {
        // Takes arguments up to the next one that starts with "-"; the count is not checked, so
        // "-db url user pwd" gives a three-element array.
        Vector dbargs = new Vector();
        while (i+1 < args.length && !args[i+1].startsWith("-")) {
          dbargs.addElement(args[++i]);
        }
        String[] tmpparam = new String[dbargs.size()];
        dbargs.copyInto(tmpparam);
        jsystemParam = tmpparam;
      }
      else if (args[i].equals("-eclipse")) {
        useCustomClassLoader = true; 
      }
      else if (args[i].equals("-resourceURI")) {
        resourceURI = args[++i];
      }
      else if (args[i].equals("-rootURI")) {
        rootURI = args[++i];
      }
      else if (args[i].equals("-war")) {
        warFile = args[++i];
      }
      else if (args[i].equals("-ear")) {
        earFile = args[++i];
      }
      else if (args[i].equals("-xml")) {
        xmlFile = args[++i];
      }
      else if (args[i].equals("-ws")) {
        mjuws = args[++i];
      }
      else if (args[i].equals("-env")) {
        envName = args[++i];
      }
      else if (args[i].equals("-datasource")) {
        // Starts from a three-element array; the JNDI name replaces element 0, and an optional
        // user and password replace elements 1 and 2 only if they do not start with "-".
        jsystemParam = new String[] {"jdbc:db2:JSystem", "db2admin", "db2admin" };
        jsystemParam[0] = args[++i];
        if (i + 1 < args.length && !args[i + 1].startsWith("-")) {
          jsystemParam[1] = args[++i];
          if (i + 1 < args.length && !args[i + 1].startsWith("-")) {
            jsystemParam[2] = args[++i];
          }
        }
      } else
      if (args[i].equals("-eclipseClassPath")) {
        System.err.println("## ERROR ########################################");
        System.err.println("   Option -eclipseClassPath has been removed");
        System.err.println("   Please use the CAA customization of Eclipse or");
        System.err.println("   setup your build path and run path manullay.");
        System.err.println("## ERROR ########################################");
        return 1;
      }
      else if (args[i].equals("-addResources")) {
        // Later this also removes CATInstallPath from the environment, and createWar copies every
        // file of the runtime view into the archive.
        bundleResourcesInWar = true;
      }
      else if (args[i].equals("-was5")) {
        forWS5 = true;
      }
      else if (args[i].equals("-was6")) {
        forWAS6 = true;
      }
      else if (args[i].equals("-notx")) {
        transactionOnServlet = false;
      }
      else if (args[i].equals("-wp")) {
        // The portal root directory is optional, but theme installation and the default xmlaccess
        // and WAR copy paths need it.
        createPortal = true;
        if (i + 1 < args.length && !args[i + 1].startsWith("-")) {
          wasProductRootDirectory = args[++i]; // WebSphere Portal root directory; default xmlaccess file and WAR copy go to its bin directory
        }
      }
      else if (args[i].equals("-installtheme")) {
        wps_installTheme = true;
      }
      else if (args[i].equals("-xmlaccess")) {
        // Without a file name, the xmlaccess path is later derived from the WAR name inside the
        // portal bin directory.
        wps_xmlAccess = true;
        if (i + 1 < args.length && !args[i + 1].startsWith("-")) {
          wps_xmlAccessFile = args[++i];
        }
      } else if (args[i].equals("-ibmapi")) {
        portletAPI = IBM_PORTLET_API;
      } else if (args[i].equals("-jsr168")) {
        // Option order matters: "-c2a x -jsr168" ends with no click-to-action jar, while "-jsr168
        // -c2a x" keeps it.
        portletAPI = JSR168_PORTLET_API;
        c2aSupport = null;
        c2aSupportWAR = null;
      } else if (args[i].equals("-noc2a")) {
        c2aSupport = null;
        c2aSupportWAR = null;
      } else if (args[i].equals("-c2a")) {
        c2aSupport = args[++i];
      } else if (args[i].equals("-c2a_war")) {
        c2aSupportWAR = args[++i];
      } else if (args[i].equals("-lang")) {
        defaultLang = args[++i];
      } else if (args[i].equals("-locales")) {
        // For example "-locales en,fr" gives {"en","fr"}; "all", in any case, gives null.
        String slocales = args[++i];
        if ("all".equalsIgnoreCase(slocales)) {
          locales = null; // ie all
        } else {
          StringTokenizer st = new StringTokenizer(slocales, ",");
          locales = new String[st.countTokens()];
          for (int ilocales=0; ilocales<locales.length; ilocales++) {
            locales[ilocales] = st.nextToken();
          }
        }
      } else if (args[i].equals("-customClass")) {
        customClassName = args[++i];
      } else if (args[i].equals("-customArgs")) {
        customArgs = args[++i];
      } else if (args[i].equals("-h")) {
        // The shorter list is printed only if -eclipse came earlier on the command line, since
        // options are read left to right.
        if (useCustomClassLoader) {
          System.out.println();
          System.out.println("Command Options :");
          System.out.println();
          System.out.println("\t-rootURI J2EEApplicationURI");
          System.out.println("\t-db JDBCURL User Password JDBCDriverClass JDBCDataSourceClass");
          System.out.println("\t-datasource DataSourceJNDIName [User Password]");
          System.out.println("\t-env EnvironmentName");
          System.out.println("\t\tUse custom class loader");
          System.out.println("\t-was5");
          System.out.println("\t\tTargets WebSphere 5.x");
        } else {
          System.out.println();
          System.out.println("Command Options :");
          System.out.println();
          System.out.println("\t-p RuntimeViewPath");
          System.out.println("\t-resourceURI RuntimeViewVirtualDirectoryURI");
          System.out.println("\t[-rootURI J2EEApplicationURI]");
          System.out.println("\t[-db JDBCURL User Password JDBCDriverClass JDBCDataSourceClass]");
          System.out.println("\t[-datasource DataSourceJNDIName [User Password]]");
          System.out.println("\t[-war WARFile]");
          System.out.println("\t[-ear EARFile]");
          System.out.println("\t[-xml WebXMLFile]");
          System.out.println("\t[-env EnvironmentName]");
          System.out.println("\t[-addResources] put resources in war file");
          System.out.println("\t-was5");
          System.out.println("\t-was6");
          System.out.println("\t\tTargets WebSphere 5.x");
          System.out.println("\t[-lang DefaultLang]");
          System.out.println("\t[-locales ListOfLanguages]");
          System.out.println("\t[-wp [WPRootDir]]");
          System.out.println("\t\tTargets WebSphere Portal, with root directory.");
          System.out.println("\t[-jsr168]");
          System.out.println("\t\tDeploys Portlets based on the JSR168 API (default)");
          System.out.println("\t[-ibmapi]");
          System.out.println("\t\tDeploys Portlets based on the IBM API");
          System.out.println("\t[-c2a <pbportlet.jar path>]");
          System.out.println("\t\tProvide the 'pbportlet.jar' path to support Click-To-Action. For IBM API only!");
          System.out.println("\t[-c2a_war <war file>]");
          System.out.println("\t\tProvide a war file that contains the 'pbportlet.jar' path to support Click-To-Action. For IBM API only!");
          System.out.println("\t[-noc2a]");
          System.out.println("\t\tDo not support Click-To-Action (default). For IBM Portlets only!");
        }
        // Help returns before anything is connected or written.
        return 0;
      } else {
        // Any unknown option stops the run at once with code 1.
        System.err.println("## Bad arguments. See -h for arguments definition.");
        return 1;
      }
    }

    // -p is the only mandatory option. Every later step reads files through rtvPath.
    if (rtvPath == null) {
      // No database or file work has happened yet at this point.
      System.err.println("## Missing -p option. See -h for arguments.");
      return 1;
    }
    
    // The default root URI is the name of the directory that holds the first runtime view. For
    // example, "C:\ws\MyApp\rtv" gives "/MyApp". When that name is ".", the next directory up is
    // used. A relative view is taken from the current directory.
    File firstView = new File(servletPath).getAbsoluteFile();
    String defaultRootURI = "/" + firstView.getParentFile().getName();
    if (defaultRootURI.equals("/.")) defaultRootURI = "/" + firstView.getParentFile().getParentFile().getName();

    // In portal mode the root URI is dropped and no default resource URI is made, so
    // CATServletRootURI and, when -resourceURI is absent, CATDialogResourceURI are not set.
    if (createPortal) {
      if (rootURI != null) {
        System.out.println("## WARNING : you're generating WAR file for WebSphere Portal." +
                           " Root URI (" + rootURI + ") will be ignored.");
        rootURI = null;
      }
    } else {
      if (rootURI == null) {
        rootURI = defaultRootURI;
      }

      if (resourceURI == null) {
        // For example, root "/MyApp" gives "/MyApp/file/".
        resourceURI = rootURI + "/file/";
        System.out.println("## WARNING : using file servlet to access resource files.");
        System.out.println("             Direct access through web server improves performances.");
        System.out.println("             Use -resourceURI to define web server virtual directory.");
      }
    }
    
    // The custom class is loaded only when both options are present; the four caught failures only
    // warn and leave customSetup null. Other exceptions, such as one thrown from setArguments,
    // leave process and reach main.
    if ((customClassName != null) && (customArgs != null)) {
      try {
        customSetup = (ICustomSetup)(Class.forName(customClassName).newInstance());
        customSetup.setArguments(customArgs);
      } catch(InstantiationException ie1) {
        System.out.println("## WARNING : " + customClassName + " cannot be instantated");
      } catch(IllegalAccessException ie2) {
        System.out.println("## WARNING : " + customClassName + " cannot be accessed");
      } catch (ClassNotFoundException e2) {
        System.out.println("## WARNING : " + customClassName + " not found");
      } catch (ClassCastException e3) {
        System.out.println("## WARNING : " + customClassName + " does not implement com.lanvebex.catjsystem.catjsyadmin.ICustomSetup");
      }
    }

    
    // Display parameters
    System.out.println("## Creating environment with following parameters:");
    System.out.println("   RTV directory         :"+rtvPath);
    System.out.println("   RTV Virtual Directory :"+resourceURI);
    System.out.println("   Web root URI          :"+rootURI);
    System.out.println("   Database parameters   :");
    for (int i=0; i < jsystemParam.length; i++) {
      System.out.println("                          "+jsystemParam[i]);
    }
    if (customSetup != null) {
      System.out.println("   Custom class         :"+customClassName);
      System.out.println("   Custom args          :"+customArgs);
    }

    // Create instance of database access
    try {
      // Registers the parameters under "JSystem" and then tests the connection; a failure returns
      // 2 before any environment or file is written.
      CATPersistencyManager.createInstance("JSystem", jsystemParam);
      // DB access check
      CATPersistencyManager.checkConnection("JSystem");
      
    } catch (Exception e) {
      System.err.println("## DB access failure.");
      e.printStackTrace(System.err);
      return 2;
    }
    System.out.println("## DB Connection OK");


    CATEnvironment env;
    try {
      env = new CATEnvironment(envName);
      
      // With resources bundled in the WAR, the install path is removed; otherwise it is set to the
      // whole -p string, which may hold several entries.
      if (bundleResourcesInWar)
        env.delVariable("CATInstallPath");
      else
        env.setValue("CATInstallPath", rtvPath);
      
      if (rootURI != null) {
        // A trailing slash is added, so "/MyApp" is stored as "/MyApp/".
        env.setValue("CATServletRootURI", rootURI +"/");
      }

      if (resourceURI != null) {
        env.setValue("CATDialogResourceURI", resourceURI);
      }

      if (!transactionOnServlet)
       env.setValue("CATTransactionOnServlet", "false");

      // Always overwritten, whatever the environment held before.
      env.setValue("CATUserSettingPath", "Administrator;%USER%");

      // Removed on every run, whatever the options.
      env.delVariable("CATDialogResourcePath");

      if (mjuws != null) {
           // Set only when -ws is given, and an existing LazyLoading value is kept as it is.
           if (env.getValue("LazyLoading", null) == null) {
          env.setValue("LazyLoading", "true");
        }
      }
      
      // Nothing is persisted before save; any exception during these steps returns 3.
      env.save();
    } catch (Exception e) {
      System.err.println("## Environment creation failed");
      e.printStackTrace(System.err);
      return 3;
    }
    System.out.println("## Environment creation OK");
    System.gc();


    System.out.println("## Environment dump");

    // Prints every variable, and a variable without a value shows as "null".
    String[] vars = env.getVariables();
    for (int i=0; i < vars.length; i++) {
      System.out.println("   "+vars[i]+"=["+env.getValue(vars[i], "null")+"]");
    }


    // With "-locales all", the list starts with "en", then defaultLang, then the code that LangMap
    // gives for each msgcatalog subdirectory name. Names with no code and repeated codes are
    // skipped.
    if (locales == null) {
      File[] catalogDirs = searchDirectories(rtvPath, "resources/msgcatalog");
      Vector vlangs = new Vector();
      vlangs.addElement("en");
      if (!vlangs.contains(defaultLang)) vlangs.addElement(defaultLang);
      for (int i=0; i<catalogDirs.length; i++) {
        String lang = LangMap.getLangCode(catalogDirs[i].getName());
        if (lang != null) {
          if (!vlangs.contains(lang)) vlangs.addElement(lang);
        }
      }

      locales = new String[vlangs.size()];
      vlangs.copyInto(locales);
    }
    
    
    if (createPortal)
      System.out.println("## Default Language: " + defaultLang);
    // The language list is printed only for portal runs, since only CATWPDeployment receives it.
    if (createPortal) {
      StringBuffer sb = new StringBuffer();
      for (int i=0; i<locales.length; i++) {
        if (i > 0) sb.append(", ");
        sb.append(locales[i]);
      }
      System.out.println("## Deployed Languages: " + sb.toString());
    }

    if (createPortal && wps_installTheme) {
      // Use WPRootDirectory to locate the <wsroot>/AppServer/installedApps direcory.
      // For each sub directory detect the "${componentId}/wps.ear" dir and add theme.
      String wps_themes_path = "resources/WP/HTML/ENOVIA_theme_5.zip";
      // Both zips are looked up in the runtime view again for each cell node found below.
      String wps_skins_path = "resources/WP/HTML/ENOVIA_skin_5.zip";
      // Reset here and set back to true only if at least one cell node is found; its final value
      // is passed on to CATWPDeployment.
      wps_installTheme = false;
      System.out.println("## Install 'ENOVIA' theme and skin for WebSphere Portal.");
      if (wasProductRootDirectory == null) {
        System.err.println("## Warning: WebSphere Portal root directory not given." +
                           " Use option -wp <wp_root_dir>." +
                           " Theme and Skin won't be installed.");
      } else {
        // The installed applications directory is taken as a sibling of the portal root:
        // <root>/../AppServer/installedApps.
        File idir = new File(wasProductRootDirectory + File.separator + ".." + File.separator + "AppServer" +
                                      File.separator + "installedApps");
        if (!idir.exists()) {
          System.err.println("## Warning: Bad WebSphere Portal root directory '" + wasProductRootDirectory + "': unable to find directory '" + idir.getPath() + "'." +
                             " Theme and Skin won't be installed.");
        } else if (!idir.isDirectory()) {
          System.err.println("## Warning: Bad WebSphere Portal root directory '" + wasProductRootDirectory + "': '" + idir.getPath() + "' is a file (expected to be a directory)." +
                             " Theme and Skin won't be installed.");
        } else {
          // list() returns null when the directory cannot be read, and then no node is found.
          String [] cellNodes = idir.list();
          int n=0;
          if (cellNodes != null) {
            for (int i=0; i<cellNodes.length; i++) {
              File wpwar = new File(wasProductRootDirectory + File.separator + ".." + File.separator + "AppServer" +
                                            File.separator + "installedApps" + File.separator + cellNodes[i] +
                                            File.separator + "wps.ear" + File.separator + "wps.war");
              // Only entries that contain a wps.ear/wps.war directory count as cell nodes, and
              // each one receives its own full copy of the theme and skin.
              if (wpwar.exists() && wpwar.isDirectory()) {
                n++;
                System.out.println("   --> Installing Theme and Skin for cell node '" + cellNodes[i]+"'.");
                
                File dtheme = CATUtilities.searchFile(rtvPath, wps_themes_path);
                if (dtheme == null) {
                  System.err.println("## Warning: Theme zip file 'resources/WP/HTML/ENOVIA_theme_5.zip' not found in the runtime view." +
                                     " Theme installation will be skipped.");
                } else {
                  // Zip entries are unpacked under themes/html/ENOVIA inside that node's wps.war.
                  String dthemeTarget = wasProductRootDirectory + File.separator + ".." + File.separator + "AppServer" +
                                      File.separator + "installedApps" + File.separator + cellNodes[i] +
                                      File.separator + "wps.ear" + File.separator + "wps.war" + File.separator + "themes" +
                                      File.separator + "html" + File.separator + "ENOVIA" + File.separator;

                  try {
                    ZipFile file = new ZipFile(dtheme);
                    Enumeration enumof = file.entries();
                    while(enumof.hasMoreElements()) {
                      ZipEntry z = (ZipEntry)enumof.nextElement();
                      String zname = z.getName();
                      // Zip entry names always use '/', so they are converted on Windows;
                      // directory entries are skipped because mkdirs on each file's parent creates
                      // the folders.
                      if (File.separatorChar == '\\') {
                        zname = zname.replace('/', '\\');
                      }
                      if (z.isDirectory()) continue;
                      File fileof = new File(dthemeTarget + zname);
                      (new File(fileof.getParent())).mkdirs();
                      InputStream in = file.getInputStream(z);
                      OutputStream out = new FileOutputStream(fileof);
  
                      byte xfer[] = new byte[4096];
                      int count = 0;
                      
                      // Copies until read returns -1 at the end of the entry.
                      while ((count = in.read(xfer)) >= 0) {
                        out.write(xfer, 0, count);
                      }
                      out.flush();
                      out.close();
                      in.close();
                    }
                    file.close();
                  } catch (Exception e) {
                    System.err.println("## Warning: Exception while installing Theme file '" + dtheme.getPath() + "' in '" + dthemeTarget + "'." +
                                        " Theme installation will be skipped.");
                    e.printStackTrace(System.err);
                  }
                }

                File dskin = CATUtilities.searchFile(rtvPath, wps_skins_path);
                if (dskin == null) {
                  System.err.println("## Warning: Skin zip file 'resources/WP/HTML/ENOVIA_skin_5.zip' not found in the runtime view." +
                                     " Skin installation will be skipped.");
                } else {
                  // Same unpacking as the theme, but into skins/html/ENOVIA.
                  String dskinTarget = wasProductRootDirectory + File.separator + ".." + File.separator + "AppServer" +
                                      File.separator + "installedApps" + File.separator + cellNodes[i] +
                                      File.separator + "wps.ear" + File.separator + "wps.war" + File.separator + "skins" +
                                      File.separator + "html" + File.separator + "ENOVIA" + File.separator;

                  try {
                    ZipFile file = new ZipFile(dskin);
                    Enumeration enumof = file.entries();
                    while(enumof.hasMoreElements()) {
                      ZipEntry z = (ZipEntry)enumof.nextElement();
                      String zname = z.getName();
                      if (File.separatorChar == '\\') {
                        zname = zname.replace('/', '\\');
                      }
                      if (z.isDirectory()) continue;
                      File fileof = new File(dskinTarget + zname);
                      (new File(fileof.getParent())).mkdirs();
                      InputStream in = file.getInputStream(z);
                      OutputStream out = new FileOutputStream(fileof);
  
                      byte xfer[] = new byte[4096];
                      int count = 0;
                      
                      while ((count = in.read(xfer)) >= 0) {
                        out.write(xfer, 0, count);
                      }
                      out.flush();
                      out.close();
                      in.close();
                    }
                    file.close();
                  } catch (Exception e) {
                    System.err.println("## Warning: Exception while installing Skin file '" + dskin.getPath() + "' in '" + dskinTarget + "'." +
                                        " Skin installation will be skipped.");
                    e.printStackTrace(System.err);
                  }
                }
              }
            }
          }
          // n counts the nodes that had a wps.war directory, whether or not their zips unpacked
          // without error.
          if (n > 0) {
            wps_installTheme = true;
          } else {
            System.err.println("## Warning: Unable to find server cell node in directory '" + idir.getPath() + "' is a file (expected to be a directory)." +
                               " Theme and Skin won't be installed.");
          }
        }
      }
    }


    // Create web.xml file
    CATXMLNode node = new CATXMLNode("web-app");
    // Root of the deployment descriptor; children are added in the order they must appear:
    // display-name, servlets, mappings, then security elements.
    node.setAttr("id", "CATJSystem");
    
    
    CATXMLNode dname = new CATXMLNode("display-name");
    dname.setFirstContent("ENOVIA Infrastructure");
    node.addNode(dname);

    // The servlet manager's init-params follow in order: Persistency0 (JDBC URL or JNDI name),
    // Environment, then optional ones.
    CATXMLNode servlet = createServlet("CATServletManager", "CATJSystem Servlet Manager", SERVLET_MANAGER_CLASS);

    servlet.addNode(createParam("Persistency0", jsystemParam[0]));
    servlet.addNode(createParam("Environment", envName));

    if (forWS5) {
      servlet.addNode(createParam("CATInstallPath", rtvPath));
    }

    if (createPortal) {
      servlet.addNode(createParam("ContextRootFile", "../META-INF/application.xml"));
    }

    if (customSetup != null) {
     // Names and values are paired by index, and any extra entries in the longer array are
     // dropped; for example, 3 names and 2 values give 2 params.
     String pnames[] = customSetup.getParameterNames();
     String values[] = customSetup.getParameterValues();
     int icount = pnames.length;
     if (icount > values.length) icount = values.length;
     
     for (int i=0; i<icount; i++) {
      servlet.addNode(createParam(pnames[i], values[i]));
     }
    }
    
    // A value of 1 asks the container to start this servlet when the application loads.
    CATXMLNode lods = new CATXMLNode("load-on-startup");
    lods.setFirstContent("1");
    servlet.addNode(lods);
    
    node.addNode(servlet);
    
    if (createPortal) {
      // The id attribute is set only in portal mode.
      servlet.setAttr("id", SERVLET_MANAGER_CLASS);
      
      if (portletAPI == IBM_PORTLET_API) {
        
        // With a click-to-action jar, the wrapper class is the servlet and receives the real
        // portlet class through IBM_PORTLET_WRAPPER_ATTR; otherwise the portlet class is used
        // directly and C2A is set to "false".
        servlet = createServlet(IBM_PORTLET_NAME, "CATJDialog Generic Portlet",
                                (c2aSupport != null) || (c2aSupportWAR != null) 
                                  ? IBM_PORTLET_WRAPPER_CLASS 
                                  : IBM_PORTLET_CLASS);
        
        servlet.setAttr("id", IBM_PORTLET_CLASS);
        servlet.addNode(createParam("Environment", envName));

        if ((c2aSupport != null) || (c2aSupportWAR != null)) {
          servlet.addNode(createParam(IBM_PORTLET_WRAPPER_ATTR, IBM_PORTLET_CLASS));
        } else {
          servlet.addNode(createParam("C2A", "false"));
        }
        
        node.addNode(servlet);   
        
        node.addNode(createMapping(IBM_PORTLET_NAME, "/" + IBM_PORTLET_CLASS + "/*"));
      }
    }
    
    
    String[] servlets = CATUtilities.searchFileNames(rtvPath, "resources/servlet", ".XMLServlet");

    Vector vauths = new Vector();
    Vector veverys = new Vector();

    for (int i=0; i < servlets.length; i++) {
      // Add mapping
      node.addNode(createMapping("CATServletManager", "/" + servlets[i] + "/*"));
      
      CATXmlDefaultNode servletNode = CATXMLNode.createNode(CATUtilities.searchFile(rtvPath, "resources/servlet/" + servlets[i] + ".XMLServlet"));
      // Only Authenticated="false" puts a pattern in the Everyone constraint; any other value, or
      // no value, requires authentication.
      if (servletNode.attrIs("Authenticated", "false")) {
        veverys.addElement("/"+servlets[i] + "/*");
      } else {
        vauths.addElement("/"+servlets[i] + "/*");
      }
    }

    // Security constraints, BASIC login and the two roles are written only for non-portal runs.
    if (!createPortal) {
      String[] auths = new String[vauths.size()];
      vauths.copyInto(auths);
      String[] everys = new String[veverys.size()];
      veverys.copyInto(everys);
  
      // A constraint is added only if it has at least one URL pattern.
      if (auths.length > 0) {
        node.addNode(createSecurityConstraints("AllAuthenticated", auths, true));
      }
      if (everys.length > 0) {
        node.addNode(createSecurityConstraints("Everyone", everys, false));
      }
  
      node.addNode(createLoginConfig("ENOVIA V5 Login", "BASIC"));
      node.addNode(createRole("AllAuthenticated", "AllAuthenticated People"));
      node.addNode(createRole("Everyone", "Everyone"));
    }

    // Writes web.xml to the -xml path and ibm-web-ext.xmi beside it; an IOException returns 3
    // before any archive is built.
    if (xmlFile != null) {
      System.out.println("## Create servlet deployment web.xml file");
      try {
        FileWriter file = new FileWriter(new File(xmlFile));

        file.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+"\n");            
        file.write("<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN\" \"http://java.sun.com/dtd/web-app_2_3.dtd\">"+"\n");

        node.streamNode(file, "");
        file.flush();
        file.close();
        
        File dwebinf = new File(xmlFile);
        
        // When the web.xml path has no directory part, getParent() is null and the .xmi file is
        // created relative to the working directory.
        FileWriter xfile = new FileWriter(new File(dwebinf.getParent(), "ibm-web-ext.xmi"));
        xfile.write("<webappext:WebAppExtension xmi:version=\"2.0\" xmlns:xmi=\"http://www.omg.org/XMI\" xmlns:webappext=\"webappext.xmi\" xmlns:webapplication=\"webapplication.xmi\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmi:id=\"WebAppExtension_1\"\n"+
          "  reloadInterval=\"3\"\n"+
          "  reloadingEnabled=\"true\"\n"+
          "  defaultErrorPage=\"error.jsp\"\n"+
          "  additionalClassPath=\"\"\n"+
          "  fileServingEnabled=\"false\"\n"+
          "  directoryBrowsingEnabled=\"false\"\n"+
          "  serveServletsByClassnameEnabled=\"false\">\n"+
          "	<webApp href=\"WEB-INF/web.xml#WebApp\"/>\n"+
          "</webappext:WebAppExtension>\n");
        
        
        xfile.flush();
        xfile.close();
        
        
      } catch (IOException e) {
        System.err.println("## web.xml file creation failed");
        e.printStackTrace();
        return 3;
      }
    }

    CATXMLNode websphereWebNode = null;
    CATXMLNode websphereWebNodeXmlAccess = null;
    CATXmlDefaultNode websphereBinaryArchiveNode = null;

    if (createPortal) {
      try {
        // Loaded by reflection; the eight parameter types must match the getDeployment signature.
        // The returned array holds the portlet.xml node, the xmlaccess node and the binary archive
        // node, in that order.
        Method method = Class.forName("com.lanvebex.catjsystem.catjsyadmin.CATWPDeployment").getMethod("getDeployment",
                    new Class[] { String.class, String.class, String.class,
                                  String[].class, String.class,
                                  boolean.class, boolean.class, int.class });
        Boolean createCustomXML = (wps_xmlAccess) ? Boolean.TRUE : Boolean.FALSE;
        Boolean installTheme = (wps_installTheme) ? Boolean.TRUE : Boolean.FALSE;
        Integer api = new Integer(portletAPI);
        CATXMLNode [] wpnodes = (CATXMLNode[])method.invoke(null,
                                                            new Object[] { rtvPath, envName, defaultLang, locales, warFile, createCustomXML, installTheme, api });
        websphereWebNode = wpnodes[0];
        websphereWebNodeXmlAccess = wpnodes[1];
        websphereBinaryArchiveNode = wpnodes[2];
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }

    if (mjuws != null) {
      
      if (bundleJarInWar) {
        System.out.println("WARNING !");
        System.out.println("   EclipseSetup is not generating the Java Build Path anymore.");
        System.out.println("   Please use the  'CAA Project/Update libpath' command of");
        System.out.println("   the CAA customization of Eclipse or setup the Java Build Path");
        System.out.println("   manully from the project Properties.");
      }
      
      // Only prints warnings; see checkRuntime.
      checkRuntime(mjuws, vclasspath);
    }

    // jos.close() finishes the zip and closes fos; any exception returns 4, and a partly written
    // file can remain.
    if (warFile != null) {

      System.out.println("## Create Web Application Archive file (WAR)");
      try {
        FileOutputStream fos = new FileOutputStream(warFile);
        
        ZipOutputStream jos = new ZipOutputStream(fos);
              
        createWar(new File(warFile).getName(), rtvPath, node, websphereWebNode, portletAPI, c2aSupport, c2aSupportWAR, jos, bundleJarInWar,
                  bundleResourcesInWar);
        jos.close();
      } catch (Exception e) {
        System.err.println("## WAR file creation failed");
        e.printStackTrace();
        return 4;
      }
    }

    if (earFile != null) {
      System.out.println("## Create Enterprise Application Archive file (EAR)");
      try {
        FileOutputStream fos = new FileOutputStream(earFile);
        
        ZipOutputStream jos = new ZipOutputStream(fos);
              
        // The leading '/' is stripped from the root URI for the module name. For example, "/ws"
        // gives ws.war with context root "/ws". A portal run has no root URI, and its EAR takes
        // the default one.
        String earRootURI = (rootURI != null) ? rootURI : defaultRootURI;
        // Both the module name and the context root come from the same URI.
        createEar(earRootURI.substring(1), earRootURI, rtvPath, node, jos, bundleJarInWar, bundleResourcesInWar);
        jos.close();
      } catch (Exception e) {
        System.err.println("## EAR file creation failed");
        e.printStackTrace();
        return 4;
      }
    }

    // Runs only when CATWPDeployment returned an xmlaccess node.
    if (websphereWebNodeXmlAccess != null) {
      boolean createXmlAccess = true;
      
      if (wps_xmlAccessFile == null) { // Get WP root from warFile
        File f = new File(warFile);
        String name = f.getName();
        // Text is cut at the first dot, so "my.app.war" gives "my" and the file "Deploymy.xml" in
        // <root>/bin.
        int idot = name.indexOf('.');
        if (idot >= 0) name = name.substring(0, idot);
        wps_xmlAccessFile = wasProductRootDirectory + File.separator + "bin" + File.separator + "Deploy" + name + ".xml";
        
        String warBuf = wasProductRootDirectory + File.separator + "bin" + File.separator + f.getName();
        System.out.println("   ... copying WAR file to: " + warBuf);
        try {
          FileInputStream fin = new FileInputStream(warFile);
          FileOutputStream fout = new FileOutputStream(warBuf);
          byte[] buffer = new byte[4096];
          int val = 0;
          while ((val = fin.read(buffer)) >= 0) {
            fout.write(buffer, 0, val);
          }
          fout.flush();
          fout.close();
          fin.close();
          // The archive reference is changed only after the copy succeeds; on failure it keeps the
          // value CATWPDeployment gave it.
          websphereBinaryArchiveNode.setContent("file:///$server_root$/bin/" + f.getName());
        } catch (Exception e) {
          System.err.println("## Warning: error while copying WAR file to: " + warBuf + ". Use generated WAR.");
          e.printStackTrace();
        }
      }
      if (createXmlAccess) {
        System.out.println("## Create xmlaccess file: " + wps_xmlAccessFile);
        try {
          // A failure here only warns, and process still returns 0.
          FileWriter file = new FileWriter(new File(wps_xmlAccessFile));
          file.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "\n");
          websphereWebNodeXmlAccess.streamNode(file, "");
          file.flush();
          file.close();
        } catch (Exception e) {
          System.err.println("## Warning: xmlaccess file creation failed");
          e.printStackTrace();
        }
      }
    }
    
    return 0;
  }

  /**
   * Returns a servlet element with servlet-name, display-name and servlet-class, in that order;
   * init-params and load-on-startup are appended later by the caller.
   */
  private static CATXMLNode createServlet(String servletname, String displayname, String classname) {
    CATXMLNode nl = null;
    
    CATXMLNode node = new CATXMLNode("servlet"); 
    
    nl = new CATXMLNode("servlet-name"); 
    node.addNode(nl); 
    nl.setFirstContent(servletname);
    nl = new CATXMLNode("display-name"); 
    node.addNode(nl); 
    nl.setFirstContent(displayname);
    nl = new CATXMLNode("servlet-class"); 
    node.addNode(nl); 
    nl.setFirstContent(classname);
    return node;
  }

  /**
   * Returns one servlet-mapping that pairs a servlet name with a single url-pattern.
   */
  private static CATXMLNode createMapping(String name, String mapping) {
    CATXMLNode nl = null;
    
    CATXMLNode node = new CATXMLNode("servlet-mapping"); 
    
    nl = new CATXMLNode("servlet-name"); 
    node.addNode(nl); 
    nl.setFirstContent(name);

    nl = new CATXMLNode("url-pattern"); 
    node.addNode(nl); 
    nl.setFirstContent(mapping);
    
    return node;
  }

  /**
   * Written as http-method elements only into the authenticated constraint.
   */
  private static final String[] httpmeths = { "GET", "PUT", "OPTIONS", "POST", "HEAD", "DELETE", "TRACE", "PROPPATCH", "PROPFIND", "MKCOL", "LOCK", "UNLOCK", "COPY", "MOVE"  };
  /**
   * Returns login-config with auth-method before realm-name.
   */
  private static CATXMLNode createLoginConfig(String realm, String loginmethod) {
    CATXMLNode nl = null;
    
    CATXMLNode node = new CATXMLNode("login-config"); 
    
    nl = new CATXMLNode("auth-method"); 
    node.addNode(nl); 
    nl.setFirstContent(loginmethod);
    nl = new CATXMLNode("realm-name"); 
    node.addNode(nl); 
    nl.setFirstContent(realm);
    return node;
  }

  /**
   * Returns security-role with description before role-name; the role names must match those used
   * in the constraints and in the EAR bindings.
   */
  private static CATXMLNode createRole(String role, String description) {
    CATXMLNode nl = null;
    
    CATXMLNode node = new CATXMLNode("security-role"); 
    
    nl = new CATXMLNode("description"); 
    node.addNode(nl); 
    nl.setFirstContent(description);
    nl = new CATXMLNode("role-name"); 
    node.addNode(nl); 
    nl.setFirstContent(role);
    return node;
  }

  /**
   * The role string is used as the resource name, the description and the required role. When
   * checklogin is false, no http-method is listed, and under the servlet rules such a collection
   * covers every method.
   */
  private static CATXMLNode createSecurityConstraints(String role, String uri[], boolean checklogin) {
    CATXMLNode nl = null;
    CATXMLNode node = new CATXMLNode("security-constraint"); 
    CATXMLNode resource = new CATXMLNode("web-resource-collection"); 
    node.addNode(resource);
    CATXMLNode rname = new CATXMLNode("web-resource-name"); 
    resource.addNode(rname); 
    rname.setFirstContent(role);
    CATXMLNode desc = new CATXMLNode("description"); 
    resource.addNode(desc); 
    desc.setFirstContent(role);
    for (int i=0; i < uri.length; i++) {
      CATXMLNode pattern = new CATXMLNode("url-pattern");
      resource.addNode(pattern);
      pattern.setFirstContent(uri[i]);
    }
    if (checklogin) { // only for AllAuthenticated securiy approach
      for (int im=0; im<httpmeths.length; im++) {
        CATXMLNode httpmeth = new CATXMLNode("http-method"); 
        httpmeth.setFirstContent(httpmeths[im]);
        resource.addNode(httpmeth);
      }
    }     

    CATXMLNode usercon = new CATXMLNode("auth-constraint");
    node.addNode(usercon);
    nl = new CATXMLNode("role-name");
    usercon.addNode(nl);
    nl.setFirstContent(role);

    return node;
  }

  /**
   * Returns an init-param element holding one name and one value.
   */
  private static CATXMLNode createParam(String param, String value) 
  {
    CATXMLNode nl;

    CATXMLNode paramNode =  new CATXMLNode("init-param");
    
    nl = new CATXMLNode("param-name");
    paramNode.addNode(nl);
    nl.setFirstContent(param);
    
    nl = new CATXMLNode("param-value");
    paramNode.addNode(nl);
    nl.setFirstContent(value);
    
    return paramNode;
  }


  /**
   * Entries are written in order: manifest, web.xml, optional portlet.xml with its jars, the two
   * .xmi files, jars or the startup directory, then resources. Each Writer is flushed but never
   * closed, because closing it would close jos; each putNextEntry closes the previous entry.
   */
  private static void createWar(String name, String dir, CATXMLNode node, CATXMLNode node_wps, int portletAPI, 
                  String c2aSupport, String c2aSupportWAR, ZipOutputStream jos, boolean bundleJar, boolean bundleResources) throws IOException
  {
    jos.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
    
    // Uses the platform default charset, while the header declares UTF-8; portlet.xml alone names
    // UTF8 explicitly.
    Writer f = new OutputStreamWriter(jos);

    // Manifest titles are written only for portal WARs.
    if (node_wps != null) {
      f.write("Manifest-Version: 1.0"+"\n");
      f.write("Specification-Title: ");
      f.write(APPLICATION_NAME);
      f.write("\n");
      f.write("Implementation-Title: ");
      f.write(APPLICATION_NAME);
      f.write("\n");
      f.write("\n");
    } else {
      f.write("Manifest-Version: 1.0"+"\n\n");
    }
          
    f.flush();
    
    jos.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
    
    f = new OutputStreamWriter(jos);
    
    f.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+"\n");            
    f.write("<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN\" \"http://java.sun.com/dtd/web-app_2_3.dtd\">"+"\n");

    node.streamNode(f, "");
    f.flush();

    if (node_wps != null) {
      jos.putNextEntry(new ZipEntry("WEB-INF/portlet.xml"));
    
      f = new OutputStreamWriter(jos, "UTF8");
      
      f.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+"\n");        
      // Only the IBM API descriptor gets a DOCTYPE line.
      if (portletAPI == IBM_PORTLET_API) {
        f.write("<!DOCTYPE portlet-app-def PUBLIC \"-//IBM//DTD Portlet Application 1.1//EN\" \"portlet_1.1.dtd\">"+"\n");
      }
      node_wps.streamNode(f, "");
      f.flush();
      // CATJPortletRes.jar is looked up under the docs folders of each -p entry, and is missing
      // from the WAR if it is not found there.
      if (!bundleJar) {
        addFileInZip(jos, "WEB-INF/lib/CATJPortletRes.jar", makeJarsPath(dir), "CATJPortletRes.jar");
        
        // A -c2a jar path takes precedence over -c2a_war; any errors are printed and the WAR is
        // still completed.
        if (c2aSupport != null) {
          addFileInZip(jos, "WEB-INF/lib/pbportlet.jar", new File(c2aSupport));
        } else if (c2aSupportWAR != null) {
          try {
            File f1 = new File(c2aSupportWAR);
            if (!f1.exists()) {
              System.err.println("## Error war file with C2A Wrapper '" + c2aSupportWAR + "' not found.");
            } else {
              ZipFile zf = new ZipFile(f1);
              ZipEntry ze = zf.getEntry("WEB-INF/lib/pbportlet.jar");
              if (ze == null) {
                System.err.println("## Error C2A Wrapper 'pbportlet.jar' not found in war '" + c2aSupportWAR + "'.");
              } else {
                // addFileInZip closes the entry stream before zf.close() runs.
                addFileInZip(jos, "WEB-INF/lib/pbportlet.jar", zf.getInputStream(ze));
              }
              zf.close();
            }
          } catch (Exception e) {
            System.err.println("## Exception while adding C2A wrapper 'pbportlet.jar' from war '" + c2aSupportWAR + "':");
            e.printStackTrace();
          }
        }
      }
    }
      
    jos.putNextEntry(new ZipEntry("WEB-INF/ibm-web-bnd.xmi"));
  
    f = new OutputStreamWriter(jos);

    f.write("<webappbnd:WebAppBinding xmi:version=\"2.0\" xmlns:xmi=\"http://www.omg.org/XMI\" xmlns:webappbnd=\"webappbnd.xmi\" xmlns:webapplication=\"webapplication.xmi\" xmi:id=\"WebAppBinding_1\" virtualHostName=\"default_host\">\n"+
            "	<webapp href=\"WEB-INF/web.xml#WebApp\"/>\n"+
            "</webappbnd:WebAppBinding>\n");
    f.flush();
    
    jos.putNextEntry(new ZipEntry("WEB-INF/ibm-web-ext.xmi"));
  
    f = new OutputStreamWriter(jos);

    // Unlike the file written next to -xml web.xml, this copy sets reloadingEnabled to false.
    f.write("<webappext:WebAppExtension xmi:version=\"2.0\" xmlns:xmi=\"http://www.omg.org/XMI\" xmlns:webappext=\"webappext.xmi\" xmlns:webapplication=\"webapplication.xmi\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmi:id=\"WebAppExtension_1\"\n"+
            "  reloadInterval=\"3\"\n"+
            "  reloadingEnabled=\"false\"\n"+
            "  defaultErrorPage=\"error.jsp\"\n"+
            "  additionalClassPath=\"\"\n"+
            "  fileServingEnabled=\"false\"\n"+
            "  directoryBrowsingEnabled=\"false\"\n"+
            "  serveServletsByClassnameEnabled=\"false\">\n"+
            "	<webApp href=\"WEB-INF/web.xml#WebApp\"/>\n"+
            "</webappext:WebAppExtension>\n");
    f.flush();
    
    
    if (bundleJar) {
      // Bundle every jar of the runtime view, except the ones listed in excludedserverJars.txt
      String jsystemClasspath = makeJarsPath(dir);
      
      // Maps each trimmed line of every excludedserverJars.txt to the file it came from; a jar is
      // excluded by file name alone.
      Hashtable hexcludes = new Hashtable();

      File[] excludeF = CATUtilities.searchFiles(jsystemClasspath, "", "excludedserverJars.txt");

      for (int i1= 0; i1 < excludeF.length; i1++) {
        try {
          FileReader excludeFile = new FileReader(excludeF[i1]);
          LineNumberReader lexcludeFile = new LineNumberReader(excludeFile);

          String line = lexcludeFile.readLine();
          while (line != null) {
            hexcludes.put(line.trim(), excludeF[i1]);
            line = lexcludeFile.readLine();
          }

          lexcludeFile.close();
        } catch (Throwable t) {
          t.printStackTrace();
        }
      }
      
      // A second jar with the same name makes putNextEntry fail; addFileInZip prints the error and
      // returns false, and the loop continues.
      File[] jarF = CATUtilities.searchFiles(jsystemClasspath, "", ".jar");

      for (int i1= 0; i1 < jarF.length; i1++) {
        String n = jarF[i1].getName();

        if (!hexcludes.containsKey(n)) {
          addFileInZip(jos, "WEB-INF/lib/"+n, jarF[i1]);
        }
      }
    } else {
      // Without bundling, only startup/websphere is created, inside the first -p entry.
      String firstDirectory = new StringTokenizer(dir, File.pathSeparator).nextToken();
      File dstartup = new File(new File(firstDirectory), "startup");
      if (!dstartup.isDirectory()) dstartup.mkdir();
      dstartup = new File(dstartup, "websphere");
      if (!dstartup.isDirectory()) dstartup.mkdir();

      System.out.println("   Using custom class loader.");
    }
    
    // Walks each -p entry breadth-first; for each relative path, the first entry in -p order wins,
    // so if A and B both hold "x\y.txt", A's copy is archived.
    if (bundleResources) {
      long fsize = 0;
      StringTokenizer stdir = new StringTokenizer(dir, File.pathSeparator);
      
      Hashtable names = new Hashtable();
      while (stdir.hasMoreElements()) {
        String sdir = stdir.nextToken();
        Vector vfiles = new Vector();
        vfiles.addElement(new File(sdir));

        while (vfiles.size() > 0) {
          File f2 = (File)vfiles.elementAt(0);
          vfiles.removeElementAt(0);

          String[] fns = f2.list();
          for (int i=0; i < fns.length; i++) {
            File f3 = new File(f2, fns[i]);
            if (f3.isDirectory()) {
              vfiles.addElement(f3);
              continue;
            }

            String sf3 = f3.toString();
            
            // Removes the root and its separator, so "C:\rtv\a\b.txt" with root "C:\rtv" gives
            // "a\b.txt".
            sf3 = sf3.substring(sdir.length()+1);

            if (!names.containsKey(sf3)) {
              names.put(sf3, sdir);
            
              fsize += f3.length();
            }
          }
        }
      }
      // Uses integer division, so 1500 bytes prints as 1 kb.
      System.out.println("   " + (fsize/1024) + " kb resource files to load");
    
      byte xfer[] = new byte[4096];
      
      // Hashtable enumeration order is unspecified, so the order of resource entries can change
      // between runs.
      for (Enumeration e = names.keys(); e.hasMoreElements(); ) {
        String sfile = e.nextElement().toString();
        Object obj = names.get(sfile);
        
        File f4 = new File(obj.toString(), sfile);
        FileInputStream fis = new FileInputStream(f4);
        
        // Entries go under "resources/", with '/' between the names as zip entries need.
        jos.putNextEntry(new ZipEntry("resources/" + sfile.replace(File.separatorChar, '/')));

        int count = 0;
        while((count = fis.read(xfer)) > 0) {
          jos.write(xfer, 0, count);
        }
        fis.close();
        
        // Each resource entry is closed here, unlike entries written by addFileInZip.
        jos.closeEntry();
      }
    }
  }


  /**
   * Writes the manifest, a policy file, application.xml, the two .xmi files, the nested WAR, then
   * any custom files. For name "MyApp" and root "/MyApp", the module is "MyApp.war" with context
   * root "/MyApp". The caller must close jos.
   */
  private static void createEar(String name, String rootURI, String dir, CATXMLNode node, ZipOutputStream jos, boolean bundleJar, boolean bundleResources) throws IOException
  {
    jos.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));

    Writer f = new OutputStreamWriter(jos);

    f.write("Manifest-Version: 1.0"+"\n\n");
    f.flush();

    jos.putNextEntry(new ZipEntry("META-INF/was.policy"));

    f = new OutputStreamWriter(jos);

    // Grants every permission to the code of the application.
    f.write("grant codeBase \"file:${application}\" {\n  permission java.security.AllPermission;\n};");
    f.flush();

    jos.putNextEntry(new ZipEntry("META-INF/application.xml"));

    f = new OutputStreamWriter(jos);

    String s = "<?xml version='1.0' encoding='UTF-8'?>"+"\n"+
                                "<!DOCTYPE application PUBLIC '-//Sun Microsystems, Inc.//DTD J2EE Application 1.3//EN' 'http://java.sun.com/dtd/application_1_3.dtd'>"+"\n"+
                                "\n"+
                                "   <application id='Application_ID'>"+"\n"+
                                "      <display-name>ENOVIA_%APP_NAME%</display-name>"+"\n"+
                                "      <module id='WebModule_1063355646777'>"+"\n"+
                                "         <web>"+"\n"+
                                "            <web-uri>%WAR_NAME%.war</web-uri>"+"\n"+
                                "            <context-root>%ROOT_URI%</context-root>"+"\n"+
                                "         </web>"+"\n"+
                                "      </module>"+"\n"+
                                "      <security-role id='SecurityRole_1063355646787'>"+"\n"+
                                "         <description>AllAuthenticated People</description>"+"\n"+
                                "         <role-name>AllAuthenticated</role-name>"+"\n"+
                                "      </security-role>"+"\n"+
                                "      <security-role id='SecurityRole_1063355646788'>"+"\n"+
                                "         <description>Everyone</description>"+"\n"+
                                "         <role-name>Everyone</role-name>"+"\n"+
                                "      </security-role>"+"\n"+
                                "   </application>"+"\n";

    s = replace(s, "%APP_NAME%", name);
    s = replace(s, "%WAR_NAME%", name);
    s = replace(s, "%ROOT_URI%", rootURI);
    
    f.write(s);
    f.flush();

    jos.putNextEntry(new ZipEntry("META-INF/ibm-application-bnd.xmi"));

    f = new OutputStreamWriter(jos);

    // Maps the AllAuthenticated role to all authenticated users and Everyone to everyone; the href
    // ids must match the security-role ids in application.xml above.
    f.write("<?xml version='1.0' encoding='UTF-8'?>\n"+
            "<com.ibm.ejs.models.base.bindings.applicationbnd:ApplicationBinding xmi:version='2.0' xmlns:xmi='http://www.omg.org/XMI' xmlns:com.ibm.ejs.models.base.bindings.applicationbnd='applicationbnd.xmi' xmi:id='ApplicationBinding_1063355656110'>\n"+
            "  <authorizationTable xmi:id='AuthorizationTable_1063355656110'>\n"+
            "    <authorizations xmi:id=\"RoleAssignment_1084359531684\">\n"+
            "      <specialSubjects xmi:type=\"com.ibm.ejs.models.base.bindings.applicationbnd:AllAuthenticatedUsers\" xmi:id=\"AllAuthenticatedUsers_1084359531684\" name=\"AllAuthenticatedUsers\"/>\n"+
            "      <role href=\"META-INF/application.xml#SecurityRole_1063355646787\"/>\n"+
            "    </authorizations>\n"+
            "    <authorizations xmi:id=\"RoleAssignment_1084359531685\">\n"+
            "      <specialSubjects xmi:type=\"com.ibm.ejs.models.base.bindings.applicationbnd:Everyone\" xmi:id=\"Everyone_1084359531684\" name=\"Everyone\"/>\n"+
            "      <role href=\"META-INF/application.xml#SecurityRole_1063355646788\"/>\n"+
            "    </authorizations>\n"+
            "  </authorizationTable>\n"+
            "  <application href='META-INF/application.xml#Application_ID'/>\n"+
            "  <runAsMap xmi:id='RunAsMap_1063355656110'/>\n"+
            "</com.ibm.ejs.models.base.bindings.applicationbnd:ApplicationBinding>\n");


    f.flush();

    jos.putNextEntry(new ZipEntry("META-INF/ibm-application-ext.xmi"));

    f = new OutputStreamWriter(jos);

    // altRoot and the module href depend on the names and ids used in application.xml.
    s = "<?xml version='1.0' encoding='UTF-8'?>"+"\n"+
                         "<com.ibm.ejs.models.base.extensions.applicationext:ApplicationExtension xmi:version='2.0' xmlns:xmi='http://www.omg.org/XMI' xmlns:com.ibm.ejs.models.base.extensions.applicationext='applicationext.xmi' xmlns:com.ibm.etools.application='application.xmi' xmi:id='ApplicationExtension_1063355656100' reloadInterval='0' sharedSessionContext='false'>"+"\n"+
                         "  <moduleExtensions xmi:type='com.ibm.ejs.models.base.extensions.applicationext:WebModuleExtension' xmi:id='WebModuleExtension_1063355656100' altRoot='ALT-INF/%WAR_NAME%.war'>"+"\n"+
                         "    <module xmi:type='com.ibm.etools.application:WebModule' href='META-INF/application.xml#WebModule_1063355646777'/>"+"\n"+
                         "  </moduleExtensions>"+"\n"+
                         "  <application href='META-INF/application.xml#Application_ID'/>"+"\n"+
                         "</com.ibm.ejs.models.base.extensions.applicationext:ApplicationExtension>"+"\n";
    s = replace(s, "%WAR_NAME%", name);
    
    f.write(s);
    f.flush();
    
    
    jos.putNextEntry(new ZipEntry(name + ".war"));

    // The nested stream is finished, not closed, because closing it would close the outer EAR
    // stream. It gets no portlet node, API 0 and no click-to-action values, so the inner WAR has
    // no portlet.xml.
    ZipOutputStream jwos = new ZipOutputStream(jos);
    
    createWar(name, dir, node, null, 0, null, null, jwos, bundleJar, bundleResources);
    
    jwos.flush();
    jwos.finish();

    // Custom files follow the WAR, and each putNextEntry closes the previous entry.
    if (customSetup != null) {
      String names[] = customSetup.getFileNames();
      for (int i1=0; i1<names.length; i1++) {
        jos.putNextEntry(new ZipEntry(names[i1]));
        
        f = new OutputStreamWriter(jos);
        customSetup.generateFile(names[i1], f);
        f.flush();
      }
    }
    
    jos.closeEntry();
    jos.finish();
  }

  
  /**
   * Restarts the search from the beginning after each replacement until search no longer occurs;
   * for example, "a%X%b%X%" with "1" gives "a1b1".
   */
  private static String replace(String original, String search, String replace) {

    for (int i = -1;;) {
      if ((i = original.indexOf(search)) < 0) break;

      original = original.substring(0, i) + replace + original.substring(i+search.length());
    }
    return original;
  }


  /**
   * Reads the table inherited from CATCodePageV5Map: column 0 is matched exactly against the
   * directory name and column 1 is returned. Row 0 is never checked, and null means no match.
   */
  private static final class LangMap extends CATCodePageV5Map {
    public static String getLangCode(String rtvLang) {
      for (int i=1; i<table.length; i++) {
        if (rtvLang.equals(table[i][0])) return table[i][1];
      }
      return null;
    }
  }



  /**
   * Expands each entry into three folders; "A;B" gives A\docs\javacommon, A\docs\javaserver,
   * A\docs\java, then the same three for B, joined by the path separator.
   */
  private static String makeJarsPath(String references) {
    StringTokenizer st1 = new StringTokenizer(references, File.pathSeparator);
    StringBuffer buf = new StringBuffer();
    while (st1.hasMoreElements()) {
      String composantRTV = st1.nextToken();
      if (buf.length() > 0) {
        buf.append(File.pathSeparator);
      }
      buf.append(composantRTV);
      buf.append(File.separator);
      buf.append("docs");
      buf.append(File.separator);
      buf.append("javacommon");
      buf.append(File.pathSeparator);
      buf.append(composantRTV);
      buf.append(File.separator);
      buf.append("docs");
      buf.append(File.separator);
      buf.append("javaserver");
      buf.append(File.pathSeparator);
      buf.append(composantRTV);
      buf.append(File.separator);
      buf.append("docs");
      buf.append(File.separator);
      buf.append("java");
    }
    return buf.toString();
  }

  /**
   * Returns false with a message if the file is in no folder of the given concatenation; otherwise
   * copies the first match found.
   */
  static boolean addFileInZip(ZipOutputStream jos, String alias, String dir, String filename) {
    File f = CATUtilities.searchFile(dir, filename);
    if (f == null) {
      System.err.println("## Error while adding file '" + filename + "' in zip: file not found in concatenation '" + dir + "'.");
      return false;
    }
    return addFileInZip(jos, alias, f);
  }

  /**
   * Any failure, including a failure to open the file, is printed and gives false.
   */
  static boolean addFileInZip(ZipOutputStream jos, String alias, File f) {
    try {
      return addFileInZip(jos, alias, new FileInputStream(f));
    } catch (Throwable t) {
      System.err.println("## Error while adding file '" + f.getName() + "' with entry '" + alias + "' in zip:");
      t.printStackTrace();
    }
    return false;
  }

  /**
   * Copies the stream into a new entry, closes the stream, and returns false on any error. The entry
   * is left open, and the caller's next putNextEntry closes it.
   */
  static boolean addFileInZip(ZipOutputStream jos, String alias, InputStream  fis) {
    // Catches any Throwable; on failure the stream is left unclosed, and an entry that was already
    // opened remains in the zip.
    try {
      jos.putNextEntry(new ZipEntry(alias));

      byte xfer[] = new byte[4096];
      
      int count = 0;
      while ((count = fis.read(xfer)) >= 0) {
        jos.write(xfer, 0, count);
      }
      fis.close();
    } catch (Throwable t) {
      System.err.println("## Error while adding entry '" + alias + "' in zip:");
      t.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * Collects the subdirectories of <entry>/<directoryName> for each path entry; the first entry
   * wins for a given subdirectory name. The result has one File per distinct name, in Hashtable
   * order, and is empty when none exist.
   */
  private static final File[] searchDirectories(String path, String directoryName) {
    Hashtable htemp = new Hashtable();
    StringTokenizer st = new StringTokenizer(path, File.pathSeparator);
    
    while (st.hasMoreTokens()) {
      String sdir = st.nextToken();
      
      File f = new File(sdir, directoryName);
      if (f.isDirectory()) {

        String[] names = f.list();
        for (int i=0; i < names.length; i++) {
          File f2 = new File(f, names[i]);
          if (f2.isDirectory()) {
            if (null == htemp.get(names[i])) {
              htemp.put(names[i], f2);
            }
          }
        }
      }
    }
    
    int k = 0;
    File[] aliases = new File[htemp.size()];
    for (Enumeration e = htemp.elements(); e.hasMoreElements(); ) {
      aliases[k++] = (File)e.nextElement();
    }
    return aliases;
  }
}
