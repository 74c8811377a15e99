/*
 * Shows the current card's chat session messages as rows. refreshWithCard swaps the card and
 * redraws. getView reuses each inflated row through the CardViewHolder stored in its tag, and
 * fills it with sender, app icon and text. withEmoticons turns the text into a
 * SpannableStringBuilder in which each matching emoticon code is covered by an image span, while
 * the characters stay in place.
 */
package com.jalvedex.core;

import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.jalvedex.chat.ChatActivity;
import com.jalvedex.view.BasePausableAdapter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The lines of the chat on screen, one "chat_message" row each (CardViewHolder); emoticon codes
 * are drawn as their images.
 */
public final class MessageAdapter extends BasePausableAdapter implements AdapterView.OnItemClickListener {
    private static final Pattern EMOTICON = Pattern.compile("\\[e(\\d{1,2})\\]");
    private ChatActivity activity;
    private Card card;

    public MessageAdapter(ChatActivity activity) {
        this.activity = activity;
    }

    public void refreshWithCard(Card card) {
        this.card = card;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // With no card, or a card without a chat session, the list is empty, so getItem and
        // getView are not reached for it.
        return card == null || card.chatSession == null ? 0 : card.chatSession.messages.size();
    }

    @Override
    public Object getItem(int position) {
        return card.chatSession.messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(ResourceIds.layoutID("chat_message"), parent, false);
            // The holder is made once per inflated row; recycled rows get it back from the tag
            // instead of looking their views up again.
            convertView.setTag(new CardViewHolder(convertView));
        }
        CardViewHolder holder = (CardViewHolder) convertView.getTag();
        Card.Message message = (Card.Message) getItem(position);
        // A notice has no sender: no avatar.
        holder.cardImageView.setVisibility(message.sender == null ? View.GONE : View.VISIBLE);
        holder.cardImageView.refreshWithCard(message.sender);
        holder.appIconView.setApp(message.appId);
        holder.messageView.setText(withEmoticons(message.text));
        return convertView;
    }

    private static CharSequence withEmoticons(CharSequence text) {
        if (text == null) {
            return null;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        Matcher matcher = EMOTICON.matcher(text);
        // Each code such as "[e7]" gets drawable "e7", scaled to a square 20 by UiUtils.rp and
        // spanned over all four characters. "[e42]" matches but stays text, and "[e123]" never
        // matches because a third digit breaks the pattern.
        while (matcher.find()) {
            int index = Integer.parseInt(matcher.group(1));
            if (index < 42) {
                Drawable drawable = AppFacade.getDrawable("e" + index);
                drawable.setBounds(0, 0, UiUtils.rp(20), UiUtils.rp(20));
                builder.setSpan(new ImageSpan(drawable), matcher.start(), matcher.end(), 0);
            }
        }
        return builder;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Lines do nothing when tapped.
    }
}
