package ai.belvivia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A user as stored in Users/<id>. The field names are the document's property names, so a merge
 * writes every field this object carries. The complexion is kept as "complexion" here, while posts
 * carry it as "skinComplexion".
 */
public class User implements Parcelable {
    private String id;
    private String username;
    private String gender;
    private String faceShape;
    private String complexion;
    private String photoUrl;
    private ArrayList<String> uploadedImages;
    private int postCount;
    private int swapCount;
    private boolean magicProfileCreated;

    /**
     * Needed by Firestore to build the object from a document.
     */
    public User() {
    }

    private User(Parcel in) {
        id = in.readString();
        username = in.readString();
        gender = in.readString();
        faceShape = in.readString();
        complexion = in.readString();
        photoUrl = in.readString();
        uploadedImages = in.createStringArrayList();
        postCount = in.readInt();
        swapCount = in.readInt();
        magicProfileCreated = in.readByte() != 0;
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(username);
        dest.writeString(gender);
        dest.writeString(faceShape);
        dest.writeString(complexion);
        dest.writeString(photoUrl);
        dest.writeStringList(uploadedImages);
        dest.writeInt(postCount);
        dest.writeInt(swapCount);
        dest.writeByte((byte) (magicProfileCreated ? 1 : 0));
    }

    /**
     * The Firebase Auth uid, also the id of the user's document.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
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

    /**
     * Matched against the posts' "skinComplexion" in the feed.
     */
    public String getComplexion() {
        return complexion;
    }

    public void setComplexion(String complexion) {
        this.complexion = complexion;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    /**
     * Null until the user uploads a first image.
     */
    public ArrayList<String> getUploadedImages() {
        return uploadedImages;
    }

    public void setUploadedImages(ArrayList<String> uploadedImages) {
        this.uploadedImages = uploadedImages;
    }

    public int getPostCount() {
        return postCount;
    }

    public void setPostCount(int postCount) {
        this.postCount = postCount;
    }

    public int getSwapCount() {
        return swapCount;
    }

    public void setSwapCount(int swapCount) {
        this.swapCount = swapCount;
    }

    /**
     * True once the sign-up chat has saved the user's profile.
     */
    public boolean isMagicProfileCreated() {
        return magicProfileCreated;
    }

    public void setMagicProfileCreated(boolean magicProfileCreated) {
        this.magicProfileCreated = magicProfileCreated;
    }
}
