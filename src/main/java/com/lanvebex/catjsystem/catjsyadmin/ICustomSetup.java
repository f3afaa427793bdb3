package com.lanvebex.catjsystem.catjsyadmin;

import java.io.IOException;
import java.io.Writer;

/**
 * Implemented by the class given with -customClass: it adds init parameters to the servlet
 * manager in web.xml and files to the EAR.
 */
public interface ICustomSetup {

  /** Receives the -customArgs value. */
  void setArguments(String args);

  /**
   * Paired by index with getParameterValues; a name without a value is left out of web.xml.
   */
  String[] getParameterNames();

  String[] getParameterValues();

  /** The EAR entry names that generateFile writes. */
  String[] getFileNames();

  void generateFile(String name, Writer out) throws IOException;
}
