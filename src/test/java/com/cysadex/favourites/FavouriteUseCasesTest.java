/*
 * Runs the favourites use cases against the Room database, building each use case with no
 * arguments. The first test adds, updates presence, reads, removes and clears favourites, blocking
 * on each Completable, Single or Maybe in turn. The second test subscribes to the Flowable of all
 * favourites and checks that it emits again after an insert.
 */
package com.cysadex.favourites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cysadex.favourites.db.definition.AppDatabase;
import com.cysadex.favourites.db.model.DbFavourite;
import com.cysadex.favourites.interactor.AddContactToFavouriteUseCase;
import com.cysadex.favourites.interactor.DeleteAllFavouritesUseCase;
import com.cysadex.favourites.interactor.GetFavouritesSingleUseCase;
import com.cysadex.favourites.interactor.GetFavouritesUseCase;
import com.cysadex.favourites.interactor.GetOneFavouriteUseCase;
import com.cysadex.favourites.interactor.RemoveContactFromFavouriteUseCase;
import com.cysadex.favourites.interactor.UpdateFavouritePresenceUseCase;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.TestSubscriber;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Favourites kept in the Room database through the use cases, with the repository that the app's
 * Koin module provides.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouriteUseCasesTest {

  @Before
  public void setUp() {
    // Each test has a new application, so the database is opened again for it.
    AppDatabase.Companion.destroyInstance();
  }

  /**
   * Every favourite gets contact id 7 and a false flag; only the name, lookup URI and jid differ.
   */
  private static DbFavourite favourite(String name, String lookupUri, String jid) {
    return new DbFavourite(name, 7L, null, lookupUri, jid, false, null, null, null);
  }

  @Test
  public void addRemoveAndDeleteAllChangeTheStoredFavourites() throws Exception {
    new AddContactToFavouriteUseCase().execute(favourite("Ann", "lookup/ann", "ann@im")).blockingAwait();
    new AddContactToFavouriteUseCase().execute(favourite("Bob", "lookup/bob", null)).blockingAwait();

    // Ann's presence is set by her jid and then read back by her lookup URI; Bob has no jid, so
    // the update does not touch him.
    new UpdateFavouritePresenceUseCase().execute("ann@im", 3)
        .subscribeOn(Schedulers.io()).blockingAwait();
    DbFavourite ann = new GetOneFavouriteUseCase().execute("lookup/ann")
        .subscribeOn(Schedulers.io()).blockingGet();
    assertEquals("Ann", ann.getName());
    assertEquals(Integer.valueOf(3), ann.getPresenceLevel());
    // Contact id 7 from the helper comes back unchanged.
    assertEquals(Long.valueOf(7L), ann.getContactId());

    new RemoveContactFromFavouriteUseCase().execute("lookup/ann").blockingAwait();
    // Only Bob is left after Ann is removed by her lookup URI.
    List<DbFavourite> left = new GetFavouritesSingleUseCase().execute().blockingGet();
    assertEquals(1, left.size());
    assertEquals("lookup/bob", left.get(0).getLookupUri());
    // GetOneFavouriteUseCase completes empty for a missing lookup URI rather than failing; an
    // error would make blockingGet throw.
    assertTrue(new GetOneFavouriteUseCase().execute("lookup/ann")
        .subscribeOn(Schedulers.io()).isEmpty().blockingGet());

    // The login screen calls this without subscribing; it still clears the table.
    new DeleteAllFavouritesUseCase().execute();
    // The clear finishes in the background, so the table is polled up to 50 times, 20 ms apart,
    // until it is empty.
    for (int i = 0; i < 50 && !new GetFavouritesSingleUseCase().execute().blockingGet().isEmpty(); i++) {
      Thread.sleep(20);
    }
    assertTrue(new GetFavouritesSingleUseCase().execute().blockingGet().isEmpty());
  }

  @Test
  public void observedFavouritesAreSentAgainWhenTheTableChanges() throws Exception {
    TestSubscriber<List<DbFavourite>> observer = new GetFavouritesUseCase().execute().test();
    // The first emission is the table as it is now, which is empty at the start.
    observer.awaitCount(1);
    assertTrue(observer.values().get(0).isEmpty());

    new AddContactToFavouriteUseCase().execute(favourite("Ann", "lookup/ann", null)).blockingAwait();
    // The insert causes a second emission, and that list holds Ann.
    observer.awaitCount(2);
    observer.assertValueCount(2);
    assertEquals("Ann", observer.values().get(1).get(0).getName());
    observer.dispose();
  }
}
