/*
 * Checks database access from the command line: with first argument DB, the remaining arguments
 * create a persistency instance named JSystem and its connection is tested, exiting 2 on failure
 * and 0 otherwise.
 */
package com.lanvebex.catjdeploymentutilities.catjdearchive;

import com.lanvebex.catjsystem.catjsypersistency.CATPersistencyManager;
import com.lanvebex.catjsystem.catjsypersistency.jdbc.CATJDBCConnection;

public class CATCheckRuntime {
	
	public static void main (String [] arg) {
		
		CATJDBCConnection._useDataSource = false;
		
		int numArg = arg.length;
		if (numArg == 0) {
			System.exit (0);
		}
		//
		// DB access check
		//
		else if (arg [0].equals ("DB") == true) {
			// Copies every argument after DB in order, so DB a b gives {a, b} and a lone DB gives
			// an empty array.
			String [] argDB = new String [numArg-1];
			for (int i=0 ; i<argDB.length ; i++) {
				argDB [i] = arg [i+1];				
			}
			CATPersistencyManager.createInstance ("JSystem",argDB);
			try {
				CATPersistencyManager.checkConnection ("JSystem");
			}
			catch (Throwable myt) {
				System.err.println ("## DB access failure.");
				System.err.println (myt.toString());
				System.exit (2);				
			}
			System.exit (0);
		}
		
	}

}
