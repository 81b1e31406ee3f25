package com.cysadex.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.cysadex.call.SipStore;
import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.Constants;
import com.cysadex.engine.AccessionService;
import com.cysadex.im.IMUtils;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.koin.java.KoinJavaComponent;

/**
 * Finds a contact's chat address for starting a chat, and can generate one from the work number
 * and save it through AccessionService.
 */
public class ChatHelper
{
    private static final Logger sLog = new Logger(ChatHelper.class);

    private final Context mContext;
    private final SipStore mSipStore;
    private final ContactDisplayUtils mContactDisplayUtils;
    private final CommPortalPhoneNumberUtil mFormatter = KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);

    public ChatHelper(Context context, SipStore sipStore, ContactDisplayUtils contactDisplayUtils)
    {
        mContext = context;
        mSipStore = sipStore;
        mContactDisplayUtils = contactDisplayUtils;
    }

    /**
     * Reports the contact's chat address through onChatAddressRetrieved. If the contact has none
     * but one may be generated from its work number, the generated address is saved instead.
     */
    public void startChat(Uri contactUri, String userName, StartChatListener startChatListener)
    {
        // When no address is found and generation is allowed, the listener goes to
        // GenerateAddressReceiver. On that path this method never calls onChatAddressRetrieved.
        String address = mContactDisplayUtils.getContactChatAddress(contactUri);

        if(address == null)
        {
            if (isAutoPopulateAllowedForContact(contactUri))
            {
                String userNumber = mContactDisplayUtils.getContactWorkNumber(contactUri);
                sLog.i("Chat button clicked when user with number: " + userNumber + " does not have an IM address but has possibility to automatically add it.");
                String generatedAddress = generateAddressFromPhoneNumber(userNumber);
                sLog.i("Generating IM address ", generatedAddress, " for user: ", userName, " with number: " + userNumber);
                saveAddress(userName, userNumber, generatedAddress, startChatListener);
            }
            else
            {
                // We asked for a chat address, but there's none for the contact item and we can't
                // generate an address for the contact. Although there is no chat address, we want
                // to inform the caller of the result, as we might want to perform specific duties
                // like informing the user that we have no chat address.
                startChatListener.onChatAddressRetrieved(null);
            }
        }
        else
        {
            startChatListener.onChatAddressRetrieved(address);
        }
    }

    /**
     * Implement the isAutoPopulateAllowed logic.
     */
    public boolean isAutoPopulateAllowedForContact(Uri contactUri)
    {
        // With no stored "signed out" value the user is treated as logged in.
        boolean isLoggedIn = !Constants.getBoolean(mContext, "signed out", false);
        boolean isAutoAddAddressEnabled = Constants.getBoolean(mContext, "com.cysadex.cp.Gamma.AutoAddImAddress", false);
        boolean isBusinessGroupContact = mContactDisplayUtils.isBusinessGroupContact(contactUri);
        boolean isSameAccountType = isSameAccountType(contactUri);

        // Without PPS data there is no provisioning method to check, so auto populate is refused
        // outright.
        if(mSipStore.getPPSData() == null)
        {
            return false;
        }

        String provisioningMethod = mSipStore.getPPSData().mImProvisioningMethod;
        boolean isImEnabled = IMHelper.isIMEnabled(mContext);
        boolean isAutoPopulateAllowed = isAutoPopulateAllowed(isImEnabled, isLoggedIn, isAutoAddAddressEnabled, isBusinessGroupContact, isSameAccountType, provisioningMethod);

        // Logging is limited to logged-in users looking at contacts that have no chat address.
        if(isLoggedIn && !isIMContact(contactUri))
        {
            sLog.i("isImEnabled: " + isImEnabled + " isLoggedIntoIm" + isLoggedIn + " isAutoAddAddressEnabled: " + isAutoAddAddressEnabled + " isBusinessGroupContact: " + isBusinessGroupContact + " isSameAccountType: " + isSameAccountType + " provisioningMethod: " + provisioningMethod);
            sLog.i("Auto Populate allowed: " + isAutoPopulateAllowed);
        }
        return isAutoPopulateAllowed;
    }

    public boolean isSameAccountType(Uri contactUri)
    {
        // Because the contact's type is the receiver, a null current account type (no matching
        // account) gives false here.
        return mContactDisplayUtils.getContactAccountType(contactUri).equals(getCurrentAccountType());
    }

    // Returns the current account type
    public String getCurrentAccountType()
    {
        // The current account type is the type of the first device account whose name equals the
        // CP username. It is null if none matches.
        Account[] accounts = AccountManager.get(mContext).getAccounts();
        for(Account account : accounts)
        {
            String cpUsername = SipStore.getInstance(mContext).getCPUsername();
            if(account.name.equals(cpUsername))
            {
                return account.type;
            }
        }
        return null;
    }

    public boolean isIMContact(Uri contactUri)
    {
        List<String> list = new ArrayList<>();
        // A null URI is treated as a contact with no chat addresses.
        if(contactUri != null)
        {
            list = mContactDisplayUtils.getChatAddresses(contactUri);
            return !list.isEmpty();
        }
        else
        {
            return !list.isEmpty();
        }
    }

    /**
     * Implement the isAutoPopulateAllowed logic.
     */
    public boolean isAutoPopulateAllowed(boolean isIMEnabled,
                                          boolean isLoggedIntoIm,
                                          boolean isAutoAddAddressEnabled,
                                          boolean isBusinessGroupContact,
                                          boolean toolbarAccountTypeMatchesContactAccountType,
                                          String provisioningMethod)
    {
        // Every condition must hold. Calling equals on the literal makes a null provisioning
        // method give false.
        return isIMEnabled &&
                isLoggedIntoIm &&
                isAutoAddAddressEnabled &&
                isBusinessGroupContact &&
                toolbarAccountTypeMatchesContactAccountType &&
                "Manual".equals(provisioningMethod); // We don't auto populate for auto provisioned users
    }

    /**
     * Start the accession service to save the new address to the device
     */
    private void saveAddress(String name, String phoneNumber, String address, StartChatListener startChatListener)
    {
        // Listener for when the accession service auto adds the new address.
        GenerateAddressReceiver generateAddressReceiver =
                new GenerateAddressReceiver(new Handler(), address, name, phoneNumber, startChatListener);

        // The receiver travels with the intent, so AccessionService can report back to
        // GenerateAddressReceiver once the roster add finishes.
        Intent addAddressIntent = new Intent(mContext, AccessionService.class)
                .setAction("com.cysadex.cp.Gamma.im.action.ADD_TO_ROSTER")
                .putExtra("remote jid", address)
                .putExtra("nickname", name)
                .putExtra("receiver", generateAddressReceiver);

        // This method should be called before starting the service so that we can e.g. inform the user
        // that the temporary chat address is being generated while they wait and watch.
        startChatListener.beforeChatAddressGenerate();
        mContext.startService(addAddressIntent);
    }

    public String generateAddressFromPhoneNumber(String phoneNumber)
    {
        // The number is first reduced to national digits only, then IMUtils turns those digits
        // into chat-address form.
        String generatedAddress = mFormatter.formatNumberAsNationalDigitsOnly(phoneNumber);
        generatedAddress = IMUtils.normalizeAddress(mContext, mSipStore, generatedAddress);

        return generatedAddress;
    }

    public interface StartChatListener
    {
        void onChatAddressRetrieved(String chatAddress);
        void beforeChatAddressGenerate();
        void onChatAddressGenerateSucceeded(String jid);
        void onChatAddressGenerateFailed(String jid);
    }
}
