package com.jakewharton.rxbinding2.support.v17.leanback.widget;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.leanback.widget.SearchBar;

import com.jakewharton.rxbinding2.internal.Preconditions;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

/** Static factory methods for creating {@linkplain Observable observables} and actions for {@link SearchBar}. */
public final class RxSearchBar {
  /**
   * Create an observable of search query change events for {@code view}.
   * <p>
   * <em>Warning:</em> The created observable keeps a strong reference to {@code view}. Unsubscribe
   * to free this reference.
   *
   * @param view the view to observe
   */
  @CheckResult @NonNull
  public static Observable<SearchBarSearchQueryEvent> searchQueryChangeEvents(@NonNull SearchBar view) {
    Preconditions.checkNotNull(view, "view == null");
    // A null view fails here, when the observable is built, not later on subscribe.
    return new SearchBarSearchQueryChangeEventsOnSubscribe(view);
  }

  /**
   * Create an observable of search query changes for {@code view}.
   * <p>
   * <em>Warning:</em> The created observable keeps a strong reference to {@code view}. Unsubscribe
   * to free this reference.
   *
   * @param view the view to observe
   */
  @CheckResult @NonNull
  public static Observable<String> searchQueryChanges(@NonNull SearchBar view) {
    Preconditions.checkNotNull(view, "view == null");
    return new SearchBarSearchQueryChangesOnSubscribe(view);
  }

  /**
   * An action which sets the search query for {@code view}.
   * @param view the target view
   */
  @Deprecated @CheckResult @NonNull
  public static Consumer<? super String> searchQuery(@NonNull final SearchBar view) {
    Preconditions.checkNotNull(view, "view == null");
    // The returned consumer is bound to this view, and every accepted string replaces its search
    // query.
    return (Consumer<String>) view::setSearchQuery;
  }

  private RxSearchBar() {
    // Throwing makes even a reflective call fail, so the class is only ever used through its
    // static methods.
    throw new AssertionError("No instances.");
  }
}
