/*
 * Describes one hair swap, built by Firestore through the no-argument constructor and setters and
 * passed between screens as a Parcelable. The Parcel constructor reads fields in the same order
 * writeToParcel writes them. The score goes through writeValue/readValue so that an unset score
 * stays null across the trip. The voter lists come out as the live lists, and the setters replace
 * them whole.
 */
package ai.belvivia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

/**
 * A swap as stored in SwapRoom/<id>; modelId is the id of the post whose hair was swapped. A new
 * swap is dated now, has no voters and no score.
 */
public class Swap implements Parcelable {
    private String id;
    private String modelId;
    private String uploader;
    private String uploaderId;
    private String uploaderPhotoUrl;
    private String imageUrl;
    /**
     * A boxed Double, so null can mean the swap has no score yet, as distinct from a score of 0.
     */
    private Double swapScore;
    private ArrayList<String> yesVoters = new ArrayList<>();
    private ArrayList<String> noVoters = new ArrayList<>();
    private Date createdAt = new Date();

    /**
     * Needed by Firestore to build the object from a document.
     */
    public Swap() {
    }

    /**
     * Must stay in step with writeToParcel. Reading one field out of order shifts every later
     * value into the wrong field.
     */
    private Swap(Parcel in) {
        id = in.readString();
        modelId = in.readString();
        uploader = in.readString();
        uploaderId = in.readString();
        uploaderPhotoUrl = in.readString();
        imageUrl = in.readString();
        // writeValue stores a type tag ahead of the number. readValue therefore returns either a
        // Double or null, and a missing score never turns into 0.0.
        swapScore = (Double) in.readValue(null);
        yesVoters = in.createStringArrayList();
        noVoters = in.createStringArrayList();
        // -1 is the marker writeToParcel uses for a null date.
        long time = in.readLong();
        createdAt = time == -1 ? null : new Date(time);
    }

    public static final Creator<Swap> CREATOR = new Creator<Swap>() {
        @Override
        public Swap createFromParcel(Parcel in) {
            return new Swap(in);
        }

        @Override
        public Swap[] newArray(int size) {
            return new Swap[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(modelId);
        dest.writeString(uploader);
        dest.writeString(uploaderId);
        dest.writeString(uploaderPhotoUrl);
        dest.writeString(imageUrl);
        // writeValue is used instead of writeDouble because writeDouble cannot carry null.
        dest.writeValue(swapScore);
        dest.writeStringList(yesVoters);
        dest.writeStringList(noVoters);
        dest.writeLong(createdAt == null ? -1 : createdAt.getTime());
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getModelId() {
        return modelId;
    }

    /**
     * Holds the id of the Feed post whose hair was swapped onto the image.
     */
    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getUploader() {
        return uploader;
    }

    public void setUploader(String uploader) {
        this.uploader = uploader;
    }

    /**
     * There is no getter for uploaderId in this class, so here it is read only by writeToParcel.
     */
    public void setUploaderId(String uploaderId) {
        this.uploaderId = uploaderId;
    }

    public String getUploaderPhotoUrl() {
        return uploaderPhotoUrl;
    }

    public void setUploaderPhotoUrl(String uploaderPhotoUrl) {
        this.uploaderPhotoUrl = uploaderPhotoUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * The yes share of the votes times 10, or null while nobody has voted.
     */
    public Double getSwapScore() {
        return swapScore;
    }

    public void setSwapScore(Double swapScore) {
        this.swapScore = swapScore;
    }

    /**
     * Returns the list itself, not a copy, so adding a voter changes this swap directly.
     */
    public ArrayList<String> getYesVoters() {
        return yesVoters;
    }

    /**
     * Replaces the whole list. Any reference taken earlier from getYesVoters no longer reflects
     * this swap.
     */
    public void setYesVoters(ArrayList<String> yesVoters) {
        this.yesVoters = yesVoters;
    }

    public ArrayList<String> getNoVoters() {
        return noVoters;
    }

    /**
     * Replaces the whole list, just as setYesVoters does for the yes voters.
     */
    public void setNoVoters(ArrayList<String> noVoters) {
        this.noVoters = noVoters;
    }

    public Date getCreatedAt() {
        return createdAt;
    }
}
