/*
 * Shows groups of YouTube videos as list rows. Each row has a heading and a horizontally scrolling
 * strip of thumbnails, and tapping a thumbnail opens VideoActivity. The favourite video ids are
 * read from the local database once, in the constructor, and kept in memory. getView uses them to
 * pre-check each heart checkbox, and one shared checkbox listener sends add or remove requests to
 * the server, changing that list and the database only on success. When videoType is 2 the heading
 * uses the first video's alias and name; otherwise getDate and getTime cut it from the title text.
 */
package com.draleza.t5s.adapter;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draleza.t5lib.JSON;
import com.draleza.t5lib.Toasty;
import com.draleza.t5lib.core.YTVideo;
import com.draleza.t5lib.db.DBHelper;
import com.draleza.t5lib.net.ServerResponse;
import com.draleza.t5lib.net.T5RestClient;
import com.draleza.t5s.App;
import com.draleza.t5s.R;
import com.draleza.t5s.activity.MainActivity;
import com.draleza.t5s.activity.VideoActivity;
import com.draleza.t5s.ui.ImageViewHolder;
import com.draleza.t5s.util.ImageLoader;

import java.util.ArrayList;

public class VideosAdapter extends BaseAdapter {

    private MainActivity context;
    private ImageLoader imageLoader;
    private int ytThumbWidth;
    private int videoType;
    private DBHelper dbHelper;
    /**
     * Video ids the user has favourited; seeded from the database and kept in step with it by the
     * checkbox listener's success callbacks.
     */
    private ArrayList<Integer> favourites;
    /**
     * One inner list per row; getView reads the first video of a group for the heading, so an
     * empty group would throw there.
     */
    private ArrayList<ArrayList<YTVideo>> groupedVideos;
    private long userId;
    /**
     * One listener shared by every heart checkbox; it finds the video through the checkbox tag,
     * which getView sets to the video id.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener;

    public VideosAdapter(MainActivity con, ArrayList<ArrayList<YTVideo>> groupedVideos,
            int videoType) {
        this.context = con;
        this.groupedVideos = groupedVideos;
        this.videoType = videoType;
        imageLoader = new ImageLoader(context);
        dbHelper = App.getInstance().getDBHelper();
        userId = App.getInstance().getCurrentUser().getUserId();
        // Thumbnail width of 150 density-independent pixels converted to screen pixels; at density
        // 2.0 this gives 300.
        ytThumbWidth = (int) (com.draleza.t5s.util.System.metrics.density * 150f);
        favourites = dbHelper.getFavouriteVideos(userId);
        checkedListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Kept final so the server callbacks can reset this same box after the request
                // finishes.
                final CheckBox cb = (CheckBox) buttonView;
                // Video fav.
                final int videoId = (Integer) buttonView.getTag();
                if (isChecked) {
                    T5RestClient.addVideoToFavourite(videoId, new ServerResponse() {

                        @Override
                        public void onSuccess(JSON response) {
                            App.getInstance().sendEvent(R.string.category_video,
                                    R.string.action_confirmed, "Video Favourited");
                            Toasty.show(context, "Added videos to favourites");
                            // Both the in-memory list and the database change only after the
                            // server accepts, so a failed request leaves them as they were.
                            favourites.add(videoId);
                            dbHelper.addFavouriteVideo(userId, videoId);
                        }

                        @Override
                        public void onFailure(int status, JSON errorResponse) {
                            Toasty.show(context, "Could not add video to favourites");
                            // The listener is off while unchecking, so no remove request is sent.
                            cb.setOnCheckedChangeListener(null);
                            cb.setChecked(false);
                            cb.setOnCheckedChangeListener(checkedListener);
                        }
                    });
                } else {
                    T5RestClient.removeVideoFromFavourite(videoId, new ServerResponse() {

                        @Override
                        public void onSuccess(JSON response) {
                            Toasty.show(context, "Removed video from favourites");
                            // The cast picks remove(Object), so the id value is removed rather
                            // than the element at index videoId.
                            favourites.remove((Integer) videoId);
                            dbHelper.deleteVideo(userId, videoId);
                        }

                        @Override
                        public void onFailure(int status, JSON errorResponse) {
                            // A 404 leaves the box unchecked with no message, and the favourite
                            // list and database are left unchanged.
                            if (status != 404) {
                                Toasty.show(context, "Could not remove video from favourites");
                                // The listener is off while re-checking, so no add request is sent.
                                cb.setOnCheckedChangeListener(null);
                                cb.setChecked(true);
                                cb.setOnCheckedChangeListener(checkedListener);
                            }
                        }
                    });
                }
            }
        };
    }

    @Override
    public int getCount() {
        return groupedVideos.size();
    }

    @Override
    public Object getItem(int position) {
        return groupedVideos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // ArrayList derives its hash from its elements, so two groups holding equal videos get the
        // same item id.
        return groupedVideos.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // Only the row shell is recycled; the thumbnail strip below is rebuilt on every call.
            convertView = View.inflate(context, R.layout.fragment_videos_listitem, null);
        }
        final ArrayList<YTVideo> videos = groupedVideos.get(position);

        // Video category.
        TextView tv = (TextView) convertView.findViewById(R.id.videosAliasTextView);
        if (videoType == 2) {
            tv.setText(videos.get(0).getAlias());
        } else {
            // The category is the title text before the first comma, trimmed.
            tv.setText(videos.get(0).getTitle().split(",")[0].trim());
        }

        // Video names.
        tv = (TextView) convertView.findViewById(R.id.videosNameTextView);
        if (videoType == 2) {
            tv.setText(videos.get(0).getName());
        } else {
            tv.setText(getDate(videos.get(0).getTitle()));
        }

        // Horizontal scroll.
        HorizontalScrollView hscrollView = (HorizontalScrollView) convertView
                .findViewById(R.id.videosHScrollView);
        // Clears the strip left by an earlier binding of a recycled row before the new container
        // is added.
        hscrollView.removeAllViews();

        final LinearLayout videoContainer = (LinearLayout) View.inflate(context,
                R.layout.fragment_videos_listitem_videos_container, null);
        for (int i = 0; i < videos.size(); i++) {
            final YTVideo video = videos.get(i);

            // Inflate and add layout.
            View playerView = View.inflate(context, R.layout.fragment_videos_listitem_video, null);

            // YouTube thumbnail.
            ImageView ytView = (ImageView) playerView.findViewById(R.id.youtube_view);
            ytView.setImageResource(R.drawable.empty_youtube);

            // Video time.
            tv = (TextView) playerView.findViewById(R.id.youtubeDateTextView);
            if (videoType == 2) {
                // Type 2 titles show the raw text after the first comma, untrimmed.
                tv.setText(video.getTitle().split(",")[1]);
            } else {
                tv.setText(getTime(video.getTitle()));
            }

            // Load video bitmap.
            imageLoader.DisplayImage(video.getThumbnail(), new ImageViewHolder(ytView,
                    R.drawable.empty_youtube, ytThumbWidth, 0));

            // Checkbox.
            final CheckBox cb = (CheckBox) playerView.findViewById(R.id.youtubeHeartCheckBox);
            cb.setTag(video.getVideoId());
            if (favourites.contains(video.getVideoId())) {
                // The box is checked before the listener is attached, so binding a favourite does
                // not send an add request.
                cb.setChecked(true);
            }
            cb.setOnCheckedChangeListener(checkedListener);

            // ImageView onclick listener.
            ytView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    App.getInstance().sendEvent(R.string.category_video, R.string.action_clicked,
                            "Video Clicked");

                    Intent intent = new Intent(context, VideoActivity.class);
                    // The tapped video's url, thumbnail and id are passed as extras under these
                    // keys.
                    intent.putExtra("url", video.getUrl());
                    intent.putExtra("thumbnail", video.getThumbnail());
                    intent.putExtra("videoId", video.getVideoId());
                    context.startActivity(intent);
                }
            });
            videoContainer.addView(playerView);
        }
        hscrollView.addView(videoContainer);
        return convertView;
    }

    /**
     * Only the fields change; rows show the new data when the list next calls getView, for example
     * after notifyDataSetChanged.
     */
    public void setVideos(ArrayList<ArrayList<YTVideo>> groupedVideos, int videoType) {
        this.videoType = videoType;
        this.groupedVideos = groupedVideos;
    }

    /**
     * Expects a title with a comma followed by at least three space-separated words. "News, 12 Mar
     * 2014 7:30 PM" gives "12 Mar 2014". No comma or fewer words throws an
     * ArrayIndexOutOfBoundsException.
     */
    private String getDate(String title) {
        // Double spaces are folded to one so split yields no empty word; a run of three spaces
        // still leaves one.
        String[] dateParts = title.split(",")[1].trim().replace("  ", " ").split(" ");
        return new StringBuilder(dateParts[0]).append(" ").append(dateParts[1]).append(" ")
                .append(dateParts[2]).toString();
    }

    /**
     * Uses the fourth and fifth words of the same split, so the title above gives "7:30 PM"; fewer
     * than five words throws.
     */
    private String getTime(String title) {
        String[] dateParts = title.split(",")[1].trim().replace("  ", " ").split(" ");
        return new StringBuilder(dateParts[3]).append(" ").append(dateParts[4]).toString();
    }
}
