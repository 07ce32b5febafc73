package com.norlalix.autocontrol.view.webview;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.norlalix.autocontrol.R;
import com.norlalix.autocontrol.view.MainActivity;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Class chrome client to embed webView */
public class MyChromeWebViewClient extends WebChromeClient {

    // Logging
    private static final String          TAG             = MyChromeWebViewClient.class.getSimpleName();

    /**
     * Weak so this client does not keep the activity alive; get() may return null once the
     * activity is gone.
     */
    private WeakReference<Activity> mContextWeakReference;

    public MyChromeWebViewClient(Activity context) {
        super();
        mContextWeakReference = new WeakReference<>(context);
    }

    /**
     * Show the JavaScript alert message in a non cancelable dialog.
     *
     * @return always true, the alert is handled here
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // Returning true below means the page stays blocked until result.confirm() runs, so the
        // dialog is non-cancelable and OK is the only way out.
        new AlertDialog.Builder(mContextWeakReference.get())
                .setTitle("JavaScript Alert !")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        result.confirm();
                    }
                })
                .setCancelable(false)
                .create()
                .show();

        return true;
    }

    /**
     * Returning false tells the WebView this callback will not be used, so after granting a
     * permission the user has to tap the file input again.
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        /** Here include code to open File explorer in smartphone */

        /**     Verify the permissions we need before opening the file chooser */

        Activity activity = mContextWeakReference.get();
        // Camera is checked first because the chooser may offer a camera capture intent.
        if( !MainActivity.isPermissionCamera(activity) )
        {
            ActivityCompat.requestPermissions( activity, new String[]{android.Manifest.permission.CAMERA}, 2);
            return false; //<-- Permissions not granted yet
        }

        if( !MainActivity.isPermissionExternalFiles( activity ) ) {
            // Storage access is needed because the camera output file is created in the public
            // Pictures directory.
            ActivityCompat.requestPermissions( activity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
            return false; //<-- Permissions not granted yet
        }


        if( !(activity instanceof MainActivity) ) {     // Not possible to continue because webView is load from different activity
            Toast.makeText(activity, "Error, webView cargado desde diferente activity de la esperada", Toast.LENGTH_SHORT).show();
            return false;
        }

        MainActivity mainActivity = (MainActivity) activity;
        // Double check that we don't have any existing callbacks
        ValueCallback<Uri[]> callbackSave = mainActivity.uploadMessage;

        // Each file chooser callback must be answered; null answers the stale one as cancelled
        // before the new one replaces it.
        if( callbackSave != null)       // a previous callback is pending, try to reset it
        {
            try {
                callbackSave.onReceiveValue(null);
                mainActivity.uploadMessage = null;
            } catch (Exception e) {
                Log.e(TAG, "onShowFileChooser() error reset callback: " + e.getMessage());
            }
        }

        // save
        mainActivity.uploadMessage = filePathCallback;

        // Camera option only for accept types that allow images; see includeFilesAndCamera.
        Intent camIntent = (includeFilesAndCamera(fileChooserParams.getAcceptTypes())) ? getCameraIntent(mainActivity) : null;

        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        // A single accept type is used as is; several, or none (an empty one), are widened to any
        // type. The picker can filter by only one MIME type.
        contentSelectionIntent.setType( fileChooserParams.getAcceptTypes().length==1 && !fileChooserParams.getAcceptTypes()[0].isEmpty() ? fileChooserParams.getAcceptTypes()[0] : "*/*");

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, activity.getString(R.string.select_option));
        if (camIntent != null) {
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { camIntent });
        }

        // The selection comes back to the activity's onActivityResult with REQUEST_SELECT_FILE,
        // where uploadMessage must be answered.
        activity.startActivityForResult(chooserIntent, MainActivity.REQUEST_SELECT_FILE);

        return true;
    }


    /**
     * Create the file in Smartphone external to place the image
     * @return the created temporary image file
     * @throws IOException if the file can't be created
     */
    private File create_image() throws IOException {
        // createTempFile adds a unique number after this prefix, so equal time stamps still give
        // distinct files.
        String timeStamp = new SimpleDateFormat("yyyy_mm_ss").format(new Date());
        String imageFileName = "file_" + timeStamp + "_";

        File storageDir = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES );
        // The empty file is created on disk now, so the camera app has a target; this throws
        // IOException if the directory cannot be written.
        return File.createTempFile(imageFileName, ".jpg", storageDir);

    }




    private boolean includeFilesAndCamera(String[] acceptTypes) {
        boolean includeFilesAndCamera = false;
        for (String acceptType : acceptTypes) {
            String[] splittedAcceptTypes = acceptType.split(", ?+");
            for (int i = 0; i < splittedAcceptTypes.length; i++) {
                switch (splittedAcceptTypes[i]) {
                    case "":
                    case "*/*":
                        return true;
                    case "image/*":
                        includeFilesAndCamera = true;
                        break;
                    case "video/*":
                        break;
                }
            }
        }
        return includeFilesAndCamera;
    }



    /**
     * Take picture using camera application
     * @param activity activity that stores the uri of the photo
     * @return the camera intent, or null if the image file can't be created
     */
    private Intent getCameraIntent(MainActivity activity) {

        // builds  a takePhotoIntent pointed to the file
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Check if there is an application that can handle the camera intent
        if (takePhotoIntent.resolveActivity(activity.getPackageManager()) != null) {
            // Create the File for the image where the picture will be store
            File fileImage = null;
            // A failed file creation only drops the camera option; the file picker still opens.
            try {
                fileImage = create_image();
            } catch (IOException ex) {
                Log.e(TAG, "Image file creation failed", ex);
            }
            // The camera app writes the full image to EXTRA_OUTPUT rather than returning it, so
            // the activity keeps the same Uri to read the result.
            if (fileImage != null) {

                // save the uri path
                activity.mPathPhotoUploadedFromCamera = Uri.fromFile(fileImage);

                // Since the camera will start an external activity,
                // this is the bridge between them. We pass the uri path of the file to save there the file
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fileImage));

            } else {
                takePhotoIntent = null;
            }
        }
        return takePhotoIntent;
    }

}
