/*
 * Starts CATCheckRuntime as a child process, using the test JVM's java binary and class path, then
 * checks its exit code and its merged output. An H2 in-memory URL with its driver exits 0, and so
 * does a run with no arguments. A lone instance name, or a driver class that cannot be loaded,
 * exits 2 with the failure message.
 */
package com.lanvebex.catjdeploymentutilities.catjdearchive;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

/** CATCheckRuntime calls System.exit, so each check runs in a child JVM. */
class CATCheckRuntimeTest {

  static Process start(String... args) throws Exception {
    // Four slots come before the arguments: the java executable, -cp, the class path and the main
    // class name.
    String[] cmd = new String[args.length + 4];
    cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    cmd[1] = "-cp";
    cmd[2] = System.getProperty("java.class.path");
    cmd[3] = CATCheckRuntime.class.getName();
    System.arraycopy(args, 0, cmd, 4, args.length);
    return new ProcessBuilder(cmd).redirectErrorStream(true).start();
  }

  @Test
  void exitCodeTellsWhetherTheDatabaseAnswers() throws Exception {
    assertEquals(0, start("DB", "jdbc:h2:mem:check", "sa", "", "org.h2.Driver").waitFor());
    assertEquals(0, start().waitFor());
    for (String[] bad : new String[][] { { "DB" }, { "DB", "jdbc:h2:mem:check", "sa", "", "no.such.Driver" } }) {
      Process p = start(bad);
      // The merged output is read to its end before waitFor, so the child never blocks on a full
      // pipe.
      String out = new String(p.getInputStream().readAllBytes());
      assertEquals(2, p.waitFor(), out);
      assertTrue(out.startsWith("## DB access failure."), out);
    }
  }
}
