/*
 * Holds the JSON body of the face-scan upload. Gson fills each field from the key named in its
 * @SerializedName, and a key that is absent leaves its field null. The fragment reads only
 * getFaceShape and getSkinComplexion.
 */
package ai.belvivia.android.drea;

import com.google.gson.annotations.SerializedName;

public class DreaScanResponse {
    @SerializedName("face_shape")
    private String faceShape;

    @SerializedName("skin_complexion")
    private String skinComplexion;

    @SerializedName("gender")
    private String gender;

    @SerializedName("index")
    private String index;

    /**
     * The JSON key "user_name" fills a field called username.
     */
    @SerializedName("user_name")
    private String username;

    /**
     * The JSON key "storage_location" fills imageUrl, and getImageUrl returns it.
     */
    @SerializedName("storage_location")
    private String imageUrl;

    public String getUsername() {
        return username;
    }

    public String getGender() {
        return gender;
    }

    public String getFaceShape() {
        return faceShape;
    }

    public String getSkinComplexion() {
        return skinComplexion;
    }

    public String getIndex() {
        return index;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
