package com.cysadex.im;

import android.content.Context;

import com.cysadex.log.Logger;

import java.lang.reflect.Field;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Light-weight wrapper around either a one-to-one or group chat object
 */
public class ChatHolder
{
  private static final Logger sLog = new Logger(ChatHolder.class);
  private Chat mChat;
  private MultiUserChat mMuc;

  /**
   * Leaves both chats null, so every accessor below returns null and sendMessage does nothing.
   */
  public ChatHolder()
  {
  }

  public ChatHolder(Chat chat)
  {
    mChat = chat;
  }

  public ChatHolder(MultiUserChat muc)
  {
    mMuc = muc;
  }

  /**
   * @return the bare jid of the sender of the given message
   *
   * For one-to-one chats, this means the contact we are chatting to.  For
   * group chats it is the address of the sender taken from the resource part
   * of the room address, as a bare jid.
   */
  public String getBareSenderJid(Message message)
  {
    if (mChat != null) {
      return IMUtils.bareJid(mChat.getParticipant());
    }

    if (mMuc != null) {
      // The sender comes from the message's from address rather than the room, so different
      // members of one room give different results.
      return IMUtils.bareJid(IMUtils.bareResource(message.getFrom()));
    }

    return null;
  }

  /**
   * @return the full jid of the sender of the given message
   *
   * For one-to-one chats, this means the contact we are chatting to. For
   * group chats it is the address of the sender taken from the resource part
   * of the room address.
   */
  public String getFullSenderJid(Message message)
  {
    if (mChat != null) {
      return mChat.getParticipant();
    }

    if (mMuc != null) {
      return IMUtils.bareResource(message.getFrom());
    }

    return null;
  }

  /**
   * Send a message
   */
  public void sendMessage(Message message) throws XMPPException
  {
    // Each constructor sets at most one of the two fields and neither is changed later, so at most
    // one of these branches runs.
    if (mChat != null) {
      mChat.sendMessage(message);
    }

    if (mMuc != null) {
      mMuc.sendMessage(message);
    }
  }

  /**
   * Initialise a message
   */
  public Message createMessage()
  {
    if (mChat != null) {
      return new Message();
    }

    if (mMuc != null) {
      return mMuc.createMessage();
    }

    return null;
  }

  /**
   * @return the conversation ID for the given jid in a 1-1p chat or the room
   * jid in a group chat
   */
  public String conversationIdForJid(Context ctx, String jid)
  {
    if (mChat != null) {
      // The jid argument is only used for one-to-one chats; a group chat always returns its room
      // jid.
      return IMSystemHolder.getIMSystem(ctx).conversationIdForJid(jid);
    }
    if (mMuc != null) {
      return mMuc.getRoom();
    }
    return null;
  }

  /*
   * Get the MUC chat associated with this thread, if there is one
   */
  public MultiUserChat getMuc()
  {
    return mMuc;
  }

  /*
   * Change the participant of the one-to-one chat.  Do this using reflection
   * because the Chat class keeps the participant in a private field.
   */
  public void updateParticipant(String updatedJid)
    throws NoSuchFieldException, IllegalAccessException
  {
    if (mChat != null) {
      // getDeclaredField only searches the runtime class itself, so a subclass of Chat throws
      // NoSuchFieldException here.
      Field field = mChat.getClass().getDeclaredField("participant");
      try {
        field.setAccessible(true);
        field.set(mChat, updatedJid);
      }
      catch (SecurityException e) {
        sLog.exception("Unable to set private field via reflection", e);
      }
    }

    if (mMuc != null) {
      sLog.e("updateParticipant - should not be called for group chat!");
    }
  }
}
