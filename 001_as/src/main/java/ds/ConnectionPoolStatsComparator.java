/*
 * Sorts pool stats by transaction count, highest first, by subtracting cps1's count from cps2's.
 */
package ds;

import java.util.Comparator;

public class ConnectionPoolStatsComparator implements Comparator<ConnectionPoolStats> {

	@Override public int compare(ConnectionPoolStats cps1, ConnectionPoolStats cps2) {
		return cps2.getTransactions() - cps1.getTransactions(); //most transactions first
	}

}
