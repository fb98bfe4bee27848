/*
 * Lets a player in a fixture award three badges (man of the match, best goal, best save) by
 * dragging each badge image onto a player tile, then submits the three votes. onCreate finds the
 * fixture through the "fixtureId" extra. If the current user is not a player in it, the fixture is
 * marked voted, and that switches the screen to read-only. Read-only mode shows stored badge
 * results or else the user's stored votes, with every badge greyed out. onTouch selects the
 * touched badge as currentVote and starts a drag, onDrag records a Vote on a drop, and removeVote
 * undoes one. Once all three submissions succeed, the fixture is saved as voted and
 * VotesSubmittedActivity replaces this screen.
 */
package com.draleza.t5s.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.draleza.t5lib.JSON;
import com.draleza.t5lib.Toasty;
import com.draleza.t5lib.core.Badge;
import com.draleza.t5lib.core.Fixture;
import com.draleza.t5lib.core.Player;
import com.draleza.t5lib.core.User;
import com.draleza.t5lib.core.Vote;
import com.draleza.t5lib.core.VoteResult;
import com.draleza.t5lib.db.DBHelper;
import com.draleza.t5lib.net.ServerResponse;
import com.draleza.t5lib.net.T5RestClient;
import com.draleza.t5s.App;
import com.draleza.t5s.R;
import com.draleza.t5s.adapter.VoteGridAdapter;
import com.draleza.t5s.ui.Titlebar;

import java.util.ArrayList;

public class VoteActivity extends Activity implements View.OnTouchListener, View.OnDragListener{
	
	private User user;
	private DBHelper dbHelper;
	
	/**
	 * The holder last pressed, set in onTouch and read by onDrag when the drop lands.
	 */
	private BadgeHolder currentVote;
	private BadgeHolder manOfTheMatchHolder;
	private BadgeHolder bestGoalHolder;
	private BadgeHolder bestSaveHolder;
	private GridView playersGridView;
	
