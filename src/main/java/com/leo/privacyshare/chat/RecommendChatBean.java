/*
 * An immutable value of three strings that can cross an Intent as a Parcelable. writeToParcel and
 * CREATOR must keep the same field order, since a Parcel holds no names.
 */
package com.leo.privacyshare.chat;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A person the chat is recommended with (a row of recommend_chat_table), handed to the chat
 * screen under "extra_chat" with extra_from 5.
 */
public class RecommendChatBean implements Parcelable {
    private final String uid;
    private final String avatar;
    private final String nickname;

    public RecommendChatBean(String uid, String avatar, String nickname) {
        this.uid = uid;
        this.avatar = avatar;
        this.nickname = nickname;
    }

    public String getUid() {
        return uid;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getNickname() {
        return nickname;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(avatar);
        dest.writeString(nickname);
    }

    public static final Creator<RecommendChatBean> CREATOR = new Creator<RecommendChatBean>() {
        @Override
        public RecommendChatBean createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the reads come out in the order uid,
            // avatar, nickname. That matches writeToParcel; reordering either side would swap the
            // values.
            return new RecommendChatBean(in.readString(), in.readString(), in.readString());
        }

        @Override
        public RecommendChatBean[] newArray(int size) {
            return new RecommendChatBean[size];
        }
    };
}
