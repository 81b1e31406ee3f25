package com.cysadex.vm.exceptions;

/**
 * Thrown when a contact exists but cannot be edited by this app.
 */
public class ContactNotEditableException extends Exception
{
  private static final long serialVersionUID = 1L;
}
