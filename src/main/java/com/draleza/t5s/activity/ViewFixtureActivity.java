/*
 * Shows one of the current user's fixtures, chosen by the "fixtureId" extra, and lets the user
 * answer, join, edit, invite or manage players, or open the ratings. onCreate only finds the
 * fixture and binds views; refreshViews, run from onResume and after each change, fills in the
 * counts and text and picks one of three layouts by fixture type. Answers go through
 * updatePlayerStatus and joining goes through addPlayerToFixture; both call the server first and
 * then change local state. While started, the activity is registered with T5Sync, and
 * onSyncComplete reloads the fixture and the user's player from the user object. When an edit
 * returns, the fixture is reloaded or the activity closes, depending on the result code.
 */
package com.draleza.t5s.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.draleza.t5lib.JSON;
import com.draleza.t5lib.Time;
import com.draleza.t5lib.Toasty;
import com.draleza.t5lib.core.Fixture;
import com.draleza.t5lib.core.Player;
import com.draleza.t5lib.core.User;
import com.draleza.t5lib.db.DBHelper;
import com.draleza.t5lib.net.ServerResponse;
import com.draleza.t5lib.net.T5RestClient;
import com.draleza.t5s.App;
import com.draleza.t5s.R;
import com.draleza.t5s.ui.Titlebar;
import com.draleza.t5s.util.Sms;
import com.draleza.t5s.util.SmsSentListener;
import com.draleza.t5s.util.SyncCallback;
import com.draleza.t5s.util.T5Sync;

import java.util.ArrayList;
import java.util.Date;

public class ViewFixtureActivity extends Activity implements SyncCallback{

	/**
	 * Heading colours: green for accepted, grey for maybe, red for declined and the other
	 * headings. They are loaded at the end of onCreate, before onResume first uses them.
	 */
	private int green, red, grey;

