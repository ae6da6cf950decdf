/*
 * Holds the list of posts that Gson reads from the JSON "feed" field.
 */
package ai.belvivia.android.feed;

import ai.belvivia.android.model.Post;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FeedResponse {

    @SerializedName("feed")
    private ArrayList<Post> feedContent;

    ArrayList<Post> getFeedContent() {
        return feedContent;
    }
}
