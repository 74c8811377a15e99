/*
 * Opens a date picker set up from a web JSON context and writes the chosen date back into the page
 * through script calls. The constructor reads the initial year, month and day, defaulting each to
 * today, and builds the dialog on the web view's owner activity. onDateSet then calls the
 * context's action and assigns each named script variable that is present.
 */
package com.jalvedex.view;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.jalvedex.core.JsonApi;
import com.jalvedex.core.PapayaWebView;
import com.jalvedex.core.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class WebDatePickerDialogWrapper implements DatePickerDialog.OnDateSetListener {
  private DatePickerDialog dialog;
  private JSONObject ctx;
  private PapayaWebView webView;
  private DateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy");

  public WebDatePickerDialogWrapper(PapayaWebView webView, JSONObject ctx) {
    this.webView = webView;
    this.ctx = ctx;
    setupViews();
  }

  private void setupViews() {
    Calendar now = Calendar.getInstance();
    int initYear = StringUtils.intValue(JsonApi.getJsonString(ctx, "initYear"),
        now.get(Calendar.YEAR));
    // initMonth is a zero-based picker month, matching the Calendar.MONTH default, so 0 means
    // January.
    int initMonth = StringUtils.intValue(
        JsonApi.getJsonString(ctx, "initMonth"), now.get(Calendar.MONTH));
    int initDay = StringUtils.intValue(JsonApi.getJsonString(ctx, "initDay"),
        now.get(Calendar.DAY_OF_MONTH));
    String title = JsonApi.getJsonString(ctx, "title");

    dialog = new DatePickerDialog(webView.getOwnerActivity(), this, initYear,
        initMonth, initDay);
    dialog.setTitle(title);
  }

  public DatePickerDialog getDialog() {
    return dialog;
  }

  public void onDateSet(DatePicker view, int year, int monthOfYear,
      int dayOfMonth) {
    // Picker months are zero-based, so the month is shifted to 1 to 12 before it goes to script: a
    // picker value of 2 is sent as 3.
    monthOfYear++;
    String action = JsonApi.getJsonString(ctx, "action");
    if (action != null) {
      webView.callJS(StringUtils.format("%s(%d, %d, %d)", action, year,
          monthOfYear, dayOfMonth));
    }
    String v = JsonApi.getJsonString(ctx, "year");
    if (v != null) {
      webView.callJS(v + "=" + year);
    }
    v = JsonApi.getJsonString(ctx, "month");
    if (v != null) {
      webView.callJS(v + "=" + monthOfYear);
    }
    v = JsonApi.getJsonString(ctx, "day");
    if (v != null) {
      webView.callJS(v + "=" + dayOfMonth);
    }
    v = JsonApi.getJsonString(ctx, "datetext");
    if (v != null) {
      // The variable is emptied before the MMM d, yyyy text is assigned. The Date constructor
      // takes years since 1900 and a zero-based month, hence the two offsets.
      webView.callJS(StringUtils.format("%s=''", v));
      webView.callJS(StringUtils.format("%s='%s'", v, dateFormat.format(new Date(
          year - 1900, monthOfYear - 1, dayOfMonth))));
    }
  }
}
