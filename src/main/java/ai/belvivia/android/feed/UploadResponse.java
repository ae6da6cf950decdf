/*
 * Holds the body of the publish response, which Gson fills field by field from snake_case JSON
 * keys through @SerializedName. The mapping depends on the annotation strings, not the Java names,
 * so a field can be renamed freely but changing a key changes what is read. Every value is kept as
 * a String, including the numeric-looking score, likes and index; callers convert them as needed,
 * as PostFragment does for the score.
 */
package ai.belvivia.android.feed;

import com.google.gson.annotations.SerializedName;

public class UploadResponse {

    @SerializedName("hairmodel_id")
    private String hairModelId;

    /**
     * The JSON key "static_path" fills this field; PostFragment stores it as the post's image URL.
     */
    @SerializedName("static_path")
    private String hairModelUrl;

    @SerializedName("creator")
    private String creator;

    @SerializedName("category")
    private String category;

    @SerializedName("style")
    private String style;

    @SerializedName("face_shape")
    private String faceShape;

    @SerializedName("gender")
    private String gender;

    @SerializedName("skin_complexion")
    private String skinComplexion;

    @SerializedName("created_date")
    private String createdDate;

    @SerializedName("index")
    private String index;

    @SerializedName("status")
    private String status;

    /**
     * Text, not a number; PostFragment parses it with Double.valueOf, so it has to hold a decimal
     * literal.
     */
    @SerializedName("relevancy_score")
    private String relevancyScore;

    @SerializedName("likes")
    private String likes;

    @SerializedName("storage_location")
    private String storageLocation;

    /**
     * Package-private, unlike the other getters, so only classes in the feed package can read the
     * image URL.
     */
    String getHairModelUrl() {
        return hairModelUrl;
    }

    public String getStatus() {
        return status;
    }

    public void setHairModelUrl(String hairModelUrl) {
        this.hairModelUrl = hairModelUrl;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getHairModelId() {
        return hairModelId;
    }

    public void setHairModelId(String hairModelId) {
        this.hairModelId = hairModelId;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getFaceShape() {
        return faceShape;
    }

    public void setFaceShape(String faceShape) {
        this.faceShape = faceShape;
    }

    public String getSkinComplexion() {
        return skinComplexion;
    }

    public void setSkinComplexion(String skinComplexion) {
        this.skinComplexion = skinComplexion;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getRelevancyScore() {
        return relevancyScore;
    }

    public void setRelevancyScore(String relevancyScore) {
        this.relevancyScore = relevancyScore;
    }

    public String getLikes() {
        return likes;
    }

    public void setLikes(String likes) {
        this.likes = likes;
    }

    public String getStorageLocation() {
        return storageLocation;
    }

    public void setStorageLocation(String storageLocation) {
        this.storageLocation = storageLocation;
    }
}
