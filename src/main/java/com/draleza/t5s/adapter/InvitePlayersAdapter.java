/*
 * Feeds an expandable list with one group per squad and one row per squad contact, so the user can
 * tick contacts to invite to a fixture. getChildView builds each row and tags its checkbox with
 * the row's group and child positions. The shared click handler uses that tag to find the contact
 * again, then adds it to or removes it from selectedContacts. Rows also read selectedContacts when
 * they are redrawn. After each change the activity receives the new count, and getSelectedContacts
 * hands the selection to callers.
 */
package com.draleza.t5s.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.draleza.t5lib.Toasty;
import com.draleza.t5lib.core.Fixture;
import com.draleza.t5lib.core.Squad;
import com.draleza.t5lib.core.SquadContact;
import com.draleza.t5lib.core.User;
import com.draleza.t5lib.db.DBHelper;
import com.draleza.t5s.App;
import com.draleza.t5s.R;
import com.draleza.t5s.activity.InvitePlayersActivity;
import com.draleza.t5s.ui.ImageViewHolder;
import com.draleza.t5s.util.CircularImageView;
import com.draleza.t5s.util.Image;
import com.draleza.t5s.util.ImageLoader;

import java.util.ArrayList;

public class InvitePlayersAdapter extends BaseExpandableListAdapter {

	// Context and required extras
	private InvitePlayersActivity context;
	/**
	 * Group positions index into this list, and child positions index into each Squad.
	 */
	private ArrayList<Squad> squads;
	/**
	 * Contacts ticked so far. Row drawing reads it for checkbox state, and the click handler
	 * changes it.
	 */
	private ArrayList<SquadContact> selectedContacts;
	private Fixture fixture;

	// Used for displaying profile images
	private ImageLoader imageLoader;
	private DBHelper dbHelper;
	/**
	 * Resolved once here and used as the border colour for placeholder pictures.
	 */
	private int grey;

