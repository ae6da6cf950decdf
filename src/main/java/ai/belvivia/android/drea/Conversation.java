/*
 * Holds one chat entry as a string plus an integer type code, both set only by the constructor.
 */
package ai.belvivia.android.drea;

public class Conversation {

    /**
     * These codes double as RecyclerView view types in the adapter, so each must stay distinct.
     */
    public static final int CONVERSATION_TYPE_DREA = 500;
    public static final int CONVERSATION_TYPE_USER = 501;
    public static final int CONVERSATION_TYPE_IMAGE = 502;
    public static final int CONVERSATION_TYPE_ICON = 503;

    private String conversationString;
    private int conversationType;

    public Conversation (String s, int type){
        conversationString = s;
        conversationType = type;
    }

    public int getConversationType() {
        return conversationType;
    }

    public String getConversationString() {
        return conversationString;
    }
}
