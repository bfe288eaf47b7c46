/*
 * Chat screen for the one conversation passed in the launching Intent. It subscribes to that
 * conversation's message list in Firebase, rebuilds its in-memory lists and the adapter on every
 * change, and scrolls to the newest message. Sending pushes a new message and then rewrites each
 * member's conversation row. A long press can delete a message by finding its Firebase key. The
 * listener added in onCreate is removed in onDestroy.
 */
package com.alrotia.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.alrotia.R;
import com.alrotia.adapter.ChatMessageAdapter;
import com.alrotia.callback.OnChatItemSelectedListener;
import com.alrotia.fbmodel.Conversation;
import com.alrotia.fbmodel.FBCommon;
import com.alrotia.fbmodel.MessageItem;
import com.alrotia.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The messages of one conversation, kept under "Messages/<groupId>" and shown live. Sending a
 * message also updates every member's row of the conversation.
 */
public class ChatActivity extends BaseActivity {

    private static final String PARAM_CONVERSATION = "conversation";

    Conversation mConversation;
    DatabaseReference mMessagesRef;
    ValueEventListener mMessagesListener;

    /**
     * mMessageKeys holds the Firebase key of the message at the same index of mMessages.
     */
    ArrayList<MessageItem> mMessages = new ArrayList<>();
    ArrayList<String> mMessageKeys = new ArrayList<>();

    ListView lvMessages;
    ChatMessageAdapter mAdapter;
    EditText etMessage;

    /**
     * Conversation implements Serializable, which is what lets it travel as an Intent extra.
     */
    public static void startChatActivity(Activity activity, Conversation conversation) {
        Intent intent = new Intent(activity, ChatActivity.class);
        intent.putExtra(PARAM_CONVERSATION, conversation);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // onCreate assumes the extra is present, since both the title and the messages path
        // dereference it.
        mConversation = (Conversation) getIntent().getSerializableExtra(PARAM_CONVERSATION);

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(mConversation.getDescription());
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mAdapter = new ChatMessageAdapter(this, mUser, mOnChatItemSelectedListener);
        lvMessages = (ListView) findViewById(R.id.lvMessages);
        lvMessages.setAdapter(mAdapter);

        etMessage = (EditText) findViewById(R.id.etMessage);
        findViewById(R.id.ivSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTextMessage();
            }
        });

        // The messages live under Messages/<groupId>, the id that all members' conversation rows
        // share.
        mMessagesRef = FBCommon.getDBReference().child("Messages").child(mConversation.groupId);
        // addValueEventListener returns the listener it was given; keeping it lets onDestroy
        // detach exactly this one.
        mMessagesListener = mMessagesRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each change delivers the whole child list, so both lists are rebuilt from
                // scratch and stay index-aligned: with messages a, b, c, mMessageKeys gets their
                // three keys in the same order.
                mMessages.clear();
                mMessageKeys.clear();
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    mMessages.add(ds.getValue(MessageItem.class));
                    mMessageKeys.add(ds.getKey());
                }
                mAdapter.setData(mMessages);
                // Jumps to the last row so the newest message is visible.
                lvMessages.setSelection(mMessages.size() - 1);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the listener would keep firing into the views of a destroyed activity.
        mMessagesRef.removeEventListener(mMessagesListener);
    }

    private void sendTextMessage() {
        // The text is trimmed, so input that is empty or only whitespace sends nothing.
        String text = etMessage.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }

        MessageItem message = new MessageItem();
        message.userId = mUser.getObjectId();
        message.type = "text";
        message.text = text;
        message.date = DateTimeUtils.convertDateToString(new Date());
        // push() creates a child with a generated key that sorts after earlier pushes, so the
        // value listener shows it last; the write is not awaited.
        mMessagesRef.push().setValue(message);

        etMessage.setText("");
        // The conversation rows get the same text and date string as the stored message.
        updateConversations(text, message.date);
    }

    /**
     * Every member's row gets the last message; the counter counts the messages each other member
     * has not sent themselves since their own last one.
     */
    private void updateConversations(final String lastMessage, final String date) {
        // All rows whose groupId matches are read once, not listened to, so the updates below do
        // not retrigger this code.
        FBCommon.getDBReference().child("Conversations").orderByChild("groupId").equalTo(mConversation.groupId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        for (DataSnapshot ds : dataSnapshot.getChildren()) {
                            Conversation conversation = ds.getValue(Conversation.class);
                            boolean isMine = mUser.getObjectId().equals(conversation.getUserId());

                            Map<String, Object> values = new HashMap<>();
                            values.put("lastMessage", lastMessage);
                            values.put("lastUser", mUser.getObjectId());
                            values.put("date", date);
                            // The sender's own row resets to 0, and every other member's row goes
                            // up by one, e.g. a counter of 2 becomes 3.
                            values.put("counter", isMine ? 0 : conversation.counter + 1);
                            ds.getRef().updateChildren(values);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }

    OnChatItemSelectedListener mOnChatItemSelectedListener = new OnChatItemSelectedListener() {
        @Override
        public void onItemLongSelected(final MessageItem message, ImageView userPhoto) {
            new AlertDialog.Builder(ChatActivity.this)
                    .setMessage(R.string.delete_message_confirm)
                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // MessageItem has no equals, so indexOf matches this exact instance;
                            // if a refresh has since rebuilt the list it gives -1 and nothing is
                            // deleted.
                            int index = mMessages.indexOf(message);
                            if (index >= 0) {
                                // Removing the child fires the value listener, which rebuilds the
                                // list without it.
                                mMessagesRef.child(mMessageKeys.get(index)).removeValue();
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    };
}
