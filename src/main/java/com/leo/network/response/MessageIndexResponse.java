/*
 * Reply holding a list of chat messages, read from its list field.
 */
package com.leo.network.response;

import com.leo.privacyshare.chat.model.ChatMessage;

import java.util.List;

public class MessageIndexResponse {
    public List<ChatMessage> list;
}
