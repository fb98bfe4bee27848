/*
 * Uniform view of a vote outcome: FINAL built from a Badge with its user id, OWN from a Vote with
 * its votee id, both exposed as the player id.
 */
package com.draleza.t5lib.core;

public class VoteResult
{
	public static final int OWN = 1;
	public static final int FINAL = 2;
	private int resultType, award;
	private long id;
	
	public VoteResult(Badge badge)
	{
		resultType = FINAL;
		id = badge.getUserId();
		award = badge.getAward();
	}
	
	public VoteResult(Vote vote)
	{
		resultType = OWN;
		id = vote.getVoteeId();
		award = vote.getAward();
	}
	
	public int getResultType(){
		return resultType;
	}
	
	public int getAward() {
		return award;
	}
	
	public long getPlayerId() {
		return id;
	}
}
