/*
 * Holds an immutable postal address of five text parts, built either directly or from a server
 * JSON object by fromJson. equals compares the five parts pairwise through
 * Strings.areEmptyOrEqual, and hashCode hashes the same five parts, so addresses can be compared
 * and kept in hash-based collections. toString joins the parts with commas and passes the result
 * through LogHasher for logging.
 */
package com.cysadex.contacts;

import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import org.json.JSONObject;

public class CPContactAddress 
{
  private final String mStreet;
  private final String mPostalCode;
  private final String mRegion;
  private final String mLocality;
  private final String mCountry;
  
  public String getStreet() { return mStreet; }
  public String getPostalCode() { return mPostalCode; }
  public String getRegion() { return mRegion; }
  public String getLocality() { return mLocality; }
  public String getCountry() { return mCountry; }

  public CPContactAddress(String street, String postalCode,
                          String region, String locality, String country)
  {
    mStreet = street;
    mPostalCode = postalCode;
    mRegion = region;
    mLocality = locality;
    mCountry = country;
  }

  private final static Logger sLog = new Logger(CPContactAddress.class);  
  
  public static CPContactAddress fromJson(JSONObject addrJSON) 
  {
    try 
    {
      // optString returns "" for a missing key, so absent parts become empty strings. Any
      // exception is logged and null is returned, which callers must allow for.
      return new CPContactAddress(addrJSON.optString("Street"), 
                                     addrJSON.optString("PostalCode"), 
                                     addrJSON.optString("Region"),
                                     addrJSON.optString("Locality"), 
                                     addrJSON.optString("Country"));    
    }
    catch (Exception e)
    {
      sLog.exception("Error parsing JSON user object", e);
      return null;
    }    
  }

  public String toString()
  {
    // Parts are joined in the order street, locality, region, postal code, country, which differs
    // from the constructor's parameter order.
    String addrString = mStreet + "," + mLocality + "," + mRegion + "," + mPostalCode + "," + mCountry;
    return LogHasher.logHasher(addrString);
  }

  @Override
  public boolean equals(Object o)
  {    
    if (o == null)
    {
      return false;
    }
  
    if (this == o)
    {
      return true;
    }
    
    try 
    {                 
      // An argument of any other class throws ClassCastException on this cast and is reported as
      // unequal.
      CPContactAddress addr = (CPContactAddress)o;
              
      return Strings.areEmptyOrEqual(mStreet, addr.getStreet()) &&
             Strings.areEmptyOrEqual(mLocality, addr.getLocality()) &&
             Strings.areEmptyOrEqual(mRegion, addr.getRegion()) &&
             Strings.areEmptyOrEqual(mPostalCode, addr.getPostalCode()) &&
             Strings.areEmptyOrEqual(mCountry, addr.getCountry());      
    }
    catch (ClassCastException exception)
    {
      return false; 
    }
  } 

  @Override
  public int hashCode()
  {
    // Null and empty fields hash alike, matching equals.
    return java.util.Arrays.hashCode(new Object[] {mStreet, mLocality, mRegion, mPostalCode, mCountry});
  }

  
}