	public InvitePlayersAdapter(InvitePlayersActivity context, Fixture fixture, ArrayList<Squad> squads) {
		this.context = context;
		this.squads = squads;
		this.fixture = fixture;
		this.selectedContacts = new ArrayList<SquadContact>();
		this.imageLoader = new ImageLoader(context);
		this.dbHelper = App.getInstance().getDBHelper();
		this.grey = context.getResources().getColor(R.color.dark_grey);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return squads.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are the contacts' database ids, which hasStableIds declares stable.
		return squads.get(groupPosition).get(childPosition).getDbId();
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {

		if( convertView == null ) {
			convertView = View.inflate(context, R.layout.squad_players_listview_selectable_item, null);
		}

		Squad squad = squads.get(groupPosition);
		SquadContact sc = squad.get(childPosition);

		// Set the player name
		TextView tv = (TextView) convertView.findViewById(R.id.playerNameTextView);
		tv.setText(sc.getFirstName() + " " + sc.getLastName());

		// Set the player nick name
		tv = (TextView) convertView.findViewById(R.id.playerNicknameTextView);
		// Falls back to the phone number when the nickname is empty.
		if( sc.getNickName().length() > 0 ) {
			tv.setText(sc.getNickName());
		} else {
			tv.setText(sc.getPhoneNumber());
		}

		// Set the user profile picture
		CircularImageView imageView = (CircularImageView) convertView.findViewById(R.id.playerPicImageView);
		// Resets to the placeholder first, because convertView may be a recycled row still showing
		// another contact's picture.
		imageView.setImageResource(R.drawable.empty_pic);
		imageView.setBorderWidth(1);
		imageView.setBorderColor(grey);

		ImageViewHolder holder;

		// A picture is loaded only for a contact linked to a stored user with a non-empty avatar
		// URL. Every other contact keeps the placeholder.
		if( sc.getUserId() > 0 ) {
			User user = dbHelper.getUser(sc.getUserId());

			if( user != null ) {
				String url = user.getAvatarUrl();
				if( url != null && url.length() > 0 ) {
					holder = new ImageViewHolder(imageView, R.drawable.empty_pic2, 0, 0);
					imageLoader.DisplayImage(url, holder);
				}
			}
		}

		CheckBox cb = (CheckBox) convertView.findViewById(R.id.playerSelectionCheckbox);

		// A contact whose phone number the fixture already has gets no checkbox, so it cannot be
		// picked again.
		if( fixture.playerExists(sc.getPhoneNumber()) ) {
			cb.setVisibility(View.GONE);
		} else {
			cb.setVisibility(View.VISIBLE);
		}
		
		// Positions are encoded as "group child", so the fourth contact of the second squad is "1
		// 3". The handler splits the tag on the space.
		cb.setTag(Integer.toString(groupPosition)+" "+Integer.toString(childPosition));
		// A recycled row takes its checked state from the selection list, not from the previous
		// contact it showed.
		cb.setChecked(selectedContacts.contains(sc));

		// The listener is set on every bind, but it reads the positions from the tag at click
		// time, so a recycled checkbox acts on its current contact.
		cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				CheckBox cb = (CheckBox) view;
				String[] tags = ((String)cb.getTag()).split(" ");
				
				if( tags.length == 0 ) {
					return;
				}
				
				int groupPos = Integer.parseInt(tags[0]);
				int childPos = Integer.parseInt(tags[1]);
				
				Squad squad = squads.get(groupPos);
				SquadContact sc = squad.get(childPos);
								
				// By the time onClick runs the click has already toggled the box, so isChecked
				// gives the new state.
				if( cb.isChecked() ) {
					
					// Free places are max players minus selected, accepted and maybe counts. For
					// example, max 10 with 3 selected, 5 accepted and 2 maybe gives 0, so the tick
					// is undone.
					if ( ( fixture.getMaxPlayers() - selectedContacts.size() ) - fixture.getAcceptedCount() - fixture.getMaybeCount() == 0 ) {
						// Player limit hit
						cb.setChecked(false);
						Toasty.show(context, "Player limit for fixture reached" );
						return;
					}
					
					// The same number can appear in more than one squad. It is compared
					// case-insensitively against every selected contact's number.
					if (checkIfNumberAlreadySelected(sc.getPhoneNumber())) {
						cb.setChecked(false);
						Toasty.show(context, "Contact has already been selected" );
						return;					
					}

					selectedContacts.add(sc);
					App.getInstance().sendEvent(R.string.category_fixtures, R.string.action_clicked, "Player Selected To Invite");
				} else {
					selectedContacts.remove(sc);
				}

				// Runs after both adding and removing, so the activity's invite text always
				// matches the selection size.
				context.updateInviteText(selectedContacts.size());
			}
		});

		return convertView;
	}

	/**
	 * Scans the selection and returns true at the first matching number, or false for an empty
	 * selection.
	 */
	private boolean checkIfNumberAlreadySelected(String number) {
		boolean result = false;

		for(SquadContact contact: selectedContacts) {
			if (contact.getPhoneNumber().equalsIgnoreCase(number)) {
				return true;
			}
		}

		return result;
	}

	@Override
	public int getChildrenCount(int groupPosition) { return squads.get(groupPosition).size(); }

	@Override
	public Object getGroup(int groupPosition) { return squads.get(groupPosition); }

	@Override
	public int getGroupCount() { return squads.size(); }

	@Override
	public long getGroupId(int groupPosition) { return squads.get(groupPosition).getDbId(); }

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		if( convertView == null ) {
			convertView = View.inflate(context, R.layout.activity_invite_players_listview_item, null);
		}

		Squad squad = squads.get(groupPosition);

		TextView tv = (TextView) convertView.findViewById(R.id.squadsTeamNameTextView);
		String teamName = squad.getName().toUpperCase();
		tv.setText(teamName);

		tv = (TextView) convertView.findViewById(R.id.squadsMemberCountTextView);
		// Pluralises the count: 1 gives "1 MEMBER", while 0 or 2 give "0 MEMBERS" or "2 MEMBERS".
		tv.setText(squad.size() + " MEMBER" + (squad.size() == 1 ? "" : "S"));

		CircularImageView imageView = (CircularImageView) convertView.findViewById(R.id.squadPicImageView);

		// A squad named "contacts", in any letter case, shows the fixed contacts picture instead
		// of a thumbnail.
		if( teamName.equalsIgnoreCase("contacts") ) {
			imageView.setImageResource(R.drawable.contacts_pic);
			imageView.setBorderWidth(0);
		} else {
			// When no thumbnail bitmap is returned, the placeholder with a grey border is shown
			// instead.
			Bitmap image = Image.get(squad.getImageThumbUri());

			if( image != null ) {
				imageView.setImageBitmap(image);
				imageView.setBorderWidth(0);
			} else {
				imageView.setImageResource(R.drawable.empty_pic);
				imageView.setBorderColor(grey);
				imageView.setBorderWidth(1);
			}
		}

		ImageView arrowImageView = (ImageView) convertView.findViewById(R.id.squadTeamArrowImageView);

		if( isExpanded ) {
			arrowImageView.setImageResource(R.drawable.ic_up_arrow);
		} else {
			arrowImageView.setImageResource(R.drawable.ic_down_arrow);
		}

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) { return true; }

	/**
	 * Returns the adapter's own list, so later ticks change what the caller holds.
	 */
	public ArrayList<SquadContact> getSelectedContacts() {
		return selectedContacts;
	}
}
