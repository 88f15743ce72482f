/*
 * Builds the about screen with two tabs. The screen opens on the left tab, and the tab listeners
 * switch between the two panes. The right pane shows a not-calibrated notice when the stored
 * "isCalibrated" preference is false or missing. Each link view gets an anchor built from a URL
 * string and a label string. The HTML spans are kept after Linkify runs over the same text, and
 * the views are made clickable.
 */
package se.av.buller;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class NoiseInformationActivity extends NoiseActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_noise_information);

    setVisibleTab(true);
    setupClickListeners();

    TextView versionTextView = findViewById(R.id.about_version);
    // Fills the about_version format string with the version name and code from BuildConfig.
    String versionMessage = String.format(getString(R.string.about_version), BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE);
    versionTextView.setText(versionMessage);

    populateLinks();
    populateBottomNavigation(R.id.action_about);
  }

  /**
   * Switches the markers and the content panes together. Hidden content becomes GONE, while a
   * hidden marker becomes only INVISIBLE and keeps its space.
   */
  private void setVisibleTab(Boolean leftVisible) {
    ViewGroup leftContent = findViewById(R.id.left_tab_content);
    ViewGroup rightContent = findViewById(R.id.right_tab_content);
    View leftMarker = findViewById(R.id.left_tab_marker);
    View rightMarker = findViewById(R.id.right_tab_marker);

    // Read on every tab switch, so a change to the stored flag shows the next time the right tab
    // opens.
    boolean isCalibrated = getSharedPreferences("BullerPreferences", Context.MODE_PRIVATE)
      .getBoolean("isCalibrated", false);

    ViewGroup notCalibratedBox = findViewById(R.id.box_not_calibrated);

    if (leftVisible) {
      leftMarker.setVisibility(View.VISIBLE);
      rightMarker.setVisibility(View.INVISIBLE);
      leftContent.setVisibility(View.VISIBLE);
      rightContent.setVisibility(View.GONE);
    } else {
      leftMarker.setVisibility(View.INVISIBLE);
      rightMarker.setVisibility(View.VISIBLE);
      leftContent.setVisibility(View.GONE);
      rightContent.setVisibility(View.VISIBLE);

      // The notice's visibility is set only on the right-tab branch; showing the left tab leaves
      // it as it was.
      if (isCalibrated) {
        notCalibratedBox.setVisibility(View.GONE);
      } else {
        notCalibratedBox.setVisibility(View.VISIBLE);
      }

    }
  }

  private void populateLinks() {
    populateLink(R.id.link_regulations, R.string.url_noise_regulations, R.string.link_noise_regulations);
    populateLink(R.id.link_about_noise, R.string.url_about_noise, R.string.link_about_noise);

    populateLink(R.id.link_about_app, R.string.url_about_app, R.string.link_about_app);
    // Two views show the same about-app URL and label.
    populateLink(R.id.link_about_app_black, R.string.url_about_app, R.string.link_about_app);

    populateLink(R.id.link_contact_us, R.string.url_contact_us, R.string.link_contact_us);
  }

  private void populateLink(int linkId, int idUrl, int textId) {
    TextView linkView = findViewById(linkId);
    String linkText = getString(textId);
    String url = getString(idUrl);
    String link = createLink(url, linkText);

    // Without LinkLinkMovementMethod, the spans would render but would not respond to taps.
    linkView.setText(linkifyHtml(link, Linkify.ALL));
    linkView.setMovementMethod(LinkMovementMethod.getInstance());
  }

  /**
   * Parses the HTML, saves its URLSpans, runs Linkify over a copy of the text and then puts the
   * saved spans back at their original ranges. A single text can therefore carry both the HTML
   * anchors and any links Linkify finds.
   */
  public static Spannable linkifyHtml(String html, int linkifyMask) {
    // Parse the HTML and keep its link spans
    Spanned text = Html.fromHtml(html);

    URLSpan[] currentSpans = text.getSpans(0, text.length(), URLSpan.class);

    // Linkify the plain text, which drops the existing spans
    SpannableString buffer = new SpannableString(text);
    Linkify.addLinks(buffer, linkifyMask);

    // Restore the links from the HTML
    for (URLSpan span : currentSpans) {
      int end = text.getSpanEnd(span);
      int start = text.getSpanStart(span);
      // Ranges come from the parsed text, which holds the same characters as the buffer, so the
      // offsets match.
      buffer.setSpan(span, start, end, 0);
    }

    return buffer;
  }

  /**
   * Wraps the URL in a single-quoted href around the label text, e.g. url "x" and text "y" give <a
   * href= 'x'>y</a>.
   */
  private String createLink(String url, String text) {
    return "<a href= '" + url + "'>" + text + "</a>";
  }

  private void setupClickListeners() {

    View leftTab = findViewById(R.id.left_tab);
    View rightTab = findViewById(R.id.right_tab);
    leftTab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Redraws only when the tapped tab is not already showing.
        if (!isLeftVisibleTab()) {
          setVisibleTab(true);
        }
      }
    });

    rightTab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (isLeftVisibleTab()) {
          setVisibleTab(false);
        }
      }
    });

  }

  /**
   * The left content's visibility is the only tab state; no separate field records it.
   */
  private boolean isLeftVisibleTab() {
    ViewGroup leftContent = findViewById(R.id.left_tab_content);

    return leftContent.getVisibility() == View.VISIBLE;
  }
}
