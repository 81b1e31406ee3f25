/*
 * Immutable holder for a pager tab's fragment, title and TabEnum; the constructor throws
 * NullPointerException if any of them is null. equals accepts any PhonePagerItem and compares the
 * three values through its accessors, and hashCode mixes the same three values, so equal items
 * hash equally.
 */
package com.cysadex.main.phone;

import androidx.fragment.app.Fragment;

import com.cysadex.global.frontend.TabEnum;

final class AutoValue_PhoneFragmentPagerAdapter_PhonePagerItem extends PhoneFragmentPagerAdapter.PhonePagerItem {

  private final Fragment fragment;
  private final String tabTitle;
  private final TabEnum tabEnum;

  AutoValue_PhoneFragmentPagerAdapter_PhonePagerItem(
      Fragment fragment,
      String tabTitle,
      TabEnum tabEnum) {
    // Rejecting nulls here lets equals and hashCode dereference the fields without checks.
    if (fragment == null) {
      throw new NullPointerException("Null fragment");
    }
    this.fragment = fragment;
    if (tabTitle == null) {
      throw new NullPointerException("Null tabTitle");
    }
    this.tabTitle = tabTitle;
    if (tabEnum == null) {
      throw new NullPointerException("Null tabEnum");
    }
    this.tabEnum = tabEnum;
  }

  @Override
  public Fragment fragment() {
    return fragment;
  }

  @Override
  public String tabTitle() {
    return tabTitle;
  }

  @Override
  public TabEnum tabEnum() {
    return tabEnum;
  }

  @Override
  public String toString() {
    return "PhonePagerItem{"
        + "fragment=" + fragment
        + ", tabTitle=" + tabTitle
        + ", tabEnum=" + tabEnum
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Matching on the abstract type means any PhonePagerItem subclass with equal parts compares
    // equal.
    if (o instanceof PhoneFragmentPagerAdapter.PhonePagerItem) {
      PhoneFragmentPagerAdapter.PhonePagerItem that = (PhoneFragmentPagerAdapter.PhonePagerItem) o;
      return (this.fragment.equals(that.fragment()))
           && (this.tabTitle.equals(that.tabTitle()))
           && (this.tabEnum.equals(that.tabEnum()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 1000003 and then XORs in the next hash, so field order matters:
    // starting from 1, h becomes 1000003 before fragment's hash is mixed in.
    int h = 1;
    h *= 1000003;
    h ^= this.fragment.hashCode();
    h *= 1000003;
    h ^= this.tabTitle.hashCode();
    h *= 1000003;
    h ^= this.tabEnum.hashCode();
    return h;
  }

}
