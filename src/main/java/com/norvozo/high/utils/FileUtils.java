/*
 * Handles files on external storage. It creates timestamped camera files and writes bitmaps to
 * paths. It saves crop data as a fixed file, and it deletes files. It compresses bitmaps to bytes,
 * and it resolves file, content and document URIs to real paths. Every write method creates
 * missing parent directories first, reports failure with false instead of throwing, and closes its
 * streams through the shared close helper. getPath uses its private query helper for
 * ContentResolver lookups and falls back to the Uri's own path.
 */
package com.norvozo.high.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 本地文件操作
 */
public class FileUtils {

    /** 应用在外部存储上的目录，末尾没有 "/" */
    public static final String SDCARD_PAHT = Environment.getExternalStorageDirectory().getPath() + "/high";

    /** 裁剪后的图片保存的文件名 */
    private static final String CROP_FILE_NAME = "crop.png";

    /**
     * 在 SDCARD_PAHT 下新建一个拍照用的空文件
     */
    public static File createImageFile() throws IOException {
        // A directory that is missing and cannot be created aborts with IOException before any
        // file is made.
        File dir = new File(SDCARD_PAHT);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + SDCARD_PAHT);
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
        // createTempFile inserts a unique number between prefix and suffix and creates the empty
        // file. Two calls in the same second still get distinct names.
        return File.createTempFile("IMG_" + timeStamp + "_", ".jpg", dir);
    }

    /**
     * 把图片写到 path，扩展名为 .png 时存为 PNG，否则为 JPEG
     * @return 是否写成功
     */
    public static boolean writeImage(Bitmap bitmap, String path, int quality) {
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        // The suffix check ignores case, so "a.PNG" is saved as PNG. Any other suffix, such as
        // ".webp", gives JPEG, and quality is ignored for PNG.
        Bitmap.CompressFormat format = path.toLowerCase(Locale.US).endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        FileOutputStream out = null;
        try {
            // If the parent directory could not be made, this throws FileNotFoundException, which
            // is an IOException, so the method returns false.
            out = new FileOutputStream(file);
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(out);
        }
    }

    /**
     * 把裁剪后的图片数据保存为 dir/crop.png
     * @return 是否保存成功
     */
    public static boolean saveFileToLocal(InputStream stream, String dir) {
        File folder = new File(dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        OutputStream out = null;
        try {
            // The name is always crop.png, so each call overwrites the previous crop in that
            // directory.
            out = new FileOutputStream(new File(folder, CROP_FILE_NAME));
            byte[] buffer = new byte[8192];
            int len;
            while ((len = stream.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(out);
            // The caller's input stream is closed here too, so it cannot be reused after this
            // call.
            close(stream);
        }
    }

    /**
     * 删除文件
     * @return 文件已不存在时为 true
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        // An absent file counts as success. Otherwise the result is whether delete() succeeded.
        return !file.exists() || file.delete();
    }

    /**
     * 图片压缩成 PNG 数据，needRecycle 为 true 时回收原图
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        // Compression happens before recycling. A recycled bitmap cannot be compressed.
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }

    /**
     * 把 file:// 或 content://（包括 4.4 以后的文档 uri）转成文件路径；
     * 查不到路径时返回 uri 本身的 path
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            // A document id looks like "primary:DCIM/a.jpg" or "image:42". The part before the
            // colon picks the volume or type, and the part after is the path or row id.
            String[] split = docId.split(":");
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority) && split.length > 1) {
                // Only the primary volume maps to a path. Any other volume leaves path null, so
                // the Uri's own path is returned.
                if ("primary".equalsIgnoreCase(split[0])) {
                    path = Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.media.documents".equals(authority) && split.length > 1) {
                // The id after the colon, such as 42 from "image:42", is looked up as _id in the
                // external images table.
                path = getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=?",
                        new String[] { split[1] });
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            path = getDataColumn(context, uri, null, null);
        }
        // Every unresolved case ends here, including unknown document authorities and failed
        // queries.
        return path != null ? path : uri.getPath();
    }

    private static String getDataColumn(Context context, Uri uri, String selection,
            String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] { "_data" }, selection,
                    selectionArgs, null);
            // This returns null for a null cursor, an empty result or a missing _data column. The
            // finally block closes the cursor in every case.
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("_data");
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * It accepts null, and close failures are only logged, so cleanup in finally blocks never
     * throws.
     */
    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
