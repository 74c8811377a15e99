/*
 * Shows a card's picture, optionally gray-scaled, with a small state badge drawn in the
 * bottom-right corner. refreshWithCard applies the card's default drawable, image URL and state.
 * For cards tied to a user or a chat group, it then asks the shared version cache from
 * AppContext.getImageVersion() for that image's version. A positive version becomes a versioned
 * server URL, and -1 registers this view as a delegate. onImageUpdated later applies the version
 * if the view still tracks the same type and id.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.jalvedex.core.AppContext;
import com.jalvedex.core.AppFacade;
import com.jalvedex.core.Card;
import com.jalvedex.core.ChatGroup;
import com.jalvedex.core.GroupUserCard;
import com.jalvedex.core.PrivateChat;
import com.jalvedex.core.PrivateChatAllowCard;
import com.jalvedex.core.StringUtils;
import com.jalvedex.core.SvgCache;
import com.jalvedex.core.UiUtils;
import com.jalvedex.core.UserCard;

public class CardImageView extends LazyImageView implements SvgCache.ImageUpdateListener {
    private Card card;
    private Drawable stateDrawable;

    /**
     * Together with id, identifies the image tracked in the version cache: 2 for a user avatar, 4
     * for a chat group icon, -1 when nothing is tracked.
     */
    private int type = -1;
    private int id = -1;

    public CardImageView(Context context) {
        super(context);
    }

    public CardImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.stateDrawable != null) {
            int width = getWidth();
            int height = getHeight();
            // The badge side is 16 scaled units, capped at a third of the width, so a
            // 30-pixel-wide view gets a 10-pixel badge. It is drawn after super.onDraw so it sits
            // on top of the image.
            int side = Math.min(UiUtils.rp(16), width / 3);
            this.stateDrawable.setBounds(width - side, height - side, width, height);
            this.stateDrawable.draw(canvas);
        }
    }

    /**
     * Updates for any other type and id pair are ignored, so a recycled view that has moved to
     * another card does not take a stale image. A user at version 0 falls back to the default
     * avatar, while a group at version 0 or below keeps its current image. Returns true in every
     * case.
     */
    public boolean onImageUpdated(int type, int id, int version) {
        // type 2 is a user avatar, type 4 a chat group icon
        if ((this.type == type) && (this.id == id)) {
            if (type == 2) {
                if (version > 0) {
                    setImageUrl(StringUtils.format("getavatarhead?uid=%d&v=%d", Integer.valueOf(id), Integer.valueOf(version)));
                } else {
                    setDefaultDrawable(AppFacade.getBitmapDrawable("avatar_default"));
                }
            } else if (type == 4 && version > 0) {
                setImageUrl(StringUtils.format("getgroupicon?cid=%d&v=%d", Integer.valueOf(id), Integer.valueOf(version)));
            }
        }
        return true;
    }

    public void refreshWithCard(Card newCard) {

        // The same card object again, including null twice, refreshes only the badge and gray
        // scale without reloading the image. Null maps to state 1, which clears the badge.
        if (newCard == this.card) {
            setStateDrawable(newCard == null ? 1 : newCard.getState());
            setGrayScaled((newCard != null) && (newCard.isGrayScaled()));
        } else {
            this.card = newCard;
            SvgCache versions = AppContext.getImageVersion();
            if (newCard == null) {
                setDefaultDrawable(null);
                setImageDrawable(null);
                setGrayScaled(false);
                setStateDrawable(1);
                // Drops the registration made under the type and id tracked so far.
                versions.removeDelegate(this, this.type, this.id);
            } else {
                setDefaultDrawable(newCard.getDefaultDrawable());
                // A user or group branch below may replace this URL with a versioned one from the
                // cache.
                setImageUrl(newCard.getImageUrl());
                setStateDrawable(newCard.getState());

                // Cleared before the type checks, so a card of any other kind, or a UserCard whose
                // user id is 0, leaves the view untracked and onImageUpdated ignores every update.
                this.type = -1;
                this.id = -1;
                if ((newCard instanceof UserCard)) {
                    UserCard userCard = (UserCard) newCard;
                    if (userCard.getUserID() != 0) {
                        setUserID(userCard.getUserID());
                    }
                } else if ((newCard instanceof PrivateChatAllowCard)) {
                    setUserID(((PrivateChatAllowCard) newCard).userId);
                } else if ((newCard instanceof PrivateChat)) {
                    setUserID(((PrivateChat) newCard).userId);
                } else if ((newCard instanceof GroupUserCard)) {
                    setUserID(((GroupUserCard) newCard).userId);
                } else if ((newCard instanceof ChatGroup)) {
                    setChatGroupID(((ChatGroup) newCard).groupId);
                }
                setGrayScaled(newCard.isGrayScaled());
            }
        }
    }

    /**
     * Group 7 at version 3 gives "getgroupicon?cid=7&v=3". At -1 the view registers to be told the
     * version later. Any other non-positive value leaves the card's own image in place.
     */
    protected void setChatGroupID(int groupId) {
        this.type = 4;
        this.id = groupId;
        SvgCache versions = AppContext.getImageVersion();
        int version = versions.getVersion(this.type, groupId);
        if (version > 0) {
            setImageUrl(StringUtils.format("getgroupicon?cid=%d&v=%d", Integer.valueOf(groupId), Integer.valueOf(version)));
        } else if (version == -1) {
            versions.addDelegate(this, this.type, groupId);
        }
    }

    /**
     * Only states 2 and 3 have a badge; any other value, such as the 1 used for a null card,
     * clears it.
     */
    protected void setStateDrawable(int state) {
        this.stateDrawable = null;
        if (state == 3) {
            this.stateDrawable = AppFacade.getDrawable("state_3");
        } else if (state == 2) {
            this.stateDrawable = AppFacade.getDrawable("state_2");
        }
    }

    /**
     * Works like setChatGroupID for avatars, except that version 0 means the user has none and the
     * default avatar is shown. User 42 at version 5 gives "getavatarhead?uid=42&v=5".
     */
    protected void setUserID(int userId) {
        this.type = 2;
        this.id = userId;
        SvgCache versions = AppContext.getImageVersion();
        int version = versions.getVersion(this.type, userId);
        if (version > 0) {
            setImageUrl(StringUtils.format("getavatarhead?uid=%d&v=%d", Integer.valueOf(userId), Integer.valueOf(version)));
        } else if (version == 0) {
            setDefaultDrawable(AppFacade.getBitmapDrawable("avatar_default"));
        } else  if (version == -1) {
            versions.addDelegate(this, this.type, userId);
        }

    }



}
