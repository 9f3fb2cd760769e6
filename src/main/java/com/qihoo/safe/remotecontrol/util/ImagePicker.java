/*
 * Lets a fragment get a square bitmap from the gallery or the camera, optionally passed through
 * the system crop activity. Request codes tie the steps together: 1 for a gallery pick, 2 for a
 * camera shot and 3 for a crop. The fragment must start a pick or a shot on one instance and
 * forward its onActivityResult to that same instance, because cameraFile and cropFile are held
 * between the launch and the result. For codes 1 and 2 the code tries to start a crop, and it
 * decodes the image directly when the crop can't be launched. Each delivered bitmap is scaled to
 * an outputSize square, and temp files are deleted after delivery or on failure.
 */
package com.qihoo.safe.remotecontrol.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.IOException;

public class ImagePicker {
    private static final String TAG = ImagePicker.class.getSimpleName();

    /**
     * Shared by all instances; built once and given its MIME type in the static block below.
     */
    private static final Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

    static {
        pickIntent.setType("image/*");
    }

    /**
     * These temp files live from the launch to the result; cleanup deletes them and sets the
     * fields to null.
     */
    private File cropFile;
    private File cameraFile;

    /**
     * Edge length in pixels of the square bitmap handed to callbacks and of the crop output.
     */
    private int outputSize = 360;

    public ImagePicker(int _outputSize) {
        outputSize = _outputSize;
    }

    public ImagePicker() {
    }

    /**
     * 数据结果回调函数
     */
    public interface ResultCallback {
        void onResult(Bitmap bitmap);
    }

    private void startPicker(ActivityHost host, String title) {
       // Wraps the gallery intent in a chooser with the caller's title; handleResult matches
       // request code 1. A failed launch is only logged.
       startActivityForResult(host,Intent.createChooser(pickIntent, title), 1);
    }

    /**
     * Entry for fragment to pick photo from gallery.
     */
    public void pickImage(Fragment from, String title) {
        startPicker(ActivityHost.of(from), title);
    }


    /**
     * @return directory for saving temporary images
     */
    private static File getImageDir(Context context) {
        // Returns <external storage>/<package name>/ and creates it if absent; the result of
        // mkdirs isn't checked, so a failure shows up later when createTempFile throws.
        File result = new File(Environment.getExternalStorageDirectory().getPath() + File.separator +
                context.getPackageName() + File.separator);

        if (!result.exists()) result.mkdirs();

        // .nomedia stops the media scanner from listing these temp images in galleries; if it
        // can't be created, the failure is only logged.
        File noMedia = new File(result.getAbsolutePath() + File.separator + ".nomedia");
        if (!noMedia.exists()) {
            try {
                noMedia.createNewFile();
            } catch (IOException e) {
                LogUtil.logWarningf(TAG, "create .nomedia failed: %s", noMedia);
            }
        }
        return result;
    }

    /**
     * @return a temp file with given extension
     * @throws IOException if file creation failed
     */
    private static File createTempImageFile(Context context, String prefix, String suffix)
            throws IOException
    {
        // createTempFile puts a random part between the prefix and the suffix, so repeated calls
        // get distinct files in the same directory.
        return File.createTempFile(prefix, suffix, getImageDir(context));
    }

    /**
     * start camera program to take a photo
     */
    private void takePhoto(ActivityHost host) {
        try {
            // Kept in the field because the result arrives later in handleResult, which reads it
            // back for request code 2.
            cameraFile = createTempImageFile(host.getContext(), "camera", ".jpg");
            Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri uri = Uri.fromFile(cameraFile);
            // EXTRA_OUTPUT makes the camera write the full image into cameraFile instead of
            // returning a thumbnail in the result intent.
            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(host, takePhotoIntent, 2);
        } catch (IOException e) {
            // When the file can't be created, the camera isn't started and no result will follow.
            LogUtil.logErrorWithThrowable(TAG, "createTempFile failed", e);
        }
    }

    /**
     * Entry for fragment to take a photo from camera.
     */
    public void takePhoto(Fragment from) {
        takePhoto(ActivityHost.of(from));
    }

