/*
 * Body of TestApiService.sendMessage: the recipient under "to", a long "ts", an int message type,
 * and a MessageContent nested as the "content" object.
 */
package com.leo.network.param;

import com.google.gson.annotations.SerializedName;
import com.leo.network.model.MessageContent;

public class SendMessageParam {
    @SerializedName(value = "to")
    public String mUid;
    @SerializedName(value = "ts")
    public long mTs;
    @SerializedName(value = "msgType")
    public int mMessageType;
    @SerializedName(value = "content")
    public MessageContent mContent;
}
