/*
 * Shows a camera preview that decodes QR codes and routes each scanned link. onCreate binds the
 * views, sets up the toolbar and registers this activity as the scanner's result handler, and
 * onResume and onPause then start and stop the camera. handleResult parses the scanned text as a
 * URI. A link on ACCEPTED_HOST that carries a link query parameter goes to the inherited
 * fetchUrlParams and launchNextActivity, and any other link is offered to other apps through
 * ACTION_VIEW. Invalid or unopenable links show a toast and resume the preview, so scanning
 * continues.
 */
package com.cysadex.qrscanner.frontend;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.zxing.Result;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;
import com.cysadex.login.frontend.StartLoginActivity;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScannerActivity extends StartLoginActivity implements ZXingScannerView.ResultHandler {
    private static final Logger sLog = new Logger(ScannerActivity.class);
    /**
     * Compared case-insensitively in handleResult. Only links on this host are handled inside the
     * app.
     */
    private static final String ACCEPTED_HOST = "accession.page.link";
    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.scanner_view) ZXingScannerView scannerView;
    /**
     * Set true in initCamera during onCreate, and it guards the camera calls in onResume and
     * onPause.
     */
    private boolean cameraAvailable;

    public ScannerActivity() {
        super(Type.QR_SCANNER);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);
        // Must run before setupToolbar and initCamera, which both use the bound toolbar and
        // scannerView.
        ButterKnife.bind(this);
        setupToolbar();
        initCamera();
    }

    @Override
    public boolean onNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void allPermissionsGranted() {
    }

    @Override
    protected void updateButtonsClickableStatus(Boolean allowed) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cameraAvailable) {
            scannerView.startCamera();
            // Passes this activity as the handler again, so decoding restarts along with the
            // camera each time the screen returns.
            scannerView.resumeCameraPreview(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (cameraAvailable) {
            scannerView.stopCamera();
        }
    }

    @Override
    public void onBackPressed() {
        sLog.user("Clicked 'Back'");
        super.onBackPressed();
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.qr_scan_screen_title);
        toolbar.setTitleTextAppearance(this, R.style.toolbar_title);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initCamera() {
        cameraAvailable = true;
        scannerView.setBorderColor(ContextCompat.getColor(this, R.color.white));
        scannerView.setResultHandler(this);
    }

    // Called every time the app detects a QR code
    @Override
    public void handleResult(Result result) {
        // Uri.parse does not validate its input, so plain text such as hello becomes a relative
        // URI with a null host and is caught by the check below.
        Uri uri = Uri.parse(result.getText());
        if (uri == null || uri.getHost() == null) {
            Toast.makeText(this, R.string.qr_scanner_invalid_link_scanned,
                Toast.LENGTH_SHORT).show();
            scannerView.resumeCameraPreview(this); // Continue the scanner after this error
            sLog.i("Scanned URL is invalid. URL = " + uri);
        } else {
            sLog.i("User scanned a URL = " + uri.toString());
            // A host written in any mix of upper and lower case matches. The inner link is read
            // from the query already decoded.
            if (uri.getHost().equalsIgnoreCase(ACCEPTED_HOST)) {
                sLog.i("User scanned a URL with host "+ACCEPTED_HOST+", scanned "
                    + " URL is:" + uri.getHost());
                // The real dynamic link is carried in the `link` query parameter
                String queryParameter = uri.getQueryParameter("link");
                if (queryParameter != null) {
                    // fetchUrlParams receives the inner link, not the scanned wrapper link.
                    fetchUrlParams(Uri.parse(queryParameter));
                    sLog.i("Scanned URL handled internally");
                    launchNextActivity();
                } else {
                    sLog.i("User scanned a link with host "+ACCEPTED_HOST+", "
                        + "but it doesn't contain a param `link`"
                        + "which contains a real dynamic link");
                    // Without the parameter there is nothing to handle inside the app, so the
                    // wrapper link itself is offered to other apps.
                    handleLinkExternally(uri);
                }
            } else {
                handleLinkExternally(uri);
            }
        }
    }

    private void handleLinkExternally(Uri scannedURI) {
        sLog.i("Scanned URL handled externally");
        try {
            // The system picks an app for the link. If none can open it, the catch block keeps the
            // scanner running instead of finishing.
            startActivity(new Intent(Intent.ACTION_VIEW, scannedURI));
        } catch (ActivityNotFoundException e) {
            sLog.i("No app can open the scanned URL = " + scannedURI);
            Toast.makeText(this, R.string.qr_scanner_invalid_link_scanned,
                Toast.LENGTH_SHORT).show();
            scannerView.resumeCameraPreview(this); // Continue the scanner after this error
            return;
        }
        finish(); // No need to scan any further, since the link is opened externally
    }

    public void handleNoNetworkAfterQRScan() {
        sLog.i("No network connection available - return to FindLoginDetails");
        // Tell the user that a network connection is needed
        new ToastDisplayer(this).showToast(R.string.error_cdap_no_network_connection,
            Toast.LENGTH_LONG);
        // Finishing leaves the scanner after the long toast has been queued.
        finish();
    }
}
