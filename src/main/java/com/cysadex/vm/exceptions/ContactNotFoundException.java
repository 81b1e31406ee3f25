package com.cysadex.vm.exceptions;

/**
 * Thrown when a contact that was looked up does not exist (or no longer exists).
 */
public class ContactNotFoundException extends Exception
{
  private static final long serialVersionUID = 1L;
}
