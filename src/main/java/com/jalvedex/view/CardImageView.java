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

/**
 * Shows a Card's image with a state badge in the bottom-right corner. It also listens for
 * image-version updates, keyed by the type and id it last registered.
 */
public class CardImageView extends LazyImageView implements SvgCache.ImageUpdateListener {
    private Card card;
    private Drawable stateDrawable;

    /**
     * type and id pick which onImageUpdated calls this view reacts to; -1 matches none.
     */
    private int type = -1;
    private int id = -1;

    public CardImageView(Context paramContext) {
        super(paramContext);
    }

    public CardImageView(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
    }

    public CardImageView(Context paramContext, AttributeSet paramAttributeSet, int paramInt) {
        super(paramContext, paramAttributeSet, paramInt);
    }

    protected void onDraw(Canvas paramCanvas) {
        super.onDraw(paramCanvas);
        if (this.stateDrawable != null) {
            int i = getWidth();
            int j = getHeight();
            // The badge side is 16 scaled units, capped at a third of the width. For example, a
            // 30-wide view gets a 10-wide badge.
            int k = Math.min(UiUtils.rp(16), i / 3);
            this.stateDrawable.setBounds(i - k, j - k, i, j);
            this.stateDrawable.draw(paramCanvas);
        }
    }

    /**
     * Ignores updates for any other type or id and returns true in every case. For avatars, a
     * version of 0 or less falls back to the default avatar; group icons only change for a
     * positive version.
     */
    public boolean onImageUpdated(int paramInt1, int paramInt2, int paramInt3) {
        // type 2 is a user avatar, type 4 a chat group icon
        if ((this.type == paramInt1) && (this.id == paramInt2)) {
            if (paramInt1 == 2) {
                if (paramInt3 > 0) {
                    setImageUrl(StringUtils.format("getavatarhead?uid=%d&v=%d", new Object[]{Integer.valueOf(paramInt2), Integer.valueOf(paramInt3)}));
                } else {
                    setDefaultDrawable(AppFacade.getBitmapDrawable("avatar_default"));
                }
            } else if (paramInt1 == 4 && paramInt3 > 0) {
                setImageUrl(StringUtils.format("getgroupicon?cid=%d&v=%d", new Object[]{Integer.valueOf(paramInt2), Integer.valueOf(paramInt3)}));
            }
        }
        return true;
    }

    public void refreshWithCard(Card newCard) {

        // The same card again only refreshes the badge and gray state; the image is not reloaded.
        if (newCard == this.card) {
            setStateDrawable(newCard == null ? 1 : newCard.getState());
            setGrayScaled((newCard != null) && (newCard.isGrayScaled()));
        } else {
            this.card = newCard;
            SvgCache localSvgCache = AppContext.getImageVersion();
            if (newCard == null) {
                setDefaultDrawable(null);
                setImageDrawable(null);
                setGrayScaled(false);
                setStateDrawable(1);
                // Unregisters under the type and id of the previous card, before they are cleared.
                localSvgCache.removeDelegate(this, this.type, this.id);
            } else {
                setDefaultDrawable(newCard.getDefaultDrawable());
                setImageUrl(newCard.getImageUrl());
                setStateDrawable(newCard.getState());

                // Reset first, so a card with no user or group id matches no later update.
                this.type = -1;
                this.id = -1;
                if ((newCard instanceof UserCard)) {
                    UserCard localUserCard = (UserCard) newCard;
                    // A user id of 0 keeps type -1, so the card's own image URL stays.
                    if (localUserCard.getUserID() != 0) {
                        setUserID(localUserCard.getUserID());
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

    protected void setChatGroupID(int paramInt) {
        this.type = 4;
        this.id = paramInt;
        SvgCache localSvgCache = AppContext.getImageVersion();
        // Version > 0 loads the icon at that version, and -1 registers for an update. Any other
        // value leaves the image as set by refreshWithCard.
        int i = localSvgCache.getVersion(this.type, paramInt);
        if (i > 0) {
            setImageUrl(StringUtils.format("getgroupicon?cid=%d&v=%d", new Object[]{Integer.valueOf(paramInt), Integer.valueOf(i)}));
        } else if (i == -1) {
            localSvgCache.addDelegate(this, this.type, paramInt);
        }
    }

    /**
     * Only states 2 and 3 get a badge; any other state clears it, and onDraw then skips drawing.
     */
    protected void setStateDrawable(int paramInt) {
        this.stateDrawable = null;
        if (paramInt == 3) {
            this.stateDrawable = AppFacade.getDrawable("state_3");
        } else if (paramInt == 2) {
            this.stateDrawable = AppFacade.getDrawable("state_2");
        }
    }

    protected void setUserID(int paramInt) {
        this.type = 2;
        this.id = paramInt;
        SvgCache localSvgCache = AppContext.getImageVersion();
        // Version > 0 loads that avatar version, 0 shows the default avatar, and -1 waits for
        // onImageUpdated.
        int i = localSvgCache.getVersion(this.type, paramInt);
        if (i > 0) {
            setImageUrl(StringUtils.format("getavatarhead?uid=%d&v=%d", new Object[]{Integer.valueOf(paramInt), Integer.valueOf(i)}));
        } else if (i == 0) {
            setDefaultDrawable(AppFacade.getBitmapDrawable("avatar_default"));
        } else  if (i == -1) {
            localSvgCache.addDelegate(this, this.type, paramInt);
        }

    }



}