    /**
     * Create Intent for Image Crop
     *
     * @param source the source image to crop
     * @return the intent for image crop activity
     */
    private Intent createCropIntent(Context context, Uri source) {
        Intent result = null;
        try {
            // Replaces any earlier cropFile reference; handleResult reads this field for request
            // code 3.
            cropFile = createTempImageFile(context, "crop", ".png");

            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(source, "image/*");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", outputSize);
            intent.putExtra("outputY", outputSize);
            // With return-data false, the cropper writes to EXTRA_OUTPUT instead of putting the
            // bitmap in the result intent, so case 3 decodes cropFile.
            intent.putExtra("return-data", false);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropFile));
            result = intent;
        } catch(Exception e) {
            LogUtil.logErrorWithThrowable(TAG, "createTempFile failed", e);
        }
        // Returns null when the temp file can't be created.
        return result;
    }

    /**
     * Start Image Crop on result image
     *
     * @param uri the source image
     */
    private boolean startCrop(ActivityHost host, Uri uri) {
        LogUtil.logDebugf(TAG, "startImageCropForAvatar: %s", uri);
        // True only if the crop activity was launched; on false, handleResult decodes and delivers
        // the uncropped image right away.
        return startActivityForResult(host, createCropIntent(host.getContext(), uri), 3);
    }

    /**
     * @return true if successful, false otherwise
     */
    private boolean startActivityForResult(ActivityHost host, Intent intent, int requestCode) {
        boolean result = false;
        // Any exception from the launch, such as no activity handling the intent, is logged and
        // reported as false instead of propagating.
        try {
            host.startActivityForResult(intent, requestCode);
            return true;
        } catch (Exception e) {
            LogUtil.logErrorWithThrowable(TAG, "startActivityForResult failed", e);
        }
        return result;
    }

    private boolean handleResult(ActivityHost host, int requestCode,
                                 int resultCode, Intent data, ResultCallback callback) {

        boolean handled = false;
        // A cancelled or failed result for any of the three codes deletes the temp files and
        // returns false; other codes are left alone.
        if (resultCode != Activity.RESULT_OK) {
            LogUtil.logWarningf(TAG, "onActivityResult failed, %d, %d", requestCode,resultCode);
            switch (requestCode) {
                case 1:
                case 2:
                case 3:
                    cleanup();
                    break;
                default:
                    break;
            }

        } else {
            switch (requestCode) {
                case 1: {
                    try {
                        // Gallery result: crop the picked content Uri, or, if the crop can't
                        // start, load the full bitmap through the content resolver. A null data
                        // intent throws here, and the outer catch cleans up and leaves handled
                        // false.
                        if (!startCrop(host, data.getData())) {
                            try {
                                Bitmap bitmap = MediaStore.Images.Media.getBitmap(host.getContext().getContentResolver(), data.getData());
                                deliverBitmap(bitmap, callback);
                            } catch (IOException e) {
                                LogUtil.logError(TAG, "load bitmap failed");
                            }
                        }
                        // Set even when the fallback load fails, because the inner catch handles
                        // that IOException on its own.
                        handled = true;
                    } catch (Exception e) {
                        LogUtil.logErrorWithThrowable(TAG, "handleResult failed", e);
                        cleanup();
                    }
                    break;
                }
                case 2: // take photo
                {
                    try {
                        // Camera result: EXTRA_OUTPUT already put the photo in cameraFile, so data
                        // is not read; without a crop, the EXIF rotation is applied before
                        // delivery.
                        File file = cameraFile;
                        if (!startCrop(host, Uri.fromFile(file))) {
                            deliverBitmap(decodeWithRotation(file), callback);
                        }
                        handled = true;
                    } catch (Exception e) {
                        LogUtil.logErrorWithThrowable(TAG, "handleResult failed", e);
                        cleanup();
                    }
                    break;
                }
                case 3: {
                    try {
                        // cropFile is null if cleanup has already run; then nothing is delivered,
                        // but the result still counts as handled.
                        if (cropFile != null) {
                            deliverBitmap(decodeWithRotation(cropFile), callback);
                        }
                        handled = true;
                    } catch (Exception e) {
                        LogUtil.logErrorWithThrowable(TAG, "handleResult failed", e);
                        cleanup();
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // True only for request codes 1 to 3 with RESULT_OK and no exception along the way.
        return handled;
    }

    /**
     * @return false if data is not handled by ImagePicker
     */
    public boolean onActivityResult(Fragment fragment, int requestCode, int resultCode, Intent data, ResultCallback callback) {
        // The fragment must forward its onActivityResult here; false means the result belongs to
        // another request or this one failed.
        return handleResult(ActivityHost.of(fragment), requestCode, resultCode, data, callback);
    }

    /**
     * The callback gets the scaled bitmap, and the temp files are deleted whether or not a
     * callback was given.
     */
    private void deliverBitmap(Bitmap bitmap, ResultCallback callback) {
        if (callback != null) {
            callback.onResult(scaleToSize(bitmap));
        }
        cleanup();
    }

    /**
     * clean up temp files
     */
    private void cleanup() {
        // Deletes both files, so once a camera shot has been cropped the original photo is deleted
        // too; the return values of delete are ignored.
        LogUtil.logDebugf(TAG, "cleanup: %s, %s", cropFile, cameraFile);
        if (cropFile != null) {
            cropFile.delete();
            cropFile = null;
        }
        if (cameraFile != null) {
            cameraFile.delete();
            cameraFile = null;
        }
    }

    private Bitmap scaleToSize(Bitmap bitmap) {
        // An exact outputSize square is kept as is; otherwise extractThumbnail scales and
        // centre-crops, so 1080×1920 with outputSize 360 becomes a 360×360 cut from the middle.
        return bitmap.getWidth() == outputSize && bitmap.getHeight() == outputSize ? bitmap :
                ThumbnailUtils.extractThumbnail(bitmap, outputSize, outputSize);
    }

    private Bitmap decodeWithRotation(File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            Matrix matrix = new Matrix();
            boolean need = true;
            // Only the three rotation tags are corrected; normal, undefined and mirrored
            // orientations fall to default and leave the bitmap unrotated.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    need = false;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90f);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180f);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270f);
                    break;
            }
            LogUtil.logDebugf(TAG, "need to correct? %b", need);
            if (need) {
                // A 90 or 270 degree turn swaps width and height, so 4000×3000 becomes 3000×4000;
                // filter true smooths the resampling.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        } catch (IOException e) {
            // With unreadable EXIF data the decoded bitmap is still returned, and it is null if
            // decoding failed.
            LogUtil.logWarningWithThrowable(TAG, "decodeBitmapWithRotation failed", e);
            // ignore the exception
        }
        return bitmap;
    }

    /**
     * Puts the host behind a context getter and a launcher so the picker logic doesn't depend on
     * the host type; the only adapter here wraps a Fragment.
     */
    private static abstract class ActivityHost {
        static ActivityHost of(Fragment fragment) {
            return new ActivityHost() {
                @Override
                Context getContext() {
                    return fragment.getContext();
                }

                @Override
                void startActivityForResult(Intent intent, int requestCode) {
                    // Launching through the fragment routes the result to that fragment's
                    // onActivityResult, which must forward it back to this picker.
                    fragment.startActivityForResult(intent, requestCode);
                }
            };
        }

        abstract Context getContext();
        abstract void startActivityForResult(Intent intent, int requestCode);
    }
}
