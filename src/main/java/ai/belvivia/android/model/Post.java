/*
 * Describes one hair post in two forms. Firestore fills it through the no-argument constructor and
 * setters. Screens pass it to each other as a Parcelable, for example inside the Bundle that
 * CommentActivity reads. The private Parcel constructor must read fields in exactly the order
 * writeToParcel writes them. A missing Date is sent as -1.
 */
package ai.belvivia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

/**
 * A hair model as stored in Feed/<id>. The field names are the property names the feed and discover
 * queries filter and order on. A new post is dated now and has no likers.
 */
public class Post implements Parcelable {
    private String id;
    private String caption;
    private String category;
    private String nominalCategory;
    private String style;
    private String gender;
    private String faceShape;
    private String skinComplexion;
    private String uploader;
    private String uploaderId;
    private String uploaderPhotoUrl;
    private String imageUrl;
    private String creator;
    private String index;
    private String likes;
    private String storageLocation;
    private double relevanceScore;
    private int swapCount;
    private int commentCount;
    /**
     * Starts empty rather than null, so a new post can take likers at once. After a parcel trip
     * the list is whatever createStringArrayList rebuilds. A list written as null comes back null.
     */
    private ArrayList<String> likers = new ArrayList<>();
    /**
     * Set to the construction time. Unlike the other fields, it has no setter in this class.
     */
    private Date createdAt = new Date();

    /**
     * Needed by Firestore to build the object from a document.
     */
    public Post() {
    }

    /**
     * The typed category is kept as the nominal category. The category the feed filters on is set
     * from the server's reply.
     */
    public Post(String caption, String category, String style, String gender, String uploader) {
        this.caption = caption;
        this.nominalCategory = category;
        this.style = style;
        this.gender = gender;
        this.uploader = uploader;
    }

    /**
     * Mirrors writeToParcel field for field. If a field is added, moved or dropped on one side
     * only, every later value is read into the wrong field. For example, an extra string read
     * before caption would put the caption into id.
     */
    private Post(Parcel in) {
        id = in.readString();
        caption = in.readString();
        category = in.readString();
        nominalCategory = in.readString();
        style = in.readString();
        gender = in.readString();
        faceShape = in.readString();
        skinComplexion = in.readString();
        uploader = in.readString();
        uploaderId = in.readString();
        uploaderPhotoUrl = in.readString();
        imageUrl = in.readString();
        creator = in.readString();
        index = in.readString();
        likes = in.readString();
        storageLocation = in.readString();
        relevanceScore = in.readDouble();
        swapCount = in.readInt();
        commentCount = in.readInt();
        likers = in.createStringArrayList();
        // writeToParcel sends -1 for a null date, so -1 is turned back into null here. Any other
        // value becomes a Date with that many milliseconds.
        long time = in.readLong();
        createdAt = time == -1 ? null : new Date(time);
    }

    /**
     * Android finds this field by name to rebuild a Post from a Parcel. newArray gives a typed
     * array of the requested size.
     */
    public static final Creator<Post> CREATOR = new Creator<Post>() {
        @Override
        public Post createFromParcel(Parcel in) {
            return new Post(in);
        }

        @Override
        public Post[] newArray(int size) {
            return new Post[size];
        }
    };

    @Override
    public int describeContents() {
        // The parcel holds only strings, numbers and a string list, with no file descriptors, so
        // no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(caption);
        dest.writeString(category);
        dest.writeString(nominalCategory);
        dest.writeString(style);
        dest.writeString(gender);
        dest.writeString(faceShape);
        dest.writeString(skinComplexion);
        dest.writeString(uploader);
        dest.writeString(uploaderId);
        dest.writeString(uploaderPhotoUrl);
        dest.writeString(imageUrl);
        dest.writeString(creator);
        dest.writeString(index);
        dest.writeString(likes);
        dest.writeString(storageLocation);
        // The three primitives cannot be null, so they are written bare, with no null marker.
        dest.writeDouble(relevanceScore);
        dest.writeInt(swapCount);
        dest.writeInt(commentCount);
        dest.writeStringList(likers);
        // Uses -1 as the null marker that the Parcel constructor checks for.
        dest.writeLong(createdAt == null ? -1 : createdAt.getTime());
    }

    public String getId() {
        return id;
    }

    /**
     * The id of the post's Feed document. It travels with the post in the parcel, but Firestore's
     * object mapping does not fill it from the document path.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getCaption() {
        return caption;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getNominalCategory() {
        return nominalCategory;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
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

    public String getUploader() {
        return uploader;
    }

    public void setUploader(String uploader) {
        this.uploader = uploader;
    }

    public String getUploaderId() {
        return uploaderId;
    }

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
     * creator, index, likes and storageLocation have setters but no getters here. Inside this
     * class they are read only by writeToParcel.
     */
    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public void setLikes(String likes) {
        this.likes = likes;
    }

    public void setStorageLocation(String storageLocation) {
        this.storageLocation = storageLocation;
    }

    /**
     * The feed's sort key. Likes move it up, unlikes down.
     */
    public double getRelevanceScore() {
        return relevanceScore;
    }

    public void setRelevanceScore(double relevanceScore) {
        this.relevanceScore = relevanceScore;
    }

    public int getSwapCount() {
        return swapCount;
    }

    public void setSwapCount(int swapCount) {
        this.swapCount = swapCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    /**
     * The uids of the users who like the post. Callers change this list in place.
     */
    public ArrayList<String> getLikers() {
        return likers;
    }

    /**
     * May be null after a parcel that carried the -1 marker.
     */
    public Date getCreatedAt() {
        return createdAt;
    }
}
