/*
 * Shows the contacts chosen for a new squad, each row swipeable and with a remove button. The
 * constructor builds one swipe detector and touch listener shared by all rows, sized from screen
 * density. getView binds a row, caches an ImageViewHolder in the row's tag for avatar loading, and
 * wires the remove button. Removing a contact edits the shared list, tells CreateSquadActivity
 * which contact went and the new count, then refreshes the list.
 */
package com.draleza.t5s.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.draleza.t5lib.core.SquadContact;
import com.draleza.t5lib.core.User;
import com.draleza.t5lib.db.DBHelper;
import com.draleza.t5s.App;
import com.draleza.t5s.R;
import com.draleza.t5s.activity.CreateSquadActivity;
import com.draleza.t5s.ui.ImageViewHolder;
import com.draleza.t5s.util.CircularImageView;
import com.draleza.t5s.util.ImageLoader;
import com.draleza.t5s.util.SwipeDetector;
import com.draleza.t5s.util.SwipeTouchListener;

import java.util.ArrayList;

public class SquadPlayersAdapter extends BaseAdapter {

	private ArrayList<SquadContact> contacts;
	private CreateSquadActivity context;

	private ImageLoader imageLoader;
	private SwipeDetector swipeDetector;
	private SwipeTouchListener swipeListener;

	private DBHelper dbHelper;
	private int grey;

	public SquadPlayersAdapter(CreateSquadActivity context, ArrayList<SquadContact> contacts) {
		this.contacts = contacts;
		this.context = context;

		swipeDetector = new SwipeDetector(context);
		// Screen metrics must be set before this adapter is built, because the swipe distance
		// below is derived from them.
		if (com.draleza.t5s.util.System.metrics == null)
			throw new RuntimeException("Metrics Null");
		// The swipe threshold is 100 dp to the left in pixels; at density 2.0 it is -200.
		swipeListener = new SwipeTouchListener(context, swipeDetector,
				-100 * com.draleza.t5s.util.System.metrics.density);

		imageLoader = new ImageLoader(context);

		dbHelper = App.getInstance().getDBHelper();

		grey = context.getResources().getColor(R.color.dark_grey);
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int index) {
		return contacts.get(index);
	}

	@Override
	public long getItemId(int index) {
		// Row ids come from the contact's hashCode rather than its position.
		return contacts.get(index).hashCode();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row carries the ImageViewHolder it was given on first bind, so the same
		// holder is reused for avatar loading.
		ImageViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.squad_players_listview_removable_item, null);
		} else {
			holder = (ImageViewHolder) convertView.getTag();
		}

		final SquadContact sc = contacts.get(position);
		final View view = convertView.findViewById(R.id.squadPlayersView);
		// Each row carries its own contact as tag while sharing one touch listener.
		view.setTag(sc);
		view.setOnTouchListener(swipeListener);

		TextView nameTextView = (TextView) convertView.findViewById(R.id.playerNameTextView);
		nameTextView.setText(sc.getFirstName() + " " + sc.getLastName());

		TextView nicknameTextView = (TextView) convertView.findViewById(R.id.playerNicknameTextView);
		if (sc.getNickName().length() > 0)
			nicknameTextView.setText(sc.getNickName());
		else
			nicknameTextView.setText(sc.getPhoneNumber());

		ImageView imageView = (ImageView) convertView.findViewById(R.id.playerPicImageView);
		imageView.setImageResource(R.drawable.empty_pic);
		((CircularImageView) imageView).setBorderWidth(1);
		((CircularImageView) imageView).setBorderColor(grey);
		// Only a newly inflated row lacks a holder; it gets one and keeps it in its tag for later
		// reuse.
		if (holder == null) {
			holder = new ImageViewHolder(imageView, R.drawable.empty_pic2, 0, 0);
			convertView.setTag(holder);
		}

		if (sc.getUserId() > 0) {
			User user = dbHelper.getUser(sc.getUserId());

			if (user != null) {
				String url = user.getAvatarUrl();
				imageLoader.DisplayImage(url, holder);
			}
		}

		Button removeButton = (Button) convertView.findViewById(R.id.squadPlayersRemoveButton);
		// Stores the position so the click removes the row as bound at that moment.
		removeButton.setTag(position);
		removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int pos = (Integer) v.getTag();

				// Slides the row back before removal so the recycled view is not left swiped open.
				swipeListener.slideIn(view, 0);
				// The removed contact is handed to the activity, then the count is sent after
				// removal so it reflects the new size.
				context.removedContact(contacts.remove(pos));
				context.updateMemberCount(contacts.size());
				notifyDataSetChanged();
			}
		});

		return convertView;
	}

	/**
	 * Replaces the backing list without a refresh; the caller must call notifyDataSetChanged
	 * afterwards.
	 */
	public void setContacts(ArrayList<SquadContact> contacts) {
		this.contacts = contacts;
	}
}
