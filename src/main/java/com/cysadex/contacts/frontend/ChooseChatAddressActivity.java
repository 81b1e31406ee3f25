package com.cysadex.contacts.frontend;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jakewharton.rxbinding2.widget.RxTextView;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.contacts.Searchable;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

/**
 * An activity which allows users to pick a chat address for some contact.  User is able to search
 * and browse their contact list, and can pick any chat address of any of their contacts.  Once
 * they've done so, we close the activity and relay the chat address back to whoever started the
 * activity.
 */
public class ChooseChatAddressActivity extends LoggedInActivity implements Searchable
{
  private final static Logger sLog = new Logger(ChooseChatAddressActivity.class);

  @BindView(R.id.contacts_search_layout)
  LinearLayout contactsSearchToolbar;
  @BindView(R.id.contacts_search)
  EditText contactsSearchEditText;
  @BindView(R.id.activity_link_contact_with_chat_toolbar_back)
  ImageView buttonBack;
  @BindView(R.id.activity_link_contact_with_chat_toolbar)
  Toolbar toolbar;
  /**
   * This bridges search-field text to fragments that read searchObservable(). A PublishSubject
   * delivers only values emitted after a subscriber attaches, so earlier text is not replayed.
   */
  private final PublishSubject<String> searchSubject = PublishSubject.create();
  private Disposable mSearchDisposable;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.link_contact_with_chat_activity);
    ButterKnife.bind(this);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    buttonBack.setOnClickListener(view -> onBackPressed());

    // This runs only on first creation, because after recreation the fragment manager restores the
    // fragment itself. The search subscription is made on every creation, after this block.
    if (savedInstanceState == null)
    {
      sLog.i("onCreate - add fragment");

      // Display this in the fragment holder, and add the tag to the
      // transaction so we can get it back later
      getSupportFragmentManager().beginTransaction()
                                 .add(R.id.link_contact_with_chat_fragment_holder,
                                      loggedInHelper.setFragmentMailboxId(new ChooseChatAddressFragment()),
                                      "chooseChatAddressFragment")
                                 .commit();
    }

    mSearchDisposable = searchDisposable();
  }

  @Override
  protected void onDestroy()
  {
    // This is null if onCreate did not reach the point where the subscription is made.
    if (mSearchDisposable != null)
    {
      mSearchDisposable.dispose();
    }
    super.onDestroy();
  }

  private Disposable searchDisposable()
  {
    // A value is emitted only after 300 ms with no further typing. For example, typing "abc"
    // quickly yields one search for "abc" rather than three. Results arrive on the main thread.
    return RxTextView.textChanges(contactsSearchEditText)
                     .debounce(300, TimeUnit.MILLISECONDS)
                     .subscribeOn(AndroidSchedulers.mainThread())
                     .observeOn(AndroidSchedulers.mainThread())
                     .subscribe(chatSequence -> searchSubject.onNext(chatSequence.toString()));
  }

  private void hideSearchToolbar()
  {
    contactsSearchToolbar.setVisibility(View.GONE);
  }

  @Override
  public Observable<String> searchObservable()
  {
    // hide() stops callers from casting back to the subject and pushing their own values.
    return searchSubject.hide();
  }

  @Override
  public boolean onSearchRequested()
  {
    // This tag must equal the one given when the fragment was added in onCreate.
    Fragment fragment =
        getSupportFragmentManager().findFragmentByTag("chooseChatAddressFragment");
    if (fragment != null)
    {
      return ((ChooseChatAddressFragment) fragment).onSearchRequested();
    }
    return super.onSearchRequested();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.link_contact_menu, menu);

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean success;
    int menuItemId = item.getItemId();

    //noinspection SimplifiableIfStatement
    if (menuItemId == R.id.link_contact_search)
    {
      // This shows the search bar, focuses the field and asks for the keyboard.
      // onSearchBackPressed reverses each of these steps.
      contactsSearchToolbar.setVisibility(View.VISIBLE);
      contactsSearchEditText.requestFocus();
      InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      keyboard.showSoftInput(contactsSearchEditText, InputMethodManager.SHOW_IMPLICIT);

      success = true;
    }
    else
    {
      success = super.onOptionsItemSelected(item);
    }
    return success;
  }

  @OnClick(R.id.contacts_search_back)
  public void onSearchBackPressed()
  {
    hideSearchToolbar();
    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    inputMethodManager.hideSoftInputFromWindow(contactsSearchEditText.getWindowToken(), 0);
  }
}
