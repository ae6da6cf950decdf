/*
 * Holds one comment row's views, found once in the constructor, and fills them in bindComment each
 * time the adapter binds a Comment to this row.
 */
package ai.belvivia.android.comment;

import ai.belvivia.android.R;
import ai.belvivia.android.model.Comment;
import ai.belvivia.android.utils.CircleTransform;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private View view;
    private TextView commentLabel;
    private TextView commenterLabel;
    private ImageView commenterPhoto;

    CommentViewHolder(View itemView) {
        super(itemView);
        view = itemView;
        itemView.setOnClickListener(this);
        commentLabel = view.findViewById(R.id.comment_text_label);
        commenterLabel = view.findViewById(R.id.commenter_name_label);
        commenterPhoto = view.findViewById(R.id.commenter_image);
        itemView.setOnClickListener(this);
    }

    /**
     * Called on every bind, so all three views are overwritten and a recycled row shows nothing
     * from its earlier comment; the grey placeholder covers the photo while it loads. Glide first
     * loads a thumbnail at half size, then applies CircleTransform to the photo.
     */
    void bindComment(Comment comment) {
        commentLabel.setText(comment.getComment());
        commenterLabel.setText(comment.getCommenterName());
        Glide.with(itemView.getContext())
                .load(comment.getCommenterPhotoUrl())
                .crossFade()
                .thumbnail(0.5f)
                .bitmapTransform(new CircleTransform(itemView.getContext()))
                .placeholder(android.R.color.darker_gray)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(commenterPhoto);
    }

    @Override
    public void onClick(View view) {

    }
}
