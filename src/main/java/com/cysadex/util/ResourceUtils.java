package com.cysadex.util;

import android.content.Context;
import android.util.SparseArray;

import androidx.annotation.ArrayRes;
import androidx.annotation.Nullable;

import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Looks up the names of the app's own resources from their ids.
 */
public class ResourceUtils {

  private static final Logger sLog = new Logger(ResourceUtils.class);

  private static SparseArray<String> sDrawableNames;
  private static SparseArray<String> sIdNames;

  private ResourceUtils() {
  }

  /**
   * The entry name of one of the app's drawables, e.g. "tab_chat", or null if the id is not one.
   */
  @Nullable
  public static synchronized String getDrawableResourceName(int resId) {
    if (sDrawableNames == null) {
      sDrawableNames = namesOf(R.drawable.class);
    }
    return sDrawableNames.get(resId);
  }

  /**
   * The entry name of a menu item's id, e.g. "menu_settings", or null if it has no name.
   */
  @Nullable
  public static synchronized String getMenuItemResourceName(int itemId) {
    if (sIdNames == null) {
      sIdNames = namesOf(R.id.class);
    }
    return sIdNames.get(itemId);
  }

  /**
   * The items of a string array resource.
   */
  public static Set<String> getStringsFromResources(Context context, @ArrayRes int arrayRes) {
    return new HashSet<>(Arrays.asList(context.getResources().getStringArray(arrayRes)));
  }

  private static SparseArray<String> namesOf(Class<?> rClass) {
    SparseArray<String> names = new SparseArray<>();
    for (Field field : rClass.getFields()) {
      if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class) {
        try {
          names.put(field.getInt(null), field.getName());
        } catch (IllegalAccessException e) {
          sLog.exception("Cannot read " + field.getName(), e);
        }
      }
    }
    return names;
  }
}
