package com.cysadex.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A mailbox's work is kicked onto its sync thread as work flags, which the thread keeps until
 * the work is done.
 */
@RunWith(RobolectricTestRunner.class)
public class MailboxSyncThreadTest
{
    @Test
    public void keepsKickedWorkAndBacksOffWhileTheServerIsUnreachable() throws Exception
    {
        AccessionService service = Robolectric.buildService(AccessionService.class).create().get();
        EngineContext context = (EngineContext)
                ((LocalBinderInterface) service.onBind(new Intent())).getEngineContextInterface();
        // Nothing listens on this loopback port, so every request fails at once.
        Mailbox mailbox = new Mailbox("127.0.0.1:9", "", false, "5551234",
                                      context.getMailboxManager(), context);
        mailbox.add(context.getDb());
        WorkRequestManager manager = context.getNewWorkRequestManager(mailbox, "token");
        MailboxSyncThread main = manager.mMainWorkThread;

        manager.kick(WorkRequestManager.KICK_GET_TRASH);
        assertEquals(MailboxSyncThread.FLAG_GET_TRASH, main.mWorkFlags & MailboxSyncThread.FLAG_GET_TRASH);

        main.start();
        long deadline = System.currentTimeMillis() + 10000;
        while (main.mBackoff.getLastFailureDescription() == null &&
               System.currentTimeMillis() < deadline)
        {
            Thread.sleep(20);
        }

        // The login failed, so the thread backs off with the kicked work and its login still to do.
        assertNotNull(main.mBackoff.getLastFailureDescription());
        assertEquals(MailboxSyncThread.FLAG_GET_TRASH, main.mWorkFlags & MailboxSyncThread.FLAG_GET_TRASH);
        assertEquals(MailboxSyncThread.FLAG_LOGIN, main.mWorkFlags & MailboxSyncThread.FLAG_LOGIN);

        main.kill(true);
        assertFalse(main.isAlive());
    }
}
