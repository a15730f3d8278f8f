/*
 * Row view for one acknowledgement entry, filling a title and a license text from two child views
 * that its inflated layout must provide.
 */
package com.cyrelor.base.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrelor.reader.R;

public class AcknowledgementItemView extends LinearLayout {

  private TextView titleView;
  private TextView licenseView;

  public AcknowledgementItemView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AcknowledgementItemView(Context context) {
    super(context);
  }

  /**
   * Looks up both child views on every call rather than caching them, so the view's layout must
   * already be inflated with these ids, or the cast lookups return null and setText throws.
   */
  public void setTitleAndLicense(String title, String license) {

    titleView = (TextView) findViewById(R.id.titleTextView);
    titleView.setText(title);

    licenseView = (TextView) findViewById(R.id.licenseTextView);
    licenseView.setText(license);

  }

}