	private DBHelper dbHelper;
	private Fixture fixture;
	private User user;
	private long fixtureId;
	private Titlebar titlebar;
	private SmsManager sms;
	private Player player;
	private String SENT = "SMS_SENT";
	private TextView acceptedTextView, declinedTextView, maybeTextView,
			responseTextView;
	private TextView fixtureNameTextView;
	private TextView locationTextView;
	private TextView timeTextView;
	private ImageView downArrow, rateMateTickImageView;
	private View yesNoView,resendSmsView, responseView, managerActionView, inviteMorePlayersView;
	private Button inviteButton;
	private boolean isOwner = false;
	/**
	 * EDIT_FIXTURE is the request code sent to CreateFixtureActivity; FIXTURE_UPDATED and
	 * FIXTURE_CANCELLED are the result codes checked in onActivityResult.
	 */
	public static int EDIT_FIXTURE = 0;
	public static int FIXTURE_UPDATED = 1;
	public static int FIXTURE_CANCELLED = 2;
	/**
	 * The state last shown in the heading, set by setResponseHeading; a failed update rolls the
	 * player back to it. It is 0 until a heading is set.
	 */
	private int currentStatus;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_fixture);
		App.getInstance().sendScreenView("View Fixture");

		dbHelper = App.getInstance().getDBHelper();
		user = App.getInstance().getCurrentUser();


		// An id of 0 is taken to mean the extra was absent.
		fixtureId = getIntent().getLongExtra("fixtureId", 0);
		if(fixtureId == 0){
			finish();
		}

		Log.wtf("Fixture", fixtureId+"");
		// The fixture is looked up among the current user's fixtures; when it is not found, the
		// exception message carries the id.
		fixture = user.getFixtureWithId(fixtureId);
		if(fixture == null){
			throw new RuntimeException("ViewFixtureActivity. Fixture null crash. Fixid " + fixtureId);
		}

		// The user's own entry, matched by phone number. Null means the user is not in the
		// fixture, which leads to the "JOIN FIXTURE" heading and the join dialog.
		player = fixture.getPlayerByNumber(user.getPhoneNumber());

		String fixtureDate = Time.format(fixture.getStartDate(), Time.datePattern);

		titlebar = new Titlebar(this, findViewById(R.id.viewFixtureTitlebar), fixtureDate, 5, 5);
		
		if(fixture.getUserId() == user.getUserId()){
			isOwner = true;
		}
		
		if(isOwner){

			// The owner can edit an upcoming fixture or one that is currently being played.
			if (fixture.getType() == Fixture.UPCOMING || isInSession()) {
				titlebar.setRightTextVisibility(View.VISIBLE);
				titlebar.setRightText("Edit");
				titlebar.setRightClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						App.getInstance().sendEvent(R.string.category_fixtures, R.string.action_clicked, "Edit Fixture Clicked");

						Intent intent = new Intent(ViewFixtureActivity.this, CreateFixtureActivity.class);
						intent.putExtra("fixtureId", fixture.getFixtureId());

						// The result of the edit screen is handled in onActivityResult.
						startActivityForResult(intent, EDIT_FIXTURE);
					}
				});
			}
		}
		acceptedTextView = (TextView) findViewById(R.id.viewFixtureAcceptedTextView);
		maybeTextView = (TextView) findViewById(R.id.viewFixtureMaybeTextView);
		declinedTextView = (TextView) findViewById(R.id.viewFixtureDeclinedTextView);

		responseTextView = (TextView) findViewById(R.id.viewFixtureResponseTextView); 
		responseView = findViewById(R.id.viewFixtureResponseView);
		
		resendSmsView = findViewById(R.id.viewFixtureResendSmsView);
		
		resendSmsView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Null is passed because resendSmsClicked does not read its View.
				resendSmsClicked(null);
			}
		});
		

		inviteMorePlayersView = findViewById(R.id.viewFixtureInviteMorePlayersView);
		managerActionView = findViewById(R.id.viewFixtureManagerActionView);
		yesNoView = findViewById(R.id.viewFixtureYesNoView);
		rateMateTickImageView = (ImageView)findViewById(R.id.viewFixtureRateMateTickImageView);

		fixtureNameTextView = (TextView) findViewById(R.id.viewFixtureNameTextView);
		
		timeTextView = (TextView) findViewById(R.id.viewFixtureStartTimeTextView);
		locationTextView = (TextView) findViewById(R.id.viewFixtureLocationTextView);

		inviteButton = (Button) findViewById(R.id.viewFixtureInvitePlayersButton);
		downArrow = (ImageView) findViewById(R.id.viewFixtureDownArrowImageView);

		red = getResources().getColor(R.color.red);
		green = getResources().getColor(R.color.green);
		grey = getResources().getColor(R.color.dark_grey);
	}

	private boolean isInSession(){
		Date now = Time.getTime();
		// Both comparisons are strict, so the exact start or end instant counts as not in session.
		return fixture.getStartDate().before(now) && fixture.getEndDate().after(now);
	}

	/**
	 * Non-members see a red "JOIN FIXTURE"; members get the heading for their state. For an owner,
	 * the manager actions stay hidden when the fixture has no players, or only one player who is
	 * the owner; for example, 3 players show them and hide the invite button. Other users never
	 * see either.
	 */
	private void setUpcomingView(){
		responseTextView.setTextColor(red);

		if(player == null){
			responseTextView.setText("JOIN FIXTURE");
		}
		else{
			setResponseHeading(player.getState());
		}

		downArrow.setVisibility(View.VISIBLE);
		yesNoView.setVisibility(View.VISIBLE);

		if (isOwner) {
			int playerCount = fixture.getPlayerCount();
			if (playerCount == 0 || (playerCount == 1 && player != null)) {
				managerActionView.setVisibility(View.GONE);
			} else {
				managerActionView.setVisibility(View.VISIBLE);
				inviteButton.setVisibility(View.GONE);
			}
		} else {
			setVisibility(View.GONE, inviteButton, managerActionView);
		}
	}

	public void yesClicked(View v){
		updatePlayerStatus(Player.ACCEPTED);
	}

	public void noClicked(View v){
		updatePlayerStatus(Player.DECLINED);
	}

	/**
	 * Any click listener on the response view is removed, so the cancelled heading cannot be
	 * tapped.
	 */
	private void setCancelledView(){
		responseTextView.setTextColor(red);
		responseTextView.setText("CANCELLED");
		responseView.setOnClickListener(null);

		setVisibility(View.GONE,downArrow, yesNoView, inviteButton, managerActionView);
	}

	/**
	 * The heading opens VoteActivity. If the user has voted, the tick shows and the heading stays
	 * "PLAYER RATINGS". Otherwise the tick is hidden: between start and end the heading reads
	 * "PLAYING..." and cannot be tapped, and after that it reads "RATE YOUR MATES".
	 */
	private void setPreviousView(){
		responseTextView.setTextColor(red);
		responseTextView.setText("PLAYER RATINGS");
		responseView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ViewFixtureActivity.this, VoteActivity.class);
				intent.putExtra("fixtureId", fixture.getFixtureId());
				startActivity(intent);
			}
		});

		if(fixture.hasVoted()){
			setVisibility(View.VISIBLE, rateMateTickImageView);
		}

		if(!fixture.hasVoted()){
			setVisibility(View.GONE, rateMateTickImageView);

			Date now = Time.getTime();
			if(now.after(fixture.getStartDate()) && now.before(fixture.getEndDate())){
				responseTextView.setText("PLAYING...");
				responseView.setOnClickListener(null);
			}
			else{
				responseTextView.setText("RATE YOUR MATES");
			}
		}

		setVisibility(View.GONE, downArrow, yesNoView, inviteButton, managerActionView);
	}

	private void refreshViews(){

		// recount runs before the three counts are read. updatePlayerStatus and addPlayerToFixture
		// change player states or the player list before they call this method.
		fixture.recount();	
		
		acceptedTextView.setText(Integer.toString(fixture.getAcceptedCount()));
		maybeTextView.setText(Integer.toString(fixture.getMaybeCount()));
		declinedTextView.setText(Integer.toString(fixture.getDeclinedCount()));

		fixtureNameTextView.setText(fixture.getName().toUpperCase());
		// The date of the start, two spaces, then the start and end times joined by " - ". The
		// date of the end is not shown.
		timeTextView.setText(Time.format(fixture.getStartDate(), Time.datePattern) + "  "+ Time.format(fixture.getStartDate(), Time.timePattern) + " - "+ Time.format(fixture.getEndDate(), Time.timePattern));
		locationTextView.setText(fixture.getVenueName());

		// A type other than these three leaves the state-specific views as they were.
		switch(fixture.getType()){
		case Fixture.UPCOMING:{
			setUpcomingView();
		}break;
		case Fixture.PREVIOUS:{
			setPreviousView();
		}break;
		case Fixture.CANCELLED:{
			setCancelledView();
		}break;
		}
	}

	/**
	 * Does nothing for a cancelled fixture. A non-member is offered the join dialog; a member gets
	 * a dialog whose three buttons share one listener.
	 */
	public void responseViewClicked(View v){
		if(!fixture.isCancelled()){
			if(player == null){//the player is not in the fixture
				//add the player

				addPlayerToFixture();

			}
			else{//change player status

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				final View layout = View.inflate(this, R.layout.dialog_response_view, null);
				builder.setView(layout);

				final AlertDialog dialog = builder.create();
				dialog.setCancelable(true);

				View.OnClickListener clickListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Each dialog button carries its new state as its tag string, parsed here
						// as ACCEPTED, DECLINED or MAYBE.
						int newStatus = Integer.parseInt(v.getTag().toString());
						updatePlayerStatus(newStatus);

						dialog.dismiss();

					}
				};

				layout.findViewById(R.id.dialogResponseAcceptButton).setOnClickListener(clickListener);
				layout.findViewById(R.id.dialogResponseDeclineButton).setOnClickListener(clickListener);
				layout.findViewById(R.id.dialogResponseMaybeButton).setOnClickListener(clickListener);

				dialog.show();
			}
		}
	}

	/**
	 * An unknown state leaves the text and colour unchanged, but it is still stored in
	 * currentStatus.
	 */
	public void setResponseHeading(int state){

		switch(state){
		case Player.ACCEPTED:
			responseTextView.setText("ACCEPTED");
			responseTextView.setTextColor(green);
			break;
		case Player.DECLINED:
			responseTextView.setText("DECLINED");
			responseTextView.setTextColor(red);
			break;
		case Player.MAYBE:
			responseTextView.setText("MAYBE");
			responseTextView.setTextColor(grey);
			break;
		}
		currentStatus = state;
	}

	/**
	 * The state is set on the player before the request so the request carries it; on failure it
	 * is rolled back to currentStatus. Anything other than ACCEPTED or DECLINED is reported as
	 * "Maybe".
	 */
	private void updatePlayerStatus(final int newStatus){
		String status = "Maybe";
		if(newStatus == Player.ACCEPTED){
			status = "Accepted";
		}
		else if(newStatus == Player.DECLINED){
			status = "Declined";
		}
		App.getInstance().sendEvent(R.string.category_fixtures, R.string.action_clicked,  status + " Clicked");

		if(player == null){//the user is not in the fixture: offered to join, as in responseViewClicked
			addPlayerToFixture();
			return;
		}
		player.setState(newStatus);

		Toasty.show(this, "Updating player status. Please wait...");

		T5RestClient.updateFixturePlayer(player, new ServerResponse() {

			@Override
			public void onSuccess(JSON json) {
				Toasty.show(ViewFixtureActivity.this, "Player status has been updated");
				setResponseHeading(newStatus);
				currentStatus = newStatus;
				// The local database is written only after the server has accepted the new state.
				dbHelper.updatePlayer(player);
				refreshViews();
			}

			@Override
			public void onFailure(int statusCode, JSON json) {
				Toasty.show(ViewFixtureActivity.this, "Player status was not updated. Try setting it again.");
				// The player object was changed before the request, so it has to be restored here
				// as well as the heading.
				player.setState(currentStatus);
				setResponseHeading(currentStatus);
			}
		});
	}

	/**
	 * The server request is sent only after the user confirms with Yes. On success, the player
	 * built from the response JSON is marked maybe, added to the fixture, saved locally and stored
	 * in the player field, so later taps open the answer dialog instead of this one.
	 */
	private void addPlayerToFixture(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("T5")
		.setMessage("Add yourself to this fixture?")
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				T5RestClient.createFixturePlayer(user.toPlayer(fixtureId), fixtureId, new ServerResponse() {

					@Override
					public void onSuccess(JSON json) {
						// This local user and the local player below shadow the fields of the same
						// names; the player field is assigned explicitly.
						User user = App.getInstance().getCurrentUser();

						Player player = new Player();
						player.loadValues(json);
						player.setUserId(user.getUserId());
						player.setFixtureId(fixtureId);
						// A newly joined player starts as maybe.
						player.setState(Player.MAYBE);
						fixture.addPlayer(player);
						dbHelper.savePlayer(player);
						ViewFixtureActivity.this.player = player;
						refreshViews();

						Toasty.show(ViewFixtureActivity.this, "You have been added to this fixture");
					}

					@Override
					public void onFailure(int statusCode, JSON json) {
						Toasty.show(ViewFixtureActivity.this, "Failed to add you to this fixture. Please try again.");
					}
				});
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public void invitePlayersClicked(View v) {
		App.getInstance().sendEvent(R.string.category_fixtures, R.string.action_clicked, "Invite Players Clicked");
		
		Intent intent = new Intent(this, InvitePlayersActivity.class);
		intent.putExtra("fixtureId", fixture.getFixtureId());
		startActivity(intent);
	}

	public void playerCountViewClicked(View v) {
		App.getInstance().sendEvent(R.string.category_fixtures, R.string.action_clicked, "Manage Players Clicked");
		
		Intent intent = new Intent(this, OrganiserActivity.class);
		// This passes the fixtureId field, while the invite and edit screens pass
		// fixture.getFixtureId().
		intent.putExtra("fixtureId", fixtureId);
		startActivity(intent);
	}

	/**
	 * The counts are those from the last recount. For example, with 10 accepted out of a maximum
	 * of 10 the fixture is reported full. When nobody is at maybe there is no one to re-invite.
	 * Otherwise ResendInvitesActivity opens.
	 */
	public void resendSmsClicked(View v){
		if(fixture.getAcceptedCount() == fixture.getMaxPlayers()){
			Toasty.show(this, "Fixture already full");
		}
		else if(fixture.getMaybeCount() == 0){
			Toasty.show(this, "No players to send invites to");
		}
		else{
			Intent intent = new Intent(this, ResendInvitesActivity.class);
			intent.putExtra("fixtureId", fixture.getFixtureId());
			startActivity(intent);
		}
	}

	/**
	 * Texts every player still at maybe; the toast reports sent out of total, e.g. 5
	 * numbers with 2 failures gives "3/5".
	 */
	private void resendInvites(){

		final ArrayList<String> numbers = new ArrayList<String>();

		for(Player player : fixture.getPlayers()){
			if(player.getState() == Player.MAYBE){
				numbers.add(player.getPhoneNumber());
			}
		}
		
		Sms.getInstance().send(this, "Want a game of football? http://www.fixtures.example/f/"+fixtureId, numbers, new SmsSentListener() {
			
			@Override
			public void onSmsSent(ArrayList<String> failedNumbers) {
				if(failedNumbers.size() == 0){
					Toasty.show(ViewFixtureActivity.this, "Invites sent");
				}else{
					Toasty.show(ViewFixtureActivity.this, numbers.size()-failedNumbers.size() +"/"+numbers.size() + "Invites sent");
				}
			}
		});
	}
	
	@Override
	public void onResume(){
		super.onResume();
		refreshViews();
	}
	
	@Override
	public void onStart(){
		super.onStart();
		// The callback is added before a fetch may start, so onSyncComplete can reach this screen;
		// onStop removes it, so no refresh runs while the screen is stopped.
		T5Sync.addCallback(this);
		// A fetch is asked for only for a fixture that is not cancelled and has no badges stored
		// locally.
		if(!fixture.isCancelled() && dbHelper.getBadges(fixtureId).size() == 0){
			T5Sync.fetchFixture(this, fixtureId);
		}	
	}
	
	@Override
	public void onStop(){
		super.onStop();
		T5Sync.removeCallback(this);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		if(requestCode == EDIT_FIXTURE){
			if(resultCode == FIXTURE_UPDATED){
				// Only the fixture is reloaded here; the views are refreshed by onResume, which
				// follows the result.
				fixture = user.getFixtureWithId(fixtureId);
			}
			else if(resultCode == FIXTURE_CANCELLED){
				finish();
			}
		}
	}

	@Override
	public void onSyncComplete(boolean success) {
		if(success){
			
			// A failed sync changes nothing. After a good one, a fixture that is no longer among
			// the user's closes the screen; otherwise the player is matched again, since the sync
			// may have changed the player list.
			fixture = user.getFixtureWithId(fixtureId);
			if(fixture != null){
				player = fixture.getPlayerByNumber(user.getPhoneNumber());
				refreshViews();
			}
			else{
				finish();
			}
		}
		
	}
	
	/**
	 * Applies one visibility to each view given, in order.
	 */
	private void setVisibility(int visibility, View ... views){
		for(View view : views){
			view.setVisibility(visibility);
		}
	}
}
