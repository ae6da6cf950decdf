package ai.belvivia.android.model;

/**
 * A comment as stored in Feed/<postId>/Comments, with the commenter's name and photo copied in so
 * a row needs no user lookup.
 */
public class Comment {
    private String comment;
    private String commenterName;
    private String commenterId;
    private String commenterPhotoUrl;

    /**
     * Needed by Firestore to build the object from a document.
     */
    public Comment() {
    }

    public Comment(String comment, String commenterName, String commenterId, String commenterPhotoUrl) {
        this.comment = comment;
        this.commenterName = commenterName;
        this.commenterId = commenterId;
        this.commenterPhotoUrl = commenterPhotoUrl;
    }

    public String getComment() {
        return comment;
    }

    public String getCommenterName() {
        return commenterName;
    }

    public String getCommenterPhotoUrl() {
        return commenterPhotoUrl;
    }
}
