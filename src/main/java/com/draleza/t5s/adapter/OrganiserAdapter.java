/*
 * Feeds the fixture organiser screen, with one group per heading and rows for players in the
 * accepted, maybe and declined states. The constructor splits the fixture's players into three
 * lists, and getPlayers maps group positions 0, 1 and 2 to accepted, maybe and declined. Each row
 * has two buttons that move the player to the other two states. A button click sends a copy with
 * the new state to the server, and only on success moves the player between lists, saves it
 * locally and updates the activity's teams before redrawing. Owner rows get a swipe listener and
 * other rows open the player's profile. Players without a stored user record trigger one fetch per
 * user id, and the list redraws when the record arrives.
 */
package com.draleza.t5s.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.draleza.t5lib.JSON;
import com.draleza.t5lib.Toasty;
import com.draleza.t5lib.core.Fixture;
import com.draleza.t5lib.core.Player;
import com.draleza.t5lib.core.User;
import com.draleza.t5lib.db.DBHelper;
import com.draleza.t5lib.net.ServerResponse;
import com.draleza.t5lib.net.T5RestClient;
import com.draleza.t5s.App;
import com.draleza.t5s.R;
import com.draleza.t5s.activity.OrganiserActivity;
import com.draleza.t5s.activity.ViewProfileActivity;
import com.draleza.t5s.ui.ButtonGroup;
import com.draleza.t5s.ui.ImageViewHolder;
import com.draleza.t5s.util.CircularImageView;
import com.draleza.t5s.util.ImageLoader;
import com.draleza.t5s.util.SwipeDetector;
import com.draleza.t5s.util.SwipeTouchListener;

import java.util.ArrayList;
import java.util.HashSet;

public class OrganiserAdapter extends BaseExpandableListAdapter {

	private OrganiserActivity context;
	private DBHelper dbHelper;

	private Fixture fixture;

	/**
	 * These lists are filled in the constructor and afterwards change only when updatePlayer moves
	 * a player.
	 */
	private ArrayList<Player> acceptedPlayers;
	private ArrayList<Player> declinedPlayers;
	private ArrayList<Player> maybePlayers;

	/**
	 * Holds user ids with a fetch in flight, so redrawing rows does not send repeated requests.
	 */
	private HashSet<Long> userQueue;

	// Swipe detection on player rows (owner only)
	private SwipeDetector swipeDetector;
	/**
	 * Created only for owners and left null otherwise.
	 */
	private SwipeTouchListener swipeListener;

	// Used to display profile images
	private ImageLoader imageLoader;
	private int grey;

	// Player list headings
	private String[] headings;

	/**
	 * Owners get swipe rows and an editable team checkbox. Others get a profile click and a
	 * disabled checkbox.
	 */
	private boolean isOwner;

	// Whether to show the team switches on player rows
	private boolean showTeamSwitches;

	public OrganiserAdapter(OrganiserActivity context, String[] headings, Fixture fixture, boolean isOwner) {
		this.context = context;
		this.headings = headings;
		this.fixture = fixture;
		this.isOwner = isOwner;
		this.dbHelper = App.getInstance().getDBHelper();
		this.userQueue = new HashSet<Long>();
		this.imageLoader = new ImageLoader(context);
		this.grey = context.getResources().getColor(R.color.dark_grey);

		// If we are the owner, set up the swipe detector for swipe events
		if( isOwner ) {
			swipeDetector = new SwipeDetector(context);
			// The third argument is -180 scaled by the display density, for example -360 at
			// density 2.0.
			swipeListener = new SwipeTouchListener(context, swipeDetector, -180.0f * com.draleza.t5s.util.System.metrics.density);
		}

		ArrayList<Player> players = fixture.getPlayers();

		acceptedPlayers = new ArrayList<Player>();
		declinedPlayers = new ArrayList<Player>();
		maybePlayers = new ArrayList<Player>();

		// Split up players according to their state
		for(Player player : players) {
			// Any other state is left out of all lists.
			switch( player.getState() ) {
				case Player.ACCEPTED:
					acceptedPlayers.add(player);
					break;
				case Player.DECLINED:
					declinedPlayers.add(player);
					break;
				case Player.MAYBE:
					maybePlayers.add(player);
					break;
				default:
					break;
			}
		}

		// Team switches are shown only when the first accepted player already has a team; an empty
		// accepted list means no switches.
		if( acceptedPlayers.size() > 0 ) {
			// Whether switches are shown depends only on the first accepted player's team.
			if( acceptedPlayers.get(0).getTeam() == Player.NO_TEAM ) {
				showTeamSwitches = false;
			} else {
				showTeamSwitches = true;
			}
		} else {
			showTeamSwitches = false;
		}
	}

