/*
 * Lists players with a checkbox each and tracks which ones the user has ticked. getView fills a
 * recycled row with name, nickname or phone number and avatar. Its checkbox listener adds or
 * removes the player in selectedPlayers, which the host reads through getSelectedPlayers and trims
 * with unselectPlayer.
 */
package com.draleza.t5s.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.draleza.t5lib.core.Player;
import com.draleza.t5lib.core.User;
import com.draleza.t5lib.db.DBHelper;
import com.draleza.t5s.App;
import com.draleza.t5s.R;
import com.draleza.t5s.ui.ImageViewHolder;
import com.draleza.t5s.util.CircularImageView;
import com.draleza.t5s.util.ImageLoader;

import java.util.ArrayList;

public class ResendInvitesAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Player> players;
	/**
	 * Ticked players in click order; unlike the squad picker, duplicates by phone number are not
	 * checked here.
	 */
	private ArrayList<Player> selectedPlayers;

	private DBHelper dbHelper;
	private ImageLoader imageLoader;
	private int grey;

	public ResendInvitesAdapter(Context context, ArrayList<Player> players) {
		this.context = context;
		this.players = players;

		dbHelper = App.getInstance().getDBHelper();

		imageLoader = new ImageLoader(context);

		grey = context.getResources().getColor(R.color.dark_grey);

		selectedPlayers = new ArrayList<Player>();
	}

	@Override
	public int getCount() {
		return players.size();
	}

	@Override
	public Object getItem(int position) {
		return players.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The player id is used as the row id.
		return players.get(position).getPlayerId();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.squad_players_listview_selectable_item, null);
		}

		Player player = players.get(position);

		TextView nameTextView = (TextView) convertView.findViewById(R.id.playerNameTextView);
		nameTextView.setText(player.getFirstName() + " " + player.getLastName());

		TextView nicknameTextView = (TextView) convertView.findViewById(R.id.playerNicknameTextView);
		if (player.getNickName().length() > 0)
			nicknameTextView.setText(player.getNickName());
		else
			nicknameTextView.setText(player.getPhoneNumber());

		CircularImageView imageView = (CircularImageView) convertView.findViewById(R.id.playerPicImageView);
		// The placeholder and grey one-pixel border are set on every bind so a reused view does
		// not show an earlier player's avatar.
		imageView.setImageResource(R.drawable.empty_pic);
		imageView.setBorderWidth(1);
		imageView.setBorderColor(grey);
		if (player.getUserId() > 0) {
			User user = dbHelper.getUser(player.getUserId());

			if (user != null) {
				String url = user.getAvatarUrl();
				if (url != null && url.length() > 0)
					imageLoader.DisplayImage(url, new ImageViewHolder(imageView, R.drawable.empty_pic2, 0, 0));
			}
		}

		CheckBox cb = (CheckBox) convertView.findViewById(R.id.playerSelectionCheckbox);
		// Stores the position so the single listener below finds the row's player at click time.
		cb.setTag(position);
		// Checked state is rebuilt from selectedPlayers because the checkbox may belong to a
		// recycled row.
		cb.setChecked(selectedPlayers.contains(player));
		cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v;
				// Unboxes the Integer stored as the tag; the tag must always be set before a click
				// can arrive.
				int tag = (Integer) cb.getTag();

				Player p = players.get(tag);
				if (cb.isChecked()) {
					selectedPlayers.add(p);
				} else
					selectedPlayers.remove(p);
			}
		});

		return convertView;
	}

	/**
	 * Returns the live list, so changes by the caller affect what rows show as checked.
	 */
	public ArrayList<Player> getSelectedPlayers() {
		return selectedPlayers;
	}

	public void unselectPlayer(Player player) {
		selectedPlayers.remove(player);
	}

}