	private Fixture fixture;
	private Player player;
	/**
	 * Pending votes not yet submitted. Dragging disables a badge, so each award normally appears
	 * once.
	 */
	private ArrayList<Vote> votes;
	private ArrayList<VoteResult> results;
	private ArrayList<Player> players;
	private long fixtureId;
	private Titlebar titlebar;
	private VoteGridAdapter voteGridAdapter;
	/**
	 * Counts successful responses within one submission and is reset to 0 on each Vote tap.
	 */
	private int voteCounter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vote);
		
		App.getInstance().sendScreenView("Rate Mates");
		
		titlebar = new Titlebar(this, findViewById(R.id.voteTitlebar), "Vote", 5, 2);
		titlebar.setRightText("Vote");
		titlebar.setRightTextVisibility(View.GONE);
		
		fixtureId = getIntent().getLongExtra("fixtureId", 0);
		user = App.getInstance().getCurrentUser();
		dbHelper = App.getInstance().getDBHelper();
		fixture = user.getFixtureWithId(fixtureId);

		// Null when the current user's phone number matches no player in this fixture.
		player = fixture.getPlayerByNumber(user.getPhoneNumber());
		
		// The user is not a player in this fixture, so voting is closed
		if (player == null) {
			fixture.setHasVoted(true);
		}
		
		votes = new ArrayList<Vote>(3);
		results = new ArrayList<VoteResult>(3);
		
		// The submit action is wired only while voting is open, and it stays hidden until three
		// votes exist.
		if (!fixture.hasVoted()) {
			titlebar.setRightClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					voteCounter = 0;
					App.getInstance().sendEvent(R.string.category_rate_mates, R.string.action_clicked, "Vote Clicked");
					Toasty.show(VoteActivity.this, "Voting...");
					// Each vote is a separate asynchronous request, and the callbacks may arrive
					// in any order.
					for (int i = 0; i < votes.size(); i++) {
						T5RestClient.vote(votes.get(i), new ServerResponse() {
							
							@Override
							public void onSuccess(JSON response) {
							    Log.wtf("Vote", response.getObject().toString());
								
								Vote vote = new Vote();
								vote.loadValues(response);
								
								dbHelper.saveVote(vote);
                                voteCounter ++;
							    
								// Completion needs exactly three successes. A failure leaves the
								// count short, and tapping Vote again resets it and resends every
								// pending vote.
								if (voteCounter == 3) {
							        fixture.setHasVoted(true);
		                            dbHelper.updateFixtureById(fixture);
		                            
		                            Intent intent = new Intent(VoteActivity.this, VotesSubmittedActivity.class);
		                            startActivity(intent);
		                            finish();
							    }
							}
							
							@Override
							public void onFailure(int statusCode, JSON errorResponse) {
							    Log.wtf("Vote Error", statusCode + " : " + errorResponse.getObject().toString());
							    
							    // Shows the server's "error" text when it is non-empty, otherwise
							    // a generic message.
							    String error = errorResponse.getString("error");
							    if (error != null && error.length() > 0) {
							        Toasty.show(VoteActivity.this, error);
							    } else {
                                    Toasty.show(VoteActivity.this, "Something went wrong! Please try again");
                                }
							}
						});
					}
				}
			});
		}
		
		playersGridView = (GridView) findViewById(R.id.votePlayerGridView);

		players = fixture.getPlayers(Player.ACCEPTED);
		// Replaces the list created above. The read-only branch may replace it again before the
		// adapter is built.
		results = new ArrayList<VoteResult>();
		
		// Show final results or the user's votes
		if (fixture.hasVoted()) {
			// Stored badges for the fixture mean final results exist. Otherwise the user's own
			// stored votes are shown.
			ArrayList<Badge> badges = dbHelper.getBadges(fixture.getFixtureId());
			if (badges.size() > 0) {
				setBadgeResults(badges);
				titlebar.setTitle("Final Results");
			} else {
				ArrayList<Vote> votes = dbHelper.getVotes(fixture.getFixtureId());
				setVoteResults(votes);
				titlebar.setTitle("Your Votes");
			}
		}
		
		// Built after the branch above so the adapter receives the filled results list.
		voteGridAdapter = new VoteGridAdapter(this, fixture, players, results);
		playersGridView.setAdapter(voteGridAdapter);
		
		ImageView manOfTheMatchImageView = (ImageView) findViewById(R.id.voteManOfTheMatchImageView);
		ImageView bestGoalImageView = (ImageView) findViewById(R.id.voteBestGoalImageView);
		ImageView bestSaveImageView = (ImageView) findViewById(R.id.voteWorstPlayerImageView);
		
		// Setup drag and drop
		manOfTheMatchImageView.setOnTouchListener(this);
		bestGoalImageView.setOnTouchListener(this);
		bestSaveImageView.setOnTouchListener(this);
		
		manOfTheMatchHolder = new BadgeHolder(manOfTheMatchImageView, Badge.MAN_OF_THE_MATCH, R.drawable.man_of_the_match, R.drawable.man_of_the_match_grey);
		bestGoalHolder = new BadgeHolder(bestGoalImageView, Badge.BEST_GOAL, R.drawable.best_goal, R.drawable.best_goal_grey);
		bestSaveHolder = new BadgeHolder(bestSaveImageView, Badge.BEST_SAVE, R.drawable.worst_player, R.drawable.worst_player_grey);
		
		// While voting is open, the current user's own entry is removed from the player list; only
		// the first match is removed. A read-only screen greys out all three badges instead.
		if (!fixture.hasVoted()) {
			for (int i = 0; i < players.size(); i++) {
				if (players.get(i).getUserId() == user.getUserId()) {
					players.remove(i);
					break;
				}
			}
		} else {
			manOfTheMatchHolder.disable();
			bestGoalHolder.disable();
			bestSaveHolder.disable();
		}
	}

	@Override
	public boolean onDrag(View view, DragEvent event) {
		if (event.getAction() == DragEvent.ACTION_DROP) {
			
			VoteGridAdapter.PlayerHolder playerHolder = (VoteGridAdapter.PlayerHolder) view.getTag();
			
			playerHolder.addBadge(currentVote.getBadge());
			
			// Disabling the dropped badge greys it and stops onTouch from dragging it again.
			currentVote.disable();
			
			// Records the vote from this user's player id to the dropped-on player's id, for the
			// dragged award.
			votes.add(new Vote(fixtureId, player.getPlayerId(), playerHolder.getPlayer().getPlayerId(), currentVote.getBadge()));
			
			// After all three badges are dropped the list holds 3 votes, and the Vote button
			// appears.
			if (votes.size() == 3) {
				titlebar.setRightTextVisibility(View.VISIBLE);
			}
		}
		
		return true;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		
		// Only a press starts anything. The tag string picks the holder, and "worstplayer" maps to
		// the best-save holder. An unmatched tag leaves the previous currentVote in place.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				String tag = (String) view.getTag();
				
				if (tag.equalsIgnoreCase("manofthematch")) {
					currentVote = manOfTheMatchHolder;
				} else if (tag.equalsIgnoreCase("bestgoal")) {
					currentVote = bestGoalHolder;
				} else if (tag.equalsIgnoreCase("worstplayer")) {
					currentVote = bestSaveHolder;
				}

				// Disabled badges are already used or read-only, so they start no drag but still
				// consume the press.
				if (currentVote.isEnabled()) {
					View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
					view.startDrag(null, shadowBuilder, view, 0);
				}
				
				return true;
				
			default:
				return false;
		}
	}
	
	/**
	 * Ties a badge's award (a Badge constant) to its view and to its coloured and grey images;
	 * enabled means it can still be dragged.
	 */
	private static class BadgeHolder {
		
		private ImageView badgeImageView;
		private int badge;
		private int activeRes;
		private int inactiveRes;
		
		private boolean enabled;
		
		public BadgeHolder(ImageView badgeImageView, int badge, int activeRes, int inactiveRes) {
			this.badgeImageView = badgeImageView;
			this.badge = badge;
			this.activeRes = activeRes;
			this.inactiveRes = inactiveRes;
			
			enabled = true;
		}
		
		public boolean isEnabled() {
			return enabled;
		}
		
		public int getBadge() {
			return badge;
		}
		
		public void enable() {
			badgeImageView.setImageResource(activeRes);
			enabled = true;
		}
		
		public void disable() {
			badgeImageView.setImageResource(inactiveRes);
			enabled = false;
		}
		
		public void setImage(int resId) {
			badgeImageView.setImageResource(resId);
		}
		
		public ImageView getBadgeImageView() {
			return badgeImageView;
		}
	}
	
	/**
	 * Removes the first vote carrying this award and re-enables its badge; any award other than
	 * man of the match or best goal re-enables the best save badge.
	 */
	public void removeVote(int badge) {
		// Only the first vote with this award is removed.
		for (int i = 0; i < votes.size(); i++) {
			if (votes.get(i).getAward() == badge) {
				votes.remove(i);
				break;
			}
		}
		
		if (badge == Badge.MAN_OF_THE_MATCH) {
			manOfTheMatchHolder.enable();
		} else if (badge == Badge.BEST_GOAL) {
			bestGoalHolder.enable();
		} else {
			bestSaveHolder.enable();
		}
		
		// Fewer than three votes now remain, so the Vote button is hidden again.
		titlebar.setRightTextVisibility(View.GONE);
	}
	
	/**
	 * Replaces results with one VoteResult per stored badge. It must run before the adapter is
	 * created to be shown.
	 */
	private void setBadgeResults(ArrayList<Badge> badges) {
		results = new ArrayList<VoteResult>();
		
		for (Badge badge: badges) {
			VoteResult result = new VoteResult(badge);
			results.add(result);
		}
	}
	
	/**
	 * Same as setBadgeResults, but builds one VoteResult per stored vote.
	 */
	private void setVoteResults(ArrayList<Vote> votes) {
		results = new ArrayList<VoteResult>();
		
		for (Vote vote: votes) {
			VoteResult result = new VoteResult(vote);
			results.add(result);
		}
	}
}
