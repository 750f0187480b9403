/*
 * Prepares pictures for the app's screens and uploads. getPicturePath resolves a picked image's
 * uri to a file path; rotateAndScaleImage reads such a path and writes an upright, size-capped
 * JPEG copy to the cache folder. createScaledBitmap centre-crops a bitmap to an exact size, and
 * loadMediaToLayout fills a container with tappable thumbnails that open the image viewer or a
 * video link.
 */
package com.stfalcon.zalraria.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.stfalcon.zalraria.OpenImageActivity;
import com.stfalcon.zalraria.ZalraRiaApp;
import com.stfalcon.zalraria.entity.ItemMedia;
import com.zalraria.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Image helpers: display size, media previews, and the scaling of pictures for display and upload.
 */
public class ImageUtils {

    /** Longest side of a picture prepared for upload, in pixels. */
    private static final int UPLOAD_MAX_SIZE = 1280;
    /**
     * JPEG quality, on compress's 0 to 100 scale, of the upload copy.
     */
    private static final int UPLOAD_QUALITY = 85;

    /**
     * The file path of an image picked from the gallery: MediaStore.Images.Media.DATA of its row.
     * With no uri, no cursor or no row it throws, and the cursor is closed either way.
     */
    public static String getPicturePath(Context context, Uri selectedImage) {
        String[] filePathColumn = {MediaStore.Images.Media.DATA};

        // Java asserts are off unless explicitly enabled, so a null URI or cursor surfaces as an
        // exception for the caller rather than an AssertionError.
        assert selectedImage != null;
        Cursor cursor = context.getContentResolver().query(selectedImage,
                filePathColumn, null, null, null);
        assert cursor != null;
        try {
            cursor.moveToFirst();

            // The projection holds only DATA, so this index refers to it; getString then reads the
            // row that moveToFirst moved to.
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            return cursor.getString(columnIndex);
        } finally {
            // Closed in finally so the cursor is released even when reading the row throws.
            cursor.close();
        }
    }

    /**
     * Width and height of the display in pixels.
     */
    public static int[] getDisplaySize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Index 0 is the width and 1 the height, as reported for the current orientation.
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * Appends a square thumbnail per media item to the container: R.dimen.preview wide, at most a
     * quarter of the display width. Null items are skipped. A tap on an image opens the image
     * viewer on all images of the list; a tap on a ready video opens its link. kind tells where
     * the strip is (1 thread or offer, 2 comment, 3 thread row, 4 profile comment, 5 and 6 own and
     * other's chat message); the previews look the same in all of them.
     */
    public static void loadMediaToLayout(ArrayList<ItemMedia> media, LinearLayout container, final Activity activity,
                                         int kind, int displayWidth) {
        // Example: a preview dimension of 120 px on a 400 px wide display gives min(120, 100) =
        // 100 px squares.
        int size = Math.min(activity.getResources().getDimensionPixelSize(R.dimen.preview), displayWidth / 4);
        // Collected first, in list order, so every image thumbnail can pass the full list to the
        // viewer.
        final ArrayList<String> images = new ArrayList<String>();
        for (ItemMedia item : media) {
            if (item != null && "image".equals(item.getType())) {
                images.add(item.getImg());
            }
        }
        // Counts images only, so a tapped image's position is its index in images, not in media:
        // for [video, image, image] the second image gets 1.
        int imageIndex = 0;
        for (final ItemMedia item : media) {
            if (item == null) {
                continue;
            }
            ImageView preview = new ImageView(activity);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            // Margins are in raw pixels: none on the left, 10 on top, right and bottom.
            lp.setMargins(0, 10, 10, 10);
            preview.setLayoutParams(lp);
            preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Every item, image or not, shows its thumbnail url.
            ImageLoader.getInstance().displayImage(item.getThmb(), preview);

            if ("image".equals(item.getType())) {
                final int position = imageIndex++;
                preview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, OpenImageActivity.class);
                        intent.putStringArrayListExtra("uri", images);
                        intent.putExtra("position", position);
                        activity.startActivity(intent);
                    }
                });
            } else if ("ready".equals(item.getStatus())) {
                // The url is preferred; src is used only when the item has no url.
                final String link = item.getUrl() != null ? item.getUrl() : item.getSrc();
                preview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            container.addView(preview);
        }
    }

    /**
     * The picture scaled to fill width x height, keeping its proportions: the middle part is cut
     * out where the proportions differ.
     */
    public static Bitmap createScaledBitmap(Bitmap src, int width, int height, boolean filter) {
        // The larger ratio makes the scaled picture cover both target sides. Example: 400x200 into
        // 100x100 gives scale 0.5, a 200x200 crop from x 100, y 0, then a shrink to 100x100.
        float scale = Math.max((float) width / src.getWidth(), (float) height / src.getHeight());
        // Min keeps rounding from asking for more pixels than the source has.
        int cropWidth = Math.min(src.getWidth(), Math.round(width / scale));
        int cropHeight = Math.min(src.getHeight(), Math.round(height / scale));
        Bitmap cropped = Bitmap.createBitmap(src, (src.getWidth() - cropWidth) / 2, (src.getHeight() - cropHeight) / 2,
                cropWidth, cropHeight);
        return Bitmap.createScaledBitmap(cropped, width, height, filter);
    }

    /**
     * Writes an upright copy of the picture, its longest side at most UPLOAD_MAX_SIZE, as a JPEG
     * in the app's cache folder, and returns the copy's path.
     */
    public static String rotateAndScaleImage(String path) throws IOException {
        int degrees = 0;
        // Mirrored orientations fall to the default and are left unrotated.
        switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
                break;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the size into outWidth and outHeight, with no pixels decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles the power-of-two sample while the next one would still keep the longest side at
        // least UPLOAD_MAX_SIZE; e.g. 4000x3000 stops at 2, decoding about 2000x1500, so memory
        // stays low without going below the cap.
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= UPLOAD_MAX_SIZE) {
            sample *= 2;
        }
        // A fresh Options object so the bounds-only flag is not set for the real decode.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // decodeFile returns null when the file cannot be decoded.
        if (bitmap == null) {
            throw new IOException("Not a picture: " + path);
        }

        Matrix matrix = new Matrix();
        // Never enlarges; continuing the example, 1280 / 2000 = 0.64 gives 1280x960.
        float scale = Math.min(1f, (float) UPLOAD_MAX_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        matrix.postScale(scale, scale);
        // createBitmap sizes its result to the transformed bounds, so a 90 or 270 degree turn
        // swaps width and height.
        matrix.postRotate(degrees);
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        // Named by the current time in milliseconds.
        File file = new File(ZalraRiaApp.context.getCacheDir(), "upload_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        try {
            result.compress(Bitmap.CompressFormat.JPEG, UPLOAD_QUALITY, out);
        } finally {
            // The stream is closed even if compress throws.
            out.close();
        }
        return file.getAbsolutePath();
    }
}
