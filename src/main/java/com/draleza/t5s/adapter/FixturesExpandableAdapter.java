/*
 * Shows fixtures in expandable groups, one per heading string, each heading mapped to one of three
 * lists by case-insensitive text. getChildrenCount maps "upcoming" and "cancelled" to their lists
 * and anything else to previous. getFixture maps "upcoming" and "previous" and sends anything else
 * to cancelled. So headings must be exactly upcoming, previous or cancelled, in any case, for
 * counts and lookups to hit the same list. Child rows are bound like the flat fixture list, with
 * extra handling for cancelled rows. The setters only replace references and do not notify the
 * list view themselves.
 */
package com.draleza.t5s.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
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

public class FixturesExpandableAdapter extends BaseExpandableListAdapter {

	private ArrayList<Fixture> previousFixtures;
	private ArrayList<Fixture> upcomingFixtures;
	private ArrayList<Fixture> cancelledFixtures;
	private ArrayList<String> headings;

	private Context context;
	private User user;
	private int red;
	private int grey;
	private int green;
	private int black;

	/**
	 * Shared by every vote button; it opens ViewFixtureActivity with the id of the fixture tagged
	 * on the clicked button.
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

	/**
	 * Colours are resolved once here, and the current user is captured once; getChildView calls
	 * getPhoneNumber on that user.
	 */
	public FixturesExpandableAdapter(Context ctx, ArrayList<String> headings,
			ArrayList<Fixture> upcomingList, ArrayList<Fixture> previousList, ArrayList<Fixture> cancelledList) {
		this.context = ctx;
		this.headings = headings;
		this.user = App.getInstance().getCurrentUser();
		red = ctx.getResources().getColor(R.color.red);
		grey = ctx.getResources().getColor(R.color.dark_grey);
		green = ctx.getResources().getColor(R.color.green);
		black = ctx.getResources().getColor(R.color.black);
		
		// Null lists become empty so their groups count 0 children; the setters below do no such
		// replacement.
		this.previousFixtures = previousList == null ? new ArrayList<Fixture>(): previousList;
		this.upcomingFixtures = upcomingList == null ? new ArrayList<Fixture>() : upcomingList;
		this.cancelledFixtures = cancelledList == null ? new ArrayList<Fixture>(): cancelledList;
	}

	@Override
	public Object getChild(int groupPos, int childPos) {
		return getFixture(groupPos, childPos);
	}

	@Override
	public long getChildId(int groupPos, int childPos) {
		return getFixture(groupPos, childPos).getFixtureId();
	}

