package com.google.android.material.theme.a;

import a.a.n.d;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import b.a.a.a.b_2;

public class a_2 {
   private static final int[] a;
   private static final int[] b_4 = {b_2.materialThemeOverlay};

   static {
      a = new int[]{16842752, b_2.theme};
   }

   // Returns android:theme if set, otherwise the app's theme attribute.
   private static int a(Context context, AttributeSet attrs) {
      TypedArray array = context.obtainStyledAttributes(attrs, a);
      int androidTheme = array.getResourceId(0, 0);
      int appTheme = array.getResourceId(1, 0);
      array.recycle();
      return androidTheme == 0 ? appTheme : androidTheme;
   }

   private static int a(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      TypedArray array = context.obtainStyledAttributes(attrs, b_4, defStyleAttr, defStyleRes);
      int overlayId = array.getResourceId(0, 0);
      array.recycle();
      return overlayId;
   }

   public static Context b(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      int overlayId = a(context, attrs, defStyleAttr, defStyleRes);
      byte alreadyApplied;
      if (context instanceof d && ((d)context).a() == overlayId) {
         alreadyApplied = 1;
      } else {
         alreadyApplied = 0;
      }

      if (overlayId != 0 && alreadyApplied == 0) {
         d wrapper = new d(context, overlayId);
         defStyleRes = a(context, attrs);
         if (defStyleRes != 0) {
            wrapper.getTheme().applyStyle(defStyleRes, true);
         }

         context = wrapper;
      }

      return context;
   }
}
