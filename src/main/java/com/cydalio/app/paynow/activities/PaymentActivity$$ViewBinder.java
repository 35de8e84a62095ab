/*
 * Connects a PaymentActivity to its views for ButterKnife: bind stores the window's content view
 * in rootView and gives the pick-contact button a debounced click listener that calls
 * onPickContactClicked, while unbind clears rootView again.
 */
package com.cydalio.app.paynow.activities;

import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.cydalio.app.paynow.R;

public class PaymentActivity$$ViewBinder<T extends PaymentActivity> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails with the given description when the id is absent, so the layout
        // set before binding must contain both views.
        view = finder.findRequiredView(source, android.R.id.content, "field 'rootView'");
        target.rootView = finder.castView(view, android.R.id.content, "field 'rootView'");
        view = finder.findRequiredView(source, R.id.pick_contact, "method 'onPickContactClicked'");
        view.setOnClickListener(
          new DebouncingOnClickListener() {
            @Override public void doClick(
              View p0
            ) {
              target.onPickContactClicked();
            }
          });
    }

    @Override public void unbind(T target) {
      target.rootView = null;
    }
}
