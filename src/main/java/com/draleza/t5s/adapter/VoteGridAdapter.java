/*
 * Fills the vote screen's grid with one cell per player: an avatar with a team-colored border, a
 * short display name and badge slots. Each cell keeps a PlayerHolder in its tag, tied to one
 * player. The holder owns the cell's badge images and, before the fixture is voted on, a click
 * listener that hands a removed badge back to VoteActivity through removeVote. Once the fixture is
 * voted on, the stored results are drawn as badges when a cell is first made. Avatars come from
 * users in the local database; a missing user is fetched from the server, saved, and the grid is
 * refreshed so the avatar loads on the next bind.
 */
package com.draleza.t5s.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draleza.t5lib.JSON;
import com.draleza.t5lib.core.Badge;
import com.draleza.t5lib.core.Fixture;
import com.draleza.t5lib.core.Player;
import com.draleza.t5lib.core.User;
import com.draleza.t5lib.core.VoteResult;
import com.draleza.t5lib.db.DBHelper;
import com.draleza.t5lib.net.ServerResponse;
import com.draleza.t5lib.net.T5RestClient;
import com.draleza.t5s.App;
import com.draleza.t5s.R;
import com.draleza.t5s.activity.VoteActivity;
import com.draleza.t5s.ui.ImageViewHolder;
import com.draleza.t5s.util.CircularImageView;
import com.draleza.t5s.util.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class VoteGridAdapter extends BaseAdapter {

    private VoteActivity context;
    private ArrayList<Player> players;
    private ImageLoader imageLoader;
    private int blue;
    private int yellow;
    private DBHelper dbHelper;
    private User user;
    /**
     * The activity itself, so every cell is a drop target whose drag events the activity handles.
     */
    private View.OnDragListener dragListener;
    private HashMap<Long, PlayerHolder> playerHolderMap;
    /**
     * User ids with a fetch in flight; it keeps repeated binds of a cell from sending the same
     * request twice.
     */
    private HashSet<Long> userQueue;
    /**
     * Taken once from the fixture in the constructor. It decides whether results are drawn as
     * badges and whether cells accept clicks that remove votes.
     */
    private boolean hasVoted;
    /**
     * Vote results drawn as badges when hasVoted is true.
     */
    private ArrayList<VoteResult> results;

    public VoteGridAdapter(VoteActivity context, Fixture fixture, ArrayList<Player> players,
            ArrayList<VoteResult> results) {
        this.context = context;
        this.players = players;
        this.dragListener = context;
        imageLoader = new ImageLoader(context);
        dbHelper = App.getInstance().getDBHelper();
        user = App.getInstance().getCurrentUser();
        userQueue = new HashSet<Long>();
        this.hasVoted = fixture.hasVoted();
        this.results = results;

        // Team colors.
        blue = context.getResources().getColor(R.color.blue);
        yellow = context.getResources().getColor(R.color.yellow);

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
        return players.get(position).getPlayerId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The holder is made only once for each cell view, so a cell view is reused only for the
        // player it was made for; another player gets a new cell with its own holder and badges.
        PlayerHolder playerHolder = null;
        // The check compares Player references, so a cell built for a different Player object is
        // discarded even if that object holds the same player.
        if (convertView != null && ((PlayerHolder) convertView.getTag()).getPlayer() != players.get(position)) {
            convertView = null;
        }
        // newCell is read again below, so results become badges only on a fresh cell and never
        // twice on a reused one.
        boolean newCell = (convertView == null);
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.activity_vote_gridview_item, null);
        } else {
            playerHolder = (PlayerHolder) convertView.getTag();
        }

        // Get player data.
        final Player player = players.get(position);

        // Drop target listener.
        convertView.setOnDragListener(dragListener);

        // Player picture.
        CircularImageView playerImageView = (CircularImageView) convertView
                .findViewById(R.id.votePlayerImageView);
        // The placeholder stays when the player has no user id, the user has no avatar URL or the
        // user is still being fetched.
        playerImageView.setImageResource(R.drawable.empty_pic);

        ImageViewHolder holder;

        // New view: create its holder.
        if (playerHolder == null) {
            // Team colors.
            if (player.getTeam() == Player.TEAM_RED) {
                // The red team is drawn with yellow and every other team with blue.
                holder = new ImageViewHolder(playerImageView, R.drawable.empty_pic2, 0, yellow);
            } else {
                holder = new ImageViewHolder(playerImageView, R.drawable.empty_pic2, 0, blue);
            }

            // The holder and its image holder live in the tag, so a rebind of this cell reuses the
            // team color chosen here.
            playerHolder = new PlayerHolder(context, convertView, player, hasVoted);
            playerHolder.imageHolder = holder;
            convertView.setTag(playerHolder);
        }

        // Add badges to existing votes.
        if (hasVoted && newCell) {
            // Badges are added once, when the cell view is made; a rebind keeps them.
            for (int i = 0; i < results.size(); i++) {
                final VoteResult result = results.get(i);
                // Final results refer to a user id; all other results refer to a player id.
                if (result.getResultType() == VoteResult.FINAL) {
                    if (result.getPlayerId() == player.getUserId()) {
                        playerHolder.addBadge(result.getAward());
                    }
                } else {
                    if (result.getPlayerId() == player.getPlayerId()) {
                        playerHolder.addBadge(result.getAward());
                    }
                }
            }
        }

        // A user id of zero or less means the player has no linked user, and no avatar is looked
        // up.
        if (player.getUserId() > 0) {
            User user = dbHelper.getUser(player.getUserId());
            if (user != null) {
                String url = user.getAvatarUrl();
                if (url != null && url.length() > 0) {
                    imageLoader.DisplayImage(url, playerHolder.imageHolder);
                }
            } else {
                if (player.getUserId() > 0) {
                    // The fetch saves the user and refreshes the grid, after which the branch
                    // above finds the user in the database.
                    getUser(player.getUserId());
                }
            }
        }

        // Team colors.
        if (player.getTeam() == Player.TEAM_RED) {
            playerImageView.setBorderColor(yellow);
        } else {
            playerImageView.setBorderColor(blue);
        }

        // Player nick-name.
        TextView tv = (TextView) convertView.findViewById(R.id.voteNicknameTextView);
        // A nickname wins over first and last names whenever it is not empty.
        if (player.getNickName().length() > 0) {
            tv.setText(player.getNickName());
        } else {
            String lastName = player.getLastName();
            if (lastName.length() > 0) {
                // "John" and "Smith" give "J. Smith"; an empty first name gives "Smith".
                String firstName = player.getFirstName();
                tv.setText(new StringBuilder().append(firstName.length() > 0 ? firstName.charAt(0) + ". " : "")
                        .append(player.getLastName()).toString());
            } else {
                tv.setText(player.getFirstName());
            }
        }

        return convertView;
    }

    /**
     * Starts a server fetch only for a user not already queued. The id leaves userQueue on success
     * or failure, so a failed fetch is tried again on a later bind.
     */
    private void getUser(final long userId) {
        if (!userQueue.contains(userId)) {
            userQueue.add(userId);
            T5RestClient.getUser(userId, new ServerResponse() {

                @Override
                public void onSuccess(JSON response) {
                    User newUser = new User();
                    newUser.loadValues(response);
                    // When updateUser reports false, the user is written with saveUser instead.
                    if (!dbHelper.updateUser(newUser)) {
                        dbHelper.saveUser(newUser);
                    }

                    userQueue.remove(userId);
                    // Rebinding every cell lets getView find the user in the database and load the
                    // avatar.
                    notifyDataSetChanged();
                }

                @Override
                public void onFailure(int status, JSON errorResponse) {
                    userQueue.remove(userId);
                }

            });
        }
    }

    /**
     * Binds one grid cell to its player and manages the badge images among the cell's direct
     * children. The cell view is cast to ViewGroup, so the layout root must be one.
     */
    public static class PlayerHolder {

        private Player player;
        public ImageViewHolder imageHolder;
        private ViewGroup playerView;
        private View.OnClickListener clickListener;
        VoteActivity context;
        private boolean hasVoted;

        public PlayerHolder(VoteActivity context, View playerView, Player player, boolean hasVoted) {
            this.playerView = (ViewGroup) playerView;
            this.player = player;
            this.context = context;
            this.hasVoted = hasVoted;

            // Click listeners that remove a given vote.
            if (!hasVoted) {
                // Only unvoted fixtures get this listener, so a voted grid shows results that
                // cannot be removed by tapping.
                clickListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A badge slot is tagged "badge" while empty and holds the badge number
                        // once filled, so only a filled slot reacts. A tag holding Badge.BEST_GOAL
                        // is parsed back to that number and passed to removeVote.
                        if (v.getTag() != null && !v.getTag().toString().equals("badge")) {
                            context.removeVote(Integer.parseInt(v.getTag().toString()));

                            ((ImageView) v).setImageDrawable(null);
                            v.setTag("badge");
                        }

                    }
                };
                setListeners(this.playerView);
            }
        }

        public Player getPlayer() {
            return this.player;
        }

        /**
         * Man of the match and best goal get their own images; any other value is shown as best
         * save.
         */
        public void addBadge(int badge) {
            // When every slot is filled, getFreeBadgeSpace returns null and the badge is not
            // shown.
            ImageView view = getFreeBadgeSpace(playerView);
            if (view != null) {
                int badgeRes;
                String badgeStr;
                if (badge == Badge.MAN_OF_THE_MATCH) {
                    // The badge number stored in the tag is what the click listener later parses
                    // to remove the vote.
                    view.setTag(Badge.MAN_OF_THE_MATCH);
                    badgeRes = R.drawable.man_of_the_match;
                    badgeStr = "Man Of The Match";
                } else if (badge == Badge.BEST_GOAL) {
                    view.setTag(Badge.BEST_GOAL);
                    badgeRes = R.drawable.best_goal;
                    badgeStr = "Best Goal";
                } else {
                    view.setTag(Badge.BEST_SAVE);
                    badgeRes = R.drawable.worst_player;
                    badgeStr = "Best Save";
                }
                view.setImageResource(badgeRes);
                // An analytics event is sent for a badge the user gives, not for results shown
                // once the fixture is voted on.
                if (!hasVoted) {
                    App.getInstance()
                            .sendEvent(R.string.category_rate_mates, R.string.action_selected,
                                    new StringBuilder(badgeStr).append(" awarded").toString());
                }
            }
        }

        /**
         * Scans only direct children, in order, and returns the first ImageView with no drawable;
         * nested views are not searched.
         */
        private ImageView getFreeBadgeSpace(ViewGroup view) {
            for (int i = 0; i < view.getChildCount(); i++) {
                View v = view.getChildAt(i);
                if (v instanceof ImageView) {
                    if (((ImageView) v).getDrawable() == null) {
                        return (ImageView) v;
                    }
                }
            }

            return null;
        }

        private void setListeners(ViewGroup view) {
            // The listener goes on every direct child that has any tag, image or not; untagged
            // children get none.
            for (int i = 0; i < view.getChildCount(); i++) {
                View v = view.getChildAt(i);
                Object tag = v.getTag();
                if (tag != null) {
                    if (v instanceof ImageView) {
                        if (tag.toString().equals("badge")) {
                        }
                    }
                    v.setOnClickListener(clickListener);
                }
            }
        }

    }

}
