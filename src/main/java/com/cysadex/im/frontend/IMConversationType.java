package com.cysadex.im.frontend;

/**
 * The kinds of conversation the chat screens show. The ordinals are stored in the chat list
 * cursor, so constants are only ever appended.
 */
public enum IMConversationType {
    ONE_TO_ONE_WITH_CONTACT,
    ONE_TO_ONE_NO_CONTACT,
    ONE_TO_ONE_WITH_MULTIPLE_CONTACTS,
    GROUP_MMS,
    GROUP_CHAT,
    ROSTER_REQUEST,
    MESSAGE_COMPOSER
}
