/*
 * Shows squads as expandable groups whose children are selectable contacts, and keeps the list of
 * contacts the user has ticked. getGroupView draws each squad header with its name, member count,
 * picture and expand arrow. getChildView draws a contact row and wires its checkbox, which adds
 * the contact to selectedContacts or removes it. A contact whose phone number is already selected
 * is refused. The host reads the live selection through getSelectedContacts and can drop entries
 * with removeContact.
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
import com.draleza.t5lib.core.Squad;
import com.draleza.t5lib.core.SquadContact;
import com.draleza.t5lib.core.User;
import com.draleza.t5lib.db.DBHelper;
import com.draleza.t5s.App;
import com.draleza.t5s.R;
import com.draleza.t5s.activity.PintActivity;
import com.draleza.t5s.ui.ImageViewHolder;
import com.draleza.t5s.util.CircularImageView;
import com.draleza.t5s.util.Image;
import com.draleza.t5s.util.ImageLoader;

import java.util.ArrayList;

public class PintAdapter extends BaseExpandableListAdapter {

	private PintActivity context;
	private ArrayList<Squad> squads;
	/**
	 * Contacts currently ticked, in click order; owned by this adapter and returned as the same
	 * list, not a copy.
	 */
	private ArrayList<SquadContact> selectedContacts;
	private ImageLoader imageLoader;
	private DBHelper dbHelper;
	private int grey;

	public PintAdapter(PintActivity context, ArrayList<Squad> squads) {
		this.context = context;
		this.squads = squads;

		selectedContacts = new ArrayList<SquadContact>();

		imageLoader = new ImageLoader(context);

		dbHelper = App.getInstance().getDBHelper();

		grey = context.getResources().getColor(R.color.dark_grey);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Children are indexed straight into the squad, so positions must be in range for the
		// current squads list.
		return squads.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids come from the contact's database id, which is what hasStableIds promises to
		// the list view.
		return squads.get(groupPosition).get(childPosition).getDbId();
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// Rows are recycled, so every field below is rewritten on each bind rather than only on
		// inflate.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.squad_players_listview_selectable_item, null);
		}

		Squad squad = squads.get(groupPosition);
		final SquadContact sc = squad.get(childPosition);

		TextView nameTextView = (TextView) convertView.findViewById(R.id.playerNameTextView);
		nameTextView.setText(sc.getFirstName() + " " + sc.getLastName());

		TextView nicknameTextView = (TextView) convertView.findViewById(R.id.playerNicknameTextView);
		// Falls back to the phone number when the nickname is empty, so the second line is never
		// left blank for such contacts.
		if (sc.getNickName().length() > 0)
			nicknameTextView.setText(sc.getNickName());
		else
			nicknameTextView.setText(sc.getPhoneNumber());

		ImageView imageView = (ImageView) convertView.findViewById(R.id.playerPicImageView);
		// Resets to the placeholder first so a recycled row never keeps a previous contact's
		// avatar while the new one loads.
		imageView.setImageResource(R.drawable.empty_pic);
		((CircularImageView) imageView).setBorderWidth(1);
		((CircularImageView) imageView).setBorderColor(grey);
		// An avatar is fetched only for contacts linked to a user (id above zero) whose stored
		// user has a non-empty avatar URL; otherwise the placeholder stays.
		if (sc.getUserId() > 0) {
			User user = dbHelper.getUser(sc.getUserId());

			if (user != null) {
				String url = user.getAvatarUrl();
				if (url != null && url.length() > 0)
					imageLoader.DisplayImage(url, new ImageViewHolder(imageView, R.drawable.empty_pic2, 0, 0));
			}
		}

		final CheckBox cb = (CheckBox) convertView.findViewById(R.id.playerSelectionCheckbox);
		// Encodes the row position as "group child", for example "2 5", because the listener reads
		// the tag on click instead of capturing positions.
		cb.setTag(Integer.toString(groupPosition) + " " + Integer.toString(childPosition));
		// Restores the checked state from selectedContacts, since a recycled checkbox would
		// otherwise show the last row's state.
		cb.setChecked(selectedContacts.contains(sc));
		cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v;
				// Splits the tag back into the group and child indexes written at bind time.
				String[] tags = ((String) cb.getTag()).split(" ");

				if (tags.length == 0)
					return;

				int groupId = Integer.parseInt(tags[0]);
				int childId = Integer.parseInt(tags[1]);

				SquadContact sc = squads.get(groupId).get(childId);
				if (cb.isChecked()) {
					// The same number can appear in more than one squad; a second tick for it is
					// undone and a toast shown, so each phone number is selected at most once.
					if (checkIfNumberAlreadySelected(sc.getPhoneNumber())) {
						cb.setChecked(false);
						Toasty.show(context, "Contact has already been selected");
					} else {
						App.getInstance().sendEvent(R.string.category_pint, R.string.action_clicked, "Contact Clicked");
						selectedContacts.add(sc);
					}
				} else
					selectedContacts.remove(sc);
			}
		});

		return convertView;
	}

	/**
	 * Compares phone numbers ignoring case and stops at the first match; an empty selection
	 * returns false.
	 */
	private boolean checkIfNumberAlreadySelected(String number) {
		boolean found = false;
		for (SquadContact sc : selectedContacts) {
			if (sc.getPhoneNumber().equalsIgnoreCase(number)) {
				found = true;
				break;
			}
		}
		return found;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return squads.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return squads.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return squads.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return squads.get(groupPosition).getDbId();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = View.inflate(context, R.layout.activity_invite_players_listview_item, null);
		}

		Squad squad = squads.get(groupPosition);

		TextView teamNameTextView = (TextView) convertView.findViewById(R.id.squadsTeamNameTextView);
		String teamName = squad.getName().toUpperCase();
		teamNameTextView.setText(teamName);

		TextView memberCountTextView = (TextView) convertView.findViewById(R.id.squadsMemberCountTextView);
		memberCountTextView.setText(squad.size() + " MEMBER" + (squad.size() == 1 ? "" : "S"));

		CircularImageView squadImageView = (CircularImageView) convertView.findViewById(R.id.squadPicImageView);
		// The group named "contacts" in any case gets a fixed contacts picture instead of a squad
		// thumbnail.
		if (teamName.equalsIgnoreCase("contacts")) {
			squadImageView.setImageResource(R.drawable.contacts_pic);
			squadImageView.setBorderWidth(0);
		} else {
			Bitmap image = Image.get(squad.getImageThumbUri());
			if (image != null) {
				squadImageView.setImageBitmap(image);
				squadImageView.setBorderWidth(0);
			} else {
				squadImageView.setImageResource(R.drawable.empty_pic);
				squadImageView.setBorderColor(grey);
				squadImageView.setBorderWidth(0);
			}
		}

		ImageView imageView = (ImageView) convertView.findViewById(R.id.squadTeamArrowImageView);
		if (isExpanded)
			imageView.setImageResource(R.drawable.ic_up_arrow);
		else
			imageView.setImageResource(R.drawable.ic_down_arrow);

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// True because group and child ids come from database ids rather than positions.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public ArrayList<SquadContact> getSelectedContacts() {
		return selectedContacts;
	}

	/**
	 * Removes by the contact's equals, so the next bind of that row shows it unchecked.
	 */
	public void removeContact(SquadContact sc) {
		selectedContacts.remove(sc);
	}

}
