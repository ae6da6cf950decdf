/*
 * Feeds a RecyclerView from a list of Conversation entries, using each entry's type code as the
 * view type. onCreateViewHolder inflates one of four row layouts for that code, and
 * onBindViewHolder casts the holder back to its class and calls bindView. The holders are inner
 * classes that read the adapter's list directly by position. The constructor keeps the caller's
 * list without copying it, and refill, addItem, addThink and removeThink change that same list and
 * then send the matching change notification. removeThink drops whatever entry is last, so an
 * entry added with addThink must still be last when removeThink is called.
 */
package ai.belvivia.android.drea;

import ai.belvivia.android.R;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ConversationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This is the caller's own list object, so changes made here are visible to the caller and the
     * reverse is also true.
     */
    private List<Conversation> mConversationList;

    public ConversationAdapter(List<Conversation> items) {
        mConversationList = items;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the raw type code (500 to 503), which is the value onCreateViewHolder switches
        // on.
        return mConversationList.get(position).getConversationType();
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // A type code outside the four cases leaves this null, and null is then returned.
        RecyclerView.ViewHolder itemRow = null;

        switch (viewType) {

            case Conversation.CONVERSATION_TYPE_DREA:
                // attachToRoot is false because RecyclerView attaches the row to the parent
                // itself.
                View malichaConversationItemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.drea_conversation_item_layout, parent, false);
                itemRow = new MalichaConversationViewHolder(malichaConversationItemView);
                break;
            case Conversation.CONVERSATION_TYPE_USER:
                View userConversationItemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.user_conversation_item_layout, parent, false);
                itemRow = new UserConversationViewHolder(userConversationItemView);
                break;
            case Conversation.CONVERSATION_TYPE_IMAGE:
                View userConversationItemImageView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.user_conversation_item_image_layout, parent, false);
                itemRow = new UserConversationImageViewHolder(userConversationItemImageView);
                break;
            case Conversation.CONVERSATION_TYPE_ICON:
                View userConversationItemIconView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.user_conversation_item_icon_layout, parent, false);
                itemRow = new UserConversationIconViewHolder(userConversationItemIconView);
                break;
        }



        return itemRow;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder's view type is the one it was created for, so each cast matches the class
        // built in onCreateViewHolder.
        switch (holder.getItemViewType()) {
            case Conversation.CONVERSATION_TYPE_DREA:
                MalichaConversationViewHolder malichaConversationViewHolder = (MalichaConversationViewHolder) holder;
                malichaConversationViewHolder.bindView(position);
                break;
            case Conversation.CONVERSATION_TYPE_USER:
                UserConversationViewHolder userConversationViewHolder = (UserConversationViewHolder) holder;
                userConversationViewHolder.bindView(position);
                break;
            case Conversation.CONVERSATION_TYPE_IMAGE:
                UserConversationImageViewHolder userConversationImageViewHolder = (UserConversationImageViewHolder) holder;
                userConversationImageViewHolder.bindView(position);
                break;
            case Conversation.CONVERSATION_TYPE_ICON:
                UserConversationIconViewHolder userConversationIconViewHolder = (UserConversationIconViewHolder) holder;
                userConversationIconViewHolder.bindView(position);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mConversationList.size();
    }

    public void refill(List<Conversation> items) {
        // If items is the same object as mConversationList, clear empties it first and addAll then
        // adds nothing.
        mConversationList.clear();
        mConversationList.addAll(items);
        // Forces a full rebind because any position may have changed.
        notifyDataSetChanged();
    }

    public void addItem(Conversation item) {
        mConversationList.add(item);
        // This is the index of the appended entry: if 3 entries exist after the add, position 2 is
        // announced.
        notifyItemInserted(mConversationList.size() - 1);
    }

    /**
     * Appends exactly like addItem; the entry must still be last when removeThink runs, or a
     * different entry is removed.
     */
    void addThink(Conversation item) {
        mConversationList.add(item);
        notifyItemInserted(mConversationList.size() - 1);
    }

    void removeThink() {
        // On an empty list this asks for index -1 and throws IndexOutOfBoundsException.
        mConversationList.remove(mConversationList.size()-1);
        // After the removal, size equals the old last index: 4 entries become 3, so position 3 is
        // reported as removed.
        notifyItemRemoved(mConversationList.size());
    }


    Conversation getLastItem() {
        // Throws IndexOutOfBoundsException when the list is empty.
        return mConversationList.get(mConversationList.size() - 1);
    }

    /**
     * Icon rows show the entry string as a caption, next to a drawable chosen by that same string.
     */
    private class UserConversationIconViewHolder extends RecyclerView.ViewHolder  {
        ImageView imageView;
        TextView textView;

        UserConversationIconViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_view);
            textView = itemView.findViewById(R.id.text);

        }

        void bindView(int position) {
            textView.setText(mConversationList.get(position).getConversationString());

            // The match is exact and case-sensitive; any other string sets no drawable, so a
            // recycled row keeps its previous image. A null string throws NullPointerException in
            // a string switch.
            switch (mConversationList.get(position).getConversationString()) {
                case "Oblong":
                    imageView.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.img_oblong_shape));
                break;
                case "Oval":
                    imageView.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.img_oval_shape));
                    break;

                case "Heart":
                    imageView.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.img_heart_shape));
                    break;

                case "Round":
                    imageView.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.img_round_shape));
                    break;

                case "Square":
                    imageView.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.img_square_shape));
                    break;

                case "Diamond":
                    imageView.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.img_diamond_shape));
                    break;



                // These last three cases load the *_comp drawables instead of the shape drawables.
                case "Light":
                    imageView.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.img_light_comp));
                    break;

                case "Chocolate":
                    imageView.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.img_chocolate_comp));
                    break;


                case "Dark":
                    imageView.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.img_dark_comp));
                    break;

            }
        }
    }

    private class UserConversationImageViewHolder extends RecyclerView.ViewHolder  {
        ImageView conversationImage;

        UserConversationImageViewHolder(@NonNull View itemView) {
            super(itemView);
            conversationImage = itemView.findViewById(R.id.conversation_image);
        }

        void bindView(int position) {
            // The entry string is parsed as a URI and handed to ImageView.setImageURI, so it must
            // be a URI string for an image to appear.
            Uri imageUri = Uri.parse(mConversationList.get(position).getConversationString());
            conversationImage.setImageURI(imageUri);
        }
    }

    private class UserConversationViewHolder extends RecyclerView.ViewHolder {
        TextView conversationText;

        UserConversationViewHolder(@NonNull View itemView) {
            super(itemView);
            conversationText = itemView.findViewById(R.id.conversation_text);
        }

        /**
         * Styles one keyword inside the text, checking "Recommend" before "Choose a Hair Model",
         * so "Recommend" wins when both appear.
         */
        void bindView(int position) {
            String text = mConversationList.get(position).getConversationString();

            // Only the first occurrence is styled because indexOf returns the first match.
            if(text.contains("Recommend")){
                Spannable spannabletext = new SpannableString(text);
                StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);


                // The colour span and the bold span cover the same range. For "I Recommend this",
                // start is 2 and end is 2 + 9 = 11, with both ends exclusive.
                spannabletext.setSpan(new ForegroundColorSpan(ContextCompat.getColor(itemView.getContext(), R.color.colorAccent)), text.indexOf("Recommend"), text.indexOf("Recommend")+ ("Recommend").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannabletext.setSpan(boldSpan, text.indexOf("Recommend"), text.indexOf("Recommend")+ ("Recommend").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                conversationText.setText(spannabletext);
            }

            else if(text.contains("Choose a Hair Model")){
                Spannable spannabletext = new SpannableString(text);
                StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);


                // Here the colour is the fixed Color.RED and not a resource colour as in the
                // branch above.
                spannabletext.setSpan(new ForegroundColorSpan(Color.RED), text.indexOf("Choose a Hair Model"), text.indexOf("Choose a Hair Model")+ ("Choose a Hair Model").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannabletext.setSpan(boldSpan, text.indexOf("Choose a Hair Model"), text.indexOf("Choose a Hair Model")+ ("Choose a Hair Model").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                conversationText.setText(spannabletext);
            }

            else{
                // Plain text with no spans; setText replaces any spanned text left from a recycled
                // row.
                conversationText.setText(mConversationList.get(position).getConversationString());
            }

        }
    }

    private class MalichaConversationViewHolder extends RecyclerView.ViewHolder {
        TextView conversationText;
        /**
         * The bubble is captured once when the holder is created, so bindView can restore it after
         * the "..." row has cleared it.
         */
        Drawable bubble;

        MalichaConversationViewHolder(@NonNull View itemView) {
            super(itemView);
            conversationText = itemView.findViewById(R.id.conversation_text);
            bubble = conversationText.getBackground();
        }

        void bindView(int position) {
            String text = mConversationList.get(position).getConversationString();
            // A recycled row may have shown the thinking indicator, which removes the bubble.
            conversationText.setBackground(bubble);

            // Same keyword order and span ranges as the user holder, but the colours come from
            // R.color.blue and R.color.amber.
            if(text.contains("Recommend")){
                Spannable spannabletext = new SpannableString(text);
                StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);


                spannabletext.setSpan(new ForegroundColorSpan(ContextCompat.getColor(itemView.getContext(), R.color.blue)), text.indexOf("Recommend"), text.indexOf("Recommend")+ ("Recommend").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannabletext.setSpan(boldSpan, text.indexOf("Recommend"), text.indexOf("Recommend")+ ("Recommend").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                conversationText.setText(spannabletext);
            }

            else if(text.contains("Choose a Hair Model")){
                Spannable spannabletext = new SpannableString(text);
                StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);


                spannabletext.setSpan(new ForegroundColorSpan(ContextCompat.getColor(itemView.getContext(), R.color.amber)), text.indexOf("Choose a Hair Model"), text.indexOf("Choose a Hair Model")+ ("Choose a Hair Model").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannabletext.setSpan(boldSpan, text.indexOf("Choose a Hair Model"), text.indexOf("Choose a Hair Model")+ ("Choose a Hair Model").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                conversationText.setText(spannabletext);
            }

            // "..." is the thinking indicator, shown without a bubble background
            else if("...".equals(text)){
                // This branch is reached only for the exact string "...", because the keyword
                // branches are tested first; the next bind of this holder restores the bubble.
                conversationText.setBackground(null);
                conversationText.setText(text);
            }

            else{
                // Any other text is shown unstyled on the restored bubble.
                conversationText.setText(text);
            }
        }
    }
}
