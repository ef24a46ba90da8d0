package sort;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders pairs by ascending rank, using the difference of the two ranks.
 */
public final class RankComparator implements Serializable, Comparator<RankedPair>{
	
	@Override
	public int compare(RankedPair lhs, RankedPair rhs) {
		return lhs.rank - rhs.rank;
	}
	
}
