/*
 * Named list type for YTVideo items, adding no behavior of its own.
 */
package com.draleza.t5lib.core;

import java.util.ArrayList;

public class YoutubeVideos extends ArrayList<YTVideo>{
}