	@Override
	public View getChildView(int groupPos, int childPos, boolean isLastChild,
			View convertView, ViewGroup parent) {
		View vi = convertView;
		if (vi == null) {
			vi = View.inflate(context,
					R.layout.fragment_fixtures_listview_item, null);
		}

		Fixture fixture = getFixture(groupPos, childPos);
		int fixtureType = fixture.getType();
		// Finds the current user's entry in this fixture by phone number; null when the user is
		// not a player.
		Player player = fixture.getPlayerByNumber(user.getPhoneNumber());

		View stateView = vi.findViewById(R.id.fixturesStateIndicatorView);
		// Reset on each bind so a recycled row only keeps a colour when the branch below sets one.
		stateView.setBackgroundColor(Color.parseColor("white"));
		// The response colour appears only under the upcoming heading and only when the user
		// plays; otherwise the whole row background is set white.
		if (player != null && headings.get(groupPos).equalsIgnoreCase(
				"upcoming")) {
			if (player != null) {
				int state = player.getState();
				if (state == Player.MAYBE) {
					stateView.setBackgroundColor(grey);
				} else if (state == Player.ACCEPTED) {
					stateView.setBackgroundColor(green);
				} else {
					stateView.setBackgroundColor(red);
				}
			}
		} else {
			vi.setBackgroundColor(Color.parseColor("white"));
		}

		TextView textView = (TextView) vi
				.findViewById(R.id.fixturesNextOrUpcomingTextView);
		// Made visible on each bind because cancelled rows hide it and the row may be recycled.
		textView.setVisibility(View.VISIBLE);
		// add date
		TextView date = (TextView) vi.findViewById(R.id.fixturesDateTextView);
		// Strike-through is cleared on every bind so only cancelled rows keep it after recycling.
		date.setPaintFlags(textView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		if (fixtureType == Fixture.UPCOMING) {
			// The first child of an upcoming fixture is labelled as the next game, so the upcoming
			// list order matters.
			if (childPos == 0) {
				textView.setText("NEXT GAME");
				textView.setTextColor(red);
			} else {
				textView.setText("UPCOMING");
				textView.setTextColor(grey);
			}
			date.setTextColor(black);
		} else if (fixtureType == Fixture.CANCELLED) {
			// Cancelled rows hide the label and strike through the date, using the label's paint
			// flags as the base.
			textView.setVisibility(View.GONE);
			textView.setTextColor(black);
			date.setTextColor(black);
			date.setPaintFlags(textView.getPaintFlags()
					| Paint.STRIKE_THRU_TEXT_FLAG);
		} else if (fixtureType == Fixture.PREVIOUS) {
			textView.setTextColor(grey);
			date.setTextColor(grey);
			// A previous fixture whose end date is still ahead reads PLAYING, for example one that
			// started but has not finished.
			if (fixture.getEndDate().after(Time.getTime())) {
				textView.setText("PLAYING");
			} else {
				textView.setText("PLAYED ON");
			}
		}

		date.setText(Time.format(fixture.getStartDate(), Time.datePattern)
				.toUpperCase());

		Button voteButton = (Button) vi
				.findViewById(R.id.fixturesItemVoteButton);
		View countView = vi.findViewById(R.id.fixturesItemCountView);

		ViewGroup indicatorContainer = (ViewGroup) vi
				.findViewById(R.id.fixturesAcceptedCountView);
		// A new IndicatorView is built per bind from the maximum player count; the instance is not
		// stored.
		new IndicatorView(indicatorContainer,
				R.layout.accepted_indicator_active_view,
				R.layout.accepted_indicator_inactive_view,
				fixture.getMaxPlayers());

		// Counts are shown for upcoming and cancelled fixtures and for any fixture that has not yet
		// ended; the vote button appears only for finished previous fixtures.
		if (fixtureType == Fixture.UPCOMING
				|| fixtureType == Fixture.CANCELLED
				|| Time.getTime().before(fixture.getEndDate())) {

			countView.setVisibility(View.VISIBLE);
			voteButton.setVisibility(View.GONE);

			TextView acceptedCountTextView = (TextView) vi
					.findViewById(R.id.fixturesAcceptedCountTextView);
			acceptedCountTextView.setText(Integer.toString(fixture
					.getAcceptedCount()));
			TextView tentativeCountTextView = (TextView) vi
					.findViewById(R.id.fixturesMaybeCountTextView);
			tentativeCountTextView
					.setText(Integer.toString(fixture.getMaybeCount()));
			TextView declinedCountTextView = (TextView) vi
					.findViewById(R.id.fixturesDeclinedCountTextView);
			declinedCountTextView.setText(Integer.toString(fixture
					.getDeclinedCount()));

		} else if (fixtureType == Fixture.PREVIOUS) {
			// Reached only by previous fixtures whose end date has passed; the listener and tag
			// are set here together.
			countView.setVisibility(View.GONE);
			voteButton.setVisibility(View.VISIBLE);
			voteButton.setOnClickListener(voteListener);
			voteButton.setTag(fixture);
			if (fixture.hasVoted()) {
				voteButton.setText("VIEW VOTES");
			} else {
				voteButton.setText("RATE YOUR MATES");
			}
		}
		return vi;
	}

	@Override
	public int getChildrenCount(int groupPos) {
		String heading = headings.get(groupPos);
		// Example: heading "Cancelled" counts cancelledFixtures, and "Previous" or any other text
		// counts previousFixtures.
		return heading.equalsIgnoreCase("upcoming") ? upcomingFixtures.size()
				: heading.equalsIgnoreCase("cancelled") ? cancelledFixtures
						.size() : previousFixtures.size();
	}

	@Override
	public Object getGroup(int groupPos) {
		return headings.get(groupPos);
	}

	@Override
	public int getGroupCount() {
		return headings.size();
	}

	@Override
	public long getGroupId(int groupPos) {
		// Group ids are heading hash codes, so two groups with the same heading text share an id.
		return headings.get(groupPos).hashCode();
	}

	@Override
	public View getGroupView(int groupPos, boolean isExpanded, View convertView,
			ViewGroup parent) {
		View vi = convertView;
		if (vi == null) {
			vi = View.inflate(context, R.layout.fragment_fixtures_group_item,
					null);
		}
		String heading = headings.get(groupPos);
		TextView textView = (TextView) vi
				.findViewById(R.id.fixturesGroupItemTextView);
		textView.setText(headings.get(groupPos));
		// set color
		if (heading.equalsIgnoreCase("upcoming")) {
			textView.setTextColor(red);
		} else if (heading.equalsIgnoreCase("cancelled")) {
			textView.setTextColor(black);
		} else {
			textView.setTextColor(grey);
		}
		return vi;
	}

	@Override
	public boolean hasStableIds() {
		// Stable ids hold because child ids are fixture ids and group ids come from heading text,
		// both unchanged by reordering.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPos, int childPos) {
		return true;
	}

	public Fixture getFixture(int groupPos, int childPos) {
		String heading = headings.get(groupPos);
		// childPos must be below the matched list's size, or ArrayList.get throws
		// IndexOutOfBoundsException.
		return heading.equalsIgnoreCase("upcoming") ? upcomingFixtures
				.get(childPos)
				: heading.equalsIgnoreCase("previous") ? previousFixtures
						.get(childPos) : cancelledFixtures.get(childPos);
	}
	
	/**
	 * Replaces the reference as given; a null list here would fail on the next count or lookup for
	 * that group.
	 */
	public void setUpcomingFixtures(ArrayList<Fixture> list){
		this.upcomingFixtures = list;
	}
	
	public void setPreviousFixtures(ArrayList<Fixture> list){
		this.previousFixtures = list;
	}
	
	public void setCancelledFixtures(ArrayList<Fixture> list){
		this.cancelledFixtures = list;
	}
	
	/**
	 * Group positions follow this list's order, so changing it remaps every group to its list by
	 * heading text.
	 */
	public void setHeadings(ArrayList<String> headings){
		this.headings = headings;
	}
}
