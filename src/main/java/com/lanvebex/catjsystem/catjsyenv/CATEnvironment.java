/*
 * Holds the variables of one named environment in memory. The constructor reads every row stored
 * for the name from the JSystem persistency instance. The getters and setters touch only the
 * Hashtable, and save writes the whole set back. Changes last only if save is called. Each
 * database call opens its own connection through CATPersistencyManager and closes it in finally.
 */
package com.lanvebex.catjsystem.catjsyenv;

import com.lanvebex.catjsystem.catjsypersistency.CATPersistencyManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A named set of variables kept in the CATEnvironment table (see CATEnvironment.sql) of the
 * "JSystem" persistency instance.
 */
public class CATEnvironment {

  private static final String INSTANCE = "JSystem";

  private String name;
  /**
   * Maps variable name to value. Hashtable rejects null keys and values, so setValue with a null
   * value throws NullPointerException.
   */
  private Hashtable variables = new Hashtable();

  /**
   * Loads the variables stored under the name. An unknown name gives an empty set.
   */
  public CATEnvironment(String name) throws Exception {
    this.name = name;
    Connection cnx = CATPersistencyManager.getConnection(INSTANCE);
    try {
      PreparedStatement ps = cnx.prepareStatement("SELECT VarName, VarValue FROM CATEnvironment WHERE EnvName = ?");
      ps.setString(1, name);
      ResultSet rs = ps.executeQuery();
      while (rs.next()) {
        // If two rows have the same VarName under one name, the row read last wins.
        variables.put(rs.getString(1), rs.getString(2));
      }
      rs.close();
      ps.close();
    } finally {
      // The connection is closed even when the query throws, and the exception still leaves the
      // constructor.
      cnx.close();
    }
  }

  public String getValue(String var, String defaultValue) {
    String value = (String)variables.get(var);
    return (value == null) ? defaultValue : value;
  }

  public void setValue(String var, String value) {
    variables.put(var, value);
  }

  public void delVariable(String var) {
    variables.remove(var);
  }

  public String[] getVariables() {
    String[] vars = new String[variables.size()];
    int i = 0;
    // The order follows Hashtable enumeration, not insertion order or table order.
    for (Enumeration e = variables.keys(); e.hasMoreElements(); ) {
      vars[i++] = (String)e.nextElement();
    }
    return vars;
  }

  /**
   * Replaces what is stored under the name by the current set, in one transaction.
   */
  public void save() throws Exception {
    Connection cnx = CATPersistencyManager.getConnection(INSTANCE);
    try {
      // With autocommit off, the delete and all inserts are committed together at the end. An
      // empty set leaves no rows for the name once committed.
      cnx.setAutoCommit(false);
      PreparedStatement ps = cnx.prepareStatement("DELETE FROM CATEnvironment WHERE EnvName = ?");
      ps.setString(1, name);
      ps.executeUpdate();
      ps.close();
      ps = cnx.prepareStatement("INSERT INTO CATEnvironment (EnvName, VarName, VarValue) VALUES (?, ?, ?)");
      for (Enumeration e = variables.keys(); e.hasMoreElements(); ) {
        String var = (String)e.nextElement();
        ps.setString(1, name);
        ps.setString(2, var);
        ps.setString(3, (String)variables.get(var));
        ps.executeUpdate();
      }
      ps.close();
      cnx.commit();
    } finally {
      cnx.close();
    }
  }
}
