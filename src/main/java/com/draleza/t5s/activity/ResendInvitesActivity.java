package com.draleza.t5s.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.draleza.t5lib.Time;
import com.draleza.t5lib.Toasty;
import com.draleza.t5lib.core.Fixture;
import com.draleza.t5lib.core.Player;
import com.draleza.t5lib.core.User;
import com.draleza.t5lib.db.DBHelper;
import com.draleza.t5s.App;
import com.draleza.t5s.R;
import com.draleza.t5s.adapter.ResendInvitesAdapter;
import com.draleza.t5s.ui.Titlebar;
import com.draleza.t5s.util.Sms;
import com.draleza.t5s.util.SmsSentListener;

import java.util.ArrayList;

/**
 * This activity displays all players registered for a fixture. Users may
 * select players to resend invites to and send via SMS
 */
public class ResendInvitesActivity extends Activity
{
	/** The adapter used to populate UI elements with data. Adapters act as a bridge
	 * between UI components and the data that backs them up */
    private ResendInvitesAdapter resendAdapter;
    
    /** The currently displayed fixture */
    private Fixture fixture;
    
    /** The Titlebar of the current activity */
    private Titlebar titlebar;
    
    /** The TextView that tells the user how many invites they have left */
    private TextView invitesLeftTextView;
    
    /** The currently logged in user */
    private User user;
    
    private SmsManager sms;
    
    /** Reference to the T5s database */
    private DBHelper dbHelper;
    
    private long fixtureId;
    
    private ArrayList<Player> players;
    private ArrayList<Player> selectedPlayers;
	
    /** Generic progress dialog used to indicate that something is being loaded */
    protected ProgressDialog progressDialog;
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resend_invites);
		App.getInstance().sendScreenView("Resend Invites");
		
		dbHelper = App.getInstance().getDBHelper();
		user = App.getInstance().getCurrentUser();
		sms = SmsManager.getDefault();
		
		// A missing extra gives id 0.
		fixtureId = getIntent().getLongExtra("fixtureId", 0);
		fixture = user.getFixtureWithId(fixtureId);
		// Create the titlebar
		titlebar = new Titlebar(this, findViewById(R.id.resendInvitesTitlebar), "Resend Invites", 5, 2);
		// The Send action lives in the titlebar rather than a separate button.
		titlebar.setRightText("Send");
		// Get the lineup for this fixture
		ArrayList<Player> players = fixture.getPlayers(Player.MAYBE);
		resendAdapter = new ResendInvitesAdapter(this, players);
        ListView lv = (ListView) findViewById(R.id.resendInvitesListView);
        lv.setAdapter(resendAdapter);
        
        titlebar.setRightClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				App.getInstance().sendEvent(R.string.category_fixtures, R.string.action_clicked, "Resend Invites Clicked");
				selectedPlayers = resendAdapter.getSelectedPlayers();
				if (selectedPlayers.size() != 0)
				{
					// Format date to 'yyyy-MM-dd HH:mm:ss'
					String[] date = Time.format(fixture.getStartDate(), Time.serverPattern).split("T");
					String time = date[0] + " " + date[1];
					String msg = "Want a game of football at " + fixture.getVenueName() + 
							" on " + time + "? http://www.football-invite.example/f/" + fixture.getFixtureId();
					ArrayList<String> numbers = new ArrayList<String>();
					for (Player p:selectedPlayers)
						numbers.add(p.getPhoneNumber());
					Sms.getInstance().send(ResendInvitesActivity.this, msg, numbers, new SmsSentListener() {
						@Override
						public void onSmsSent(ArrayList<String> failedNumbers) {
							// On full success the screen closes; otherwise it stays open for a
							// retry.
							if (failedNumbers.size() == 0) {
								Toasty.show(ResendInvitesActivity.this, "Invites sent");
								finish();
							} else {
								Toasty.show(ResendInvitesActivity.this, "Failed to send " +
										failedNumbers.size() + " invite" +
										(failedNumbers.size() > 1 ? "s" : ""));
								// Only players whose numbers failed stay selected. The index steps
								// back after a removal because later entries shift down by one.
								for (int i = 0; i < selectedPlayers.size(); i++) {
									Player p = selectedPlayers.get(i);
									if (!failedNumbers.contains(p.getPhoneNumber())) {
										selectedPlayers.remove(p);
										i--;
									}
								}
								resendAdapter.notifyDataSetChanged();
							}
						}
					});
				}
				else
					Toasty.show(ResendInvitesActivity.this, "No players selected");
			}
        });
	}
}
