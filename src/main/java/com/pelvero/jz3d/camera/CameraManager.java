/*
 * Singleton that lets the host activity take a photo or pick one from the gallery, optionally
 * square-crop it, scale it to fit a requested box with EXIF rotation applied, save it as JPEG and
 * report the saved path through UnityMessageSender.sendToSdk. init must run first, since every
 * step uses the stored activity. openCamera and openAlbum record the working path, target size and
 * mode, then start an activity; the host forwards its results to onActivityResult. A camera or
 * album result goes through readyToCrop and startCrop into the Crop activity, whose result reaches
 * handleCrop, resizePicture and doCallback. mPhotoSrc is shared by every step: it is the camera's
 * output file, the album copy's target, the resized JPEG and the path reported.
 */
package com.pelvero.jz3d.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.pelvero.jz3d.GYPermissionHelper;
import com.pelvero.jz3d.UnityMessageSender;
import com.pelvero.jz3d.permission.PermissionParam;
import com.pelvero.jz3d.usersystem.IUserSystem;
import com.pelvero.jz3d.permission.api.IAction;
import com.pelvero.jz3d.utils.LogUtil;
import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropUtil;
import com.soundcloud.android.crop.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

public class CameraManager {
    private static final String TAG = "CameraManager";

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static CameraManager sInstance;
    private Activity mCurAct = null;
    /**
     * Uri of the picture to crop; set from the album result and cleared on each camera result so
     * that readyToCrop rebuilds it from mPhotoSrc.
     */
    private Uri mUri = null;
    /**
     * Target box for resizePicture; the picture is scaled to fit inside mShowW x mShowH.
     */
    private int mShowW = 1;
    private int mShowH = 1;
    /**
     * Holds OPTION_CAMERA or OPTION_ALBUM; doCallback picks the message name from it, and at 0 it
     * sends nothing.
     */
    private int mOption = 0;
    /**
     * Only openAlbum changes this; the camera branch of onActivityResult always goes on to
     * readyToCrop.
     */
    private boolean mNeedCrop = true;

    /**
     * Request codes given to startActivityForResult and matched in onActivityResult; they are also
     * stored in mOption.
     */
    private static int OPTION_CAMERA = 101;
    private static int OPTION_ALBUM = 102;
    private static int OPTION_CAPTURE = 103;

    /**
     * Static working path, replaced by the caller's path in openCamera and openAlbum and saved
     * across activity recreation by onSaveInstanceState.
     */
    private static String mPhotoSrc = "";

    public static CameraManager getInstance() {
        if (sInstance == null) {
            sInstance = new CameraManager();
        }
        return sInstance;
    }

    private CameraManager() {
    }

