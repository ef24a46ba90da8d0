package sort;

import app.geometry.FloatPoint;

/**
 * Two points tagged with an integer rank. toString gives first/second/rank.
 */
public final class RankedPair {
	public final FloatPoint first;
	public final FloatPoint second;
	public final int rank;
	
	public RankedPair(FloatPoint first, FloatPoint second, int rank) {
		super();
		this.first = first;
		this.second = second;
		this.rank = rank;
	}
	
	@Override
	public String toString() {
		return first + "/" + second + "/" + rank;
	}
}
