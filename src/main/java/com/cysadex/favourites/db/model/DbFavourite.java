package com.cysadex.favourites.db.model;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Entity representing model of the database.
 */
@Entity(tableName = "favourites")
public class DbFavourite {

    @PrimaryKey(autoGenerate = true) private int id;

    @ColumnInfo(name = "name") private final String name;

    @ColumnInfo(name = "contactId") private final Long contactId;

    @ColumnInfo(name = "presence") private final String presence;

    @ColumnInfo(name = "lookupUri") private final String lookupUri;

    @ColumnInfo(name = "jid") private final String jid;

    @ColumnInfo(name = "isGroupContact") private final boolean mIsGroup;

    @ColumnInfo(name = "group_name") private final String groupName;

    @ColumnInfo(name = "groupId") private final Long groupId;

    @ColumnInfo(name = "presence_level") private final Integer presenceLevel;

    /**
     * The parameter names match the field names, mIsGroup included, which lets Room build entities
     * through this constructor.
     */
    public DbFavourite(String name, Long contactId, String presence, String lookupUri,
                       String jid, boolean mIsGroup, String groupName, Long groupId,
                       Integer presenceLevel) {
        this.name = name;
        this.contactId = contactId;
        this.presence = presence;
        this.lookupUri = lookupUri;
        this.jid = jid;
        this.mIsGroup = mIsGroup;
        this.groupName = groupName;
        this.groupId = groupId;
        this.presenceLevel = presenceLevel;
    }

    public boolean isGroup() {
        return mIsGroup;
    }

    public String getGroupName() {
        return groupName;
    }

    public Long getGroupId() {
        return groupId;
    }

    public String getJid() {
        return jid;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Long getContactId() {
        return contactId;
    }

    public String getPresence() {
        return presence;
    }

    public String getLookupUri() {
        return lookupUri;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Integer getPresenceLevel() {
        return presenceLevel;
    }
}
