// Stand-in for the Smack 3 fork's SubjectUpdatedListener: told when a room's subject changes.
package org.jivesoftware.smackx.muc;

public interface SubjectUpdatedListener {
    void subjectUpdated(String subject, String from);
}
