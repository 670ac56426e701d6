// Stand-in for the real database server, used by the driver's tests and the example; not the real server.
package com.jalralio.standin;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the databases named on the command line (-secure makes the following ones ask for an
 * encrypted session) and prints one "name port" line for each, then keeps running.
 */
public class StandInServer {
	public static void main(String[] args) throws Exception {
		List<StandInDatabase> started = new ArrayList<>();
		boolean secure = false;
		for (String a : args) {
			if (a.equals("-secure")) {
				secure = true;
				continue;
			}
			StandInDatabase db = new StandInDatabase(a);
			System.out.println(a + " " + db.start(secure));
			started.add(db);
		}
		System.out.println("agent " + new StandInAgent(started).start());
		System.out.flush();
		Thread.currentThread().join();
	}
}
