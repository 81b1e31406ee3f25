package com.cysadex.vm.exceptions;

/**
 * Thrown when a message body is needed but has not been downloaded yet.
 */
public class MessageNotDownloadedException extends Exception
{
  private static final long serialVersionUID = 1L;
}
