package com.draleza.t5lib.core;

import com.draleza.t5lib.JSON;

/**
 * A recorded video as the server sends it. The title reads "<pitch alias>, <d MMM yyyy h:mm a>";
 * alias and name are the pitch's alias and its venue's name.
 */
public class YTVideo extends DataObject {

    private int id;
    private int videoId;
    private String title = "";
    private String url = "";
    private String thumbnail = "";
    private String alias = "";
    private String name = "";

    public int getId() {
        return id;
    }

    /**
     * The id sent to the favourites calls; loadValues sets it to the server id.
     */
    public int getVideoId() {
        return videoId;
    }

    public void setVideoId(int videoId) {
        this.videoId = videoId;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getAlias() {
        return alias;
    }

    public String getName() {
        return name;
    }

    @Override
    public void loadValues(JSON json) {
        // A missing id reads as 0, which then becomes the videoId too.
        id = json.getInt("id", 0);
        // Copied here so the favourites calls work on a freshly loaded video; setVideoId can
        // change it later without touching id.
        videoId = id;
        title = json.getString("title");
        url = json.getString("url");
        thumbnail = json.getString("thumbnail");
        alias = json.getString("alias");
        name = json.getString("name");
    }
}
