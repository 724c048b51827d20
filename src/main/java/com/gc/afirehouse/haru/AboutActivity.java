/*
 * Shows a title-less about screen with the installed version name, a special-thanks line extended
 * with two localized names, and five tappable library and license links. onCreate inflates the
 * layout, caches the seven TextViews in initViews, then fills them in setValues. Each link row
 * comes from getHyperLinkedString wrapping a URL and a label in anchor markup. A FlurryAgent
 * session opened in onCreate is closed in onStop.
 */
package com.gc.afirehouse.haru;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Window;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class AboutActivity extends FragmentActivity {

    private TextView mTVCurrentVersion;
    private TextView mTVSpecialThanks;
    private TextView mTVFacebookSDK;
    private TextView mTVTwitter4j;
    private TextView mTVLicenseJSON;
    private TextView mTVLicenseApache2;
    private TextView mTVLicense9Glory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_about_haru);
        overridePendingTransition(R.anim.pull_up_in, R.anim.pull_up_out);
        // initViews has to come first, since setValues writes through the fields it fills and
        // would hit null otherwise.
        initViews();
        setValues();

        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.onPageView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the analytics session opened in onCreate.
        FlurryAgent.onEndSession(this);
    }

    private void initViews() {
        mTVCurrentVersion = (TextView) findViewById(R.id.tv_about_current_version);
        mTVSpecialThanks = (TextView) findViewById(R.id.tv_about_special_thanks);
        mTVFacebookSDK = (TextView) findViewById(R.id.tv_about_library_facebook);
        mTVTwitter4j = (TextView) findViewById(R.id.tv_about_library_twitter4j);
        mTVLicenseJSON = (TextView) findViewById(R.id.tv_about_license_json);
        mTVLicenseApache2 = (TextView) findViewById(R.id.tv_about_license_apache2);
        mTVLicense9Glory = (TextView) findViewById(R.id.tv_about_license_9glory);
    }

    private void setValues() {
        // The lookup is for this app's own package. If it fails, the exception is swallowed and
        // the version view keeps whatever text the layout gave it.
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pi.versionName;
            mTVCurrentVersion.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
        }

        // append keeps the layout's text, so the line becomes that text, then ", " and the Chinese
        // thanks string, then ", " and the Japanese one.
        mTVSpecialThanks.append(", " + getResources().getString(R.string.about_special_thanks_chinese));
        mTVSpecialThanks.append(", " + getResources().getString(R.string.about_special_thanks_japanese));

        // Html.fromHtml turns the anchor markup into a link span. The movement method set next is
        // what makes the span react to taps; without it the text only looks like a link. Each row
        // below repeats this pattern.
        mTVFacebookSDK.setText(Html.fromHtml(getHyperLinkedString(
                getResources().getString(R.string.about_library_facebook_link),
                getResources().getString(R.string.about_library_facebook))));
        mTVFacebookSDK.setMovementMethod(LinkMovementMethod.getInstance());

        mTVTwitter4j.setText(Html.fromHtml(getHyperLinkedString(
                getResources().getString(R.string.about_library_twitter4j_link),
                getResources().getString(R.string.about_library_twitter4j))));
        mTVTwitter4j.setMovementMethod(LinkMovementMethod.getInstance());

        mTVLicenseJSON.setText(Html.fromHtml(getHyperLinkedString(
                getResources().getString(R.string.about_license_json_link),
                getResources().getString(R.string.about_license_json))));
        mTVLicenseJSON.setMovementMethod(LinkMovementMethod.getInstance());

        mTVLicenseApache2.setText(Html.fromHtml(getHyperLinkedString(
                getResources().getString(R.string.about_license_apache2_link),
                getResources().getString(R.string.about_license_apache2))));
        mTVLicenseApache2.setMovementMethod(LinkMovementMethod.getInstance());

        mTVLicense9Glory.setText(Html.fromHtml(getHyperLinkedString(
                getResources().getString(R.string.about_license_9glory_link),
                getResources().getString(R.string.about_license_9glory))));
        mTVLicense9Glory.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Builds bare anchor markup with the URL inserted unquoted and nothing escaped: url "x" and
     * string "y" give "<a href=x>y</a>".
     */
    private String getHyperLinkedString(String url, String string) {
        StringBuilder sb = new StringBuilder("<a href=");
        sb.append(url).append(">").append(string).append("</a>");
        return sb.toString();
    }

}
