package com.cysadex.ctd;

import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;

/**
 * Defines an object representing capabilities of a phone which the user expects
 * can be accessed with a particular number.  This can either be a known (or
 * real) phone such as 'Home' or 'Mobile', with the appropriate phone number,
 * or a placeholder phone that will show the user's logged in account
 * phone number.
 */

public class MyPhone {
    private static final Logger sLog = new Logger(MyPhone.class);

    private String mName;
    private String mNumber;
    /**
     * Fixed at construction. The name and number can change later through the package-private
     * setters, but a placeholder stays a placeholder.
     */
    private final boolean mIsReal;        // If false, this phone is a placeholder

    /**
     * Create a new My Phone object
     *
     * @param name   name of phone
     * @param number number of phone
     */
    public MyPhone(String name, String number) {
        // A phone built from only a name and number is always treated as real.
        this(name, number, true);
    }

    /**
     * Create a new MyPhone object
     *
     * @param name   name of phone.
     * @param number number of phone.
     * @param real   indicates whether this phone is real or a placeholder
     */
    public MyPhone(String name, String number, boolean real) {
        // Name and number are passed through LogHasher before they are logged here.
        sLog.d("create MyPhone: ", LogHasher.logHasher(name), ":", LogHasher.logHasher(number),
               " : ", real);

        mName = name;
        mNumber = number;
        mIsReal = real;
    }

    public boolean isPhoneReal() {
        sLog.d("phone is real: ", mIsReal);

        return mIsReal;
    }

    void setName(String name) {
        sLog.d("set name to ", name);
        mName = name;
    }

    public String getName() {
        sLog.d("get name as ", mName);
        return mName;
    }

    void setNumber(String number) {
        sLog.d("set number to ", number);
        mNumber = number;
    }

    public String getNumber() {
        sLog.d("get number as ", mNumber);
        return mNumber;
    }

    @Override
    public String toString() {
        // Returns the LogHasher forms, not the raw name and number, so this string is not for
        // display or for storing through MyPhones.
        return LogHasher.logHasher(mName) + " " + LogHasher.logHasher(mNumber);
    }
}
