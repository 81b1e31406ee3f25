/*
 * Creates AccessionService under Robolectric, binds it with an explicit intent, and checks that
 * the binder is a LocalBinderInterface whose account, message list, session, engine-context and
 * login getters all return non-null objects.
 */
package com.cysadex.engine;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app binds AccessionService at its start to get the engine's interfaces.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessionServiceTest
{
    @Test
    public void bindingHandsOutTheEngineInterfaces()
    {
        AccessionService service = Robolectric.buildService(AccessionService.class).create().get();
        // onBind is called directly rather than through bindService, so no service connection is
        // set up.
        IBinder binder = service.onBind(
                new Intent(RuntimeEnvironment.getApplication(), AccessionService.class));

        assertTrue(binder instanceof LocalBinderInterface);
        LocalBinderInterface engine = (LocalBinderInterface) binder;
        assertNotNull(engine.getAccountInterface());
        assertNotNull(engine.getMessageListInterface());
        assertNotNull(engine.getSessionInterface());
        assertNotNull(engine.getEngineContextInterface());
        assertNotNull(engine.getLoginInterface());
    }
}