    /**
     * Sets a default working path under the app's external files directory; when that directory is
     * null the previous path stays.
     */
    public void init(Activity activity) {
        mCurAct = activity;

        File pFile = mCurAct.getExternalFilesDir(null);
        if (pFile != null) {
            try {
                mPhotoSrc = pFile.getAbsolutePath() + "/photo/temp_photo";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Falls back to a Uri for mPhotoSrc when no Uri is set; an empty path shows the tip instead.
     * startCrop reads from mPhotoSrc, not from the Uri.
     */
    private void readyToCrop() {
        if (mUri == null) {
            if (mPhotoSrc.equals("")) {
                ShowTips();
                return;
            }
            mUri = getFileUri(mPhotoSrc);
        }
        if (mUri != null) {
            startCrop(mUri);
        }
    }

    /**
     * Sends a JSON object with a flag and a message key to the SDK under "OnExtraAPI".
     */
    private void ShowTips() {
        try {
            JSONObject tips = new JSONObject();
            tips.put("flag", IUserSystem.EXTRA_SHOW_ROLL_TIPS);
            tips.put("str", IUserSystem.TIP_NOT_SUPPORT_CAMERA);

            //通知SDK
            UnityMessageSender.sendToSdk("OnExtraAPI", tips.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any result other than RESULT_OK, such as a cancel, returns without a callback.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == OPTION_CAMERA) {
            // The camera wrote straight into mPhotoSrc through EXTRA_OUTPUT, so a Uri left from an
            // earlier album pick must not be cropped instead.
            mUri = null;
            // With an empty path, the default from init is rebuilt; a null directory shows the tip
            // and stops.
            if (mPhotoSrc.equals("")) {
                File pFile = mCurAct.getExternalFilesDir(null);
                if (pFile == null) {
                    ShowTips();
                    return;
                }
                try {
                    mPhotoSrc = pFile.getAbsolutePath() + "/photo/temp_photo";
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            readyToCrop();
        } else if (requestCode == OPTION_ALBUM) {
            if (data != null) {
                mUri = data.getData();
            }

            if (mUri != null) {
                try {
                    // The picked content Uri is turned into a file path and copied into mPhotoSrc,
                    // so the later steps read one known file.
                    String realPath = FileUtils.getPath(mCurAct, mUri);
                    FileUtils.copyFile(realPath, mPhotoSrc);
                } catch (Exception e) {
                    // No path or a failed copy ends here, with no callback, as a cancel does.
                    e.printStackTrace();
                    return;
                }
            }

            // openAlbum clears mNeedCrop when a target size is zero or negative, and the copied
            // original is then reported unscaled.
            if (mNeedCrop) {
                readyToCrop();
            } else {
                doCallback(mPhotoSrc);
            }
        } else if (requestCode == Crop.REQUEST_CROP) {
            // Result of the crop activity started in startCrop.
            handleCrop(resultCode, data);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putString("mPhotoSrc", mPhotoSrc);
    }

    /**
     * The saved path is used only when the current one is empty, so a path still held in memory
     * wins.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (mPhotoSrc.equals("")) {
            mPhotoSrc = savedInstanceState.getString("mPhotoSrc");
        }
    }

    /**
     * Returns silently when no app can take pictures; after the permission request, a denial is
     * only logged.
     */
    public void openCamera(String photoSrc, int showW, int showH) {
        mPhotoSrc = photoSrc;
        mShowW = showW;
        mShowH = showH;
        mOption = OPTION_CAMERA;

        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(mCurAct.getPackageManager()) == null) {
            return;
        }

        //使用权限系统
        GYPermissionHelper.openCamera(new IAction() {
            @Override
            public void onAction(int requestCode, List<PermissionParam> granted, List<PermissionParam> denied) {
                if(denied.size() > 0)
                {
                    LogUtil.LOGD("onAction: 用户拒绝使用相机");
                }
                else
                {
                    intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    File photoFile = null;
                    try {
                        // createImageFile only wraps mPhotoSrc in a File object and creates
                        // nothing on disk.
                        photoFile = createImageFile();
                    } catch (IOException ex) {
                        LogUtil.LOGD("create temp photo failed");
                    }

                    if (photoFile != null) {
                        Uri outputUri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            outputUri = FileProvider.getUriForFile(
                                    mCurAct, mCurAct.getPackageName() + ".fileprovider", photoFile);
                        } else {
                            outputUri = Uri.fromFile(photoFile);
                        }

                        // The camera app writes the full-size picture to this Uri, which is why
                        // the camera branch of onActivityResult reads mPhotoSrc rather than the
                        // result Intent.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
                        mCurAct.startActivityForResult(intent, OPTION_CAMERA);
                    }
                }
            }
        },mCurAct);
    }

    private File createImageFile() throws IOException {
        return new File(mPhotoSrc);
    }

    /**
     * Same setup as openCamera, but no permission request is made before the picker starts.
     */
    public void openAlbum(String photoSrc, int showW, int showH) {
        mPhotoSrc = photoSrc;
        mShowW = showW;
        mShowH = showH;
        mOption = OPTION_ALBUM;

        // 默認需要截圖
        mNeedCrop = true;
        if (showW <= 0 || showH <= 0) {
            mNeedCrop = false;
        }

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        mCurAct.startActivityForResult(intent, OPTION_ALBUM);
    }

    private Uri getFileUri(String srcFile) {
        File oldFile = new File(srcFile);
        Uri outputUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            outputUri = FileProvider.getUriForFile(
                    mCurAct, mCurAct.getPackageName() + ".fileprovider", oldFile);
        } else {
            outputUri = Uri.fromFile(oldFile);
        }
        return outputUri;
    }

    /**
     * srcUri is not read here: mPhotoSrc is copied to "src" in the cache directory and the crop
     * writes "dest" there. asSquare fixes a 1:1 aspect. A failed copy ends the flow with no
     * callback.
     */
    private void startCrop(Uri srcUri) {
        Uri destinationUri = Uri.fromFile(new File(mCurAct.getCacheDir(), "dest"));
        Uri sourceUri = Uri.fromFile(new File(mCurAct.getCacheDir(), "src"));
        try {
            FileUtils.copyFile(mPhotoSrc, sourceUri.getPath());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        Crop.of(sourceUri, destinationUri).asSquare().start(mCurAct);
    }

    /**
     * Decodes the picture, scales and rotates it in one matrix, overwrites mPhotoSrc with a
     * quality-100 JPEG and reports the path; with a null srcUri it reads mPhotoSrc.
     */
    public void resizePicture(Uri srcUri) {
        if (srcUri == null) {
            srcUri = Uri.fromFile(new File(mPhotoSrc));
        }

        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(mCurAct.getContentResolver(), srcUri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A picture that cannot be read or decoded ends here, with no callback, as a crop error does.
        if (bitmap == null) {
            return;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // The smaller ratio wins so the image fits inside mShowW x mShowH, e.g. 1000x500 into
        // 200x200 gives min(0.2, 0.4) = 0.2, i.e. 200x100.
        float scaleWidth = (float) mShowW / width;
        float scaleHeight = (float) mShowH / height;
        float scale = (scaleWidth > scaleHeight) ? scaleHeight : scaleWidth;

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        try {
            // EXIF is read from the Uri's file path, as for the crop's file Uri; any failure
            // leaves the picture unrotated.
            ExifInterface exif = new ExifInterface(srcUri.getPath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            // Scale comes from the unrotated size, so a 90-degree turn of 1000x500 into 200x200
            // still uses 0.2 and gives 100x200.
            matrix.preRotate(CropUtil.exifToDegrees(orientation));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The last argument turns on filtering, which smooths the scaled pixels.
        Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        // With no scaling and no rotation createBitmap gives back the source itself, which is
        // then kept to be saved.
        if (bitmap != null & !bitmap.isRecycled() & bitmap != resizeBitmap) {
            bitmap.recycle();
        }

        // 保存调整大小后的图片
        File newFile = new File(mPhotoSrc);
        try {
            FileOutputStream out = new FileOutputStream(newFile);
            if (resizeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                out.flush();
            }
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // 回调向Unity展示图片
            doCallback(mPhotoSrc);
        }
    }

    /**
     * Crop.getOutput gives the "dest" Uri from startCrop; any other result code only logs or does
     * nothing.
     */
    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            resizePicture(Crop.getOutput(result));
        } else if (resultCode == Crop.RESULT_ERROR) {
            Log.e(TAG, "crop error");
        }
    }

    /**
     * The message name tells the SDK side which request the path answers.
     */
    private void doCallback(String path) {
        if (mOption == OPTION_CAMERA) {
            UnityMessageSender.sendToSdk("OnOpenCameraResult", path);
        } else if (mOption == OPTION_ALBUM) {
            UnityMessageSender.sendToSdk("OnOpenAlbumResult", path);
        }
    }
}
