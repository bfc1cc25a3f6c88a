/*
 * Lets the user write a short text message and optionally attach one photo or one video, then
 * sends it. A text-only message is posted in the background through JsonHelper, using the stored
 * account details and location. A message with a file goes to UploadService with its text as the
 * title, and the screen moves on to UploadActivity. The attachment can come with the starting
 * intent or from the camera screens through onActivityResult, and both routes set the same fields:
 * attachType, filePath, activityType and setThumbImage. Only one kind of attachment is offered at
 * a time: attaching one hides the other capture button and shows the delete button.
 */
package com.velbevel.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velbevel.R;
import com.velbevel.camera.PhotoActivity;
import com.velbevel.camera.VideoActivity;
import com.velbevel.common.BundleFlag;
import com.velbevel.common.CommonUtil;
import com.velbevel.common.CustomTitleActivity;
import com.velbevel.common.PreManager;
import com.velbevel.common.SysConstant;
import com.velbevel.data.UploadData;
import com.velbevel.home.HomeActivity;
import com.velbevel.net.JsonHelper;
import com.velbevel.upload.UploadActivity;
import com.velbevel.upload.UploadService;
import com.google.gson.JsonParseException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public class SendMessageActivity extends CustomTitleActivity implements
        View.OnClickListener {
    private static final String LOG_TAG = SendMessageActivity.class
            .getSimpleName();
    /**
     * Request codes passed to the camera screens; onActivityResult tells the two results apart by
     * these values.
     */
    private static final int TAKE_PHOTO_REQUEST = 100;
    private static final int RECORD_VIDEO_REQUEST = 101;
    /**
     * Used as BitmapFactory inSampleSize, so the preview is decoded at half width and half height:
     * a 2048x1536 photo comes back as 1024x768, a quarter of the pixels.
     */
    private static final int IMAGE_SCALE_OPTION = 2;
    /**
     * Id of the managed dialog that asks whether to leave and lose the draft; dispatchKeyEvent
     * shows it and onCreateDialog builds it.
     */
    private static final int ID_QUIT_CONFIRM_DLG = 11;

    private Activity activity;
    private EditText etMessage;
    private Button btnSendMsg;
    private ImageButton ibtnPhoto;
    private ImageButton ibtnVideo;
    private ImageButton ibtnDelete;
    private ImageView ivThumb;
    /**
     * Name the file gets on the server; it is set in the upload branch of sendMessage just before
     * uploadFile runs.
     */
    private String remoteFileName;
    /**
     * Kind of attachment sent with the message; it starts as text, switches to image or video
     * whenever a file is attached, and goes back to text on delete.
     */
    private int attachType = SysConstant.ATTACH_TEXT;
    /**
     * Local path of the attached file; the empty string means no file, and sendMessage picks the
     * text-only path by checking its length.
     */
    private String filePath = "";
    /**
     * True only when the screen is opened through the invoke overload that carries an intent,
     * whose data URI is the photo or video to attach.
     */
    private boolean isHasData;
    /**
     * Photo or video. It is read from the intent extra (default photo) and again from each camera
     * result, and it chooses the remote file suffix in sendMessage.
     */
    private int activityType;
    /**
     * Whether a preview is on screen; this, or any typed text, makes the back key ask before
     * leaving.
     */
    private boolean setThumbImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this call comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_message_layout);
        initTitleView();
        activity = this;
        setTitle(CommonUtil.getTitle(activity,
                getString(R.string.send_message_title)));
        etMessage = (EditText) findViewById(R.id.etMessage);
        ivThumb = (ImageView) findViewById(R.id.ivThumb);
        btnSendMsg = (Button) findViewById(R.id.btnSendMsg);
        btnSendMsg.setOnClickListener(this);
        isHasData = getIntent().getBooleanExtra(BundleFlag.IS_HAS_DATA, false);
        activityType = getIntent().getIntExtra(BundleFlag.ACTIVITY_TYPE, SysConstant.ACTIVITY_PHOTO);
        // These calls bind the buttons and the counter first, because the attachment block below
        // changes the visibility of ibtnDelete, ibtnPhoto and ibtnVideo and would hit null fields
        // if it ran earlier.
        takePhoto();
        takeVideo();
        delete();
        updateInputMsg();

        if (isHasData) {
            Uri data = getIntent().getData();

            // A launch that promised data but carries no URI only gets a toast; the screen stays
            // open for a text message.
            if (data != null) {
                if (activityType == SysConstant.ACTIVITY_PHOTO) {
                    attachType = SysConstant.ATTACH_IMAGE;
                    ibtnDelete.setVisibility(View.VISIBLE);
                    ibtnVideo.setVisibility(View.GONE);// hide
                    setImageTaken(data);
                } else if (activityType == SysConstant.ACTIVITY_VIDEO) {
                    attachType = SysConstant.ATTACH_VIDEO;
                    ibtnDelete.setVisibility(View.VISIBLE);
                    ibtnPhoto.setVisibility(View.GONE);// hide
                    // A video is not decoded as an image; its thumbnail is made from the file
                    // path.
                    filePath = CommonUtil.getPath(activity, data);
                    Bitmap bitmap = CommonUtil.createVideoThumbnail(filePath);
                    ivThumb.setImageBitmap(bitmap);
                    setThumbImage = true;
                }
            } else {
                if (activityType == SysConstant.ACTIVITY_PHOTO) {
                    Toast.makeText(activity, R.string.no_take_photo,
                            Toast.LENGTH_SHORT).show();
                } else if (activityType == SysConstant.ACTIVITY_VIDEO) {
                    Toast.makeText(activity, R.string.no_record_video,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void delete() {
        ibtnDelete = (ImageButton) findViewById(R.id.ibtnDelete);
        ibtnDelete.setOnClickListener(this);
    }

    private void takePhoto() {
        ibtnPhoto = (ImageButton) findViewById(R.id.ibtnPhoto);
        ibtnPhoto.setOnClickListener(this);
    }

    private void takeVideo() {
        ibtnVideo = (ImageButton) findViewById(R.id.ibtnVideo);
        ibtnVideo.setOnClickListener(this);
    }

    private void updateInputMsg() {
        final TextView tvInputMsg = (TextView) findViewById(R.id.tvInputMsg);
        // The counter starts at the full 140 because the field is empty at creation.
        tvInputMsg.setText(getString(R.string.input_msg)
                + "140");

        etMessage.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Recomputed after every edit from the current length: with 12 characters typed it
                // shows 128.
                tvInputMsg.setText(getString(R.string.input_msg)
                        + (140 - s.length()));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Do nothing
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ibtnPhoto:
            // Each capture button opens its camera screen only after CommonUtil.checkSD passes;
            // otherwise nothing is launched here.
            if (CommonUtil.checkSD(activity)) {
                PhotoActivity.invoke(activity, TAKE_PHOTO_REQUEST,
                        PhotoActivity.FROM_MESSAGE);
            }
            break;

        case R.id.ibtnVideo:
            if (CommonUtil.checkSD(activity)) {
                VideoActivity.invoke(activity, RECORD_VIDEO_REQUEST, true);
            }
            break;

        case R.id.btnSendMsg:
            // Sending needs some text even when a file is attached; an empty field only shows a
            // toast.
            if (etMessage.getText().length() > 0) {
                sendMessage();
            } else {
                Toast.makeText(activity, R.string.send_meaasge_null_msg,
                        Toast.LENGTH_SHORT).show();
            }
            break;
        // Deleting the attachment only takes effect after the user confirms. Clearing filePath
        // makes sendMessage take the text-only path, and either kind can be attached again.
        case R.id.ibtnDelete:
            CommonUtil.messageDialog(activity, R.string.delete_file_msg,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ivThumb.setImageBitmap(null);
                            setThumbImage = false;
                            ibtnDelete.setVisibility(View.GONE);
                            ibtnPhoto.setVisibility(View.VISIBLE);
                            ibtnVideo.setVisibility(View.VISIBLE);
                            attachType = SysConstant.ATTACH_TEXT;
                            filePath = "";
                        }
                    }, null);
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each camera result replaces activityType with the extra from the returned intent, so the
        // suffix in sendMessage follows the latest capture.
        if (requestCode == TAKE_PHOTO_REQUEST) { // Take photo
            if (resultCode == RESULT_OK) {
                activityType = data.getIntExtra(BundleFlag.ACTIVITY_TYPE, SysConstant.ACTIVITY_PHOTO);
                attachType = SysConstant.ATTACH_IMAGE;
                Uri uri = data.getData();
                ibtnDelete.setVisibility(View.VISIBLE);
                // Hiding the video button leaves only photo and delete, so image and video
                // attachments are never combined; a new photo replaces the previous one.
                ibtnVideo.setVisibility(View.GONE);// hide
                setImageTaken(uri);
            } else {
                Toast.makeText(activity, R.string.no_take_photo,
                        Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == RECORD_VIDEO_REQUEST) {// Record video
            if (resultCode == RESULT_OK) {
                activityType = data.getIntExtra(BundleFlag.ACTIVITY_TYPE, SysConstant.ACTIVITY_PHOTO);
                attachType = SysConstant.ATTACH_VIDEO;
                Uri uri = data.getData();
                ibtnDelete.setVisibility(View.VISIBLE);
                // As with photos, the other capture button is hidden while a video is attached.
                ibtnPhoto.setVisibility(View.GONE);// hide
                filePath = CommonUtil.getPath(activity, uri);
                Bitmap bitmap = CommonUtil.createVideoThumbnail(filePath);
                ivThumb.setImageBitmap(bitmap);
                setThumbImage = true;
            } else {
                Toast.makeText(activity, R.string.no_record_video,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Resolves the URI to a file path for the upload, then decodes a downsampled copy through the
     * content resolver for the preview. A stream that cannot be opened, or one that decodes to
     * nothing, lands in the catch and shows a no-file toast without setting setThumbImage. A null
     * URI does nothing.
     */
    private void setImageTaken(Uri data) {
        if (data != null) {
            try {
                filePath = CommonUtil.getPath(activity, data);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = IMAGE_SCALE_OPTION;
                InputStream in = getContentResolver().openInputStream(data);
                Bitmap imageTaken = BitmapFactory.decodeStream(in, null, opts);
                in.close();
                if (imageTaken == null) {
                    // Data that no picture can be decoded from is refused like a missing file.
                    throw new FileNotFoundException(data.toString());
                }
                Log.d(LOG_TAG, "image size: " + imageTaken.getWidth() + "x"
                        + imageTaken.getHeight());
                ivThumb.setImageBitmap(imageTaken);
                setThumbImage = true;
            } catch (IOException e) {
                Toast.makeText(activity, R.string.no_file, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Chooses between two ways of sending, based on filePath. With no file, an AsyncTask posts the
     * text while a progress dialog is up. With a file, the job is queued for UploadService and
     * this screen is replaced by UploadActivity without waiting for the upload.
     */
    private void sendMessage() {
        if (filePath.length() == 0) {
            new AsyncTask<Void, Void, Boolean>() {
                ProgressDialog pd;

                @Override
                protected void onPreExecute() {
                    // The dialog is created on the UI thread in onPreExecute and dismissed in
                    // onPostExecute, so it stays up for the whole background call.
                    pd = new ProgressDialog(activity);
                    pd.setMessage(getString(R.string.sending_msg));
                    pd.show();
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    // Each caught exception is logged under its own name and ends in the false
                    // return below. The IOException subtypes must come before the IOException
                    // clause or the code would not compile, and JsonParseException is unchecked
                    // and caught here as well.
                    try {
                        return JsonHelper.instance().sendMessage(
                                PreManager.instance().getUserName(activity),
                                PreManager.instance().getUserPwd(activity),
                                PreManager.instance().getUserId(activity),
                                CommonUtil.getIMEI(activity), "", "",
                                etMessage.getText().toString(), attachType,
                                remoteFileName, "",
                                PreManager.instance().getLatitude(activity),
                                PreManager.instance().getLongitude(activity));
                    } catch (HttpResponseException e) {
                        Log.e(LOG_TAG, "HttpResponseException", e);
                    } catch (ClientProtocolException e) {
                        Log.e(LOG_TAG, "ClientProtocolException", e);
                    } catch (SocketException e) {
                        Log.e(LOG_TAG, "SocketException", e);
                    } catch (JsonParseException e) {
                        Log.e(LOG_TAG, "JsonParseException", e);
                    } catch (UnknownHostException e) {
                        Log.e(LOG_TAG, "UnknownHostException", e);
                    } catch (UnsupportedEncodingException e) {
                        Log.e(LOG_TAG, "UnsupportedEncodingException", e);
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "IOException", e);
                    }
                    return false;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    pd.dismiss();
                    // Success opens HomeActivity and closes this screen; failure shows a toast and
                    // leaves the draft in place so the user can try again.
                    if (result) {
                        CommonUtil.showToast(activity, R.string.send_success);
                        HomeActivity.invoke(activity);
                        finish();
                    } else {
                        CommonUtil.showToast(activity, R.string.send_fail);
                    }
                }
            }.execute();
        } else { // found a file to upload.
            // The suffix follows activityType, and the generated name is used both in the
            // UploadData and in its remote path.
            if (activityType == SysConstant.ACTIVITY_PHOTO) {
                remoteFileName = CommonUtil.getFileName(activity, SysConstant.IMAGE_SUFIX);
            } else {
                remoteFileName = CommonUtil.getFileName(activity, SysConstant.VIDEO_SUFIX);
            }
            uploadFile(activity, filePath, remoteFileName);
            // The upload is handed to the service, so this screen opens UploadActivity and
            // finishes at once.
            UploadActivity.invoke(activity);
            finish();
        }
    }

    /**
     * Packs one upload job and hands it to UploadService.invoke. The job holds the message text as
     * title, zero progress, the local file size, the current time in milliseconds, the attachment
     * kind, and a remote path formed by prefixing SysConstant.FTP_ROOT to the remote name.
     */
    private void uploadFile(Activity activity, String localFile,
            String remoteFileName) {
        UploadData uploadData = new UploadData();
        uploadData.title = etMessage.getText().toString();
        uploadData.progress = 0;
        uploadData.filePath = localFile;
        uploadData.fileSize = CommonUtil.getFileSize(uploadData.filePath);
        uploadData.time = System.currentTimeMillis();
        uploadData.attachType = attachType;
        uploadData.remoteFileName = remoteFileName;
        uploadData.remoteFilePath = SysConstant.FTP_ROOT + remoteFileName;

        UploadService.invoke(activity, uploadData, false);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built here once per id, when showDialog first asks for them; unknown
        // ids go to the superclass.
        Dialog dialog = null;

        switch (id) {
        case ID_QUIT_CONFIRM_DLG:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dailog_title);
            builder.setMessage(R.string.lose_data_msg);
            // The dialog is not cancelable, so only Yes, which finishes without saving, or No,
            // which just closes the dialog, ends it.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.btn_yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            builder.setNegativeButton(R.string.btn_no, null);
            dialog = builder.create();
            break;
        default:// handle other dialog ID in super
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only a back press going down is examined; every other key event goes to the default
        // handling.
        boolean result = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // The draft counts as non-empty when there is text or a visible preview. In that case
            // the confirm dialog is shown and the event is consumed so the activity stays open.
            if (etMessage.getText().length() != 0 || setThumbImage) {
                showDialog(ID_QUIT_CONFIRM_DLG);
                result = true;
            } else {
                result = super.dispatchKeyEvent(event);
            }
        } else {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

    /**
     * Reuses the caller's intent, so its data URI, normally the captured file, comes along.
     * IS_HAS_DATA tells onCreate to attach that file using the given activityType.
     */
    public static void invoke(Activity activity, Intent data, int activityType) {
        data.setClass(activity, SendMessageActivity.class);
        data.putExtra(BundleFlag.IS_HAS_DATA, true);
        data.putExtra(BundleFlag.ACTIVITY_TYPE, activityType);
        activity.startActivity(data);
    }

    /**
     * Opens an empty compose screen; without the type extra, activityType falls back to photo.
     */
    public static void invoke(Activity activity) {
        Intent intent = new Intent(activity, SendMessageActivity.class);
        intent.putExtra(BundleFlag.IS_HAS_DATA, false);
        activity.startActivity(intent);
    }
}
