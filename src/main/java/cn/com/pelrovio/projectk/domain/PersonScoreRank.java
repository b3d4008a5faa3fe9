/*
 * Ranking response: a list of top Rank entries plus the caller's own score and rank, all kept as
 * strings.
 */
package cn.com.pelrovio.projectk.domain;

import java.util.List;

/**
 * 积分排行: 前几名及自己的积分、排名
 */
public class PersonScoreRank {
	private List<Rank> top;
	private String myScore;
	private String myRankingScore;

	public List<Rank> getTop() {
		return top;
	}

	public String getMyScore() {
		return myScore;
	}

	public String getMyRankingScore() {
		return myRankingScore;
	}

	/**
	 * Static nested, so each entry can be created without a PersonScoreRank instance, as when
	 * filling the top list.
	 */
	public static class Rank {
		private long member_id;
		private String avatar;
		private String member_name;
		private String score;
		private String position;

		public long getMember_id() {
			return member_id;
		}

		public String getAvatar() {
			return avatar;
		}

		public String getMember_name() {
			return member_name;
		}

		public String getScore() {
			return score;
		}

		public String getPosition() {
			return position;
		}
	}
}
