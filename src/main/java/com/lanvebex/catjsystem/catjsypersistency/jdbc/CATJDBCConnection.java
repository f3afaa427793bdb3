package com.lanvebex.catjsystem.catjsypersistency.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * Parameters of one persistency instance: URL (or data source JNDI name), user, password, then
 * optionally the JDBC driver class and the data source class.
 */
public class CATJDBCConnection {

  /**
   * When true, the first parameter is a data source looked up through JNDI. When false, it is a
   * JDBC URL opened through the DriverManager.
   */
  public static boolean _useDataSource = true;

  private String[] params;

  public CATJDBCConnection(String[] params) {
    this.params = params;
  }

  public Connection getConnection() throws Exception {
    // Checked on each call, not in the constructor, so a short array fails only when a connection
    // is requested.
    if (params.length < 3) {
      throw new SQLException("Database parameters are URL User Password [JDBCDriverClass [JDBCDataSourceClass]]");
    }
    if (_useDataSource) {
      // A new InitialContext per call. In this mode a driver class in params[3] is never loaded.
      DataSource ds = (DataSource)new InitialContext().lookup(params[0]);
      return ds.getConnection(params[1], params[2]);
    }
    if (params.length > 3) {
      // Loading the class lets an older driver register with DriverManager; an unknown class
      // throws ClassNotFoundException.
      Class.forName(params[3]);
    }
    return DriverManager.getConnection(params[0], params[1], params[2]);
  }
}