	private Player getPlayer(int groupPosition, int childPosition) {
		return getPlayers(groupPosition).get(childPosition);
	}

	/**
	 * The group order 0 accepted, 1 maybe, 2 declined must match getChildrenCount and the
	 * headings. Any other position returns null.
	 */
	private ArrayList<Player> getPlayers(int group) {
		ArrayList<Player> playersList = null;

		switch (group) {
			case 0:
				playersList = acceptedPlayers;
				break;
			case 1:
				playersList = maybePlayers;
				break;
			case 2:
				playersList = declinedPlayers;
				break;
		}

		return playersList;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getPlayer(groupPosition, childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return getPlayer(groupPosition, childPosition).getDbId();
	}

	@Override
	public View getChildView(int group, final int child, boolean isLastChild, View convertView, ViewGroup parent) {

		ImageViewHolder holder = null;

		// Layout inflation
		if( convertView == null ) {
			convertView = View.inflate(context, R.layout.activity_organiser_slide_view, null);
		} else {
			// A recycled row keeps its ImageViewHolder in its tag, and that holder is reused for
			// the image load.
			holder = (ImageViewHolder) convertView.getTag();
		}

		CheckBox teamCheckBox;

		// Player view
		View playerView = convertView.findViewById(R.id.organiserPlayerView);

		Player player = getPlayer(group, child);
		// The player is stored on the row view so playerClickListener can read it.
		playerView.setTag(player);

		// Team selection checkbox
		teamCheckBox = (CheckBox) convertView.findViewById(R.id.organiserCheckBox);

		// Only accepted rows show the switch. Checked means the red team and unchecked means blue,
		// as held by the activity.
		if( group == 0 && showTeamSwitches ) {
			teamCheckBox.setVisibility(View.VISIBLE);

			// Attach checkbox to team
			if( context.getTeam(player) == Player.TEAM_RED ) {
				teamCheckBox.setChecked(true);
			} else {
				teamCheckBox.setChecked(false);
			}

			if( isOwner ) {
				teamCheckBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if( ( (CheckBox) view).isChecked() ) {
							context.addPlayerToTeam(player, Player.TEAM_RED);
						} else {
							context.addPlayerToTeam(player, Player.TEAM_BLUE);
						}
					}
				});
			} else {
				teamCheckBox.setEnabled(false);
			}
		} else {
			teamCheckBox.setVisibility(View.GONE);
		}

		// The stored user's name and nickname take precedence over the player's own fields.
		User user = dbHelper.getUser(player.getUserId());

		// Set the player name
		TextView tv = (TextView) convertView.findViewById(R.id.playerNameTextView);

		if( user != null ) {
			tv.setText(user.getFirstName() + " " + user.getLastName());
		} else {
			tv.setText(player.getFirstName() + " " + player.getLastName());
		}

		// Set the player nick name
		tv = (TextView) convertView.findViewById(R.id.playerNicknameTextView);

		String nickname;

		if( user != null ) {
			nickname = user.getNickName();
		} else {
			nickname = player.getNickName();
		}

		// An empty nickname is shown as "--".
		if( nickname.length() > 0 ) {
			tv.setText(nickname);
		} else {
			tv.setText("--");
		}

		// Set the user profile picture
		ImageView imageView = (ImageView) convertView.findViewById(R.id.playerPicImageView);
		// The placeholder is reset on every bind, because a recycled row may still show another
		// player's picture.
		imageView.setImageResource(R.drawable.empty_pic);
		((CircularImageView) imageView).setBorderWidth(1);
		((CircularImageView) imageView).setBorderColor(grey);

		if( holder == null ) {
			holder = new ImageViewHolder(imageView, R.drawable.empty_pic2, 0, 0);
			convertView.setTag(holder);
		}

		// With a stored user the avatar is loaded. For a linked user that is not stored yet, a
		// fetch starts, and its notifyDataSetChanged redraws this row with the user.
		if( user != null ) {
			String url = user.getAvatarUrl();
			imageLoader.DisplayImage(url, holder);
		} else {
			if( player.getUserId() > 0 ) {
				getUser(player.getUserId());
			}
		}

		// Swipe event detection
		if( isOwner ) {
			playerView.setOnTouchListener(swipeListener);
		} else {
			playerView.setOnClickListener(playerClickListener);
		}

		ViewGroup buttonView = (ViewGroup) convertView.findViewById(R.id.organiserButtonView);

		ButtonGroup buttonGroup = new ButtonGroup(buttonView, 2);
		// The group is captured at draw time; updatePlayer takes this player object out of that
		// group's list when the server replies, wherever it stands in the list by then.
		buttonGroup.setTag(new Holder(player, playerView, group, child));

		Resources res = context.getResources();

		// Each group's buttons offer the two states the player is not in: accepted rows get
		// DECLINE and MAYBE, maybe rows ACCEPT and DECLINE, and declined rows ACCEPT and MAYBE.
		if( group == 0 ) {
			buttonGroup.setButtonProperties(new String[]{"DECLINE", "MAYBE"}, new String[]{res.getString(R.color.red), res.getString(R.color.grey)});
			buttonGroup.setListeners(declinedListener, maybeListener);
		} else if( group == 1 ) {
			buttonGroup.setButtonProperties(new String[]{"ACCEPT", "DECLINE"}, new String[]{res.getString(R.color.green), res.getString(R.color.red)});
			buttonGroup.setListeners(acceptListener, declinedListener);
		} else {
			buttonGroup.setButtonProperties(new String[]{"ACCEPT", "MAYBE"}, new String[]{res.getString(R.color.green), res.getString(R.color.grey)});
			buttonGroup.setListeners(acceptListener, maybeListener);
		}

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A group position outside 0 to 2 reports no children.
		int count = 0;

		switch (groupPosition) {
			case 0:
				count = acceptedPlayers.size();
				break;
			case 1:
				count = maybePlayers.size();
				break;
			case 2:
				count = declinedPlayers.size();
				break;
		}

		return count;
	}

	private View.OnClickListener playerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Player player = (Player) view.getTag();

			// Only players linked to a user id above zero have a profile to open.
			if( player.getUserId() > 0 ) {
				Intent intent = new Intent(context, ViewProfileActivity.class);
				intent.putExtra("userId", player.getUserId());
				context.startActivity(intent);
			} else {
				Toasty.show(context, "No profile associated with this user");
			}
		}
	};

	@Override
	public Object getGroup(int groupPosition) { return headings[groupPosition]; }

	@Override
	public int getGroupCount() { return headings.length; }

	/**
	 * Group ids are the headings' hash codes.
	 */
	@Override
	public long getGroupId(int groupPosition) { return headings[groupPosition].hashCode(); }

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if( convertView == null ) {
			convertView = View.inflate(context, R.layout.activity_organiser_group_item, null);
		}

		TextView tv = (TextView) convertView.findViewById(R.id.organiserGroupItemTextView);
		tv.setText(headings[groupPosition]);

		ImageView imageView = (ImageView) convertView.findViewById(R.id.organiserGroupItemImageView);

		if( isExpanded ) {
			imageView.setImageResource(R.drawable.ic_up_arrow);
		} else {
			imageView.setImageResource(R.drawable.ic_down_arrow);
		}

		return convertView;
	}

	@Override
	public boolean hasStableIds() { return true; }

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) { return true; }

	/**
	 * Clears the activity's teams, vibrates for 500 ms, then puts each accepted player on a random
	 * team. If addPlayerToTeam returns false for that team, the other team is tried. Switches are
	 * then shown and the list is redrawn.
	 */
	public void setRandomTeams() {
		context.clearTeams();

		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

		vibrator.vibrate(500);

		for(Player player : acceptedPlayers) {
			// Rounding Math.random gives 0 or 1 with roughly equal chance.
			if( (int) Math.round(Math.random()) == 0 ) {
				if( !context.addPlayerToTeam(player, Player.TEAM_RED) ) {
					context.addPlayerToTeam(player, Player.TEAM_BLUE);
				}
			} else {
				if( !context.addPlayerToTeam(player, Player.TEAM_BLUE) ) {
					context.addPlayerToTeam(player, Player.TEAM_RED);
				}
			}
		}

		showTeamSwitches = true;

		notifyDataSetChanged();
	}

	/**
	 * Per-row snapshot for the button listeners: the player, the row view to slide back, and the
	 * row's positions at draw time.
	 */
	private class Holder {
		Player player;
		View view;
		int groupPos;
		int childPos;

		public Holder(Player player, View view, int groupPos, int childPos) {
			this.player = player;
			this.view = view;
			this.groupPos = groupPos;
			this.childPos = childPos;
		}
	}

	private View.OnClickListener acceptListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			updatePlayer((Holder) v.getTag(), Player.ACCEPTED);
		}
	};

	private View.OnClickListener maybeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			updatePlayer((Holder) v.getTag(), Player.MAYBE);
		}
	};

	private View.OnClickListener declinedListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			updatePlayer((Holder) v.getTag(), Player.DECLINED);
		}
	};

	/**
	 * Slides the row back and sends a copy carrying the new state. The displayed player keeps its
	 * old state until the server confirms.
	 */
	private void updatePlayer(final Holder holder, final int newState) {
		// Return the layout to its original form
		swipeListener.slideIn(holder.view, 250);

		// Update the players state on the fixture
		Player p = new Player();

		// The copy is built from the player's JSON values, so setting its state leaves the
		// original alone.
		p.loadValues(holder.player.getJSONValues());

		p.setState(newState);

		T5RestClient.updateFixturePlayer(p, new ServerResponse() {
			@Override
			public void onSuccess(JSON res) {

				Player p = holder.player;

				Toasty.show(context, "Player status updated");

				// Only on success is the new state applied to the displayed player and saved
				// locally.
				p.setState(newState);

				dbHelper.updatePlayer(p);

				// On accept, the player moves to the accepted list and is re-added to the activity
				// under their stored team. On decline or maybe, the player is first removed from
				// the activity, then moved to the matching list.
				switch (newState) {
					case Player.ACCEPTED:
						// Remove the player from their own list and add them to the accepted list
						getPlayers(holder.groupPos).remove(p);
						acceptedPlayers.add(p);
						// Re-add player to team
						context.addPlayerToTeam(p, p.getTeam());
						break;
					case Player.DECLINED:
					case Player.MAYBE:
						// Remove player from the context list
						context.removePlayer(p);

						if( newState == Player.DECLINED ) {
							// Remove the player and add him to the declined list
							getPlayers(holder.groupPos).remove(p);
							declinedPlayers.add(p);

						} else {
							// Remove the player from his own list and add him to the maybe list
							getPlayers(holder.groupPos).remove(p);
							maybePlayers.add(p);
						}

						break;
				}

				notifyDataSetChanged();
			}

			@Override
			public void onFailure(int statusCode, JSON res) {

				// On failure the response is logged and the lists stay unchanged.
				Log.wtf("Update failure", res.getObject().toString());

				Toasty.show(context, "Player status could not be updated");
			}
		});
	}

	/**
	 * Skips ids already being fetched. The id leaves the queue on both success and failure, so a
	 * later redraw can retry after a failure.
	 */
	private void getUser(final long userId) {

		if( !userQueue.contains(userId) ) {

			userQueue.add(userId);

			T5RestClient.getUser(userId, new ServerResponse() {
				@Override
				public void onSuccess(JSON res) {

					User newUser = new User();
					newUser.loadValues(res);

					// If updating finds no existing record, the user is saved as a new one.
					if( !dbHelper.updateUser(newUser) ) {
						dbHelper.saveUser(newUser);
					}

					userQueue.remove(userId);

					notifyDataSetChanged();
				}

				@Override
				public void onFailure(int statusCode, JSON res) {
					userQueue.remove(userId);
					return;
				}
			});
		}
	}
}
