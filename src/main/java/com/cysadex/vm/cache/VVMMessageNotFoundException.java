package com.cysadex.vm.cache;

/**
 * Thrown when the mailbox database holds no message with the requested id.
 */
public class VVMMessageNotFoundException extends Exception
{
  private static final long serialVersionUID = 1L;
}
