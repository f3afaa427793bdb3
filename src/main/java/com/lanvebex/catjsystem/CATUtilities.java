package com.lanvebex.catjsystem;

import java.io.File;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * File searches over a path of directories separated by File.pathSeparator.
 */
public class CATUtilities {

  /**
   * Returns the first existing <entry>/<relativeName>, in path order, or null.
   */
  public static File searchFile(String path, String relativeName) {
    // StringTokenizer skips empty tokens, so a doubled or trailing separator adds no entry.
    // exists() also accepts a directory of that name.
    StringTokenizer st = new StringTokenizer(path, File.pathSeparator);
    while (st.hasMoreTokens()) {
      File f = new File(st.nextToken(), relativeName);
      if (f.exists()) return f;
    }
    return null;
  }

  /**
   * Returns every file directly in <entry>/<dir> whose name ends with suffix, over all entries in
   * path order. The same name found in two entries is returned twice.
   */
  public static File[] searchFiles(String path, String dir, String suffix) {
    Vector vfiles = new Vector();
    StringTokenizer st = new StringTokenizer(path, File.pathSeparator);
    while (st.hasMoreTokens()) {
      File d = new File(st.nextToken(), dir);
      String[] names = d.list();
      // list() gives null when <entry>/<dir> is missing or not a directory; that entry is then
      // skipped.
      if (names == null) continue;
      for (int i = 0; i < names.length; i++) {
        File f = new File(d, names[i]);
        // A directory whose name ends with the suffix is left out.
        if (names[i].endsWith(suffix) && f.isFile()) vfiles.addElement(f);
      }
    }
    File[] files = new File[vfiles.size()];
    vfiles.copyInto(files);
    return files;
  }

  /**
   * Returns the names found by searchFiles with the suffix cut off, each name once.
   */
  public static String[] searchFileNames(String path, String dir, String suffix) {
    File[] files = searchFiles(path, dir, suffix);
    Vector vnames = new Vector();
    for (int i = 0; i < files.length; i++) {
      String name = files[i].getName();
      // Example: suffix ".CATNls" turns "a.CATNls" into "a".
      name = name.substring(0, name.length() - suffix.length());
      // Keeps first-seen order while dropping a name found in several path entries.
      if (!vnames.contains(name)) vnames.addElement(name);
    }
    String[] names = new String[vnames.size()];
    vnames.copyInto(names);
    return names;
  }
}
