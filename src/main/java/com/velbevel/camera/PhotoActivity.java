/*
 * Camera screen that shows a live preview, takes a JPEG into a new MediaStore image row or picks
 * an image from the gallery, and then hands the image Uri on. The camera follows the surface: it
 * is opened in surfaceCreated, previewed in surfaceChanged and released in surfaceDestroyed.
 * takePicture inserts the image row first, and the JPEG callback then writes the bytes into it.
 * Two flags, isTaking and isTaked, decide which buttons show and how the album, shutter and back
 * keys respond. saveResult is the single exit: what it does with the Uri depends on the FROM_SEND
 * extra, and it always finishes the screen.
 */
package com.velbevel.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;

import com.velbevel.R;
import com.velbevel.activity.SendMessageActivity;
import com.velbevel.common.BundleFlag;
import com.velbevel.common.CommonUtil;
import com.velbevel.common.SysConstant;
import com.velbevel.data.UploadData;
import com.velbevel.upload.UploadActivity;
import com.velbevel.upload.UploadService;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener {

    private static final String LOG_TAG = PhotoActivity.class.getSimpleName();

    /**
     * Values of the FROM_SEND extra. onCreate defaults to FROM_TAB, and saveResult branches on
     * them.
     */
    public static final int FROM_TAB = 1;
    public static final int FROM_MESSAGE = 2;
    public static final int FROM_HEAD = 3;

    private Activity activity;

    private Camera camera;
    /**
     * True from startPreview in surfaceChanged until surfaceDestroyed. surfaceChanged uses it to
     * stop a running preview before setting it up again.
     */
    private boolean isPreviwRunning = false;

    /**
     * Set either by prepareImageFile just before a capture or from the gallery reply. saveResult
     * sends whichever came last.
     */
    private Uri pictureUri;

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;

    private ImageButton ibtnPhotoAlbum;
    private ImageButton ibtnTakePhotoConfirm;
    private ImageButton ibtnTakePhoto;
    private ImageButton ibtnTakePhotoAgain;

    private int from;

    /**
     * True from takePicture until afterTakePhoto. While it is set, album, shutter and back only
     * show taking_msg.
     */
    private boolean isTaking;

    /**
     * True once a photo is written, until a retake. Back then asks through dialog 1 instead of
     * leaving.
     */
    private boolean isTaked;

    /**
     * Digit-only timestamp used as the title of each new image row. It has no separators, so the
     * title sorts by capture time.
     */
    private SimpleDateFormat timeStampFormat = new SimpleDateFormat(
            "yyyyMMddHHmmssSS");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window uses a translucent pixel format so the camera surface can show through it.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        // 通知SurfaceFlinger窗口支持透明
        setContentView(R.layout.photo_layout);
        activity = this;

        surfaceView = (SurfaceView) findViewById(R.id.camera_surface);
        surfaceHolder = surfaceView.getHolder();
        // Registering here makes the surface callbacks below drive opening, previewing and
        // releasing the camera.
        surfaceHolder.addCallback(this);

        // 只用于其他要显示的视频或图画
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        from = getIntent().getIntExtra(BundleFlag.FROM_SEND, FROM_TAB);

        initButton();
    }

    private void initButton() {
        // 相册
        ibtnPhotoAlbum = (ImageButton) findViewById(R.id.ibtnPhotoAlbum);
        ibtnPhotoAlbum.setOnClickListener(this);

        // 重拍
        ibtnTakePhotoAgain = (ImageButton) findViewById(R.id.ibtnTakePhotoAgain);
        ibtnTakePhotoAgain.setOnClickListener(this);

        // 拍摄
        ibtnTakePhoto = (ImageButton) findViewById(R.id.ibtnTakePhoto);
        ibtnTakePhoto.setOnClickListener(this);

        ibtnTakePhotoConfirm = (ImageButton) findViewById(R.id.ibtnTakePhotoConfirm);
        ibtnTakePhotoConfirm.setOnClickListener(this);
    }

    /**
     * Switches to the retake and confirm buttons. It is called from the JPEG callback once the
     * file is written, and it clears isTaking.
     */
    private void afterTakePhoto() {
        ibtnPhotoAlbum.setVisibility(View.GONE);
        ibtnTakePhoto.setVisibility(View.GONE);

        ibtnTakePhotoAgain.setVisibility(View.VISIBLE);
        ibtnTakePhotoConfirm.setVisibility(View.VISIBLE);

        isTaking = false;
        isTaked = true;
    }

    /**
     * Restores the album and shutter buttons for another shot. isTaking is left as it is.
     */
    private void beforeTakePhoto() {
        isTaked = false;
        ibtnPhotoAlbum.setVisibility(View.VISIBLE);
        ibtnTakePhoto.setVisibility(View.VISIBLE);

        ibtnTakePhotoAgain.setVisibility(View.GONE);
        ibtnTakePhotoConfirm.setVisibility(View.GONE);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        // A null camera means surfaceCreated could not open one, so there is nothing to preview.
        if (camera == null) {
            return;
        }
        if (isPreviwRunning) {
            camera.stopPreview();
        }

        // The parameters are read and written back unchanged.
        Camera.Parameters parameters = camera.getParameters();
        
        camera.setParameters(parameters);

        try {
            // 设置预览
            camera.setPreviewDisplay(holder);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "surfaceChanged exception caught: " + ex);
        }

        // The preview is started even if setPreviewDisplay threw above. The error is only logged.
        camera.startPreview();
        isPreviwRunning = true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The camera is held only while the surface exists. It is released in surfaceDestroyed, so
        // the next surfaceCreated must open it again. While another app holds it, or there is none,
        // camera stays null and the screen goes on without a preview.
        try {
            camera = Camera.open();
        } catch (RuntimeException ex) {
            Log.e(LOG_TAG, "surfaceCreated exception caught: " + ex);
            camera = null;
        }
        if (camera == null) {
            CommonUtil.showToast(activity, R.string.no_take_photo);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Without a camera, stopping and releasing are skipped.
        if (camera == null) {
            return;
        }
        camera.stopPreview();
        isPreviwRunning = false;
        camera.release();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // 相册
        case R.id.ibtnPhotoAlbum:
            // The gallery reply comes back to onActivityResult with request code 1.
            if (isTaking) {
                CommonUtil.showToast(activity, R.string.taking_msg);
            } else {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent,
                        "Select Picture"), 1);
            }
            break;

        // 重拍
        case R.id.ibtnTakePhotoAgain:
            // The camera stops its preview after takePicture, so a retake restarts it before
            // showing the shutter again.
            if (camera != null) {
                camera.startPreview();
            }

            beforeTakePhoto();
            break;

        // 拍摄
        case R.id.ibtnTakePhoto:
            if (isTaking) {
                CommonUtil.showToast(activity, R.string.taking_msg);
            } else {
                takePicture();
            }
            break;

        // 确认
        case R.id.ibtnTakePhotoConfirm:
            // Confirm hands on the Uri of the photo just written.
            saveResult(Activity.RESULT_OK);
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any reply carrying data is taken as the chosen image, whatever the request and result
        // codes. A reply without data leaves the screen as it is.
        if (data != null) {
            pictureUri = data.getData();

            saveResult(Activity.RESULT_OK);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        // Dialog 1 is shown on back after a photo has been taken. "Yes" keeps the photo through
        // saveResult, and "no" finishes without setting a result or starting any screen.
        case 1:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dailog_title);
            builder.setMessage(R.string.photo_quit);

            // Not cancelable, so the user has to pick yes or no.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.btn_yes,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveResult(Activity.RESULT_OK);
                        }
                    });
            builder.setNegativeButton(R.string.btn_no,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            dialog = builder.create();
            break;

        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean dispatched = false;

        // Only back key-down is handled here. While capturing it is eaten with a toast; before a
        // photo it acts normally; after a photo it opens dialog 1.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            if (isTaking) {
                CommonUtil.showToast(activity, R.string.taking_msg);
                dispatched = true;
            } else {
                if (!isTaked) {
                    return super.dispatchKeyEvent(event);
                } else {
                    showDialog(1);
                    dispatched = true;
                }
            }
        } else {
            dispatched = super.dispatchKeyEvent(event);
        }

        return dispatched;
    }

    /**
     * 拍摄照片
     */
    private void takePicture() {
        // Set before any work, so a second tap during the capture gets the toast instead of a
        // second capture.
        isTaking = true;

        try {
            // The MediaStore row is created before the shot, so pictureUri exists when the JPEG
            // callback needs somewhere to write.
            pictureUri = prepareImageFile(timeStampFormat.format(new Date()),
                    "Android Camera Image");

            camera.takePicture(mShutterCallback, null, mPictureCallbackJpeg);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "takePicture() exception caught: " + ex);
            saveResult(Activity.RESULT_CANCELED);
        }
    }

    // Called when shutter is opened
    Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {
            // Do nothing here
        }
    };

    // Handles data for raw picture
    Camera.PictureCallback mPictureCallbackRaw = new Camera.PictureCallback() {
        // Moves the buttons to the after-photo state when raw data arrives.
        public void onPictureTaken(byte[] data, Camera c) {
            afterTakePhoto();
        }
    };

    // Handles data for jpeg picture
    Camera.PictureCallback mPictureCallbackJpeg = new Camera.PictureCallback() {
        // Writes the JPEG bytes into the row made by prepareImageFile. If writing fails, the screen
        // closes as when takePicture fails.
        public void onPictureTaken(byte[] data, Camera c) {
            try {
                OutputStream imageFileOS;

                // Writes straight into the content Uri of the inserted row, not into a path the
                // app picks.
                imageFileOS = PhotoActivity.this.getContentResolver()
                        .openOutputStream(pictureUri);
                try {
                    imageFileOS.write(data);

                    imageFileOS.flush();
                } finally {
                    // close runs in finally, so the stream is released even when write or flush
                    // throws.
                    imageFileOS.close();
                }

                afterTakePhoto();
            } catch (Exception e) {
                Log.e(LOG_TAG, "mPictureCallbackJpeg exception caught: " + e);
                saveResult(Activity.RESULT_CANCELED);
            }
        }
    };

    /**
     * Single exit from the screen, and it always calls finish. On RESULT_OK, FROM_MESSAGE returns
     * the Uri as the activity result, FROM_TAB opens SendMessageActivity with it, and FROM_HEAD
     * queues it as an upload. On failure only FROM_MESSAGE gets a result.
     */
    private void saveResult(int resultCode) {
        if (resultCode == Activity.RESULT_OK) {
            // 把拍讯的照片Uri给返回给发讯息页面
            Intent pictureTakenIntent = new Intent();
            pictureTakenIntent.setData(pictureUri);
            pictureTakenIntent.putExtra(BundleFlag.ACTIVITY_TYPE, SysConstant.ACTIVITY_PHOTO);
            
            if (from == FROM_MESSAGE) {
                setResult(resultCode, pictureTakenIntent);
            } else if (from == FROM_TAB) {
            
                SendMessageActivity.invoke(activity, pictureTakenIntent, SysConstant.ACTIVITY_PHOTO);
            } else if (from == FROM_HEAD) {
                // The upload job uses the local path resolved from pictureUri. The remote path is
                // SysConstant.FTP_ROOT followed by a file name from getFileName with the image
                // suffix.
                UploadData uploadData = new UploadData();
                uploadData.title = "修改头像";
                uploadData.progress = 0;
                uploadData.filePath = CommonUtil.getPath(activity, pictureUri);
                uploadData.time = System.currentTimeMillis();
                uploadData.attachType = SysConstant.ATTACH_IMAGE;
                uploadData.remoteFileName = CommonUtil.getFileName(activity, SysConstant.IMAGE_SUFIX);
                uploadData.remoteFilePath = SysConstant.FTP_ROOT + uploadData.remoteFileName;
                
                // The upload service is started first, and then its progress screen.
                UploadService.invoke(activity, uploadData, false);
                UploadActivity.invoke(activity);
            }
        } else {
            Log.d(LOG_TAG, "resultCode != RESULT_OK");
            // For FROM_TAB and FROM_HEAD a failure starts nothing and just closes the screen.
            if (from == FROM_MESSAGE) {
                setResult(resultCode);
            }
        }

        finish();
    }

    /**
     * Inserts an empty image row into external MediaStore and returns its Uri. The title is the
     * given name, and the description is set to fixed text whenever imageDescription is non-null.
     */
    private Uri prepareImageFile(String imageFileName,
            String imageDescription) {
        // create a new ContentValues object to store the
        // meta data associated with the image we want to
        // capture
        ContentValues values = new ContentValues();

        // tell the Media Provider the filename we want to use
        values.put(MediaStore.Images.Media.TITLE, imageFileName);

        // set the description of the image
        if (imageDescription != null) {
            values.put(MediaStore.Images.Media.DESCRIPTION,
                    "Android Camera Image");
        }

        return getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Starts without a result, so setResult in saveResult reaches no caller. Only the requestCode
     * overload below lets FROM_MESSAGE get the Uri back.
     */
    public static void invoke(Activity activity, int from) {
        Intent intent = new Intent(activity, PhotoActivity.class);
        intent.putExtra(BundleFlag.FROM_SEND, from);

        activity.startActivity(intent);
    }

    public static void invoke(Activity activity, int requestCode, int from) {
        Intent intent = new Intent(activity, PhotoActivity.class);
        intent.putExtra(BundleFlag.FROM_SEND, from);

        activity.startActivityForResult(intent, requestCode);
    }
}
