package com.lornevan.totalcontrol.ap.activity;

import app.accessibility2.NodeComparator;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.root.MaApplication;

import app.callbacks.ProtocolHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows an image or text shared into the app, keeps a copy of a shared image in the cache, and
 * posts a clipboard message through ProtocolHandler.
 */
public class ShareImgActivity extends BaseActivity {

    private static final String TAG = "ShareImgActivity";

    public ImageView imageView;

    public TextView shareHintText;

    public TextView textInput;

    /**
     * do the init operation.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewNoTitle(R.layout.share_img_layout);

        imageView = (ImageView) findViewById(R.id.img);
        shareHintText = (TextView) findViewById(R.id.text_share);
        textInput = (TextView) findViewById(R.id.text_write);
    }


    /**
     * operation when the activity is paused.
     */
    @Override
    public final void onPause() {
        super.onPause();
        /** release the shared image from memory. */
        BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
        // The bitmap is recycled on every pause because onResume decodes it again from the same
        // intent. Clearing the view keeps it from drawing a recycled bitmap.
        if (drawable != null) {
            Bitmap bitmap = drawable.getBitmap();
            if (bitmap != null)
                bitmap.recycle();
            imageView.setImageBitmap(null);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        MaApplication maApplication = (MaApplication) getApplication();
        maApplication.startTime = Calendar.getInstance().getTimeInMillis();
        /** handle the shared content */
        try {
            // Runs on every resume with the same intent, so each resume copies the file and posts
            // the message again.
            handleShareIntent();
        } catch (Exception e) {
            String errorMessage = e.getMessage();
            // Exceptions without a message still show a toast, using this fallback text.
            if (errorMessage == null) {
                errorMessage = "Failed to share image!";
            }
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles ACTION_SEND with an image/ or text/ type. ACTION_SEND_MULTIPLE only shows a toast
     * and finishes. Any other action or a null type is ignored.
     */
    public final void handleShareIntent() {
        // 直接從分享的內容識別要傳送img還是text
        Intent sharingIntent = getIntent();
        String action = sharingIntent.getAction();
        String type = sharingIntent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            String path = null;
            if (type.startsWith("image/")) {
                textInput.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);

                shareHintText.setText(getString(R.string.text_share, getString(R.string.text_share_picture)));

                Uri imageUri = sharingIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                // With no EXTRA_STREAM the image view stays empty and nothing is saved or posted.
                if (imageUri != null) {
                    Bitmap bitmap = null;

                    // 1. 读取图片并显示，同时进行内存压缩
                    try (InputStream inputStream = getContentResolver().openInputStream(imageUri)) {
                        if (inputStream != null) {
                            // 第一次解码只获取图片尺寸，不加载到内存
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            // A bounds-only decode fills outWidth and outHeight, returns no bitmap
                            // and consumes the stream, so the second decode opens a new stream.
                            BitmapFactory.decodeStream(inputStream, null, options);

                            // 计算inSampleSize（2的幂次方缩放）
                            int targetWidth = 1080;
                            int targetHeight = 1080;
                            int inSampleSize = 1;
                            // Unknown sizes (-1) skip scaling. For 4000x3000, the halves are
                            // 2000x1500; a factor of 2 keeps both at or above 1080, a factor of 4
                            // does not, so the decode is 2000x1500.
                            if (options.outHeight > targetHeight || options.outWidth > targetWidth) {
                                final int halfHeight = options.outHeight / 2;
                                final int halfWidth = options.outWidth / 2;
                                while ((halfHeight / inSampleSize) >= targetHeight
                                        && (halfWidth / inSampleSize) >= targetWidth) {
                                    inSampleSize *= 2;
                                }
                            }
                            options.inSampleSize = inSampleSize;
                            options.inJustDecodeBounds = false;

                            // 第二次解码加载压缩后的图片
                            try (InputStream decodeInputStream = getContentResolver().openInputStream(imageUri)) {
                                // Returns null if the data cannot be decoded. The catch below also
                                // maps any read error to null.
                                bitmap = BitmapFactory.decodeStream(decodeInputStream, null, options);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        bitmap = null;
                    }
                    // A null bitmap clears the view, but the raw bytes are still copied below.
                    imageView.setImageBitmap(bitmap);

                    // 2. 获取原始文件名和扩展名
                    String originalFileName = null;
                    // 1. 处理文件名获取
                    if (ContentResolver.SCHEME_CONTENT.equals(imageUri.getScheme())) {
                        // DISPLAY_NAME is only queried for content: URIs. A missing column or a
                        // query failure is swallowed, which leads to the fallback.
                        try (Cursor cursor = getContentResolver().query(
                                imageUri, null, null, null, null)) {
                            if (cursor != null && cursor.moveToFirst()) {
                                originalFileName = cursor.getString(cursor.getColumnIndex(
                                        android.provider.OpenableColumns.DISPLAY_NAME));
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    // 降级方案：直接使用URI路径的最后一段
                    if (TextUtils.isEmpty(originalFileName)) {
                        // This may still be null or have no dot. Both cases get a generated name
                        // below.
                        originalFileName = imageUri.getLastPathSegment();
                    }

                    // 确保文件名包含扩展名
                    String finalFileName;
                    // The generated name is "share_" plus the current millis plus the MIME
                    // extension, with jpg when the type is unknown. Only the last path part of the
                    // original name is kept.
                    if (TextUtils.isEmpty(originalFileName) || !originalFileName.contains(".")) {
                        // 生成带时间戳的默认文件名
                        String extension = null;
                        String mimeType = getContentResolver().getType(imageUri);
                        if (mimeType != null) {
                            extension = MimeTypeMap.getSingleton()
                                    .getExtensionFromMimeType(mimeType);
                        }
                        if (extension == null) {
                            extension = "jpg"; // 默认使用jpg
                        }
                        finalFileName = "share_" + System.currentTimeMillis() + "." + extension;
                    } else {
                        // 使用原始文件名（已包含扩展名），去掉其中的目录部分
                        finalFileName = new File(originalFileName).getName();
                    }

                    // 3. 准备存储目录和文件
                    File shareDir = new File(getCacheDir(), "shared_images");
                    if (!shareDir.exists()) {
                        shareDir.mkdirs();
                    }
                    // A file with the same name already in the directory is overwritten.
                    File saveFile = new File(shareDir, finalFileName);

                    // 4. 保存图片文件
                    try (InputStream inputStream = getContentResolver().openInputStream(imageUri);
                         OutputStream outputStream = new FileOutputStream(saveFile)) {
                        // If the provider returns no stream, the path stays null.
                        if (inputStream != null) {
                            byte[] buffer = new byte[8192];
                            int bytesRead;
                            while ((bytesRead = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, bytesRead);
                            }
                            // 5. 清理缓存目录（只保留排序后的最后2个文件）
                            File cacheDir = new File(getCacheDir(), "shared_images");
                            if (cacheDir.exists() && cacheDir.isDirectory()) {
                                File[] files = cacheDir.listFiles();
                                // Cleanup only runs when more than two files exist. It deletes
                                // every entry before the last two in NodeComparator(14) order.
                                if (files != null && files.length > 2) {
                                    Arrays.sort(files, new NodeComparator(14));

                                    // 删除最后2个之外的文件
                                    for (int i = 0; i < files.length - 2; i++) {
                                        files[i].delete();
                                    }
                                }
                            }

                            // 6. 记录新图片路径
                            path = saveFile.getAbsolutePath();
                        }
                    } catch (Exception e) {
                        // A failed copy removes any partially written file and reports a null
                        // path.
                        e.printStackTrace();
                        // 删除可能损坏的部分文件
                        if (saveFile.exists()) {
                            saveFile.delete();
                        }
                        path = null;
                    }

                    Log.i(TAG, "saved path :" + path);
                    MaApplication app = (MaApplication) getApplication();
                    // The image branch stores the saved path, which may be null, and clears
                    // tempPassword. The text branch does the reverse.
                    app.sessionToken = path;
                    app.tempPassword = null;

                    // The message is only posted when either lock status is 3. Otherwise the copy
                    // stays in the cache and only a warning is logged.
                    if (MaApplication.socketModeLock.state == 3
                            || MaApplication.listenerModeLock.state == 3) {
                        // send TCP image
                        try {
                            JSONObject jsonObject = new JSONObject();
                            // Value 1 marks an image share; the text branch sends 2.
                            jsonObject.put("type_clipboread", 1);

                            {
                                try {
                                    path = URLEncoder.encode(path, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    Log.e(TAG, "URLEncoder[file_absolut_path]", e);
                                }
                                jsonObject.put("share", true);
                                jsonObject.put("file_absolut_path", path);
                            }

                            ArrayList<byte[]> dataToSever = new ArrayList<byte[]>();
                            dataToSever.add(jsonObject.toString().getBytes());
                            // Message code 141. The length argument is the byte count of the same
                            // JSON string that is sent as the only list element.
                            ProtocolHandler.getInstance(app, app).postList(dataToSever, 141, jsonObject.toString().getBytes().length);
                        } catch (JSONException e) {
                            Log.e(TAG, "", e);
                        }
                    } else {
                        Log.w(TAG, "# there is not connection, can not be sent image!");
                    }
                }
            } else {
                if (type.startsWith("text/")) {
                    textInput.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.GONE);

                    shareHintText.setText(getString(R.string.text_share, getString(R.string.text_share_text)));

                    MaApplication maApplication = ((MaApplication) getApplication());
                    // Clears the image path left by an earlier image share.
                    maApplication.sessionToken = null;
                    ProtocolHandler protoHandler = ProtocolHandler.getInstance(getApplicationContext(), maApplication);
                    String textSharing = sharingIntent.getStringExtra(Intent.EXTRA_TEXT);

                    // Text sharing without EXTRA_TEXT: read the text from the stream uri
                    if (textSharing == null) {
                        // Used when the text arrives as a stream instead of EXTRA_TEXT. Any read
                        // failure, including a null stream, leaves the text null.
                        Uri uri = (Uri) sharingIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                        if (uri != null) {
                            try (InputStream is = this.getContentResolver().openInputStream(uri)) {

                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                byte[] buf = new byte[1024];
                                int byte_len = -1;
                                while ((byte_len = is.read(buf)) != -1) {
                                    baos.write(buf, 0, byte_len);
                                }

                                baos.close();
                                // The whole stream is buffered and decoded as UTF-8.
                                textSharing = new String(baos.toByteArray(), "UTF-8");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // With no text, nothing is shown, stored or posted.
                    if (textSharing != null) {
                        textInput.setText("\"" + textSharing + "\"");
                        maApplication.tempPassword = textSharing;

                        try {
                            JSONObject jsonObject = new JSONObject();
                            // Only the type flag is sent. The text itself is kept in tempPassword.
                            jsonObject.put("type_clipboread", 2);

                            ArrayList<byte[]> dataToSever = new ArrayList<byte[]>();
                            dataToSever.add(jsonObject.toString().getBytes());
                            protoHandler.postList(dataToSever, 141, jsonObject.toString().getBytes().length);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                } else {
                    // Other MIME types are logged and ignored.
                    Log.i(TAG, "share type[" + type + "]");
                    return;
                }
            }
        } else {
            // Multiple images are not handled. The user sees the share-only toast and the activity
            // closes.
            if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
                shareHintText.setText(getString(R.string.text_share, getString(R.string.text_share_picture)));

                textInput.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);

                Toast toast = Toast.makeText(getBaseContext(),
                        R.string.text_share_only, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                finish();
            }
        }
    }

}
