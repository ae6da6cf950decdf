/*
 * Holds a profile picture URL that Gson reads from the JSON field profile_pic_url.
 */
package ai.belvivia.android.auth;

import com.google.gson.annotations.SerializedName;

public class MagicProfileResponse {

    @SerializedName("profile_pic_url")
    private String profilePhotoUrl;

    public String getProfilePhotoUrl() {
        return profilePhotoUrl;
    }
}
