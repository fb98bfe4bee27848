/*
 * Binds fixtures into rows that show a status label, the start date, the current user's own
 * response colour, and either response counts or a vote button. On each bind the fixture is
 * recounted and the current user's player entry is found by phone number. The row layout then
 * depends on the fixture type and on whether the end date is still ahead of Time.getTime(). A
 * single listener shared by every vote button opens ViewFixtureActivity for the fixture tagged on
 * the clicked button.
 */
package com.draleza.t5s.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.draleza.t5lib.Time;
import com.draleza.t5lib.core.Fixture;
import com.draleza.t5lib.core.Player;
import com.draleza.t5lib.core.User;
import com.draleza.t5s.App;
import com.draleza.t5s.R;
import com.draleza.t5s.activity.ViewFixtureActivity;
import com.draleza.t5s.ui.IndicatorView;

import java.util.ArrayList;

public class FixturesAdapter extends BaseAdapter {

	private ArrayList<Fixture> fixtures;
	private Context context;
	private User user;
	private int red;
	private int grey;
	private int green;
	/**
	 * Held as a field but set afresh at the start of each getView and only read within that call.
	 */
	private int fixtureType;

	/**
	 * Shared by all rows; the fixture comes from the button's tag, set during the latest bind of
	 * that row.
	 */
	private View.OnClickListener voteListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Fixture fix = (Fixture) v.getTag();
			Intent intent = new Intent(context, ViewFixtureActivity.class);
			intent.putExtra("fixtureId",
					fix.getFixtureId());
			context.startActivity(intent);
		}
	};

	public FixturesAdapter(Context ctx, ArrayList<Fixture> fixtures) {
		this.fixtures = fixtures;
		this.context = ctx;
		// Captured once; getView calls getPhoneNumber on it, so a null current user fails on the
		// first bind.
		this.user = App.getInstance().getCurrentUser();
		red = ctx.getResources().getColor(R.color.red);
		green = ctx.getResources().getColor(R.color.green);
		grey = ctx.getResources().getColor(R.color.dark_grey);
	}

	@Override
	public int getCount() {
		return fixtures.size();
	}

	@Override
	public Object getItem(int index) {
		return fixtures.get(index);
	}

	@Override
	public long getItemId(int fixtureIndex) {
		return fixtures.get(fixtureIndex).getFixtureId();
	}

	@Override
	public View getView(int fixtureIndex, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (convertView == null) {
			vi = View.inflate(context, R.layout.fragment_fixtures_listview_item, null);
		}
		Fixture fixture = fixtures.get(fixtureIndex);
		// Called on every bind, before any count is read below.
		fixture.recount();
		fixtureType = fixture.getType();
		Player player = fixture.getPlayerByNumber(user.getPhoneNumber());
		// No state colour unless the user's state below sets one, so a recycled row keeps none.
		vi.findViewById(R.id.fixturesStateIndicatorView).setBackgroundColor(Color.WHITE);

		TextView textView = (TextView) vi.findViewById(R.id.fixturesNextOrUpcomingTextView);
		// add date
		TextView date = (TextView) vi.findViewById(R.id.fixturesDateTextView);
		// True while the current time from Time.getTime() is before the fixture's end date.
		boolean notFinishedYet = Time.getTime().before(fixture.getEndDate());
		if (fixtureType == Fixture.UPCOMING) {
			date.setTextColor(Color.parseColor("black"));
			// The state indicator is only coloured when the user is a player.
			if (player != null) {
				View stateView = vi.findViewById(R.id.fixturesStateIndicatorView);
				// Upcoming rows with the user as a player use the state: maybe is grey, accepted
				// green, any other value red.
				int state = player.getState();
				// Maybe shows grey, accepted green, anything else red.
				if (state == Player.MAYBE) {
					stateView.setBackgroundColor(grey);
				} else if (state == Player.ACCEPTED) {
					stateView.setBackgroundColor(green);
				} else {
					stateView.setBackgroundColor(red);
				}
			}//end if player != null
			// Upcoming rows depend on list order: the first row is labelled the next game, the rest
			// upcoming.
			if (fixtureIndex == 0) {
				textView.setText("NEXT GAME");
				textView.setTextColor(red);
			} else {
				textView.setText("UPCOMING");
				textView.setTextColor(grey);
			}
		} else {
			// Rows of any other type are all grey; the label is PLAYING until the end date passes,
			// then PLAYED ON.
			date.setTextColor(grey);
			textView.setTextColor(grey);
			if (notFinishedYet){
				textView.setText("PLAYING");
			}else{
				textView.setText("PLAYED ON");
			}
		}
		date.setText(Time.format(fixture.getStartDate(), Time.datePattern).toUpperCase());

		Button voteButton = (Button) vi.findViewById(R.id.fixturesItemVoteButton);
		View countView = vi.findViewById(R.id.fixturesItemCountView);
		ViewGroup indicatorContainer = (ViewGroup) vi.findViewById(R.id.fixturesAcceptedCountView);
		// A new IndicatorView is built on each bind from the two indicator layouts and the
		// fixture's maximum player count; the instance is not kept.
		new IndicatorView(indicatorContainer, R.layout.accepted_indicator_active_view, R.layout.accepted_indicator_inactive_view, fixture.getMaxPlayers());

		// Upcoming and unfinished fixtures show the counts; finished ones of other types show the
		// vote button instead.
		if (fixtureType == Fixture.UPCOMING || notFinishedYet) {

			countView.setVisibility(View.VISIBLE);
			voteButton.setVisibility(View.GONE);

			TextView acceptedCountTextView = (TextView) vi.findViewById(R.id.fixturesAcceptedCountTextView);
			acceptedCountTextView.setText(Integer.toString(fixture.getAcceptedCount()));
			TextView tentativeCountTextView = (TextView) vi.findViewById(R.id.fixturesMaybeCountTextView);
			tentativeCountTextView.setText(Integer.toString(fixture.getMaybeCount()));
			// The label's TextView variable is reused for the declined count, since the label has
			// already been set.
			textView = (TextView) vi.findViewById(R.id.fixturesDeclinedCountTextView);
			textView.setText(Integer.toString(fixture.getDeclinedCount()));
		} else {
			countView.setVisibility(View.GONE);
			voteButton.setVisibility(View.VISIBLE);
			// The listener and tag are set only on this branch, the only one where the button is
			// visible.
			voteButton.setOnClickListener(voteListener);
			voteButton.setTag(fixture);
			// hasVoted picks the label: VIEW VOTES once voted, otherwise RATE YOUR MATES.
			if(fixture.hasVoted()){
				voteButton.setText("VIEW VOTES");
			}else{
				voteButton.setText("RATE YOUR MATES");
			}
		}
		return vi;
	}
}
