package com.cysadex.engine;

import com.cysadex.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SI to retrieve the subscriber's contact groups, which the ICM rules refer to by ID. Groups
 * with a special meaning carry it as their first service tag.
 */
public class SIContactGroups extends ServiceIndication
{
    private static final Logger sLog = new Logger(SIContactGroups.class);

    /** Name of the array member holding the groups. */
    private static final String CONTACT_GROUP = "ContactGroup";

    /** Name of the member holding a group's ID, either plain or as {"_": id}. */
    private static final String CONTACT_GROUP_ID = "ContactGroupId";

    private static final String SERVICE_TAGS = "ServiceTags";

    // The groups from the last response, or an empty array before the first one.
    private JSONArray mGroups = new JSONArray();

    SIContactGroups(EngineContextInterface context, long mailboxId, String mailboxNumber)
    {
        super("ContactGroups", context, mailboxId, mailboxNumber);
    }

    @Override
    public synchronized void processGetData(JSONObject rspData,
                                            JSONObject fullRsp,
                                            boolean createNew) throws JSONException
    {
        JSONArray groups = rspData.optJSONArray(CONTACT_GROUP);
        mGroups = (groups != null) ? groups : new JSONArray();
        sLog.d("Retrieved ", mGroups.length(), " contact groups");
    }

    /**
     * @return the group with the given ID, or null if there is none.
     */
    public synchronized JSONObject findGroupFromId(String groupId)
    {
        for (int i = 0; i < mGroups.length(); i++)
        {
            JSONObject group = mGroups.optJSONObject(i);
            if (group != null && getGroupId(group).equals(groupId))
            {
                return group;
            }
        }
        return null;
    }

    /**
     * @return the ID of the first group whose first service tag is the given tag, or null.
     */
    public synchronized String findGroupIdByTag(String tag)
    {
        for (int i = 0; i < mGroups.length(); i++)
        {
            JSONObject group = mGroups.optJSONObject(i);
            if (group != null)
            {
                JSONArray tags = group.optJSONArray(SERVICE_TAGS);
                if (tags != null && tag.equals(tags.optString(0)))
                {
                    return getGroupId(group);
                }
            }
        }
        return null;
    }

    private static String getGroupId(JSONObject group)
    {
        JSONObject wrapped = group.optJSONObject(CONTACT_GROUP_ID);
        return (wrapped != null) ? wrapped.optString("_") : group.optString(CONTACT_GROUP_ID);
    }
}
