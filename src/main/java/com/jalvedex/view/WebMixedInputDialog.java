/*
 * Collects a single-line text, a multi-line text and a limited number of photos, configured from
 * JSON, and reports them to a web view script. refreshWithCtx sets up every field from the config
 * and clears any photos. show reruns it with the stored config, so each showing starts again from
 * the config. The photo button and the hint open a camera/gallery chooser, which starts a capture
 * through TakePhotoBridge using the size, format and quality from the config. onPhotoTaken appends
 * each returned path and a preview. Each of the three dialog buttons calls the configured callback
 * with the element name, the button's web index, both texts and the photo paths as JSON.
 */
package com.jalvedex.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvedex.core.AppFacade;
import com.jalvedex.core.JsonApi;
import com.jalvedex.core.Logger;
import com.jalvedex.core.PapayaConfig;
import com.jalvedex.core.PapayaWebView;
import com.jalvedex.core.ResourceIds;
import com.jalvedex.core.StringUtils;
import com.jalvedex.core.UiUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebMixedInputDialog extends CustomDialog implements TakePhotoBridge.Receiver, DialogInterface.OnClickListener,
        JsonConfigurable {
    private EditText singleEdit;
    private EditText multiEdit;
    private PapayaWebView webView;
    private View separatorTop;
    private View separatorBottom;
    private String elementName;
    private String callback;
    private LinearLayout photosLayout;
    private LinearLayout photosPreview;
    private ImageButton photoUploadButton;
    private TextView photoHint;
    private PhotoSourceListener photoClickListener;
    private JSONArray photos;
    private JSONObject config;
    private boolean pngFormat;
    private int maxWidth;
    private int maxHeight;
    private int quality;
    private int previewWidth;
    private int previewHeight;

    private int maxPhotos;

    public WebMixedInputDialog(Context context, String elementName, PapayaWebView webView) {
        super(context);
        photos = new JSONArray();
        photoClickListener = new PhotoSourceListener();
        this.elementName = elementName;
        this.webView = webView;

        // Inflated with customContent as parent but not attached, so the XML layout params resolve
        // against it while setView adds the view.
        setView(getLayoutInflater().inflate(ResourceIds.layoutID("mixed_input_view"), customContent, false));
        singleEdit = (EditText) findView("singleedittext");
        separatorTop = (View) findView("separator1");
        multiEdit = (EditText) findView("edittext");
        separatorBottom = (View) findView("separator2");
        photosLayout = (LinearLayout) findView("photos_layout");
        photosPreview = (LinearLayout) findView("photos_preview");
        photoUploadButton = (ImageButton) findView("photo_upload");
        photoHint = (TextView) findView("photo_hint");

        photoUploadButton.setOnClickListener(photoClickListener);
        photoHint.setOnClickListener(photoClickListener);
    }

    public void onClick(DialogInterface dialog, int which) {
        // Converts the Android button constant into the index the web side expects.
        which = JsonApi.dialogButtonToWebIndex(which);
        // Without a web view or a callback nothing is sent and the case is only logged.
        if (webView != null && !StringUtils.isEmpty(callback)) {
            // Both texts and the JSON array of photo paths are escaped to sit inside single-quoted
            // JS strings.
            webView.callJSFunc("%s('%s', %d, '%s', '%s', '%s')", callback, elementName, which, JsonApi.escapeJS(singleEdit.getText()),
                    JsonApi.escapeJS(multiEdit.getText()), JsonApi.escapeJS(photos.toString()));
        } else {
            Logger.d("empty callback : webView %s, callback %s", webView, callback);
        }
    }

    public void onPhotoCancel() {
        UiUtils.showToast(AppFacade.getString("photo_can"), Toast.LENGTH_LONG);
    }

    public void onPhotoTaken(String path) {
        // Paths are appended in capture order, which is the order the callback receives.
        photos.put(path);
        LazyImageView preview = new LazyImageView(getContext());
        preview.setImageUrl(path);
        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(UiUtils.rp(previewWidth), UiUtils.rp(previewHeight));
        lp.leftMargin = UiUtils.rp(5);
        photosPreview.addView(preview, lp);
        photoHint.setVisibility(View.GONE);
        // The limit hides the upload button once reached. With max_photos 3, the third photo hides
        // it. The hint is hidden from the first photo on.
        if (photos.length() >= maxPhotos) {
            photoUploadButton.setVisibility(View.GONE);
        }
    }

    public void refreshWithCtx(JSONObject ctx) {
        config = ctx;
        setTitle((this.config.optString("title", PapayaConfig.appLabel.toString())));

        // A positive single_max_length both caps the length and shows the field. The default 0
        // hides it. A negative value shows it with no limit.
        int length = this.config.optInt("single_max_length", 0);
        if (length > 0) {
            singleEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
            singleEdit.setVisibility(View.VISIBLE);
        } else {
            singleEdit.setFilters(new InputFilter[]{});
            singleEdit.setVisibility(length == 0 ? View.GONE : View.VISIBLE);
        }
        singleEdit.setInputType(this.config.optInt("single_input_type", InputType.TYPE_CLASS_TEXT));
        singleEdit.setHint(this.config.optString("single_hint"));
        singleEdit.setTextColor(Color.parseColor(this.config.optString("single_text_color", "#000000")));
        singleEdit.setTextSize(this.config.optInt("single_text_size", 16));
        String text = this.config.optString("single_text", "");
        singleEdit.setText(text);
        // The cursor defaults to the end of the text and is clamped to its length, so text "abc"
        // with single_cursor 10 puts the cursor at 3.
        int cursor = this.config.optInt("single_cursor", text.length());
        cursor = Math.min(cursor, text.length());
        singleEdit.setSelection(cursor);

        // The visibility set in this block is overwritten below from min_lines, so min_lines alone
        // decides whether the multi-line field shows.
        length = this.config.optInt("max_length", -1);
        if (length > 0) {
            multiEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        } else {
            multiEdit.setFilters(new InputFilter[]{});
            multiEdit.setVisibility(length == 0 ? View.GONE : View.VISIBLE);
        }
        multiEdit.setInputType(this.config.optInt("input_type", InputType.TYPE_CLASS_TEXT));
        multiEdit.setHint(this.config.optString("hint"));
        String colorString = this.config.optString("text_color", "#929292");
        multiEdit.setTextColor(Color.parseColor(colorString));
        multiEdit.setTextSize(this.config.optInt("text_size", 14));
        int min_lines = this.config.optInt("min_lines", 1);
        multiEdit.setVisibility(min_lines > 0 ? View.VISIBLE : View.GONE);
        multiEdit.setMinLines(min_lines);
        // max_lines defaults to min_lines, and a value of 1 or less makes the field single-line.
        int max_lines = this.config.optInt("max_lines", min_lines);
        multiEdit.setSingleLine(max_lines <= 1);
        multiEdit.setMaxLines(max_lines);
        String t = this.config.optString("text", "");
        multiEdit.setText(t);
        int c = this.config.optInt("cursor", t.length());
        c = Math.min(c, t.length());
        multiEdit.setSelection(c);

        // max_photos defaults to 0, which hides the whole photo section.
        maxPhotos = this.config.optInt("max_photos");
        photosLayout.setVisibility(maxPhotos > 0 ? View.VISIBLE : View.GONE);
        photoHint.setText(this.config.optString("photo_hint", AppFacade.getString("photo_input_hint")));
        // Hint and button are made visible again because a previous showing may have hidden them.
        photoHint.setVisibility(View.VISIBLE);
        photoUploadButton.setVisibility(View.VISIBLE);

        maxWidth = this.config.optInt("max_width", 70);
        maxHeight = this.config.optInt("max_height", 45);
        // Only the exact string "png" selects PNG; every other value gives JPEG.
        pngFormat = "png".equals(this.config.optString("format"));
        quality = this.config.optInt("quality", 35);
        previewWidth = this.config.optInt("preview_width", 70);
        previewHeight = this.config.optInt("preview_height", 45);

        // All three buttons route to this dialog's onClick.
        setPositiveButton(this.config.optString("positive_button", AppFacade.getString("default_post_label")), this);
        setNegativeButton(this.config.optString("negative_button", AppFacade.getString("default_cancel_label")), this);
        setNeutralButton(this.config.optString("neutral_button"), this);

        // The top separator shows only when the single field is visible with something below it.
        // The bottom one shows only when photos are visible with a text field above them. For
        // example, the multi-line field with photos shows just the bottom separator.
        separatorTop.setVisibility(View.GONE);
        separatorBottom.setVisibility(View.GONE);
        if (singleEdit.getVisibility() == View.VISIBLE
                && (multiEdit.getVisibility() == View.VISIBLE || photosLayout.getVisibility() == View.VISIBLE)) {
            separatorTop.setVisibility(View.VISIBLE);
        }
        if (photosLayout.getVisibility() == View.VISIBLE
                && (singleEdit.getVisibility() == View.VISIBLE || multiEdit.getVisibility() == View.VISIBLE)) {
            separatorBottom.setVisibility(View.VISIBLE);
        }

        callback = this.config.optString("callback");

        // Cleared last, so each refresh drops earlier captures and their previews.
        photos = new JSONArray();
        photosPreview.removeAllViews();
    }

    @Override
    public void show() {
        // Before the first refresh config is null, and the dialog shows with its layout defaults.
        if (config != null) {
            refreshWithCtx(config);
        }
        super.show();
    }

    /**
     * The chosen row index (0 for camera, 1 for gallery, in list order) becomes the first Config
     * value. The capture needs a web view for its owner activity.
     */
    final class PhotoSourceListener implements View.OnClickListener {
        public void onClick(View v) {
            new CustomDialog.Builder(getContext()).setItems(new CharSequence[]{AppFacade.getString("from_camera"),
                    AppFacade.getString("from_gallery")}, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface d, int item) {
                    TakePhotoBridge.startTakenPhoto(webView.getOwnerActivity(),
                            WebMixedInputDialog.this,
                            new TakePhotoBridge.Config(item, pngFormat ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                                    maxWidth, maxHeight, quality));
                }
            }).show();
        }
    }

}
