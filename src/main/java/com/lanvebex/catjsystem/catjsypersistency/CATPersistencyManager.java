package com.lanvebex.catjsystem.catjsypersistency;

import com.lanvebex.catjsystem.catjsypersistency.jdbc.CATJDBCConnection;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * Registry of the named database instances.
 */
public class CATPersistencyManager {

  /**
   * Keyed by instance name; createInstance with an existing name replaces the earlier parameters.
   */
  private static Hashtable instances = new Hashtable();

  public static void createInstance(String name, String[] params) {
    instances.put(name, new CATJDBCConnection(params));
  }

  /**
   * Opens a new connection of the named instance. The caller closes it.
   */
  public static Connection getConnection(String name) throws Exception {
    // An unregistered name fails with SQLException rather than returning null.
    CATJDBCConnection cnx = (CATJDBCConnection)instances.get(name);
    if (cnx == null) {
      throw new SQLException("No persistency instance " + name);
    }
    return cnx.getConnection();
  }

  /**
   * Opens and closes a connection, and throws when the database cannot be reached.
   */
  public static void checkConnection(String name) throws Exception {
    // Only opening is tested; the connection is closed at once.
    getConnection(name).close();
  }
}
