// Stand-in for the Smack 3 fork's ChatState (XEP-0085); its ordinals are sent between the app's components.
package org.jivesoftware.smackx;

public enum ChatState {
    active, composing, paused, inactive, gone
}
